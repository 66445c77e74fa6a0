/*
 * Declares the export operations for XBRL reports. A loaded package or a report id can be written
 * as XBRL XML to a stream or a file path, as a CSV file set, or as XLSX, and empty XBRL XML
 * documents can be built against an XSD path. The XML and CSV file variants take
 * allowOverwriteFile and declare FileAlreadyExistsException and WriteFileException, while the
 * stream variants declare neither.
 */
package ru.ixravik.xbrl.core.service.import_export;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import org.springframework.transaction.annotation.Transactional;

import ru.ixravik.xbrl.core.controller.import_export.ExportXlsxStruct;
import ru.ixravik.xbrl.core.exception.FileAlreadyExistsException;
import ru.ixravik.xbrl.core.exception.NotFoundException;
import ru.ixravik.xbrl.core.exception.RewritableFileOpenException;
import ru.ixravik.xbrl.core.exception.WriteFileException;
import ru.ixravik.xbrl.core.exception.XbrlExportException;
import ru.ixravik.xbrl.core.model.pkg.XbrlPackage;
import ru.ixravik.xbrl.core.xbrl.import_export.csv.CsvFileSet;

/**
 * Exports XBRL packages as XML, CSV or XLSX, and builds empty XBRL XML documents for a given schema.
 */
public interface ExportXbrlService {

    /**
     * Targets a stream supplied by the caller, so unlike the path overloads it takes no overwrite
     * flag and cannot raise the file exceptions.
     */
    void exportXbrlXml(final XbrlPackage xbrlPackage, final OutputStream outputStream, final Boolean isIncludeDataToTemplate) throws XbrlExportException, NotFoundException;

    /**
     * Same package export as the stream overload but written to filePath, which adds the
     * file-existence and write failures to the declared exceptions.
     */
    void exportXbrlXml(final XbrlPackage xbrlPackage, final String filePath, final Boolean isIncludeDataToTemplate, final Boolean allowOverwriteFile) throws XbrlExportException, NotFoundException, FileAlreadyExistsException, WriteFileException;

    /**
     * Works from a report id instead of a loaded package; allowOverwriteFile decides whether an
     * existing file at filePath may be replaced.
     */
    void exportXbrlXml(Long reportId, String filePath, Boolean isIncludeDataToTemplate, Boolean allowOverwriteFile) throws XbrlExportException, NotFoundException, FileAlreadyExistsException, WriteFileException;

    /**
     * Writes into a CsvFileSet rather than a single path and, unlike the XML exports, does not
     * declare NotFoundException.
     */
    void exportCsv (final Long reportId, final CsvFileSet csvFileSet, final Boolean isIncludeDataToTemplate, final Boolean allowOverwriteFile)
            throws XbrlExportException, FileAlreadyExistsException, WriteFileException;

    /**
     * Builds an XML document without report data against the schema at pathToXsd and writes it to
     * the given stream.
     */
    void buildEmptyXbrlXml(final OutputStream outputStream, final String pathToXsd) throws XbrlExportException;

    /**
     * Takes a bare file name rather than a full path and returns a String, declaring only
     * XbrlExportException.
     */
    String buildEmptyXbrlXmlInTempFile(final String fileName, final String pathToXsd) throws XbrlExportException;

    /**
     * Takes a full path and returns a String; it declares no FileAlreadyExistsException, unlike
     * the XML report exports.
     */
    String buildEmptyXbrlXml(final String fullPath, final String pathToXsd) throws XbrlExportException;

    /**
     * Driven entirely by ExportXlsxStruct and returns a list of strings, with the same exception
     * list as the presentation definition export.
     */
    List<String> exportXlsx(final ExportXlsxStruct exportStruct) throws IOException, NotFoundException, FileAlreadyExistsException, WriteFileException, RewritableFileOpenException;

    /**
     * The only method here with a declared transaction, read-only on cacheTransactionManager; it
     * returns nothing, while exportXlsx returns a list.
     */
    @Transactional(transactionManager = "cacheTransactionManager", readOnly = true)
    void exportPresentationDefinitionXlsx(final ExportXlsxStruct exportStruct) throws IOException, NotFoundException, FileAlreadyExistsException, WriteFileException, RewritableFileOpenException;
}
