/*
 * Exports the stored XBRL data to XML, CSV or XLSX files, and builds empty XML instance documents.
 * The XML and CSV exports drive a shared XbrlWriter through a fixed sequence: prepare with a
 * lazily read version, then contexts, units, values and footnotes, then finalize. Each section
 * streams rows from its CRUD service in pages through PageIterator, using the injected
 * EntityManager. The XLSX exports hand the last package, the report currency and several callbacks
 * to dedicated writers. Progress goes out as STOMP notifications on the EXPORT destination, and
 * low-level write failures are rethrown as XbrlExportException.
 */
package ru.ixravik.xbrl.core.service.import_export;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.xml.stream.XMLStreamException;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import ru.ixravik.delta.pped.config.ApplicationProperties;
import ru.ixravik.delta.pped.config.PpedProperties;
import ru.ixravik.delta.pped.service.logger.LoggerAPIService;
import ru.ixravik.xbrl.core.controller.import_export.ExportXlsxStruct;
import ru.ixravik.xbrl.core.exception.ActionCancelledException;
import ru.ixravik.xbrl.core.exception.FileAlreadyExistsException;
import ru.ixravik.xbrl.core.exception.NamespaceNotFoundException;
import ru.ixravik.xbrl.core.exception.NotFoundException;
import ru.ixravik.xbrl.core.exception.RewritableFileOpenException;
import ru.ixravik.xbrl.core.exception.WriteFileException;
import ru.ixravik.xbrl.core.exception.XbrlExportException;
import ru.ixravik.xbrl.core.model.UnitsConfiguration;
import ru.ixravik.xbrl.core.model.XbrlReport;
import ru.ixravik.xbrl.core.model.XbrlReportRole;
import ru.ixravik.xbrl.core.model.event.NotificationEvent;
import ru.ixravik.xbrl.core.model.pkg.XbrlPackage;
import ru.ixravik.xbrl.core.model.tableLinkBase.EnumerateItem;
import ru.ixravik.xbrl.core.model.xbrl_content.XbrlContext;
import ru.ixravik.xbrl.core.model.xbrl_content.XbrlFootnote;
import ru.ixravik.xbrl.core.model.xbrl_content.XbrlUnit;
import ru.ixravik.xbrl.core.model.xbrl_content.XbrlValue;
import ru.ixravik.xbrl.core.service.CellEditableCheckerService;
import ru.ixravik.xbrl.core.service.EnumerationsService;
import ru.ixravik.xbrl.core.service.NamespacesService;
import ru.ixravik.xbrl.core.service.TableLinkBaseDataService;
import ru.ixravik.xbrl.core.service.UnitService;
import ru.ixravik.xbrl.core.service.UnitsConfigurationService;
import ru.ixravik.xbrl.core.service.UpdateService;
import ru.ixravik.xbrl.core.service.XbrlPackageService;
import ru.ixravik.xbrl.core.service.XbrlReportService;
import ru.ixravik.xbrl.core.service.event.NotificationEventService;
import ru.ixravik.xbrl.core.service.event.NotificationEventServiceImpl;
import ru.ixravik.xbrl.core.service.internal.xbrl.XbrlContextCrudService;
import ru.ixravik.xbrl.core.service.internal.xbrl.XbrlFootnoteCrudService;
import ru.ixravik.xbrl.core.service.internal.xbrl.XbrlUnitCrudService;
import ru.ixravik.xbrl.core.service.internal.xbrl.XbrlValueCrudService;
import ru.ixravik.xbrl.core.service.presentation_definition.PresentationDefinitionRole;
import ru.ixravik.xbrl.core.service.presentation_definition.PresentationDefinitionService;
import ru.ixravik.xbrl.core.utils.FileUtils;
import ru.ixravik.xbrl.core.utils.PageIterator;
import ru.ixravik.xbrl.core.utils.TextUtils;
import ru.ixravik.xbrl.core.xbrl.import_export.XbrlWriter;
import ru.ixravik.xbrl.core.xbrl.import_export.csv.CsvFileSet;
import ru.ixravik.xbrl.core.xbrl.import_export.csv.XbrlCsvWriter;
import ru.ixravik.xbrl.core.xbrl.import_export.xls.XlsxWriterConfiguration;
import ru.ixravik.xbrl.core.xbrl.import_export.xls.XslxWriter;
import ru.ixravik.xbrl.core.xbrl.import_export.xls.presentation_definition.XslxPresentationDefinitionWriter;
import ru.ixravik.xbrl.core.xbrl.import_export.xml.XbrlXmlWriter;

/**
 * With no scope annotation Spring keeps a single instance, so every caller shares the fields
 * below, including the cancel flag. All public export methods run in read-only transactions on the
 * cacheTransactionManager.
 */
@Service
public class ExportXbrlServiceImpl implements ExportXbrlService {
    private static final Logger log = LoggerFactory.getLogger(ExportXbrlServiceImpl.class);

    /**
     * Passed to each PageIterator so that paging over the CRUD services runs against this
     * persistence context.
     */
    @PersistenceContext
    private EntityManager entityManager;

    private PpedProperties ppedProperties;

    /**
     * Set by setter injection, unlike the other dependencies, which are injected into fields. It
     * supplies the configured XML namespaces, the default export folder and the XLSX flags.
     */
    @Autowired
    public void setPpedProperties(PpedProperties ppedProperties) {
        this.ppedProperties = ppedProperties;
    }

    @Autowired
    private XbrlContextCrudService xbrlContextCrudService;

    @Autowired
    private XbrlUnitCrudService xbrlUnitCrudService;

    @Autowired
    private XbrlValueCrudService xbrlValueCrudService;

    @Autowired
    private XbrlFootnoteCrudService xbrlFootnoteCrudService;

    @Autowired
    private XbrlReportService xbrlReportService;

    @Autowired
    private XbrlPackageService xbrlPackageService;

    @Autowired
    private TableLinkBaseDataService tableLinkBaseDataService;
    @Autowired
    private PresentationDefinitionService presentationDefinitionService;

    @Autowired
    private NotificationEventService notificationEventService;
    @Autowired
    private UnitsConfigurationService unitsConfigurationService;

    @Autowired
    private UpdateService updateService;
    @Autowired
    private EnumerationsService enumerationsService;
    @Autowired
    private CellEditableCheckerService cellEditableCheckerService;
    @Autowired
    private XlsAspectColumnService xlsAspectColumnService;

    @Autowired
    private NamespacesService namespaceService;
    @Autowired
    private UnitService unitService;

    @Autowired
    private LoggerAPIService loggerApiService;

    @Autowired
    private ApplicationProperties applicationProperties;

    /**
     * Rows per page for every paged read. PageRequest.of takes a zero-based page index, so page 2
     * covers rows 100000 to 149999.
     */
    final int PAGE_SIZE = 50_000;
    /**
     * Only cancelImport writes this field, and it resets it to false.
     */
    private boolean isLastActionCanceled = false;

    /**
     * Writes a full XBRL XML instance to a caller-owned stream, which this method does not close.
     * Progress is reported in five steps, counted 0 to 5.
     */
    @Override
    @Transactional(value = "cacheTransactionManager", readOnly = true)
    public void exportXbrlXml(XbrlPackage xbrlPackage, OutputStream outputStream, Boolean isIncludeDataToTemplate) throws XbrlExportException, NotFoundException {
        Date start = new Date();
        log.info("Export to XBRL XML started...");
        try {
            // Stays null when the package has no XSD path, and the writer then receives null.
            String pathToXsd = null;
            if (xbrlPackage.getPathToXsd() != null) {
                pathToXsd = xbrlPackage.getPathToXsd().replace("../", "http://");
            }
            // Copies the configured namespaces into a new list, so the additions below do not
            // change the list held by the properties.
            List<PpedProperties.Xbrl.Namespace> namespaceList = new ArrayList<>(ppedProperties.getXbrl().getNamespace());
            List<NamespacesService.XbrlXmlNamespace> usedNamespaceList = namespaceService.getUsedNamespaceList();
            // Adds namespaces derived from the enumeration member prefixes to the used namespaces.
            // Each combined entry is then appended to the list with the flag true.
            usedNamespaceList.addAll(namespaceService.getNamespacesListFromDefaultPrefixes(enumerationsService.getMemberPrefixSet()));
            for (NamespacesService.XbrlXmlNamespace xbrlXmlNamespace : usedNamespaceList) {
                namespaceList.add(new PpedProperties.Xbrl.Namespace(xbrlXmlNamespace.getPrefix(), xbrlXmlNamespace.getValue(), true)
                );
            }
            // The writer owns the XML output for this run. Every write below must come after
            // prepare and before finalize.
            XbrlWriter xbrlXmlWriter = new XbrlXmlWriter(
                    outputStream,
                    namespaceList,
                    pathToXsd
            );
            notificationEventService.sendStompMessage(NotificationEventServiceImpl.StompDestination.EXPORT, new NotificationEvent("Подготовка к экспорту данных", 0, 5));
            // Passes a Supplier rather than a string, so the version is read only when the writer
            // calls get.
            xbrlXmlWriter.prepare(getCurrentVersion());
            notificationEventService.sendStompMessage(NotificationEventServiceImpl.StompDestination.EXPORT, new NotificationEvent("Экспорт контекстов", 1, 5));
            writeContexts(xbrlXmlWriter);
            notificationEventService.sendStompMessage(NotificationEventServiceImpl.StompDestination.EXPORT, new NotificationEvent("Экспорт единиц измерения", 2, 5));
            writeUnits(xbrlXmlWriter);
            notificationEventService.sendStompMessage(NotificationEventServiceImpl.StompDestination.EXPORT, new NotificationEvent("Экспорт значений", 3, 5));
            writeValues(xbrlXmlWriter);
            notificationEventService.sendStompMessage(NotificationEventServiceImpl.StompDestination.EXPORT, new NotificationEvent("Экспорт комментариев", 4, 5));
            writeFootnotes(xbrlXmlWriter);
            // This is the writer's own finalize method, called explicitly to close the document.
            // It must follow the footnotes so that they land inside the instance.
            xbrlXmlWriter.finalize();
            notificationEventService.sendStompMessage(NotificationEventServiceImpl.StompDestination.EXPORT, new NotificationEvent("Экспорт завершен", 5, 5));
            log.info("Export to XBRL XML completed in " + (new Date().getTime() - start.getTime()) + " msec");
        } catch (XMLStreamException | NamespaceNotFoundException | UnsupportedEncodingException e) {
            log.error("Export to XBRL XML failed: " + e.getMessage());
            log.error(ExceptionUtils.getStackTrace(e));
            throw new XbrlExportException();
        }
    }

    /**
     * Opens a file for the stream-based export above. Any stream, open or close failure, and any
     * NotFoundException, comes back as XbrlExportException.
     */
    @Override
    @Transactional(value = "cacheTransactionManager", readOnly = true)
    public void exportXbrlXml(XbrlPackage xbrlPackage, String localPath, Boolean isIncludeDataToTemplate, Boolean allowOverwriteFile) throws XbrlExportException, FileAlreadyExistsException, WriteFileException {
        String fullPath = localPath;
        // A null or blank path means the file goes to the configured export storage folder, with a
        // name generated by the package.
        if (TextUtils.isNullorBlack(localPath)) {
            // Путь не задан, создаем в папке по умолчанию
            fullPath = FilenameUtils.concat(ppedProperties.getStorage().getExportStorage(), xbrlPackage.generateXbrlZipName("XBRL", "xml"));
        }
        // Runs before FileOutputStream is opened, because opening that stream truncates an
        // existing file.
        FileUtils.checkFileWritable(fullPath, allowOverwriteFile);
        // Try-with-resources flushes the buffer and closes the file even when the export throws.
        // An IOException raised on close is caught below as well.
        try (var outputStream = new BufferedOutputStream(new FileOutputStream(fullPath))) {
            exportXbrlXml(xbrlPackage, outputStream, isIncludeDataToTemplate);
        } catch (FileNotFoundException e) {
            log.error(ExceptionUtils.getStackTrace(e));
            throw new XbrlExportException();
        } catch (IOException e) {
            log.error(ExceptionUtils.getStackTrace(e));
            throw new XbrlExportException();
        } catch (NotFoundException e) {
            log.error(ExceptionUtils.getStackTrace(e));
            throw new XbrlExportException();
        }
    }

    /**
     * The exported package comes from findLastPackage, not from the report id. The report lookup
     * only runs first.
     */
    @Override
    @Transactional(value = "cacheTransactionManager", readOnly = true)
    public void exportXbrlXml(Long xbrlReportId, String localPath, Boolean isIncludeDataToTemplate, Boolean allowOverwriteFile) throws FileAlreadyExistsException, XbrlExportException, NotFoundException, WriteFileException {
        xbrlReportService.find(xbrlReportId);
        // var infers XbrlPackage here, so the call resolves to the path-based overload.
        var xbrlPackage = xbrlPackageService.findLastPackage();
        exportXbrlXml(xbrlPackage, localPath, isIncludeDataToTemplate, allowOverwriteFile);
    }

    /**
     * Same section order as the XML export, but through the CSV writer for the given file set, and
     * with progress messages that carry no step counts. The overwrite permission goes straight to
     * the writer.
     */
    @Override
    @Transactional(value = "cacheTransactionManager", readOnly = true)
    public void exportCsv(Long xbrlReportId, CsvFileSet csvFileSet, Boolean isIncludeDataToTemplate, Boolean allowOverwriteFile) throws XbrlExportException, FileAlreadyExistsException, WriteFileException {
        Date start = new Date();
        log.info("Export to XBRL CSV started...");
        // No stream is opened here; the writer works from the CSV file set alone.
        XbrlWriter xbrlCsvWriter = new XbrlCsvWriter(
                csvFileSet,
                allowOverwriteFile
        );
        log.info("exportCsv " + csvFileSet);
        notificationEventService.sendStompMessage(NotificationEventServiceImpl.StompDestination.EXPORT, new NotificationEvent("Подготовка к экспорту данных"));
        // No exception is caught in this method, so failures from the writer propagate unchanged.
        xbrlCsvWriter.prepare(getCurrentVersion());
        notificationEventService.sendStompMessage(NotificationEventServiceImpl.StompDestination.EXPORT, new NotificationEvent("Экспорт контекстов"));
        writeContexts(xbrlCsvWriter);
        notificationEventService.sendStompMessage(NotificationEventServiceImpl.StompDestination.EXPORT, new NotificationEvent("Экспорт единиц измерения"));
        writeUnits(xbrlCsvWriter);
        notificationEventService.sendStompMessage(NotificationEventServiceImpl.StompDestination.EXPORT, new NotificationEvent("Экспорт значений"));
        writeValues(xbrlCsvWriter);
        notificationEventService.sendStompMessage(NotificationEventServiceImpl.StompDestination.EXPORT, new NotificationEvent("Экспорт комментариев"));
        writeFootnotes(xbrlCsvWriter);
        xbrlCsvWriter.finalize();
        log.info("Export to XBRL CSV completed in " + (new Date().getTime() - start.getTime()) + " msec");
    }

    /**
     * Produces an instance that holds only the configured namespaces and the XSD reference.
     * Prepare and finalize run back to back with no contexts, units or values.
     */
    @Override
    @Transactional(value = "cacheTransactionManager", readOnly = true)
    public void buildEmptyXbrlXml(OutputStream outputStream, String pathToXsd) throws XbrlExportException {
        try {
            // Uses the configured namespace list directly, without the used or enumeration
            // namespaces that the full export adds.
            XbrlWriter xbrlXmlWriter = new XbrlXmlWriter(outputStream, this.ppedProperties.getXbrl().getNamespace(), pathToXsd);
            xbrlXmlWriter.prepare(getCurrentVersion());
            xbrlXmlWriter.finalize();
        } catch (XMLStreamException | NamespaceNotFoundException | UnsupportedEncodingException e) {
            log.error(ExceptionUtils.getStackTrace(e));
            throw new XbrlExportException();
        }
    }

    /**
     * Builds the empty instance in the system temp directory under the given file name and returns
     * its absolute path.
     */
    @Override
    @Transactional(value = "cacheTransactionManager", readOnly = true)
    public String buildEmptyXbrlXmlInTempFile(String fileName, String pathToXsd) throws XbrlExportException {
        String tempDir = org.apache.commons.io.FileUtils.getTempDirectoryPath();
        String fullPath = FilenameUtils.concat(tempDir, fileName);
        pathToXsd = pathToXsd.replace("../", "http://");
        var temp = new File(fullPath);
        // The file is deleted when the JVM exits normally, so the returned path is only good for
        // the life of the process.
        temp.deleteOnExit();
        try (var outputStream = new FileOutputStream(temp)) {
            buildEmptyXbrlXml(outputStream, pathToXsd);
        } catch (FileNotFoundException e) {
            throw new XbrlExportException();
        } catch (XbrlExportException e) {
            throw new XbrlExportException();
        } catch (IOException e) {
            throw new XbrlExportException();
        }
        return temp.getAbsolutePath();
    }

    /**
     * Writes the empty instance to an explicit path, creating missing parent folders. It returns
     * the absolute path of the file.
     */
    @Override
    @Transactional(value = "cacheTransactionManager", readOnly = true)
    public String buildEmptyXbrlXml(String fullPath, String pathToXsd) throws XbrlExportException {
        // Same XSD rewrite as above; a null pathToXsd fails at this line.
        pathToXsd = pathToXsd.replace("../", "http://");
        var file = new File(fullPath);
        try {
            // Creates any missing parent folders. A bare file name has no parent, so there is
            // nothing to create.
            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            // createNewFile returns false if the file already exists, and that result is not
            // checked. FileOutputStream then truncates the existing file, so an existing file is
            // overwritten.
            file.createNewFile();
            try (var outputStream = new FileOutputStream(file)) {
                buildEmptyXbrlXml(outputStream, pathToXsd);
            }
        } catch (FileNotFoundException e) {
            log.error(ExceptionUtils.getStackTrace(e));
            throw new XbrlExportException();
        } catch (XbrlExportException e) {
            log.error(ExceptionUtils.getStackTrace(e));
            throw new XbrlExportException();
        } catch (IOException e) {
            log.error(ExceptionUtils.getStackTrace(e));
            throw new XbrlExportException();
        }
        return file.getAbsolutePath();
    }

    /**
     * Builds the XLSX export of the last package, restricted to the requested report roles, and
     * returns whatever the writer's draw produces.
     */
    @Override
    @Transactional(value = "cacheTransactionManager", readOnly = true)
    public List<String> exportXlsx(ExportXlsxStruct exportXlsxStruct) throws IOException, NotFoundException, FileAlreadyExistsException, WriteFileException, RewritableFileOpenException {
        Date start = new Date();
        log.info("Export to XBRL XLSX started...");
        XbrlReport xbrlReport = xbrlReportService.find(exportXlsxStruct.getXbrlReportId());
        // Sorts the roles of the report found by id, by their compare string.
        xbrlReport.getXbrlReportRoles().sort(Comparator.comparing(XbrlReportRole::getCompareString));
        XbrlPackage xbrlPackage = xbrlPackageService.findLastPackage();
        // Replaces the role list of the last package's report with only the roles whose id is in
        // getReportRoleIds. The existing order is kept, and an empty id set leaves no roles.
        xbrlPackage.getXbrlReport().setXbrlReportRoles(xbrlPackage.getXbrlReport().getXbrlReportRoles().stream().filter(xbrlReportRole -> exportXlsxStruct.getReportRoleIds().contains(xbrlReportRole.getId())).collect(Collectors.toList()));
        String fullPath = FilenameUtils.concat(exportXlsxStruct.getXlsxPath(), xbrlPackage.getName() + ".xlsx");
        // The single target file, named after the package with ".xlsx", is checked only in
        // single-file mode. In multiple-file mode the folder path is passed on to the writer
        // instead.
        if (!exportXlsxStruct.isMultipleFiles()) {
            FileUtils.checkFileWritable(fullPath, exportXlsxStruct.getAllowOverwriteFile());
        }
        UnitsConfiguration unitsConfiguration = unitsConfigurationService.findByXbrlReport(xbrlReport);
        String currency = unitsConfiguration.getCurrency();
        // The configuration bundles the package, the target path, the report currency and the
        // table linkbase function. It also carries a progress callback to the EXPORT destination,
        // the aspect-data and axis-id flags from properties, and the per-cell editability check.
        // Its last two inputs are the negated alternative-format flag and the data-only flag.
        XslxWriter xslxWriter = new XslxWriter(
                new XlsxWriterConfiguration(
                        xbrlPackage,
                        fullPath,
                        currency,
                        tableLinkBaseDataService.getTableLinkBaseUIFromFunction(),
                        notificationEvent -> notificationEventService.sendStompMessage(NotificationEventServiceImpl.StompDestination.EXPORT, notificationEvent),
                        ppedProperties.getXlsx().isAspectDataWritten(),
                        ppedProperties.getXlsx().isAxisIdWritten(),
                        exportXlsxStruct.isMultipleFiles(),
                        exportXlsxStruct.getXlsxPath(),
                        cellEditableCheckerService::isEditable,
                        !exportXlsxStruct.getIsAlternativeFormat(),
                        exportXlsxStruct.getIsExportWithDataOnly()
                )
                , xlsAspectColumnService
        );
        log.info("Export to XBRL XLSX completed in " + (new Date().getTime() - start.getTime()) + " msec");
        // The file work happens in draw, after the completion line above has been logged.
        return xslxWriter.draw();
    }

    /**
     * Exports presentation definition roles to a file named after the package with
     * ".presentation-definition.xlsx", in the requested folder.
     */
    @Override
    @Transactional(value = "cacheTransactionManager", readOnly = true)
    public void exportPresentationDefinitionXlsx(ExportXlsxStruct exportXlsxStruct) throws IOException, NotFoundException, FileAlreadyExistsException, WriteFileException, RewritableFileOpenException {
        Date start = new Date();
        log.info("Export to XBRL XLSX started...");
        XbrlReport xbrlReport = xbrlReportService.find(exportXlsxStruct.getXbrlReportId());
        UnitsConfiguration unitsConfiguration = unitsConfigurationService.findByXbrlReport(xbrlReport);
        String currency = unitsConfiguration.getCurrency();
        XbrlPackage xbrlPackage = xbrlPackageService.findLastPackage();
        String xlsxFileName = xbrlPackage.getName() + ".presentation-definition.xlsx";
        String fullPath = FilenameUtils.concat(exportXlsxStruct.getXlsxPath(), xlsxFileName);
        // Unlike exportXlsx, the target path is checked even when multiple files are requested.
        FileUtils.checkFileWritable(fullPath, exportXlsxStruct.getAllowOverwriteFile());
        List<PresentationDefinitionRole> roles;
        // Null role codes select every role, while a non-null list keeps only the matching codes.
        // An empty list therefore selects none.
        if (exportXlsxStruct.getPresentationRoleCodes() != null) {
            roles = presentationDefinitionService.getPresentationDefinitionData().getRoles().stream()
                    .filter(role -> exportXlsxStruct.getPresentationRoleCodes().contains(role.getCode()))
                    .collect(Collectors.toList());
        } else {
            roles = presentationDefinitionService.getPresentationDefinitionData().getRoles();
        }
        // Each selected role is fetched again by its code through getPresentationDefinitionRole,
        // keeping the selection order.
        List<PresentationDefinitionRole> newRoles = new ArrayList<>();
        for (PresentationDefinitionRole role : roles) {
            newRoles.add(presentationDefinitionService.getPresentationDefinitionRole(role.getCode()));
        }
        // All enumerations are loaded as lists of items keyed by string, and handed to the writer
        // in one map.
        Map<String, List<EnumerateItem>> enumerations = enumerationsService.getEnumerations();
        // The writer is built and not kept, and nothing further is called on it here. Any output
        // therefore comes from its constructor.
        new XslxPresentationDefinitionWriter(
                xbrlPackage,
                fullPath,
                currency,
                exportXlsxStruct.isMultipleFiles(),
                exportXlsxStruct.getXlsxPath(),
                presentationDefinitionService.getRoleListItemsFunction(),
                newRoles,
                notificationEvent -> notificationEventService.sendStompMessage(NotificationEventServiceImpl.StompDestination.EXPORT, notificationEvent),
                enumerations,
                cellEditableCheckerService::isEditable,
                exportXlsxStruct.getIsExportWithDataOnly()
        );
        log.info("Export to XBRL XLSX completed in " + (new Date().getTime() - start.getTime()) + " msec");
    }


    /**
     * Writes only the contexts that at least one stored value refers to. Unreferenced contexts are
     * left out of the output.
     */
    private void writeContexts(XbrlWriter xbrlWriter) throws XbrlExportException {
        // Loads every value without paging, just to collect the set of referenced context ids. A
        // context whose values are all blank is still written, because writeValues applies its
        // blank filter separately.
        var ctxIds = xbrlValueCrudService.list().stream().map(xbrlValue -> xbrlValue.getXbrlValueId().getXbrlContextId()).collect(Collectors.toSet());
        // Nothing is called on the iterator after it is built, so paging and the processItem
        // callbacks run during construction.
        new PageIterator<XbrlContext>(entityManager, page ->
                xbrlContextCrudService.list(PageRequest.of(page.intValue(), PAGE_SIZE))
        ) {
            @Override
            protected void processItem(XbrlContext xbrlContext) throws XbrlExportException {
                // Membership is tested on the context id alone, taken from the composite
                // XbrlContextId.
                if(ctxIds.contains(xbrlContext.getXbrlContextId().getContextId())){
                    xbrlWriter.writeXbrlContext(xbrlContext);
                }
            }
        };
    }

    /**
     * Units are written without filtering, after the unit service's clearUnusedXbrlUnits call has
     * run.
     */
    private void writeUnits(XbrlWriter xbrlWriter) throws XbrlExportException {
        // Called before paging starts, so the unit pages are read after it has finished.
        unitService.clearUnusedXbrlUnits();
        new PageIterator<XbrlUnit>(entityManager, page ->
                xbrlUnitCrudService.list(PageRequest.of(page.intValue(), PAGE_SIZE))
        ) {
            @Override
            protected void processItem(XbrlUnit xbrlUnit) throws XbrlExportException {
                xbrlWriter.writeXbrlUnit(xbrlUnit);
            }
        };
    }

    /**
     * Values are paged in the same way as contexts and units.
     */
    private void writeValues(XbrlWriter xbrlWriter) throws XbrlExportException {
        new PageIterator<XbrlValue>(entityManager, page ->
                xbrlValueCrudService.list(PageRequest.of(page.intValue(), PAGE_SIZE))
        ) {
            @Override
            protected void processItem(XbrlValue xbrlValue) throws XbrlExportException {
                // Null, empty and whitespace-only values are skipped, because StringUtils.isBlank
                // is true for all three.
                if (!StringUtils.isBlank(xbrlValue.getValue())) {
                    xbrlWriter.writeXbrlValue(xbrlValue);
                }
            }
        };
    }

    /**
     * Wraps the footnotes in start and end tags only when at least one footnote is actually
     * written. This avoids an empty wrapper element.
     */
    private void writeFootnotes(XbrlWriter xbrlWriter) throws XbrlExportException {
        // A local boolean could not be reassigned from inside the anonymous class, so a final
        // AtomicBoolean holds the flag.
        final AtomicBoolean footnoteWritten = new AtomicBoolean(false);
        new PageIterator<XbrlFootnote>(entityManager, page ->
                xbrlFootnoteCrudService.list(PageRequest.of(page.intValue(), PAGE_SIZE))
        ) {
            @Override
            protected void processItem(XbrlFootnote xbrlFootnote) throws XbrlExportException {
                // Footnotes that are null, or that have a blank fact id, element label or context,
                // are silently skipped.
                if (xbrlFootnote == null || StringUtils.isBlank(xbrlFootnote.getFootnoteFactId()) || StringUtils.isBlank(xbrlFootnote.getElementLabel()) || StringUtils.isBlank(xbrlFootnote.getContext())) {
                    return;
                }
                // Writes the start tag lazily, just before the first footnote that passes the
                // filter.
                if (!footnoteWritten.get()) {
                    xbrlWriter.writeFootnoteStartTag();
                    footnoteWritten.set(true);
                }
                xbrlWriter.writeXbrlFootnote(xbrlFootnote);
            }
        };
        // Closes the wrapper only if it was opened. This relies on paging having finished during
        // the iterator's construction.
        if (footnoteWritten.get()) {
            xbrlWriter.writeFootnoteEndTag();
        }
    }

    /**
     * Logs the cancellation, resets the shared flag, sends an empty event to the CANCEL
     * destination and then throws ActionCancelledException. It never returns normally.
     */
    private void cancelImport() {
        log.info("Import xlsx cancelled by user");
        isLastActionCanceled = false;
        notificationEventService.sendStompMessage(NotificationEventServiceImpl.StompDestination.CANCEL, new NotificationEvent());
        throw new ActionCancelledException();
    }

    /**
     * Defers the version lookup until a writer calls get, and each call asks updateService again.
     */
    private Supplier<String> getCurrentVersion() {
        return () -> updateService.getCurrentVersion();
    }
}
