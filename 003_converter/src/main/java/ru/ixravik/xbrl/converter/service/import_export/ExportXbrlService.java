/*
 * Declares the export operations for XBRL packages. XML can be written to a caller-supplied stream
 * or to a named file, with the package given either as an object or by id. Other operations
 * produce CSV file sets, build empty XML documents for a form, and write spreadsheet output. Each
 * method's possible failures are carried by the checked exceptions it declares.
 */
package ru.ixravik.xbrl.converter.service.import_export;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import org.springframework.transaction.annotation.Transactional;

import ru.ixravik.xbrl.converter.controller.import_export.ExportXlsxStruct;
import ru.ixravik.xbrl.converter.exception.FileAlreadyExistsException;
import ru.ixravik.xbrl.converter.exception.NotFoundException;
import ru.ixravik.xbrl.converter.exception.RewritableFileOpenException;
import ru.ixravik.xbrl.converter.exception.WriteFileException;
import ru.ixravik.xbrl.converter.exception.XbrlExportException;
import ru.ixravik.xbrl.converter.model.pkg.XbrlPackage;
import ru.ixravik.xbrl.converter.xbrl.import_export.csv.CsvFileSet;

public interface ExportXbrlService {

    /**
     * Unlike the file-path overloads, this stream variant declares no file-existence or write
     * exceptions.
     */
    void exportXbrlXml(XbrlPackage xbrlPackage, OutputStream out, Boolean withXsdCalculationValidation) throws XbrlExportException, NotFoundException;

    void exportXbrlXml(XbrlPackage xbrlPackage, String file, Boolean withXsdCalculationValidation, Boolean withNotification) throws XbrlExportException, NotFoundException, FileAlreadyExistsException, WriteFileException;

    /**
     * Same file export as above, but the package is identified by its Long id rather than passed
     * as an object.
     */
    void exportXbrlXml(Long packageId, String file, Boolean withXsdCalculationValidation, Boolean withNotification) throws XbrlExportException, NotFoundException, FileAlreadyExistsException, WriteFileException;

    void exportCsv(Long packageId, CsvFileSet csvFileSet, Boolean withXsdCalculationValidation, Boolean withCsvExport) throws XbrlExportException, FileAlreadyExistsException, WriteFileException;

    void buildEmptyXbrlXml(OutputStream out, String formCode) throws XbrlExportException;

    String buildEmptyXbrlXmlInTempFile(String formName, String targetDirectory) throws XbrlExportException;

    String buildEmptyXbrlXml(String formName, String targetDirectory) throws XbrlExportException;

    /**
     * Returns a list of strings and adds RewritableFileOpenException to the file-write exceptions.
     */
    List<String> exportXslx(ExportXlsxStruct info) throws IOException, NotFoundException, FileAlreadyExistsException, WriteFileException, RewritableFileOpenException;

    /**
     * Spring runs this method in a read-only transaction on the transaction manager qualified as
     * cacheTransactionManager, and no other method here carries a transaction annotation.
     */
    @Transactional(value = "cacheTransactionManager", readOnly = true)
    void exportPresentationDefinitionXlsx(ExportXlsxStruct exportStruct) throws IOException, NotFoundException, FileAlreadyExistsException, WriteFileException, RewritableFileOpenException;
}
