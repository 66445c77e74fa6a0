/*
 * Reads and writes compressed XBRL packages: zip archives that hold an XBRL report, its
 * attachments, an optional printed docx form and a JAXB-serialised package description. Loading
 * unmarshals that description from the archive, extracts the report into the configured XBRL
 * storage, persists the package, then processes and imports the report into its internal form,
 * sending STOMP progress messages along the way. Saving runs the other way: the internal XML is
 * refreshed, then attachments, the report file, the printed form and the description are streamed
 * into a new zip in the package directory. The reporting-package save writes a differently named
 * archive whose descriptor is a ReportingPackage instead of info.xml.
 */
package ru.ixravik.xbrl.core.service;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.bind.JAXB;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

import ru.ixravik.delta.pped.config.ApplicationProperties;
import ru.ixravik.delta.pped.config.PpedProperties;
import ru.ixravik.delta.pped.service.logger.ActionStates;
import ru.ixravik.delta.pped.service.logger.LoggerAPIService;
import ru.ixravik.delta.pped.service.logger.PPEDActions;
import ru.ixravik.xbrl.core.exception.AccessDeniedDirectoryException;
import ru.ixravik.xbrl.core.exception.FileAlreadyExistsException;
import ru.ixravik.xbrl.core.exception.IncompatibleSchemaRefException;
import ru.ixravik.xbrl.core.exception.NotFoundException;
import ru.ixravik.xbrl.core.exception.RefreshInternalXbrlException;
import ru.ixravik.xbrl.core.exception.SavePackageException;
import ru.ixravik.xbrl.core.exception.TaxonomyNotFoundException;
import ru.ixravik.xbrl.core.exception.UploadException;
import ru.ixravik.xbrl.core.exception.XbrlExportException;
import ru.ixravik.xbrl.core.exception.XbrlImportException;
import ru.ixravik.xbrl.core.exception.ZipExtractFileException;
import ru.ixravik.xbrl.core.model.Attachment;
import ru.ixravik.xbrl.core.model.UnitsConfiguration;
import ru.ixravik.xbrl.core.model.event.NotificationEvent;
import ru.ixravik.xbrl.core.model.log.EventLog;
import ru.ixravik.xbrl.core.model.pkg.XbrlPackage;
import ru.ixravik.xbrl.core.model.pkg.report.ReportingPackage;
import ru.ixravik.xbrl.core.service.event.NotificationEventService;
import ru.ixravik.xbrl.core.service.event.NotificationEventServiceImpl;
import ru.ixravik.xbrl.core.service.import_export.ExportXbrlService;
import ru.ixravik.xbrl.core.service.import_export.ImportXbrlService;
import ru.ixravik.xbrl.core.service.presentation_definition.InactiveMembersService;
import ru.ixravik.xbrl.core.service.presentation_definition.PresentationDefinitionService;
import ru.ixravik.xbrl.core.service.printtemplate.TemplateService;
import ru.ixravik.xbrl.core.service.tablelinkbase.AxisService;
import ru.ixravik.xbrl.core.utils.FileUtils;
import ru.ixravik.xbrl.core.utils.TemplateUtils;
import ru.ixravik.xbrl.core.utils.ZipUtils;

@Service
public class CompressedXbrlPackageServiceImpl implements CompressedXbrlPackageService {

    private static final Logger log = LoggerFactory.getLogger(CompressedXbrlPackageServiceImpl.class);

    /**
     * Extension passed to generateXbrlZipName when naming the archive written by
     * saveReportingPackageFiles.
     */
    private static final String COMPRESSED_REPORTING_PACKAGE_EXTENSION = "zip";
    private static final String PACKAGE_XML_EXTENSION = ".xml";

    /**
     * The default name of the XML file containing information about the package
     */
    public static final String DEFAULT_PACKAGE_XML_FILE_NAME = "info.xml";

    private static final String REPORTING_PACKAGE_XML_EXTENSION = ".xml";


    @Autowired
    private XbrlPackageService xbrlPackageService;

    @Autowired
    private XbrlReportService xbrlReportService;

    /**
     * Injected through setPpedProperties rather than the field. It supplies the storage
     * directories and the package file extension used to name and locate archives.
     */
    private PpedProperties ppedProperties;

    @Autowired
    private ExportXbrlService exportXbrlService;

    @Autowired
    private ImportXbrlService importXbrlService;

    @Autowired
    private NotificationEventService notificationEventService;

    @Autowired
    private PresentationDefinitionService presentationDefinitionService;

    @Autowired
    private DimensionsDefaultService dimensionsDefaultService;

    @Autowired
    private EnumerationsService enumerationsService;

    @Autowired
    private AttachmentService attachmentService;

    @Autowired
    private InactiveMembersService inactiveMembersService;

    @Autowired
    private AxisService axisService;

    @Autowired
    TemplateService templateService;

    @Autowired
    private LoggerAPIService loggerApiService;

    @Autowired
    private ApplicationProperties applicationProperties;

    @Autowired
    public void setPpedProperties(PpedProperties ppedProperties) {
        this.ppedProperties = ppedProperties;
    }

    @Override
    @Transactional(value = "cacheTransactionManager")
    public XbrlPackage load(String localPath) throws UploadException, TaxonomyNotFoundException,
            NotFoundException, ZipExtractFileException, XbrlExportException, IOException,
            XbrlImportException, IncompatibleSchemaRefException {
        // This and the other Date values below are only used to report elapsed milliseconds in the
        // log lines.
        Date startLoading = new Date();

        log.info("Loading xbrl package " + localPath + "...." );
        log.info("[Loading xbrl package] Process package description...");
        Date startProcessPackageDescription = new Date();

        XbrlPackage xbrlPackage = unmarshalXbrlPackage(localPath);
        // The units configuration is read from the freshly unmarshalled package before it is
        // persisted. It is then set onto the returned createdPackage as the very last step.
        List<UnitsConfiguration> unitsConfigurations = xbrlPackage.getUnitsConfiguration();

        notificationEventService.sendStompMessage(
                        NotificationEventServiceImpl.StompDestination.OPEN,
                        new NotificationEvent("Открытие пакета"));

        // в случае, когда отсутствует source документ создается пакет без
        // валидации и генерации представления
        if (xbrlPackage.getXbrlReport() == null) {
            // The first attempt uses false, which does not overwrite. On
            // FileAlreadyExistsException the same package is created again with true, forcing an
            // overwrite of the existing one.
            try {
                return xbrlPackageService.create(xbrlPackage, false);
            } catch (FileAlreadyExistsException e) {
                log.error("CompressedXbrlPackage load. Hard overwrite of " + xbrlPackage.getName());
                try {
                    return xbrlPackageService.create(xbrlPackage, true);
                } catch (FileAlreadyExistsException ex) {
                }
            }
        }
        log.info("[Loading xbrl package] Process package description completed in "
                + ((new Date()).getTime() - startProcessPackageDescription.getTime())
                + " msec");


        log.info("[Loading xbrl package] Extracting xbrl file from archive...");
        notificationEventService.sendStompMessage(NotificationEventServiceImpl.StompDestination.OPEN, new NotificationEvent("Извлечение документа"));
        Date startExtractingXbrlFile = new Date();
        // извлекаем в каталог, описанный в свойствах
        String xbrlStorePath = FileUtils.relativePathToAbsolute(ppedProperties.getStorage().getXbrlStorage());
       //сформировываем имя xbrl файла
        String xbrlFilePath = xbrlPackage.getXbrlReport().getFilePath(); //сначала пробуем взять из метаданных
        // The report path stored in the package metadata is used only if the archive really has an
        // entry with that name. Otherwise the entry name is regenerated from the package by
        // generateXbrlName.
        if (ZipUtils.findEntry(localPath, xbrlFilePath) == null) {
            xbrlFilePath = xbrlPackage.generateXbrlName();
        }

       // FilenameUtils.concat returns the second argument unchanged when it is absolute. That
       // case, like an entry name containing "..", is stopped by the containment check that
       // follows, before anything is extracted.
       String filePathInternal = FilenameUtils.concat(xbrlStorePath, xbrlFilePath);
        if (!isInsideDirectory(xbrlStorePath, filePathInternal)) {
            throw new ZipExtractFileException();
        }
        // Extraction must use the archive-relative name, so the report's path is switched to the
        // absolute extracted location only afterwards. The later import reads that extracted file.
        ZipUtils.extractFile(localPath, xbrlFilePath, filePathInternal);
         attachmentService.loadAttachments(localPath, xbrlPackage);
        xbrlPackage.getXbrlReport().setFilePath(filePathInternal);
        // The report is given its parent back-reference before the package is persisted, so the
        // saved report is linked to its package.
        xbrlPackage.getXbrlReport().setXbrlPackage(xbrlPackage);

        // сохраняем пакет
        XbrlPackage createdPackage = null;
        try {
            // Same create-then-overwrite retry as above. The returned createdPackage is the object
            // whose report is used for dimension, enumeration and period processing below.
            createdPackage = xbrlPackageService.create(xbrlPackage, false);
        } catch (FileAlreadyExistsException e) {
            log.error("CompressedXbrlPackage load 2. Hard overwrite of " + xbrlPackage.getName());
            try {
                createdPackage = xbrlPackageService.create(xbrlPackage, true);
            } catch (FileAlreadyExistsException ex) {
            }
        }

        //Загрузка отключенных измерений
        dimensionsDefaultService.loadFromReport(createdPackage.getXbrlReport());
        // Enumerations are loaded from the persisted report, in the same way as the default
        // dimensions on the previous line.
        enumerationsService.loadFromReport(createdPackage.getXbrlReport());

        log.info("[Loading xbrl package] Extracting xbrl file from archive completed in "
                + ((new Date()).getTime() - startExtractingXbrlFile.getTime())
                + " msec");


        // Validation logs are cleared before processing the report. They are cleared again before
        // the import, so the import always starts from empty logs whatever processing recorded.
        importXbrlService.clearValidationLogs();
        log.info("[Loading xbrl package] Prepare view with arelle file...");
        Date startPrepareView = new Date();
        notificationEventService.sendStompMessage(NotificationEventServiceImpl.StompDestination.OPEN, new NotificationEvent("Формирование структуры документа"));
        // Processing is given the unmarshalled xbrlPackage, which at this point carries the
        // absolute report path set above.
        xbrlReportService.processXbrlFile(xbrlPackage);
        log.info("[Loading xbrl package] Prepare view with arelle  complete in "
                + ((new Date()).getTime() - startPrepareView.getTime())
                + " msec");


        log.info("[Loading xbrl package] Import xbrl file to internal representation...");
        Date startImportXbrlToInternalRepresentation = new Date();
        notificationEventService.sendStompMessage(NotificationEventServiceImpl.StompDestination.OPEN, new NotificationEvent("Чтение данных документа"));
        // Repairing tag selectors is always switched off when a package is loaded.
        Boolean isRepairTagSelectors = Boolean.FALSE;
        importXbrlService.clearValidationLogs();
        // The stream is opened on the extracted file and closed by try-with-resources even if the
        // import throws. Context processing on the axis service runs only after a successful
        // import.
        try (InputStream inputStream = new BufferedInputStream(new FileInputStream(filePathInternal))) {
            importXbrlService.importXml(xbrlPackage.getXbrlReport().getId(), inputStream,
                    Boolean.TRUE, Boolean.TRUE, isRepairTagSelectors, EventLog.EventLogType.IMPORT_XML, filePathInternal, null);
            axisService.processAllContexts();
        }
        log.info("[Loading xbrl package] Import xbrl file to internal representation completed in "
                + ((new Date()).getTime() - startImportXbrlToInternalRepresentation.getTime())
                + " msec");

        //восстановление неактивных элементов иерархии периодов
        inactiveMembersService.restoreInactiveMembers(xbrlPackage);

        // Period enablement is computed on the persisted report only after the import and the
        // inactive-member restore have finished.
        xbrlPackageService.processPeriodEnabled(createdPackage.getXbrlReport());

        createdPackage.setUnitsConfiguration(unitsConfigurations);

        log.info("Loading xbrl package " + localPath + " completed in "
                + ((new Date()).getTime() - startLoading.getTime())
                + " msec");
        return createdPackage;
    }

    /**
     * Checks that filePath normalises to a location strictly below baseDir. For example, with base
     * /data/xbrl, /data/xbrl/r.xml passes; /data/xbrl/../etc/a.xml normalises to /data/etc/a.xml
     * and fails; /data/xbrl itself fails. Path.startsWith compares whole name elements, so
     * /data/xbrl2/a.xml also fails. A null filePath yields false, and a null baseDir resolves to
     * the current working directory.
     */
    private static boolean isInsideDirectory(String baseDir, String filePath) {
        if (filePath == null) {
            return false;
        }
        Path base = Paths.get(baseDir == null ? "" : baseDir).toAbsolutePath().normalize();
        Path target = Paths.get(filePath).toAbsolutePath().normalize();
        return target.startsWith(base) && !target.equals(base);
    }

    @Override
    @NotNull
    public XbrlPackage unmarshalXbrlPackage(String localPath) throws ZipExtractFileException {
        // info.xml is tried first. If it is absent, the archive's own file name is tried with its
        // package extension replaced by ".xml", so report<ext> is looked up as report.xml. The
        // extension is applied as a regular expression anchored at the end of the name.
        XbrlPackage xbrlPackage = ZipUtils.unmarshalObjectFromZip(localPath, DEFAULT_PACKAGE_XML_FILE_NAME, XbrlPackage.class);
        if (xbrlPackage == null) {
            String zipFileName = FilenameUtils.getName(localPath);
            xbrlPackage = ZipUtils.unmarshalObjectFromZip(localPath, zipFileName.replaceFirst(ppedProperties.getPackageExtension() + "$", ".xml"), XbrlPackage.class);
        }
        if (xbrlPackage == null) throw new ZipExtractFileException();
        // The package directory is everything before the last File.separator. localPath must
        // contain one, otherwise substring is called with -1 and throws.
        String filePath = localPath.substring(0, localPath.lastIndexOf(File.separator));
        xbrlPackage.setPathForPackage(filePath);
        // Links the unmarshalled child objects back to the package. This requires the period list,
        // the context period and the parameter list to be non-null.
        packageToXbrlObjects(xbrlPackage);
        return xbrlPackage;
    }

    @Override
    public void marshalExistingXbrlPackage(String localPath, XbrlPackage xbrlPackage) throws IOException {
        // save XbrlPackage object to ByteArrayInputStream
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // The package is marshalled fully into memory first, so the archive is not opened until
        // the XML has been produced.
        JAXB.marshal(xbrlPackage, bos);
        ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());

        Path zipFilePath = Paths.get(localPath);
        // With a null class loader, newFileSystem picks the zip file-system provider from the file
        // itself. Replacing the entry only becomes durable when the file system is closed at the
        // end of the try-with-resources.
        try (FileSystem fs = FileSystems.newFileSystem(zipFilePath, (ClassLoader) null)) {
            Path fileInsideZipPath = fs.getPath(DEFAULT_PACKAGE_XML_FILE_NAME);
            Files.copy(bis, fileInsideZipPath, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            // The IOException is rethrown unchanged, so the caller sees the original cause.
            throw e;
        }
    }

    /**
     * Установка связей между объектами
     *
     * @param xbrlPackage
     */
    private void packageToXbrlObjects(XbrlPackage xbrlPackage) {
        // Each period in the package period list gets the package as its parent.
        xbrlPackage.getXbrlPackagePeriodList().stream().forEach(p -> p.setXbrlPackage(xbrlPackage));
        xbrlPackage.getContextPeriod().setXbrlPackage(xbrlPackage);
        xbrlPackage.getXbrlParameters().forEach(p -> p.setXbrlPackage(xbrlPackage));
    }

    @Override
    public void savePackageFiles(XbrlPackage xbrlPackage) throws SavePackageException, AccessDeniedDirectoryException {
        long operId = loggerApiService.logActionBegin(
                PPEDActions.PPED_REPORT_SAVE,
                PPEDActions.getExtName(),
                applicationProperties.getVersion()
        );
        String zipFileName = FilenameUtils.concat(xbrlPackage.getPathForPackage(), xbrlPackage.getName() + ppedProperties.getPackageExtension());
        File zipFile = new File(zipFileName);

        //сохранение неактивных элементов иерархии периодов
        inactiveMembersService.saveInactiveMembers(xbrlPackage);

        // FileOutputStream creates or truncates the zip at this point. A missing or non-writable
        // directory surfaces here as FileNotFoundException.
        try (ZipOutputStream zipOutputStream = new ZipOutputStream(new FileOutputStream(zipFile))) {
            notificationEventService.sendStompMessage(NotificationEventServiceImpl.StompDestination.SAVE, new NotificationEvent("Сохранение документа"));

            try {
                addXbrlReportToZip(xbrlPackage, zipOutputStream, false);
            } catch (SavePackageException e) {
                loggerApiService.logActionEnd(
                        operId,
                        "Отчет не сохранен. "
                                + e.getLocalizedMessage(),
                        ActionStates.ACTION_ERROR.Id()
                );
                // The original exception's message goes only into the action log. The caller
                // receives a new SavePackageException without that cause.
                throw new SavePackageException();
            }

            notificationEventService.sendStompMessage(NotificationEventServiceImpl.StompDestination.SAVE, new NotificationEvent("Сохранение печатной формы"));
            addDocToZip(xbrlPackage, zipOutputStream);

            notificationEventService.sendStompMessage(NotificationEventServiceImpl.StompDestination.SAVE, new NotificationEvent("Сохранение данных пакета"));
            // info.xml is written last on purpose. By then addXbrlReportToZip has replaced the
            // report's file path and name with the archive entry name, so the stored description
            // refers to the file inside the archive.
            marshalPackageObjectToZipOutputStream(zipOutputStream, xbrlPackage);

            loggerApiService.logActionEnd(
                    operId,
                    "Отчет успешно сохранен. ",
                    ActionStates.EXECUTED.Id()
            );
        } catch (FileNotFoundException e) {
            // The access-denied case is recognised by the OS message text. Any other wording falls
            // through to the not-found branch, which is logged and rethrown as SavePackageException.
            if(e.getMessage().contains("Отказано в доступе")){
                loggerApiService.logActionEnd(
                        operId,
                        "Отчет не сохранен. Отказано в доступе к файлу. ",
                        ActionStates.ACTION_ERROR.Id()
                );
                throw new AccessDeniedDirectoryException();
            }
            loggerApiService.logActionEnd(
                    operId,
                    "Отчет не сохранен. Файл не найден. ",
                    ActionStates.ACTION_ERROR.Id()
            );
            log.error(ExceptionUtils.getStackTrace(e));
            throw new SavePackageException();

        } catch (IOException e) {
            loggerApiService.logActionEnd(
                    operId,
                    "Отчет не сохранен. Ошибка чтения записи. ",
                    ActionStates.ACTION_ERROR.Id()
            );
            log.error(ExceptionUtils.getStackTrace(e));
            throw new SavePackageException();

        } catch (XbrlExportException | NotFoundException e) {
            loggerApiService.logActionEnd(
                    operId,
                    "Отчет не сохранен. "
                            + e.getLocalizedMessage(),
                    ActionStates.ACTION_ERROR.Id()
            );
            e.printStackTrace();
            throw new SavePackageException();

        }
    }

    /**
     * Добавление вложений в файл пакета
     * @param xbrlPackage
     * @param zipOutputStream
     * @param isCbReport
     * @throws IOException
     */
    private void addAttachmentsToZip(XbrlPackage xbrlPackage, ZipOutputStream zipOutputStream, boolean isCbReport) throws IOException {
        // Returns without writing anything if there is no package or the attachment list is null
        // or empty.
        if(xbrlPackage == null || CollectionUtils.isEmpty(xbrlPackage.getAttachments())) return;
        String attachmentsStorePath = FileUtils.relativePathToAbsolute(ppedProperties.getStorage().getAttachmentStorage());
        for (Attachment attachment : xbrlPackage.getAttachments()) {
            // Entries go to the archive root for the reporting-package form and under an
            // "attachments" folder otherwise. Each file is read from the attachment storage by its
            // attachment name.
            String attachmentsPath = isCbReport ? "" : "attachments";
            ZipEntry e = new ZipEntry(FilenameUtils.concat(attachmentsPath, attachment.getName()));
            // putNextEntry closes the previous entry, so each entry's bytes go straight after its
            // header with no explicit closeEntry.
            zipOutputStream.putNextEntry(e);
            String attachmentFilePath = FilenameUtils.concat(attachmentsStorePath, attachment.getName());
            try (FileInputStream is = new FileInputStream(attachmentFilePath)) {
                log.info("Add attachment '{}' to zip archive", attachment.getName());
                IOUtils.copyLarge(is, zipOutputStream);
            }
        }
    }

    @Override
    public void saveReportingPackageFiles(XbrlPackage xbrlPackage, Date packageDate) throws SavePackageException, AccessDeniedDirectoryException {
        String zipFileName = FilenameUtils.concat(xbrlPackage.getPathForPackage(), xbrlPackage.generateXbrlZipName("arch", COMPRESSED_REPORTING_PACKAGE_EXTENSION));
        File zipFile = new File(zipFileName);

        try (ZipOutputStream zipOutputStream = new ZipOutputStream(new FileOutputStream(zipFile))) {
            notificationEventService.sendStompMessage(NotificationEventServiceImpl.StompDestination.SAVE, new NotificationEvent("Сохранение документа"));
            try {
                addXbrlReportToZip(xbrlPackage, zipOutputStream, true);
                addDocToZip(xbrlPackage, zipOutputStream);
            } catch (SavePackageException e) {
                // A report or printed-form failure is replaced by a new SavePackageException. The
                // outer catches then never see it, because SavePackageException is not one of the
                // types they handle.
                throw new SavePackageException();
            }

            // The descriptor is built from the package and the given date only after the report
            // and printed-form entries have been written.
            ReportingPackage reportingPackage = new ReportingPackage(xbrlPackage, packageDate);
            notificationEventService.sendStompMessage(NotificationEventServiceImpl.StompDestination.SAVE, new NotificationEvent("Сохранение данных пакета"));
            marshalReportingPackageObjectToZipOutputStream(zipOutputStream, reportingPackage);
        } catch (FileNotFoundException e) {
            // Same message-text test for access denial as in savePackageFiles. Any other wording
            // is logged and becomes SavePackageException.
            if(e.getMessage().contains("Отказано в доступе")){
                throw new AccessDeniedDirectoryException();
            }
            log.error(ExceptionUtils.getStackTrace(e));
            throw new SavePackageException();
        } catch (IOException e) {
            log.error(ExceptionUtils.getStackTrace(e));
            throw new SavePackageException();
        } catch (XbrlExportException e) {
            e.printStackTrace();
            throw new SavePackageException();
        } catch (NotFoundException e) {
            e.printStackTrace();
            throw new SavePackageException();
        }
    }

    /**
     * Добавить в ZIP файл отчета.
     * @param xbrlPackage
     * @param zipOutputStream
     * @param isCbReport
     * @throws IOException
     * @throws XbrlExportException
     * @throws NotFoundException
     * @throws SavePackageException
     */
    private void addXbrlReportToZip(XbrlPackage xbrlPackage, ZipOutputStream zipOutputStream, boolean isCbReport)
            throws IOException, XbrlExportException, NotFoundException, SavePackageException {

        //хранение входящего отчета в архиве
        if (xbrlPackage.getXbrlReport() != null) {
            // The report's back-reference to its package is cleared here and is not restored
            // anywhere in this class. After a save the report no longer points at its package.
            // When the package has no report, nothing is written by this method, attachments
            // included.
            xbrlPackage.getXbrlReport().setXbrlPackage(null);

                if (xbrlPackage.getAttachments() != null) {
                    addAttachmentsToZip(xbrlPackage, zipOutputStream, isCbReport);
              }
            try {
                // The internal XML of the report is refreshed before the file at its path is
                // copied into the archive. A refresh failure becomes SavePackageException.
                importXbrlService.refreshInternalXbrlXml(xbrlPackage.getXbrlReport());
            } catch (RefreshInternalXbrlException e) {
                throw new SavePackageException();
            }
            // getName strips any directory part, so the report always sits at the archive root.
            ZipEntry e = new ZipEntry(FilenameUtils.getName(isCbReport ? xbrlPackage.generateXbrlZipName("XBRL", "xml") : xbrlPackage.generateXbrlName()));
            zipOutputStream.putNextEntry(e);
            String xbrlFilePath = xbrlPackage.getXbrlReport().getFilePath();

            try (FileInputStream is = new FileInputStream(xbrlFilePath)) {
                String fileName = e.getName();
                log.info(String.format("Add %s to zip archive as %s", xbrlFilePath, fileName));
                IOUtils.copyLarge(is, zipOutputStream);
                // Both the path and the name of the report now hold the entry name instead of the
                // absolute storage path. The info.xml written afterwards records this name.
                xbrlPackage.getXbrlReport().setFilePath(fileName);
                xbrlPackage.getXbrlReport().setFileName(fileName);
            }

        }
    }

    /**
     * Добавить в ZIP файл печатной формы.
     * @param xbrlPackage Пакет.
     * @param zipOutputStream
     * @throws IOException
     */
    private void addDocToZip(XbrlPackage xbrlPackage, ZipOutputStream zipOutputStream) throws IOException {
            //хранение печатной формы в архиве
            String printedDocFormName = TemplateUtils.getPrintedFileNameFromPackageFileName(xbrlPackage.getName(), "docx");
            if (printedDocFormName != null && !printedDocFormName.isEmpty()) {
                // Unlike load, the storage setting is used as configured, without
                // relativePathToAbsolute. A relative setting therefore resolves against the
                // working directory.
                String filePath = Paths.get(ppedProperties.getStorage().getXbrlStorage(), printedDocFormName).toString();
                File file = new File(filePath);
                if (file.exists()) {
                    ZipEntry e = new ZipEntry(printedDocFormName);
                    zipOutputStream.putNextEntry(e);
                    try (FileInputStream is = new FileInputStream(filePath)) {
                        String fileName = e.getName();
                        log.info(String.format("Add %s to zip archive as %s", filePath, fileName));
                        IOUtils.copyLarge(is, zipOutputStream);
                    }
                }
            }
    }

    private void marshalPackageObjectToZipOutputStream(ZipOutputStream zipOutputStream, XbrlPackage xbrlPackage) throws IOException {
        // The fixed name info.xml is the first name unmarshalXbrlPackage looks for when loading.
        ZipEntry e = new ZipEntry(DEFAULT_PACKAGE_XML_FILE_NAME);
        zipOutputStream.putNextEntry(e);
        JAXB.marshal(xbrlPackage, zipOutputStream);
    }

    private void marshalReportingPackageObjectToZipOutputStream(ZipOutputStream zipOutputStream, ReportingPackage reportingPackage) throws IOException {
        // The descriptor entry takes its name from the ReportingPackage itself rather than a fixed
        // name.
        ZipEntry e = new ZipEntry(reportingPackage.getName());
        zipOutputStream.putNextEntry(e);
        JAXB.marshal(reportingPackage, zipOutputStream);
    }

    /**
     * Adds any file at the archive root under its base name. The caller owns the stream and
     * decides when it is closed, which completes the last entry.
     */
    public void addTextFileToZipOutputStream(ZipOutputStream zipOutputStream, String fileName) throws IOException {
        ZipEntry e = new ZipEntry(FilenameUtils.getName(fileName));
        zipOutputStream.putNextEntry(e);
        try (FileInputStream is = new FileInputStream(fileName)) {
            IOUtils.copyLarge(is, zipOutputStream);
        }
    }

}
