/*
 * Declares the service contract for XBRL reports: listing, finding and deleting reports, uploading
 * and processing report files against a Taxonomy or an XbrlPackage, attaching table linkbase
 * structures, downloading, and editing the periods and open-axis filter members of report roles.
 * Most methods work by a numeric id, while some role methods take a system id or PD role id string
 * instead. The checked exceptions in each signature spell out which failures callers must handle,
 * and the cancel methods and the last-action-canceled flag sit beside the upload and check methods
 * that declare CancelledException.
 */
package ru.ixravik.xbrl.core.service;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.springframework.transaction.annotation.Transactional;

import ru.ixravik.xbrl.core.exception.CancelledException;
import ru.ixravik.xbrl.core.exception.CommandExecutionException;
import ru.ixravik.xbrl.core.exception.DownloadException;
import ru.ixravik.xbrl.core.exception.IncompatibleTxtFilterFileEncodingException;
import ru.ixravik.xbrl.core.exception.NotFoundException;
import ru.ixravik.xbrl.core.exception.ReadFileException;
import ru.ixravik.xbrl.core.exception.TaxonomyNotFoundException;
import ru.ixravik.xbrl.core.exception.UploadException;
import ru.ixravik.xbrl.core.exception.XbrlImportException;
import ru.ixravik.xbrl.core.exception.ZipExtractFileException;
import ru.ixravik.xbrl.core.model.XbrlPeriod;
import ru.ixravik.xbrl.core.model.XbrlReport;
import ru.ixravik.xbrl.core.model.XbrlReportRole;
import ru.ixravik.xbrl.core.model.frontControls.RequiredValuesControl.RequiredValuesControl;
import ru.ixravik.xbrl.core.model.frontControls.VisibilityControl;
import ru.ixravik.xbrl.core.model.log.EventLog;
import ru.ixravik.xbrl.core.model.pkg.XbrlPackage;
import ru.ixravik.xbrl.core.model.tableLinkBase.FilterOpenAxis;
import ru.ixravik.xbrl.core.model.tableLinkBase.FilterOpenAxisValue;
import ru.ixravik.xbrl.core.model.tableLinkBase.TableLinkBaseStructure;
import ru.ixravik.xbrl.core.model.tableLinkBase.ui.YLevel;
import ru.ixravik.xbrl.core.model.validation.ValidationLogInfo;
import ru.ixravik.xbrl.core.model.web.rest.RoleDTO;
import ru.ixravik.xbrl.core.model_main.Taxonomy;

public interface XbrlReportService {
    List<XbrlReport> list();

    XbrlReport find(Long id) throws NotFoundException;

    XbrlReportRole findReportRole(Long id) throws NotFoundException;

    /**
     * Unlike findReportRole, this declares no checked exception, so a caller looking up a role
     * that may not exist is not forced to catch NotFoundException; what it returns in that case is
     * left to the implementation.
     */
    XbrlReportRole findReportRoleSafe(Long id);

    XbrlReportRole findReportRoleBySystemId(String roleId) throws NotFoundException;

    List<XbrlPeriod> findReportRolePeriodList(Long roleId) throws NotFoundException;   

    void deleteWithFile(Long id) throws NotFoundException, IOException;

    XbrlReport uploadLocal(String filePath, Taxonomy taxonomy) throws UploadException, TaxonomyNotFoundException, CancelledException;

    /**
     * Same as the two-argument upload but also takes the XbrlPackage, and is the only uploadLocal
     * overload that can throw NotFoundException.
     */
    XbrlReport uploadLocal(XbrlPackage pkg, String filePath, Taxonomy taxonomy) throws UploadException, TaxonomyNotFoundException, CancelledException, NotFoundException;

    /**
     * There are three processing overloads: from a package alone, from a file path plus Taxonomy,
     * or from all three. Only the ones taking a package declare NotFoundException, and only the
     * ones taking a Taxonomy declare TaxonomyNotFoundException and CancelledException.
     */
    XbrlReport processXbrlFile(XbrlPackage pkg) throws NotFoundException, UploadException;
    XbrlReport processXbrlFile(String xbrlFile, Taxonomy taxonomy) throws UploadException, TaxonomyNotFoundException, CancelledException;
    XbrlReport processXbrlFile(XbrlPackage pkg, String xbrlFile, Taxonomy taxonomy) throws UploadException, TaxonomyNotFoundException, CancelledException, NotFoundException;

    XbrlReport createXbrlFile(XbrlPackage pkg, String xbrlFileName, Taxonomy taxonomy) throws UploadException;

    List<TableLinkBaseStructure> getTableLinkBaseStructures(File[] tlbFiles);

    /**
     * Declares ExecutionException and InterruptedException besides JSON errors, so callers must
     * handle the call being interrupted or failing inside concurrent work.
     */
    void addTLBStructuresToXbrlReport(XbrlReport processingResult, List<TableLinkBaseStructure> structures) throws JsonProcessingException, ExecutionException, InterruptedException;

    byte[] download(Long id) throws NotFoundException, DownloadException;

    void downloadToFolder(Long id, String path) throws NotFoundException;

    void cancelProcessing();

    /**
     * Runs in a read-only transaction on the transaction manager bean named
     * cacheTransactionManager, when the implementation is reached through a Spring transactional
     * proxy.
     */
    @Transactional(value = "cacheTransactionManager", readOnly = true)
    List<XbrlPeriod> findPdReportRolePeriodList(String pdRoleId);

    List<XbrlPeriod> toggleRolePeriod(Long roleId, Long periodId) throws NotFoundException;

    /**
     * PD-role counterpart of toggleRolePeriod: the role is named by a string id and no
     * NotFoundException is declared.
     */
    List<XbrlPeriod> togglePDRolePeriod(String pdRoleId, Long periodId);

    boolean isInactivePDRolePeriod(String pdRoleId, Long periodId);

    List<XbrlPeriod> updateReportRolePeriod(Long roleId, Long periodId, XbrlPeriod period) throws NotFoundException;

    List<FilterOpenAxis> findReportRoleFilter(Long roleId);

    void addRoleFilterMember(Long roleId, FilterOpenAxisValue filterMember);

    FilterOpenAxis addBatchRoleFilterMember(Long roleId, FilterOpenAxisValue filterMember, List<FilterOpenAxisValue> linkedFilters);

    void importRoleFilterMembersFromTextFile(Long roleId, String txtFileName) throws ReadFileException, IncompatibleTxtFilterFileEncodingException;

    void deleteRoleFilterMember(Long id);

    FilterOpenAxis toggleRoleFilterMember(Long roleId, Long groupId, Boolean disabled) throws NotFoundException;

    void renameContextDimensionValues(String filterSchema, String oldValue, String newValue);

    void deleteRoleFilterMember(List<Long> ids);

    /**
     * Of the three deleteRoleFilterMember overloads, only this one takes a force flag and returns
     * a RoleDTO.
     */
    RoleDTO deleteRoleFilterMember(List<Long> ids, Boolean force);

    FilterOpenAxisValue updateRoleFilterMember(Long id, FilterOpenAxisValue value);

    boolean isLastActionCanceled();

    void setLastActionCanceled(boolean b);

    /**
     * Returns a boolean verdict and takes a ValidationLogInfo and an event log task type; it can
     * throw CancelledException, so it is one of the cancellable operations.
     */
    boolean checkXbrlFile(XbrlReport xbrlReport, String inputBeanFileName, EventLog.EventLogType taskType, ValidationLogInfo validationLogInfo) throws CommandExecutionException, CancelledException, TaxonomyNotFoundException, XbrlImportException;

    void fetchVisibilitySavedValues(List<YLevel> currentLevels);

    void fetchVisibilitySavedValues(VisibilityControl current);

    void fetchRequiredSavedValues(RequiredValuesControl current);

    void prepareForUI(XbrlReport xbrlReport);

    String getReportFileFromPackage(String archivePath) throws ZipExtractFileException;
}
