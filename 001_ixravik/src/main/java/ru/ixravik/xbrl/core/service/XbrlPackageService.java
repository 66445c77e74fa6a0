/*
 * Declares the lifecycle of XBRL packages and their reporting periods: lookup, creation, opening
 * from a stored name or an uploaded file, saving (including a reporting package for a date),
 * closing and bulk deletion. Period operations come in two forms: id-based ones that declare
 * NotFoundException, and object-based ones that take the package directly. Long-running operations
 * share a cancellation flag. resetCancelPackageProcess has to be called before acting on a
 * package, cancelProcessing registers a stop, and the methods declaring CancelledException are
 * where that stop can surface. A further group passes string-to-date maps and fact keys around to
 * move contexts when period parameter values change.
 */
package ru.ixravik.xbrl.core.service;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.springframework.web.multipart.MultipartFile;

import ru.ixravik.xbrl.core.exception.AccessDeniedDirectoryException;
import ru.ixravik.xbrl.core.exception.CancelledException;
import ru.ixravik.xbrl.core.exception.CommandExecutionException;
import ru.ixravik.xbrl.core.exception.CsvDataNotValidException;
import ru.ixravik.xbrl.core.exception.FileAlreadyExistsException;
import ru.ixravik.xbrl.core.exception.IncompatibleSchemaRefException;
import ru.ixravik.xbrl.core.exception.MoveFileException;
import ru.ixravik.xbrl.core.exception.NotFoundException;
import ru.ixravik.xbrl.core.exception.RemoveFileException;
import ru.ixravik.xbrl.core.exception.SavePackageException;
import ru.ixravik.xbrl.core.exception.TaxonomyNotFoundException;
import ru.ixravik.xbrl.core.exception.UploadException;
import ru.ixravik.xbrl.core.exception.XbrlDataNotValidException;
import ru.ixravik.xbrl.core.exception.XbrlExportException;
import ru.ixravik.xbrl.core.exception.XbrlImportException;
import ru.ixravik.xbrl.core.exception.ZipExtractFileException;
import ru.ixravik.xbrl.core.model.XbrlPeriod;
import ru.ixravik.xbrl.core.model.XbrlReport;
import ru.ixravik.xbrl.core.model.pkg.ContextPeriod;
import ru.ixravik.xbrl.core.model.pkg.XbrlPackage;
import ru.ixravik.xbrl.core.model.tableLinkBase.TableLinkBaseStructure;
import ru.ixravik.xbrl.core.model.web.rest.RoleDTO;
import ru.ixravik.xbrl.core.model.xbrl_content.XbrlValueId;

public interface XbrlPackageService {

    /**
     * Список всех инстанций
     */
    List<XbrlPackage> list();

    /**
     * Найти инстанцию по идентификатору
     */
    XbrlPackage find(Long id) throws NotFoundException;

    /**
     * найти по uId
     */
    XbrlPackage findByUid(String uId) throws NotFoundException;

    /**
     * Найти последний пакет
     */
    XbrlPackage findLastPackage();

    /* Создание нового пакета в БД
     * создает таксономию, таблицу фактов по всем контекстам для нового пакета,
     * создает периоды */
    XbrlPackage create(XbrlPackage xbrlPackage, boolean fromUI) throws TaxonomyNotFoundException, NotFoundException,
            UploadException, XbrlExportException, FileAlreadyExistsException;

    /**
     * Обновление периодов
     */
    XbrlPackage update(XbrlPackage xbrlPackage, ContextPeriod period) throws NotFoundException, MoveFileException,
            SavePackageException, UploadException, TaxonomyNotFoundException, CancelledException;

    /**
     * Takes the period before the package, the reverse of update; the two types differ, so swapped
     * arguments do not compile. It reports its outcome as a boolean instead of declaring
     * exceptions.
     */
    boolean updatePeriods(ContextPeriod period, XbrlPackage xbrlPackage);

    /**
     * Object-based counterpart of createPackagePeriods; unlike deletePeriod, it takes no ids and
     * declares no NotFoundException.
     */
    void deletePackagePeriods(XbrlPackage xbrlPackage);

    /**
     * Addresses the package by id and returns nothing; the declared failures cover an unknown id,
     * the save itself and access to a directory.
     */
    void save(Long packageId) throws NotFoundException, SavePackageException, AccessDeniedDirectoryException;
    /**
     * Открыть пакет с данными в БД
     */
    XbrlPackage open(String filename) throws NotFoundException, UploadException, TaxonomyNotFoundException,
            ZipExtractFileException, XbrlExportException, IOException, XbrlImportException,
            IncompatibleSchemaRefException;

    /**
     * Unlike open(String), this variant declares CancelledException, MoveFileException,
     * RemoveFileException and FileAlreadyExistsException, so an upload can be stopped through
     * cancelProcessing.
     */
    XbrlPackage open(MultipartFile file, boolean takeTxaFromPpedCsv) throws NotFoundException, RemoveFileException,
            UploadException, TaxonomyNotFoundException, CancelledException, MoveFileException, ZipExtractFileException,
            XbrlExportException, IOException, XbrlImportException, IncompatibleSchemaRefException, FileAlreadyExistsException;

    /**
     * Закрыть этот пакет, если он открыт
     */
    void close(Long id) throws NotFoundException, RemoveFileException, IOException;

    /**
     * Adds a report chosen by schemaRef to the given package and returns it; it can stop with
     * CancelledException and also declares TaxonomyNotFoundException.
     */
    XbrlReport addXbrlReportToPackage(XbrlPackage packageForReports, String schemaRef)
            throws NotFoundException, IOException, UploadException, TaxonomyNotFoundException, CancelledException;

    /**
     * Takes no arguments and declares no checked exceptions, so a partial failure cannot be
     * reported through one.
     */
    void deleteAll();

    /**
     * создать пакет для отправки отчетности
     */
    void saveReportingPackage(Long packageId, Date date) throws NotFoundException, MoveFileException,
            SavePackageException, AccessDeniedDirectoryException;

    /**
     * Создание периода с контекстом (ов)
     */
    List<XbrlPeriod> createPeriod(Long packageId, Long rpfId, XbrlPeriod period) throws NotFoundException;

    /**
     * удаление периода
     */
    RoleDTO deletePeriod(Long packageId, Long rpfId, Long idPer, boolean request) throws NotFoundException;

    /**
     * Список инстанций и периодов по простым ключам (rpfId)
     */
    List<XbrlPeriod> findPackagePeriodList(Long rpfId) throws NotFoundException;

    /**
     * @param rpfId - период (id XbrlPeriod)
     */
    List<XbrlPeriod> updatePeriod(Long packageId, Long rpfId, XbrlPeriod period) throws NotFoundException;

    /**
     * Switches the periods of a package in one call and returns the resulting list; the flag is a
     * boxed Boolean, so null can reach the implementation.
     */
    List<XbrlPeriod> togglePeriodList(Long packageId, Boolean enabled) throws NotFoundException;

    /**
     * Не очищается флаг cancel,
     * необходимо вызвать перед любым действием над пакетом
     */
    void resetCancelPackageProcess();

    /**
     * Регистрирует отмену текущего процесса
     */
    void cancelProcessing();

    /**
     * Builds a string-keyed map of dates from a report; this is the same map type that
     * preparePeriodParameterValueMap and the two move methods accept.
     */
    Map<String, Date> preparePeriodParameterListForMovingContext(XbrlReport xbrlReport);

    /**
     * Returns nothing, so any result has to come back through the passed map or the table
     * structure.
     */
    void preparePeriodParameterValueMap(Map<String, Date> periodType, TableLinkBaseStructure tableForms);

    /**
     * Receives the fact table's column names together with a context map and a date map, both
     * keyed by string.
     */
    void moveContextByValuePeriodParameter(Set<String> factTableColumnNames,
                                           XbrlReport xbrlReport,
                                           Map<String, String> paramTableContext,
                                           Map<String, Date> paramTableValue);

    /**
     * Extends the move to role-based keys: factsByComplexKeys selects the facts, and
     * oldAndNewRoles maps each old XbrlValueId to its replacement.
     */
    void moveContextForParameterByRole(Set<String> factTableColumnName,
                                       XbrlReport xbrlReport,
                                       Map<String, String> oldRoleComplexKey,
                                       TableLinkBaseStructure tableLinkBaseStructure,
                                       Map<String, Date> paramTableContextAndValue,
                                       Set<XbrlValueId> factsByComplexKeys,
                                       Map<XbrlValueId, XbrlValueId> oldAndNewRoles);

    boolean isEmpty();

    void processPeriodEnabled(XbrlReport xbrlReport);

    String xbrlDefaultPath();

    XbrlPackage prepareForUI(XbrlPackage p);

    XbrlPackage currentPackage();

    @NotNull XbrlPackage importXbrlPackage(XbrlPackage xbrlPackage, String name, boolean autoClose,
                                           boolean skipUnallowedRoleErrors) throws CancelledException,
            TaxonomyNotFoundException, NotFoundException, UploadException, RemoveFileException, MoveFileException,
            XbrlExportException, FileAlreadyExistsException, SavePackageException, AccessDeniedDirectoryException,
            ZipExtractFileException, IOException, XbrlImportException, IncompatibleSchemaRefException,
            CommandExecutionException, XbrlDataNotValidException, CsvDataNotValidException;

    /**
     * Takes the package object directly, like deletePackagePeriods, and declares no exceptions.
     */
    void createPackagePeriods(XbrlPackage current);
}
