/*
 * Reads and writes compressed XBRL package archives. load opens an archive, picks its package
 * description entry (anketa.xml, or else the archive name with the ank ending replaced by .xml)
 * and unmarshals it into an XbrlPackage. When a report is present, it extracts the report into the
 * configured store, persists the package and runs processing, import and filter restoration,
 * pushing progress messages to the OPEN destination. savePackageFiles and
 * saveReportingPackageFiles go the other way. They write attachments, the report file and a
 * JAXB-marshalled description into a new zip in the package directory, report progress to SAVE,
 * and map failures to SavePackageException or AccessDeniedDirectoryException.
 */
package ru.ixravik.xbrl.converter.service;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.bind.JAXB;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

import ru.ixravik.xbrl.converter.config.ConfigProperties;
import ru.ixravik.xbrl.converter.exception.AccessDeniedDirectoryException;
import ru.ixravik.xbrl.converter.exception.CancelledException;
import ru.ixravik.xbrl.converter.exception.IncompatibleSchemaRefException;
import ru.ixravik.xbrl.converter.exception.MoveFileException;
import ru.ixravik.xbrl.converter.exception.NotFoundException;
import ru.ixravik.xbrl.converter.exception.RefreshInternalXbrlException;
import ru.ixravik.xbrl.converter.exception.RemoveFileException;
import ru.ixravik.xbrl.converter.exception.SavePackageException;
import ru.ixravik.xbrl.converter.exception.TaxonomyNotFoundException;
import ru.ixravik.xbrl.converter.exception.UploadException;
import ru.ixravik.xbrl.converter.exception.XbrlExportException;
import ru.ixravik.xbrl.converter.exception.XbrlImportException;
import ru.ixravik.xbrl.converter.exception.ZipExtractFileException;
import ru.ixravik.xbrl.converter.model.Attachment;
import ru.ixravik.xbrl.converter.model.UnitsConfiguration;
import ru.ixravik.xbrl.converter.model.event.NotificationEvent;
import ru.ixravik.xbrl.converter.model.log.EventLog;
import ru.ixravik.xbrl.converter.model.pkg.XbrlPackage;
import ru.ixravik.xbrl.converter.model.pkg.report.ReportingPackage;
import ru.ixravik.xbrl.converter.service.event.NotificationEventService;
import ru.ixravik.xbrl.converter.service.event.NotificationEventServiceImpl;
import ru.ixravik.xbrl.converter.service.import_export.ExportXbrlService;
import ru.ixravik.xbrl.converter.service.import_export.ImportXbrlService;
import ru.ixravik.xbrl.converter.service.presentation_definition.InactiveMembersService;
import ru.ixravik.xbrl.converter.service.presentation_definition.PresentationDefinitionService;
import ru.ixravik.xbrl.converter.service.tablelinkbase.AxisService;
import ru.ixravik.xbrl.converter.utils.FileUtils;
import ru.ixravik.xbrl.converter.utils.ZipUtils;

/**
 * Реализация сервиса для работы с сжатыми пакетами ХБРЛ-форматов (ANK, ZIP архив)
 *
 * @see CompressedXbrlPackageService
 */
@Service
public class CompressedXbrlPackageServiceImpl implements CompressedXbrlPackageService {

    private static final Logger log = LoggerFactory.getLogger(CompressedXbrlPackageServiceImpl.class);

    /**
     * Расширение файла сжатого пакета ХБРЛ-формата
     */
    private static final String COMPRESSED_PACKAGE_EXTENSION = ".ank";

    /**
     * Расширение файла сжатого пакета ХБРЛ-формата отчетности
     */
    private static final String COMPRESSED_REPORTING_PACKAGE_EXTENSION = "zip";

    /**
     * Расширение XML-файла с данными пакета ХБРЛ-формата в архиве
     */
    private static final String PACKAGE_XML_EXTENSION = ".xml";

    /**
     * Имя по-умолчанию xml файла пакета ХБРЛ формата
     */
    public static final String DEFAULT_PACKAGE_XML_FILE_NAME = "anketa.xml";

    /**
     * Расширение XML-файла с данными пакета ХБРЛ-формата отчетности в архиве
     */
    private static final String REPORTING_PACKAGE_XML_EXTENSION = ".xml";

    /**
     * Сервис для работы с пакетом
     */
    @Autowired
    private XbrlPackageService xbrlPackageService;

    /**
     * Сервис для работы с ХБРЛ-отчетом
     */
    @Autowired
    private XbrlReportService xbrlReportService;

    /**
     * Конфигурация приложения
     */
    @Autowired
    private ConfigProperties configProperties;

    /**
     * Сервис для экспорта xbrl
     */
    @Autowired
    private ExportXbrlService exportXbrlService;

    /**
     * Сервис для импорта xbrl
     */
    @Autowired
    private ImportXbrlService importXbrlService;

    /**
     * Sends STOMP progress messages: load posts to the OPEN destination, and both save methods
     * post to SAVE.
     */
    @Autowired
    private NotificationEventService notificationEventService;

    @Autowired
    private PresentationDefinitionService  presentationDefinitionService;

    /**
     * Reads default dimension values from the report of the package returned by create during
     * load.
     */
    @Autowired
    private DimensionsDefaultService dimensionsDefaultService;

    /**
     * Reads enumerations from the created report during load, right after the dimension defaults.
     */
    @Autowired
    private EnumerationsService enumerationsService;


    /**
     * Copies attachments out of the archive during load, after the report file has been extracted.
     */
    @Autowired
    private AttachmentService attachmentService;

    /**
     * savePackageFiles saves inactive members before writing the archive, and load restores them
     * near its end.
     */
    @Autowired
    private InactiveMembersService inactiveMembersService;

    /**
     * processAllContexts runs during load, right after the report has been imported.
     */
    @Autowired
    private AxisService axisService;

    /**
     * Подготовка сущности для работы с ХБРЛ из сжатого ZIP-файла ХБРЛ BI-формата
     *
     * @param localPath  путь размещения сжатого файла пакета
     * @return сущность для работы с ХБРЛ
     */
    @Override
    @Transactional(value = "cacheTransactionManager")
    public XbrlPackage load(String localPath)
            throws RemoveFileException, UploadException, TaxonomyNotFoundException,
            CancelledException, NotFoundException, MoveFileException,
            ZipExtractFileException, XbrlExportException, IOException, XbrlImportException, IncompatibleSchemaRefException {
        // totalTime covers the whole load, and each stage has its own timer; the logs subtract
        // these System.currentTimeMillis values from new Date().getTime(), which uses the same
        // epoch milliseconds.
        log.info("Loading xbrl package "+ localPath+"....");
        long totalTime=System.currentTimeMillis();
        log.info("[Loading xbrl package] Process package description...");
        long packageDescriptionTime=System.currentTimeMillis();

        // Формируем имя внутреннего файла в зависимости от того, как назван архив
        String zipFileName = FilenameUtils.getName(localPath);
        // anketa.xml wins whenever the archive has that entry. Otherwise the name is derived from
        // the archive: "q1.ank" becomes "q1.xml", and a name with no ank ending is left unchanged.
        String packageXmlFileName = DEFAULT_PACKAGE_XML_FILE_NAME;
        if (ZipUtils.findEntry(localPath, packageXmlFileName) == null) {
            packageXmlFileName = zipFileName.replaceFirst(
                    COMPRESSED_PACKAGE_EXTENSION + "$",
                    PACKAGE_XML_EXTENSION);
        }


        // The first progress message goes out before the description is read, so a client sees it
        // even if extraction or unmarshalling fails.
        notificationEventService.sendStompMessage(NotificationEventServiceImpl.StompDestination.OPEN,
                new NotificationEvent("Чтение данных пакета"));
        // Чтение внутреннего файла описания пакета
        String packageXmlContent = ZipUtils.extractTextFileContent(localPath, packageXmlFileName);

        // Преобразование XML-документа в класс для хранения описания пакета
        XbrlPackage xbrlPackage = unmarshalPackageXml(packageXmlContent);


        // Taken from the freshly unmarshalled description and set on the package returned by
        // create at the end of load; the early return for a package without a report skips this.
        List<UnitsConfiguration> unitsConfigurations = xbrlPackage.getUnitsConfiguration();


        // Установка родителя для зависимых классов
        xbrlPackage.getXbrlPackagePeriodList().stream().forEach(xbrlPeriod -> xbrlPeriod.setXbrlPackage(xbrlPackage));
        // The description must contain a context period; a null here throws NullPointerException
        // before anything is persisted.
        xbrlPackage.getContextPeriod().setXbrlPackage(xbrlPackage);
        xbrlPackage.getXbrlParameters().forEach(xbrlParameter -> xbrlParameter.setXbrlPackage(xbrlPackage));

        // Получение пути к пакету для перехода из шаблона
        String filePath = localPath.substring(0, localPath.lastIndexOf(File.separator));
        // Strips the archive file name, e.g. "/data/pkg/q1.ank" gives "/data/pkg"; the save
        // methods later write their archives into this directory. A path with no separator makes
        // lastIndexOf return -1, and substring then throws.
        xbrlPackage.setPathForPackage(filePath);

        notificationEventService.sendStompMessage(NotificationEventServiceImpl.StompDestination.OPEN,
                new NotificationEvent("Открытие пакета"));

        // A package without a report is only persisted; extraction, import and the remaining steps
        // are skipped, and the description timing is not logged.
        if( xbrlPackage.getXbrlReport()==null) {
            // Загрузка пакета ХБРЛ
            XbrlPackage createdPackage=  xbrlPackageService.create(xbrlPackage);
            return  createdPackage;
        }
        log.info("[Loading xbrl package] Process package description completed in " + (new Date().getTime() - packageDescriptionTime)+" msec");


        log.info("[Loading xbrl package] Extracting xbrl file from archive...");
        notificationEventService.sendStompMessage(NotificationEventServiceImpl.StompDestination.OPEN,
                new NotificationEvent("Извлечение отчета"));
        long extractingTime=System.currentTimeMillis();
        // The report store directory from configuration is made absolute, so both the extraction
        // target and the containment check below work on absolute paths.
        String xbrlStorePath = FileUtils.relativePathToAbsolute(
                configProperties.getXbrlStorePath()
        );
        // Получаем имя файла отчета ХБРЛ, в случае его отсутствия генерируем на основе имени пакета путь к отчету ХБРЛ
        String xbrlFilePath = xbrlPackage.getXbrlReport().getFilePath();
        // If the archive has no entry under the report's stored path, the name produced by
        // generateXbrlName is used instead.
        if (ZipUtils.findEntry(localPath, xbrlFilePath) == null) {
            xbrlFilePath = xbrlPackage.generateXbrlName();
        }
        // Устанавливаем путь к файлу отчета ХБРЛ во временном хранилище и экстрагируем отчет из архива
        String filePathInternal = FilenameUtils.concat(xbrlStorePath, xbrlFilePath);
        // FilenameUtils.concat returns null when the joined path cannot be formed. The canonical
        // check rejects entry names that resolve outside the store, such as "../x.xml", before
        // anything is written to disk.
        if (filePathInternal == null || !isInsideDirectory(xbrlStorePath, filePathInternal)) {
            throw new IOException("Invalid report file path in package: " + xbrlFilePath);
        }
        // The report is extracted before attachments are loaded; both read from the same archive
        // at localPath.
        ZipUtils.extractFile(localPath, xbrlFilePath, filePathInternal);
        attachmentService.loadAttachments(localPath, xbrlPackage);
        // Установка пути к отчету ХБРЛ
        xbrlPackage.getXbrlReport().setFilePath(filePathInternal);
        xbrlPackage.getXbrlReport().setXbrlPackage(xbrlPackage);

        //создаем xbrl в бд
        XbrlPackage createdPackage = xbrlPackageService.create(xbrlPackage);
        //получаем и сохраняем в бд значения по умолчению
        dimensionsDefaultService.loadFromReport(createdPackage.getXbrlReport());
        // получаем перечисления из отчета
        enumerationsService.loadFromReport(createdPackage.getXbrlReport());

        log.info("[Loading xbrl package] Extracting xbrl file from archive completed in " + (new Date().getTime() - extractingTime)+" msec");


        log.info("[Loading xbrl package] Prepare view with arelle file...");
        notificationEventService.sendStompMessage(NotificationEventServiceImpl.StompDestination.OPEN,
                new NotificationEvent("Построение Table Linkbase"));
        long prepearViewTime=System.currentTimeMillis();
        // The table linkbase view is built from the extracted file before the facts are imported.
        xbrlReportService.processXbrlFile(xbrlPackage);
        log.info("[Loading xbrl package] Prepare view with arelle  complete in " + (new Date().getTime() - prepearViewTime)+" msec");

        log.info("[Loading xbrl package] Import xbrl file to internal representation...");
        notificationEventService.sendStompMessage(NotificationEventServiceImpl.StompDestination.OPEN,
                new NotificationEvent("Чтение данных отчета"));
        long importXbrlToInternalRepresentationTime=System.currentTimeMillis();

        // Tag selector repair is turned off when a package is loaded.
        Boolean isRepairTagSelectors = false;
        // The stream over the extracted file is closed by try-with-resources only after both the
        // import and processAllContexts have finished.
        try(InputStream inputStream = new BufferedInputStream(new FileInputStream(filePathInternal))) {
            importXbrlService.importXml(
                    xbrlPackage.getXbrlReport().getId(),
                    inputStream,
                    true,
                    true,
                    isRepairTagSelectors,
                    EventLog.EventLogType.IMPORT_XML,
                    filePathInternal

            );
            axisService.processAllContexts();
        }
        log.info("[Loading xbrl package] Import xbrl file to internal representation completed in " + (new Date().getTime() - importXbrlToInternalRepresentationTime)+" msec");
        notificationEventService.sendStompMessage(NotificationEventServiceImpl.StompDestination.OPEN,
                new NotificationEvent("Загрузка фильтров"));

        // Restores the inactive members that savePackageFiles stored before it wrote the archive.
        inactiveMembersService.restoreInactiveMembers(xbrlPackage);

        xbrlPackageService.processPeriodEnabled(createdPackage.getXbrlReport());

        // The units configuration captured from the description is put back on the persisted
        // package that load returns.
        createdPackage.setUnitsConfiguration(unitsConfigurations);
        log.info("Loading xbrl package "+ localPath+" completed in "+ (new Date().getTime()-totalTime) +" msec");
        return createdPackage;


    }



    /**
     * Метод подготовки и сохранения файла сжатого пакета ХБРЛ формата
     *
     * @param xbrlPackage пакет
     */
    @Override
    public void savePackageFiles(XbrlPackage xbrlPackage) throws MoveFileException,
            SavePackageException, AccessDeniedDirectoryException {
        // The target is "<pathForPackage>/<name>.ank", e.g. "/data/pkg" and "q1" give
        // "/data/pkg/q1.ank". FileOutputStream replaces any existing file with that name.
        String zipFileName = FilenameUtils.concat(xbrlPackage.getPathForPackage(),
                xbrlPackage.getName() + COMPRESSED_PACKAGE_EXTENSION);

        File zipFile = new File(zipFileName);

        // Runs before the archive is opened, so inactive members are saved even when writing the
        // archive later fails.
        inactiveMembersService.saveInactiveMembers(xbrlPackage);
        // Entries are written in this order: attachments, then the report, then anketa.xml.
        // Closing the stream in try-with-resources finishes the last entry and the zip directory.
        try(final ZipOutputStream zipOutputStream = new ZipOutputStream(new FileOutputStream(zipFile))) {
            // Добавляем в архив экспортированный XBRL-файл отчета
            notificationEventService.sendStompMessage(NotificationEventServiceImpl.StompDestination.SAVE,
                    new NotificationEvent("Сохранение отчета"));

            try {
                // false puts attachments under "attachments" and names the report entry with
                // generateXbrlName.
                addXbrlReportToZip(xbrlPackage, zipOutputStream, false);
            } catch (SavePackageException e) {
                throw new SavePackageException();
            }

            // Добавляем в архив XML-файл описания дополнительной информации по архиву с данными
            notificationEventService.sendStompMessage(NotificationEventServiceImpl.StompDestination.SAVE,
                    new NotificationEvent("Сохранение данных пакета"));
            // Written last, after addXbrlReportToZip has replaced the report's file path with its
            // entry name, so the stored description names the entry that load later looks up with
            // findEntry.
            marshalPackageObjectToZipOutputStream(zipOutputStream, xbrlPackage);
        } catch (FileNotFoundException e) {
            // A FileNotFoundException for a target that cannot be written reaches the caller as
            // AccessDeniedDirectoryException. The other failures caught here are logged and
            // reported as SavePackageException.
            if (isAccessDenied(e, zipFile)){
                throw new AccessDeniedDirectoryException();
            } else  log.error(ExceptionUtils.getStackTrace(e));
            throw new SavePackageException();
        } catch (IOException e) {
            log.error(ExceptionUtils.getStackTrace(e));
            throw new SavePackageException();
        } catch (XbrlExportException e) {
            // Export and not-found failures are printed to standard error rather than logged, and
            // are then reported as SavePackageException.
            e.printStackTrace();
            throw new SavePackageException();
        } catch (NotFoundException e) {
            e.printStackTrace();
            throw new SavePackageException();
        }
    }

    /**
     * True if the exception message contains the localized access-denied text. Otherwise it checks
     * the file system: an existing target must be unwritable, and for a missing target the parent
     * must be an existing, unwritable directory. A missing parent directory gives false.
     */
    private static boolean isAccessDenied(FileNotFoundException e, File target) {
        if (e.getMessage() != null && e.getMessage().contains("Отказано в доступе")) {
            return true;
        }
        // getAbsoluteFile makes sure a relative target such as "q1.ank" still has a parent
        // directory to check.
        File dir = target.getAbsoluteFile().getParentFile();
        return target.exists() ? !target.canWrite() : (dir != null && dir.isDirectory() && !dir.canWrite());
    }

    /**
     * DTD support and external entities are turned off on the StAX reader, so the description
     * cannot pull in outside content. JAXB and stream errors are wrapped in IOException, and a new
     * JAXBContext is built on each call.
     */
    private static XbrlPackage unmarshalPackageXml(String xml) throws IOException {
        XMLInputFactory xif = XMLInputFactory.newFactory();
        xif.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        try {
            return JAXBContext.newInstance(XbrlPackage.class).createUnmarshaller()
                    .unmarshal(xif.createXMLStreamReader(new StringReader(xml)), XbrlPackage.class).getValue();
        } catch (JAXBException | XMLStreamException e) {
            throw new IOException(e);
        }
    }

    /**
     * Canonical paths resolve ".." and symbolic links before comparing. Path.startsWith compares
     * whole name elements, so "/store2/x" is not counted as inside "/store".
     */
    private static boolean isInsideDirectory(String baseDir, String path) throws IOException {
        File base = new File(baseDir).getCanonicalFile();
        File target = new File(path).getCanonicalFile();
        return target.toPath().startsWith(base.toPath());
    }

    /**
     * Does nothing for a null package or an empty attachment list. Each file is read from the
     * attachments store by its name and copied into its own entry. A missing file throws
     * FileNotFoundException after its entry has been opened.
     */
    private void  addAttachmentsToZip(XbrlPackage xbrlPackage, ZipOutputStream zipOutputStream, boolean isCbReport) throws IOException {
        if (xbrlPackage==null || CollectionUtils.isEmpty(xbrlPackage.getAttachments())){
            return;
        }
        final String attachmentsStorePath = FileUtils.relativePathToAbsolute(
                configProperties.getAttachmentsStorePath()
        );

        for(Attachment attachment :xbrlPackage.getAttachments()){
            // Формируем архив с данными пакета
            String attachmentsPath = isCbReport ? "" : "attachments";
            ZipEntry attachmentZipEntry = new ZipEntry(FilenameUtils.concat(attachmentsPath, attachment.getName()));
            // putNextEntry closes the previous entry, so each attachment's bytes end up in its own
            // entry.
            zipOutputStream.putNextEntry(attachmentZipEntry);

            String attachmentFilePath = FilenameUtils.concat(attachmentsStorePath, attachment.getName());

            try (FileInputStream fileInputStream = new FileInputStream(attachmentFilePath)) {
                log.info("Add attachment '{}' to zip archive",attachment.getName());
                IOUtils.copyLarge(fileInputStream, zipOutputStream);
            }
        }
    }

    /**
     * @param xbrlPackage пакет отчетности
     * @param packageDate дата пакета
     */
    @Override
    public void saveReportingPackageFiles(XbrlPackage xbrlPackage, Date packageDate) throws MoveFileException,
            SavePackageException, AccessDeniedDirectoryException {


        // The date only affects the archive name. For NFO type "SD", the reference period end from
        // the package parameters replaces packageDate, while ReportingPackage below still receives
        // packageDate.
        Date refPeriodEnd = packageDate;
        if ("SD".equals(xbrlPackage.getNfoType())) {
            refPeriodEnd = xbrlPackage.getRefPeriodEndValue(xbrlPackage.getXbrlParameters()).getValue();
        }

        // The archive name comes from generateXbrlZipName with prefix "arch" and extension "zip",
        // and the archive is written into the package directory.
        String zipFileName = FilenameUtils.concat(xbrlPackage.getPathForPackage(),
                xbrlPackage.generateXbrlZipName("arch", "zip",refPeriodEnd));

        File zipFile = new File(zipFileName);
        try(final ZipOutputStream zipOutputStream = new ZipOutputStream(new FileOutputStream(zipFile))) {

            // Добавляем в архив экспортированный XBRL-файл отчета
            notificationEventService.sendStompMessage(NotificationEventServiceImpl.StompDestination.SAVE,
                    new NotificationEvent("Сохранение отчета"));
            try {
                // true puts attachments at the archive root and names the report entry with
                // generateXbrlZipName("XBRL", "xml", null).
                addXbrlReportToZip(xbrlPackage, zipOutputStream, true);
            } catch (SavePackageException e) {
                throw new SavePackageException();
            }

            // Built after the report entry has been written, when the report's file path and name
            // already hold the entry name.
            ReportingPackage reportingPackage = new ReportingPackage(xbrlPackage, packageDate);

            // Добавляем в архив XML-файл описания дополнительной информации по архиву с данными
            notificationEventService.sendStompMessage(NotificationEventServiceImpl.StompDestination.SAVE,
                    new NotificationEvent("Сохранение данных пакета"));
            // Unlike savePackageFiles, the description entry here is named by
            // reportingPackage.getName() instead of anketa.xml.
            marshalReportingPackageObjectToZipOutputStream(zipOutputStream, reportingPackage);
        } catch (FileNotFoundException e) {
            if (isAccessDenied(e, zipFile)) {
                throw new AccessDeniedDirectoryException();
            } else log.error(ExceptionUtils.getStackTrace(e));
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
     * Добавление ХБРЛ отчета к архив с данными пакета
     *
     * @param xbrlPackage      пакет отчетности
     * @param zipOutputStream  архив с данными пакета
     */
    private void
    addXbrlReportToZip(XbrlPackage xbrlPackage, ZipOutputStream zipOutputStream, boolean isCbReport)
            throws IOException,
            XbrlExportException,
            NotFoundException, SavePackageException {
        // Выходим, если ХБРЛ отчет отсутствует
        if (xbrlPackage.getXbrlReport() == null) {
            // A package without a report writes nothing, not even its attachments.
            return;
        }

        // Исключаем пакет из ссылки отчета для предотвращения рекурсии
        xbrlPackage.getXbrlReport().setXbrlPackage(null);


            // Attachments go into the archive before the report entry, and only when getFiles() is
            // non-null.
            if(xbrlPackage.getFiles() != null) {
                addAttachmentsToZip(xbrlPackage, zipOutputStream, isCbReport);
            }

        try {
            // The internal XML is refreshed before the report file is read for copying; a refresh
            // failure is reported as SavePackageException.
            importXbrlService.refreshInternalXbrlXml(xbrlPackage.getXbrlReport());
        } catch (RefreshInternalXbrlException e) {
            throw new SavePackageException();
        }
        // Формируем архив с данными пакета
        ZipEntry reportZipEntry = new ZipEntry(FilenameUtils.getName(isCbReport ? xbrlPackage.generateXbrlZipName("XBRL", "xml",null) : xbrlPackage.generateXbrlName()));
        zipOutputStream.putNextEntry(reportZipEntry);


        // Read after the refresh; load set this to the absolute path of the extracted copy in the
        // store.
        String xbrlFilePath = xbrlPackage.getXbrlReport().getFilePath();
        try (FileInputStream fileInputStream = new FileInputStream(xbrlFilePath)) {

            String reportZipEntryName = reportZipEntry.getName();
            log.info(String.format("Add %s to zip archive as %s", xbrlFilePath, reportZipEntryName));
            IOUtils.copyLarge(fileInputStream, zipOutputStream);
            // After the copy, the in-memory report holds the entry name instead of the store path,
            // and the description marshalled next records that name.
            xbrlPackage.getXbrlReport().setFilePath(reportZipEntryName);
            xbrlPackage.getXbrlReport().setFileName(reportZipEntryName);
        }

    }

    /**
     * Запись в архив сериализованного XML-файла, содержащего общие данные по пакету
     *
     * @param zipOutputStream архив с данными пакета
     * @param xbrlPackage     пакет
     * @throws IOException если не удалось получить доступ к файлу
     */
    private void
    marshalPackageObjectToZipOutputStream(ZipOutputStream zipOutputStream, XbrlPackage xbrlPackage) throws IOException {
        // Формируем архив с данными пакета
        ZipEntry reportZipEntry = new ZipEntry(DEFAULT_PACKAGE_XML_FILE_NAME);
        // Always named anketa.xml, the first name load looks for in an archive.
        zipOutputStream.putNextEntry(reportZipEntry);
        // JAXB.marshal writes into the open entry, and the next putNextEntry or the stream close
        // finishes it.
        JAXB.marshal(xbrlPackage, zipOutputStream);
    }

    /**
     * Запись в архив сериализованного XML-файла, содержащего общие данные по пакету
     *
     * @param zipOutputStream  архив с данными пакета
     * @param reportingPackage пакет отчетности
     * @throws IOException если не удалось получить доступ к файлу
     */
    private void
    marshalReportingPackageObjectToZipOutputStream(ZipOutputStream zipOutputStream, ReportingPackage reportingPackage)
            throws IOException {
        // Формируем архив с данными пакета
        ZipEntry reportZipEntry = new ZipEntry(reportingPackage.getName());
        zipOutputStream.putNextEntry(reportZipEntry);
        // Marshals the reporting package into an entry named by its getName().
        JAXB.marshal(reportingPackage, zipOutputStream);
    }

    /**
     * Добавление текстового файла в архив данных
     *
     * @param zipOutputStream архив с данными пакета
     * @param fileName        имя файла осн.отчета
     * @throws IOException если не удалось получить доступ к файлу
     */
    public void addTextFileToZipOutputStream(ZipOutputStream zipOutputStream,
                                             String fileName)
            throws IOException {
        // The entry takes only the file's base name, e.g. "/tmp/out/main.txt" becomes entry
        // "main.txt" at the archive root.
        ZipEntry entry = new ZipEntry(FilenameUtils.getName(fileName));
        zipOutputStream.putNextEntry(entry);
        try (FileInputStream fileInputStream = new FileInputStream(fileName)) {
            IOUtils.copyLarge(fileInputStream, zipOutputStream);
        }
    }

}
