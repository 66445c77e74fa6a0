package ru.ixravik.xbrl.core.service;

import java.io.IOException;
import java.util.Date;

import org.jetbrains.annotations.NotNull;

import ru.ixravik.xbrl.core.exception.AccessDeniedDirectoryException;
import ru.ixravik.xbrl.core.exception.IncompatibleSchemaRefException;
import ru.ixravik.xbrl.core.exception.MoveFileException;
import ru.ixravik.xbrl.core.exception.NotFoundException;
import ru.ixravik.xbrl.core.exception.SavePackageException;
import ru.ixravik.xbrl.core.exception.TaxonomyNotFoundException;
import ru.ixravik.xbrl.core.exception.UploadException;
import ru.ixravik.xbrl.core.exception.XbrlExportException;
import ru.ixravik.xbrl.core.exception.XbrlImportException;
import ru.ixravik.xbrl.core.exception.ZipExtractFileException;
import ru.ixravik.xbrl.core.model.pkg.XbrlPackage;

/**
 * Сервис для работы с пакетами
 */
public interface CompressedXbrlPackageService {
    /**
     * Загрузка пакета из архива
     * @param archiveFileName Имя файла архива
     */
    XbrlPackage load(
            String archiveFileName) throws UploadException, TaxonomyNotFoundException, NotFoundException, ZipExtractFileException, XbrlExportException, IOException, XbrlImportException, IncompatibleSchemaRefException;

    /**
     * Восстановление или создание XbrlPackage из локального пакета
     * @param extractDirectoryPath Путь к папке отчета
     */
    @NotNull
    XbrlPackage unmarshalXbrlPackage(String extractDirectoryPath) throws ZipExtractFileException;

    /**
     * Takes the same report-folder path as unmarshalXbrlPackage, together with an already built
     * package. That method declares ZipExtractFileException, but this one declares only
     * IOException, so callers must handle I/O failures directly.
     */
    void marshalExistingXbrlPackage(String extractDirectoryPath, XbrlPackage xbrlPackage)
            throws IOException;

    /**
     * Сохранение файлов пакета
     * @param xbrlPackage экземпляр xbrlPackage
     */
    void savePackageFiles(XbrlPackage xbrlPackage)
            throws SavePackageException, AccessDeniedDirectoryException;

    /**
     * Сохранение отчетного пакета
     */
    void saveReportingPackageFiles(XbrlPackage xbrlPackage, Date reportCreationDate)
            throws MoveFileException, SavePackageException, AccessDeniedDirectoryException;
}
