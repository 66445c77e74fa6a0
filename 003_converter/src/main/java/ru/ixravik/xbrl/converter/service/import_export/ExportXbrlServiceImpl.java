/*
 * Exports the stored XBRL data (contexts, units, values and footnotes) to XBRL XML, CSV or XLSX
 * files, and builds empty XBRL XML instances. The XML and CSV exports follow one path: build an
 * XbrlWriter, call prepare with a version supplier, stream each kind of entity page by page
 * through PageIterator in the fixed order contexts, units, values, footnotes, then call finalize.
 * A STOMP progress message goes to the EXPORT destination before each step. The XLSX exports
 * instead load the latest package, narrow it to the requested roles and hand it, with a currency
 * and callbacks, to a dedicated writer. Every public method carries a read-only transaction on the
 * cache transaction manager.
 */
package ru.ixravik.xbrl.converter.service.import_export;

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

import ru.ixravik.xbrl.converter.config.ConfigProperties;
import ru.ixravik.xbrl.converter.controller.import_export.ExportXlsxStruct;
import ru.ixravik.xbrl.converter.exception.ActionCancelledException;
import ru.ixravik.xbrl.converter.exception.FileAlreadyExistsException;
import ru.ixravik.xbrl.converter.exception.NamespaceNotFoundException;
import ru.ixravik.xbrl.converter.exception.NotFoundException;
import ru.ixravik.xbrl.converter.exception.RewritableFileOpenException;
import ru.ixravik.xbrl.converter.exception.WriteFileException;
import ru.ixravik.xbrl.converter.exception.XbrlExportException;
import ru.ixravik.xbrl.converter.model.UnitsConfiguration;
import ru.ixravik.xbrl.converter.model.XbrlReport;
import ru.ixravik.xbrl.converter.model.XbrlReportRole;
import ru.ixravik.xbrl.converter.model.event.NotificationEvent;
import ru.ixravik.xbrl.converter.model.pkg.XbrlPackage;
import ru.ixravik.xbrl.converter.model.tableLinkBase.EnumerateItem;
import ru.ixravik.xbrl.converter.model.xbrl_content.XbrlContext;
import ru.ixravik.xbrl.converter.model.xbrl_content.XbrlFootnote;
import ru.ixravik.xbrl.converter.model.xbrl_content.XbrlUnit;
import ru.ixravik.xbrl.converter.model.xbrl_content.XbrlValue;
import ru.ixravik.xbrl.converter.service.CellEditableCheckerService;
import ru.ixravik.xbrl.converter.service.EnumerationsService;
import ru.ixravik.xbrl.converter.service.NamespacesService;
import ru.ixravik.xbrl.converter.service.TableLinkBaseDataService;
import ru.ixravik.xbrl.converter.service.UnitService;
import ru.ixravik.xbrl.converter.service.UnitsConfigurationService;
import ru.ixravik.xbrl.converter.service.UpdateService;
import ru.ixravik.xbrl.converter.service.XbrlPackageService;
import ru.ixravik.xbrl.converter.service.XbrlReportService;
import ru.ixravik.xbrl.converter.service.event.NotificationEventService;
import ru.ixravik.xbrl.converter.service.event.NotificationEventServiceImpl;
import ru.ixravik.xbrl.converter.service.internal.xbrl.XbrlContextCrudService;
import ru.ixravik.xbrl.converter.service.internal.xbrl.XbrlFootnoteCrudService;
import ru.ixravik.xbrl.converter.service.internal.xbrl.XbrlUnitCrudService;
import ru.ixravik.xbrl.converter.service.internal.xbrl.XbrlValueCrudService;
import ru.ixravik.xbrl.converter.service.presentation_definition.PresentationDefinitionRole;
import ru.ixravik.xbrl.converter.service.presentation_definition.PresentationDefinitionService;
import ru.ixravik.xbrl.converter.utils.FileUtils;
import ru.ixravik.xbrl.converter.utils.PageIterator;
import ru.ixravik.xbrl.converter.xbrl.import_export.XbrlWriter;
import ru.ixravik.xbrl.converter.xbrl.import_export.csv.CsvFileSet;
import ru.ixravik.xbrl.converter.xbrl.import_export.csv.XbrlCsvWriter;
import ru.ixravik.xbrl.converter.xbrl.import_export.xls.XlsxWriterConfiguration;
import ru.ixravik.xbrl.converter.xbrl.import_export.xls.XslxWriter;
import ru.ixravik.xbrl.converter.xbrl.import_export.xls.presentation_definition.XslxPresentationDefinitionWriter;
import ru.ixravik.xbrl.converter.xbrl.import_export.xml.XbrlXmlWriter;

/**
 * Spring service whose helpers share no state between exports except the injected services and the
 * entity manager passed to every PageIterator.
 */
@Service
public class ExportXbrlServiceImpl implements ExportXbrlService {
    private static final Logger log = LoggerFactory.getLogger(ExportXbrlServiceImpl.class);

    /**
     * Handed to every PageIterator so that iterator can work against the same persistence context
     * while it walks the pages.
     */
    @PersistenceContext
    private EntityManager entityManager;

    @Autowired
    private ConfigProperties configProperties;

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

    /**
     * Rows requested per PageRequest in the four write helpers; for example, 120000 values are
     * read as three pages of 50000, 50000 and 20000.
     */
    final int PAGE_SIZE = 50000;

    private boolean isLastActionCanceled = false;

    /**
     * Streams the full data set as XBRL XML into a stream the caller owns and does not close; the
     * three checked XML and namespace errors are logged and turned into XbrlExportException, while
     * NotFoundException and XbrlExportException from the helpers pass through as they are.
     */
    @Override
    @Transactional(value = "cacheTransactionManager", readOnly = true)
    public void exportXbrlXml(XbrlPackage xbrlPackage, OutputStream output, Boolean isIncludeDataToTemplate) throws XbrlExportException, NotFoundException {
        // логируем время начала экспорта
        Date start = new Date();
        log.info("Export to XBRL XML started...");

        // Declared outside the try so it exists before the first step that can fail.
        XbrlWriter xbrlXmlWriter = null;
        try {
            String pathToXsd = null;
            if (xbrlPackage.getPathToXsd() != null) {
                pathToXsd = xbrlPackage.getPathToXsd().replace("../", "http://");
            }

            // создаем список неймспейсов, используемых в документе
            List<ConfigProperties.Namespace> namespaceList = new ArrayList<>(configProperties.getXbrl().getNamespace());

            // добавляем неймспейсы используемые в members, отсутствующие в файле настроек
            List<NamespacesService.XbrlXmlNamespace> usedNamespaceList = namespaceService.getUsedNamespaceList();
            // Namespaces for the prefixes used by enumeration members are appended to the used
            // list, so that list must be modifiable; duplicates are not removed here.
            usedNamespaceList.addAll(namespaceService.getNamespacesListFromDefaultPrefixes(enumerationsService.getMemberPrefixSet()));
            for (NamespacesService.XbrlXmlNamespace xbrlXmlNamespace :usedNamespaceList) {
                // Added after the configured namespaces, so the configured ones keep their place
                // at the head of the list given to the writer.
                namespaceList.add(new ConfigProperties.Namespace(xbrlXmlNamespace.getPrefix(), xbrlXmlNamespace.getValue(), true));
            }

            // создаем writer
            xbrlXmlWriter = new XbrlXmlWriter(output, namespaceList, pathToXsd);

            // уведомляем о том, что подготовка к экспорту началась
            notificationEventService.sendStompMessage(NotificationEventServiceImpl.StompDestination.EXPORT, new NotificationEvent("Подготовка к экспорту данных"));
            // подготовка к экспорту
            xbrlXmlWriter.prepare(this.getCurrentVersion());

            // экспортируем контексты
            notificationEventService.sendStompMessage(NotificationEventServiceImpl.StompDestination.EXPORT, new NotificationEvent("Экспорт контекстов"));
            // Contexts are written first, then units, then values, and footnotes last; the output
            // keeps this order, and only contexts that some value refers to are written.
            this.writeContexts(xbrlXmlWriter);

            // экспортируем единицы измерения
            notificationEventService.sendStompMessage(NotificationEventServiceImpl.StompDestination.EXPORT, new NotificationEvent("Экспорт единиц измерения"));
            // Unused units are deleted inside writeUnits before they are paged, so only units left
            // in the store reach the file.
            this.writeUnits(xbrlXmlWriter);

            // экспортируем значения
            notificationEventService.sendStompMessage(NotificationEventServiceImpl.StompDestination.EXPORT, new NotificationEvent("Экспорт значений"));
            // Values with a blank text are skipped inside writeValues.
            this.writeValues(xbrlXmlWriter);

            // экспортируем аннотации
            notificationEventService.sendStompMessage(NotificationEventServiceImpl.StompDestination.EXPORT, new NotificationEvent("Экспорт комментариев"));
            // Opens and closes the footnote block only when at least one complete footnote exists.
            this.writeFootnotes(xbrlXmlWriter);

            // финализируем процесс экспорта
            xbrlXmlWriter.finalize();
        } catch (XMLStreamException | NamespaceNotFoundException | UnsupportedEncodingException e) {
            // Only the message goes into this line; the full stack trace follows on the next, and
            // the caller gets a bare XbrlExportException without the cause.
            log.error("Export to XBRL XML failed: " + e.getMessage());
            log.error(ExceptionUtils.getStackTrace(e));
            throw new XbrlExportException();
        }
        // логируем время окончания экспорта
        log.info("Export to XBRL XML completed in " + (new Date().getTime() - start.getTime()) + " msec");
    }

    /**
     * File-based variant: the writability check runs before the file is opened, so an existing
     * file without overwrite permission fails with FileAlreadyExistsException or
     * WriteFileException and the file is left untouched.
     */
    @Override
    @Transactional(value = "cacheTransactionManager", readOnly = true)
    public void exportXbrlXml(XbrlPackage xbrlPackage, String localPath, Boolean isIncludeDataToTemplate, Boolean allowOverwriteFile) throws XbrlExportException, FileAlreadyExistsException, WriteFileException {
        // проверяем, доступен ли файл для записи
        FileUtils.checkFileWritable(localPath, allowOverwriteFile);
        // try-with-resources closes and flushes the buffered stream after the export, including
        // when it throws.
        try (OutputStream output = new BufferedOutputStream(new FileOutputStream(localPath))) {
            this.exportXbrlXml(xbrlPackage, output, isIncludeDataToTemplate);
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
     * The report lookup only makes sure the report exists and throws NotFoundException if it does
     * not; the exported data comes from the latest package, whatever the id.
     */
    @Override
    @Transactional(value = "cacheTransactionManager", readOnly = true)
    public void exportXbrlXml(Long xbrlReportId, String localPath, Boolean isIncludeDataToTemplate, Boolean allowOverwriteFile) throws XbrlExportException, NotFoundException, FileAlreadyExistsException, WriteFileException {
        // ищем отчет по xbrlReportId и проверяем, что он существует
        xbrlReportService.find(xbrlReportId);
        // The latest package supplies the XSD path that the stream variant rewrites.
        XbrlPackage xbrlPackage = xbrlPackageService.findLastPackage();

        this.exportXbrlXml(xbrlPackage, localPath, isIncludeDataToTemplate, allowOverwriteFile);
    }

    /**
     * Same sequence as the XML export, but the CSV writer is built from the file set and the
     * overwrite flag, so no namespaces or XSD path are needed and no exceptions are translated
     * here.
     */
    @Override
    @Transactional(value = "cacheTransactionManager", readOnly = true)
    public void exportCsv(Long xbrlReportId, CsvFileSet csvFileSet, Boolean isIncludeDataToTemplate, Boolean allowOverwriteFile) throws XbrlExportException, FileAlreadyExistsException, WriteFileException {
        // логируем время начала экспорта
        Date start = new Date();
        log.info("Export to XBRL CSV started...");

        // Despite its name, this variable holds the CSV writer.
        XbrlWriter xbrlXmlWriter = null;

        // создаем writer
        xbrlXmlWriter = new XbrlCsvWriter(csvFileSet, allowOverwriteFile);

        log.info("exportCsv " + csvFileSet);

        // уведомляем о том, что подготовка к экспорту началась
        notificationEventService.sendStompMessage(NotificationEventServiceImpl.StompDestination.EXPORT, new NotificationEvent("Подготовка к экспорту данных"));
        // подготовка к экспорту
        xbrlXmlWriter.prepare(this.getCurrentVersion());

        // экспортируем контексты
        notificationEventService.sendStompMessage(NotificationEventServiceImpl.StompDestination.EXPORT, new NotificationEvent("Экспорт контекстов"));
        this.writeContexts(xbrlXmlWriter);

        // экспортируем единицы измерения
        notificationEventService.sendStompMessage(NotificationEventServiceImpl.StompDestination.EXPORT, new NotificationEvent("Экспорт единиц измерения"));
        this.writeUnits(xbrlXmlWriter);

        // экспортируем значения
        notificationEventService.sendStompMessage(NotificationEventServiceImpl.StompDestination.EXPORT, new NotificationEvent("Экспорт значений"));
        this.writeValues(xbrlXmlWriter);

        // экспортируем аннотации
        notificationEventService.sendStompMessage(NotificationEventServiceImpl.StompDestination.EXPORT, new NotificationEvent("Экспорт комментариев"));
        this.writeFootnotes(xbrlXmlWriter);

        // финализируем процесс экспорта
        xbrlXmlWriter.finalize();

        // логируем время окончания экспорта
        log.info("Export to XBRL CSV completed in " + (new Date().getTime() - start.getTime()) + " msec");
    }


    /**
     * Writes an instance with only the configured namespaces and no facts: prepare followed at
     * once by finalize. The stream is left open for the caller to close.
     */
    @Override
    @Transactional(value = "cacheTransactionManager", readOnly = true)
    public void buildEmptyXbrlXml(OutputStream output, String pathToXsd) throws XbrlExportException {
        XbrlWriter xbrlXmlWriter = null;
        try {
            xbrlXmlWriter = new XbrlXmlWriter(output, configProperties.getXbrl().getNamespace(), pathToXsd);
            xbrlXmlWriter.prepare(this.getCurrentVersion());
            xbrlXmlWriter.finalize();
        } catch (XMLStreamException | NamespaceNotFoundException | UnsupportedEncodingException e) {
            log.error(ExceptionUtils.getStackTrace(e));
            throw new XbrlExportException();
        }
    }


    /**
     * Writes an empty instance into the system temp directory under the given name and marks it
     * for deletion when the JVM exits; the returned absolute path stays valid only until then.
     */
    @Override
    @Transactional(value = "cacheTransactionManager", readOnly = true)
    public String buildEmptyXbrlXmlInTempFile(String fileName, String pathToXsd) throws XbrlExportException {
        String tempDir = org.apache.commons.io.FileUtils.getTempDirectoryPath();
        String fullPath = FilenameUtils.concat(tempDir, fileName);
        // A null pathToXsd fails here with NullPointerException before any file is touched.
        pathToXsd = pathToXsd.replace("../", "http://");

        File temp = new File(fullPath);
        temp.deleteOnExit();

        try {
            this.buildEmptyXbrlXml(new FileOutputStream(temp), pathToXsd);
        } catch (FileNotFoundException e) {
            throw new XbrlExportException();
        } catch (XbrlExportException e) {
            throw new XbrlExportException();
        }

        return temp.getAbsolutePath();
    }

    /**
     * Writes an empty instance at an explicit path, creating missing parent folders first, and
     * returns the absolute path.
     */
    @Override
    @Transactional(value = "cacheTransactionManager", readOnly = true)
    public String buildEmptyXbrlXml(String fullPath, String pathToXsd) throws XbrlExportException {
        pathToXsd = pathToXsd.replace("../", "http://");
        File file = new File(fullPath);

        try {
            // у пути без каталога родителя нет
            File parentDir = file.getParentFile();
            if (parentDir != null) {
                parentDir.mkdirs();
            }
            // If the file already exists, createNewFile returns false and the result is ignored;
            // the FileOutputStream below then truncates and overwrites it.
            file.createNewFile();

            // The stream is closed by try-with-resources, unlike in the temp-file variant.
            try (FileOutputStream output = new FileOutputStream(file)) {
                this.buildEmptyXbrlXml(output, pathToXsd);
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
     * Builds XLSX output for the selected roles of the latest package and returns the list that
     * the writer's draw call produces.
     */
    @Override
    @Transactional(value = "cacheTransactionManager", readOnly = true)
    public List<String> exportXslx(ExportXlsxStruct exportXlsxStruct) throws IOException, NotFoundException, FileAlreadyExistsException, WriteFileException, RewritableFileOpenException {
        // логируем время начала экспорта
        Date start = new Date();
        log.info("Export to XBRL XLSX started...");

        // ищем отчет по xbrlReportId и проверяем, что он существует
        XbrlReport xbrlReport = xbrlReportService.find(exportXlsxStruct.getXbrlReportId());
        // сортируем список рол в отчете
        xbrlReport.getXbrlReportRoles().sort(Comparator.comparing(XbrlReportRole::getCompareString));

        // получаем пакет с актуальными данными
        XbrlPackage xbrlPackage = xbrlPackageService.findLastPackage();

        // перезаписываем в пакете список ролей, оставляем только те которые передали
        xbrlPackage.getXbrlReport().setXbrlReportRoles(xbrlPackage.getXbrlReport().getXbrlReportRoles()
                .stream().filter(xbrlReportRole -> exportXlsxStruct.getReportRoleIds().contains(xbrlReportRole.getId()))
                .collect(Collectors.toList()));

        // формируем полный путь к файлу
        String fullPath = FilenameUtils.concat(exportXlsxStruct.getXlsxPath(), xbrlPackage.getName() + ".xlsx");
        // проверяем, доступен ли файл для записи
        if (!exportXlsxStruct.isMultipleFiles()) {
            // The check applies only to single-file mode; in multiple-file mode this name is not
            // checked, and the writer is given the folder as well.
            FileUtils.checkFileWritable(fullPath, exportXlsxStruct.getAllowOverwriteFile());
        }

        // The currency of the report's units configuration is passed on for the sheets.
        UnitsConfiguration unitsConfiguration = unitsConfigurationService.findByXbrlReport(xbrlReport);
        String currency = unitsConfiguration.getCurrency();

        // The writer receives the latest package, target path, currency, table UI function,
        // progress callback, aspect and axis-id flags from configuration, the multi-file settings,
        // the editability check and the data-only flag.
        XslxWriter xslxWriter = new XslxWriter(new XlsxWriterConfiguration(
            xbrlPackage,
            fullPath,
            currency,
            tableLinkBaseDataService.getTableLinkBaseUIFromFunction(),
            (notificationEvent) -> notificationEventService.sendStompMessage(NotificationEventServiceImpl.StompDestination.EXPORT, notificationEvent),
            configProperties.getXlsxWriteAspectData(),
            configProperties.getXlsxWriteAxisId(),
            exportXlsxStruct.isMultipleFiles(),
            exportXlsxStruct.getXlsxPath(),
            cellEditableCheckerService::isEditable,
            !exportXlsxStruct.getIsAlternativeFormat(),
            exportXlsxStruct.getIsExportWithDataOnly()
            ), xlsAspectColumnService);

        // логируем время окончания экспорта
        log.info("Export to XBRL XLSX completed in " + (new Date().getTime() - start.getTime()) + " msec");
        // draw runs after the completion line is logged, so the logged time does not include the
        // drawing.
        return xslxWriter.draw();
    }

    /**
     * Writes the presentation-definition workbook for the latest package to "<package
     * name>.presentation-definition.xlsx" in the requested folder, checking writability in both
     * single-file and multiple-file mode.
     */
    @Override
    @Transactional(value = "cacheTransactionManager", readOnly = true)
    public void exportPresentationDefinitionXlsx(ExportXlsxStruct exportXlsxStruct) throws IOException, NotFoundException, FileAlreadyExistsException, WriteFileException, RewritableFileOpenException {
        // логируем время начала экспорта
        Date start = new Date();
        log.info("Export to XBRL XLSX started...");

        XbrlReport xbrlReport = xbrlReportService.find(exportXlsxStruct.getXbrlReportId());

        UnitsConfiguration unitsConfiguration = unitsConfigurationService.findByXbrlReport(xbrlReport);
        String currency = unitsConfiguration.getCurrency();

        // получаем пакет с актуальными данными
        XbrlPackage xbrlPackage = xbrlPackageService.findLastPackage();
        // формируем полный путь к файлу
        String xlsxFileName = xbrlPackage.getName() + ".presentation-definition.xlsx";
        String fullPath = FilenameUtils.concat(exportXlsxStruct.getXlsxPath(), xlsxFileName);
        // проверяем, доступен ли файл для записи
        FileUtils.checkFileWritable(fullPath, exportXlsxStruct.getAllowOverwriteFile());

        List<PresentationDefinitionRole> roles;
        // Null role codes select every role; a non-null but empty collection selects none.
        if (exportXlsxStruct.getPresentationRoleCodes() != null) {
            roles = presentationDefinitionService.getPresentationDefinitionData().getRoles()
                    .stream()
                    .filter(presentationRole -> exportXlsxStruct.getPresentationRoleCodes().contains(presentationRole.getCode()))
                    .collect(Collectors.toList());
        } else {
            roles = presentationDefinitionService.getPresentationDefinitionData().getRoles();
        }

        List<PresentationDefinitionRole> newRoles = new ArrayList<>();
        // Each selected role is loaded again by code through the service, keeping the original
        // order, and the reloaded roles are what the writer gets.
        for (PresentationDefinitionRole role: roles) {
            PresentationDefinitionRole newRole = presentationDefinitionService.getPresentationDefinitionRole(role.getCode());
            newRoles.add(newRole);
        }

        Map<String, List<EnumerateItem>> enumerations = enumerationsService.getEnumerations();


        // The writer instance is not kept and no method is called on it, so all of its output
        // comes from its constructor.
        new XslxPresentationDefinitionWriter(
                xbrlPackage,
                fullPath,
                currency,
                exportXlsxStruct.isMultipleFiles(),
                exportXlsxStruct.getXlsxPath(),
                presentationDefinitionService.getRoleListItemsFunction(),
                newRoles,
                (notificationEvent) -> notificationEventService.sendStompMessage(NotificationEventServiceImpl.StompDestination.EXPORT, notificationEvent),
                enumerations,
                cellEditableCheckerService::isEditable,
                exportXlsxStruct.getIsExportWithDataOnly()
        );

        // логируем время окончания экспорта
        log.info("Export to XBRL XLSX completed in " + (new Date().getTime() - start.getTime()) + " msec");
    }

    /**
     * Writes only contexts that at least one value refers to. Context ids are collected from the
     * unpaged list of all values, blank ones included, so a context whose values are all blank is
     * still written even though writeValues skips those values. For example, with contexts c1, c2
     * and c3 and values only in c1 and c3, c2 is left out.
     */
    private void writeContexts(XbrlWriter xbrlWriter) throws XbrlExportException {
        // получает список id контекстов, используемых в отчете
        Set<String> ctxIds = xbrlValueCrudService.list().stream().map(xbrlValue -> xbrlValue.getXbrlValueId().getXbrlContextId()).collect(Collectors.toSet());

        // The anonymous PageIterator is never stored, so the paging and the processItem calls
        // happen while it is being constructed.
        new PageIterator<XbrlContext>(entityManager, page -> xbrlContextCrudService.list(new PageRequest(page.intValue(), PAGE_SIZE))) {
            @Override
            protected void processItem(XbrlContext xbrlContext) throws XbrlExportException {
                if (ctxIds.contains(xbrlContext.getXbrlContextId().getContextId())) {
                    xbrlWriter.writeXbrlContext(xbrlContext);
                }
            }
        };
    }

    /**
     * Deletes unused units before paging, so unlike contexts no filtering is needed in the loop.
     */
    private void writeUnits(XbrlWriter xbrlWriter) throws XbrlExportException {
        // удаляем неиспользуемые xbrl_unit
        unitService.clearUnusedXbrlUnits();

        new PageIterator<XbrlUnit>(entityManager, page -> xbrlUnitCrudService.list(new PageRequest(page.intValue(), PAGE_SIZE))) {
            @Override
            protected void processItem(XbrlUnit xbrlUnit) throws XbrlExportException {
                xbrlWriter.writeXbrlUnit(xbrlUnit);
            }
        };
    }

    private void writeValues(XbrlWriter xbrlWriter) throws XbrlExportException {
        new PageIterator<XbrlValue>(entityManager, page -> xbrlValueCrudService.list(new PageRequest(page.intValue(), PAGE_SIZE))) {
            @Override
            protected void processItem(XbrlValue xbrlValue) throws XbrlExportException {
                // записываем значение только если оно не пустое
                if (StringUtils.isNotBlank(xbrlValue.getValue())) {
                    xbrlWriter.writeXbrlValue(xbrlValue);
                }
            }
        };
    }

    private void writeFootnotes(XbrlWriter xbrlWriter) throws XbrlExportException {
        // проверяем нужно ли писать тег аннотаций (пуст ли набор аннотаций)
        AtomicBoolean footnoteWritten = new AtomicBoolean(false);
        new PageIterator<XbrlFootnote>(entityManager, page -> xbrlFootnoteCrudService.list(new PageRequest(page.intValue(), PAGE_SIZE))) {
            @Override
            protected void processItem(XbrlFootnote xbrlFootnote) throws XbrlExportException  {
                // записываем аннотацию только если все элементы заполнены
                if (xbrlFootnote == null || StringUtils.isBlank(xbrlFootnote.getFootnoteFactId()) || StringUtils.isBlank(xbrlFootnote.getElementLabel()) || StringUtils.isBlank(xbrlFootnote.getContext()) ) {
                    return;
                }

                // если тег для аннотаций еще не был записан, то пишем его
                if (!footnoteWritten.get()) {
                    xbrlWriter.writeFootnoteStartTag();
                    footnoteWritten.set(true);
                }

                // в любом случае пишем саму аннотацию
                xbrlWriter.writeXbrlFootnote(xbrlFootnote);
            }
        };

        // если тег для аннотаций был записан, то пишем для него закрывающий тег
        if (footnoteWritten.get()) {
            // The end tag is written only when a start tag was written, which keeps the block
            // balanced.
            xbrlWriter.writeFootnoteEndTag();
        }
    }

    /**
     * Logs the cancellation, resets the cancel flag, sends an empty event to the CANCEL
     * destination and then throws ActionCancelledException, so it never returns normally.
     */
    private void cancelImport() {
        log.info("Import xlsx cancelled by user");
        isLastActionCanceled = false;
        this.notificationEventService.sendStompMessage(NotificationEventServiceImpl.StompDestination.CANCEL, new NotificationEvent());
        throw new ActionCancelledException();
    }

    /**
     * Returns a supplier rather than a value, so the version is asked from updateService only when
     * the writer calls get, and again on each call.
     */
    private Supplier<String> getCurrentVersion(){
        return () -> {
            return updateService.getCurrentVersion();
        };
    }
}
