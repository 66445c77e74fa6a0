/*
 * Declares the package operations of the converter as an interface: listing and finding
 * XbrlPackage objects, creating, updating, opening, saving and closing them, adding reports and
 * files, editing their periods, and moving contexts using period-parameter date maps and
 * TableLinkBaseStructure. Most operations address a package by a Long id, but some take the
 * package object itself. Failures reach callers as the checked exceptions listed on each
 * signature. The signatures fix no order between calls.
 */
package ru.ixravik.xbrl.converter.service;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.ixravik.xbrl.converter.exception.AccessDeniedDirectoryException;
import ru.ixravik.xbrl.converter.exception.CancelledException;
import ru.ixravik.xbrl.converter.exception.IncompatibleSchemaRefException;
import ru.ixravik.xbrl.converter.exception.MoveFileException;
import ru.ixravik.xbrl.converter.exception.NotFoundException;
import ru.ixravik.xbrl.converter.exception.PackageAlreadyContainsXbrlReportException;
import ru.ixravik.xbrl.converter.exception.RemoveFileException;
import ru.ixravik.xbrl.converter.exception.SavePackageException;
import ru.ixravik.xbrl.converter.exception.TaxonomyNotFoundException;
import ru.ixravik.xbrl.converter.exception.UploadException;
import ru.ixravik.xbrl.converter.exception.XbrlExportException;
import ru.ixravik.xbrl.converter.exception.XbrlImportException;
import ru.ixravik.xbrl.converter.exception.ZipExtractFileException;
import ru.ixravik.xbrl.converter.model.XbrlPeriod;
import ru.ixravik.xbrl.converter.model.XbrlReport;
import ru.ixravik.xbrl.converter.model.pkg.XbrlPackage;
import ru.ixravik.xbrl.converter.model.tableLinkBase.TableLinkBaseStructure;
import ru.ixravik.xbrl.converter.model.web.rest.RoleDTO;
import ru.ixravik.xbrl.converter.model.xbrl_content.XbrlValueId;

public interface XbrlPackageService {

    List<XbrlPackage> list();

    XbrlPackage find(Long packageId) throws NotFoundException;

    XbrlPackage findLastPackage();

    /**
     * Create declares RemoveFileException and XbrlExportException, which update does not. Update
     * declares SavePackageException, which create does not.
     */
    XbrlPackage create(XbrlPackage xbrlPackage) throws CancelledException, TaxonomyNotFoundException, NotFoundException,
            UploadException, RemoveFileException, MoveFileException, XbrlExportException;

    XbrlPackage update(XbrlPackage xbrlPackage) throws NotFoundException, MoveFileException, SavePackageException,
            UploadException, TaxonomyNotFoundException, CancelledException;

    /**
     * Takes two package objects instead of an id, reports its outcome as a boolean and declares no
     * checked exceptions.
     */
    boolean updatePeriods(XbrlPackage pkg, XbrlPackage packageMetaInfo);

    void save(Long id) throws NotFoundException, MoveFileException, SavePackageException, AccessDeniedDirectoryException;

    /**
     * Takes a file name rather than an id. It declares eleven checked exceptions, the most of any
     * method here, including plain IOException.
     */
    XbrlPackage open(String fileName) throws NotFoundException, RemoveFileException, UploadException,
            TaxonomyNotFoundException, CancelledException, MoveFileException, ZipExtractFileException,
            XbrlExportException, IOException, XbrlImportException, IncompatibleSchemaRefException;

    void close(Long id) throws NotFoundException, RemoveFileException;

    /**
     * Returns the added XbrlReport and takes the package object. addFile below takes an id,
     * returns nothing and can throw PackageAlreadyContainsXbrlReportException.
     */
    XbrlReport addXbrlReportToPackage(XbrlPackage pkg, String fileName) throws NotFoundException, IOException,
            UploadException, TaxonomyNotFoundException, CancelledException;

    void addFile(Long id, String type, String fileName) throws NotFoundException, PackageAlreadyContainsXbrlReportException;

    void deleteAll() throws NotFoundException, RemoveFileException;

    /**
     * Declares the same four exceptions as save(Long) and adds a Date argument.
     */
    void saveReportingPackage(Long id, Date reportingDate)
            throws NotFoundException, MoveFileException, SavePackageException, AccessDeniedDirectoryException;

    List<XbrlPeriod> createPeriod(Long packageId, Long xbrlReportId, XbrlPeriod period) throws NotFoundException;

    /**
     * The only period method here that returns a RoleDTO rather than a list of periods. The
     * deleteFacts flag is passed straight to the implementation.
     */
    RoleDTO deletePeriod(Long packageId, Long xbrlReportId, Long periodId, boolean deleteFacts) throws NotFoundException;

    List<XbrlPeriod> findPackagePeriodList(Long packageId) throws NotFoundException;

    List<XbrlPeriod> updatePeriod(Long packageId, Long xbrlReportId, XbrlPeriod dates) throws NotFoundException;

    /**
     * Takes a boxed Boolean, so a null argument compiles.
     */
    List<XbrlPeriod> togglePeriodList(Long packageId, Boolean enable) throws NotFoundException;

    void resetCancelPackageProcess();

    void cancelProcessing();

    Map<String, Date> preparePeriodParameterListForMovingContext(XbrlReport xbrlReport);

    /**
     * Returns void and receives its result map as an argument, so any output reaches the caller
     * only through that map or shared state. The map type matches what
     * preparePeriodParameterListForMovingContext returns.
     */
    void preparePeriodParameterValueMap(Map<String, Date> result, TableLinkBaseStructure structure);

    /**
     * Returns void, so any effect shows only in the passed sets and maps or in shared state.
     */
    void moveContextByValuePeriodParameter(Set<String> unprocessedFacts,
                                           XbrlReport xbrlReport,
                                           Map<String, String> contextMap,
                                           Map<String, Date> periodParameterValues);

    /**
     * Takes the same kinds of arguments as moveContextByValuePeriodParameter, plus a
     * TableLinkBaseStructure, a set of XbrlValueId and a map from XbrlValueId to XbrlValueId. It
     * also returns void.
     */
    void moveContextForParameterByRole(Set<String> unprocessedFacts,
                                       XbrlReport xbrlReport,
                                       Map<String, String> contextMap,
                                       TableLinkBaseStructure tlbStructure,
                                       Map<String, Date> periodParameterValues,
                                       Set<XbrlValueId> valueIdsWithPeriodParameter,
                                       Map<XbrlValueId, XbrlValueId> isAxisWithNoValueToAxisWithValues);

    boolean isEmpty();

    void processPeriodEnabled(XbrlReport xbrlReport);

}
