/*
 * Accepts uploaded metadata pack archives, stores them under the upload storage, extracts them,
 * and loads the taxonomy and print-form templates named in their metadata-info.xml. The store
 * methods only check which entries an archive holds and return a path. loadMetadata(Path) then
 * takes that path, extracts into the archive's parent folder, validates and reads
 * metadata-info.xml, and passes each named file to TaxonomyService or TemplateService. Steps are
 * recorded as events under one operation id from LoggerAPIService. The parent folder is deleted
 * when loading ends, so a stored archive serves a single load.
 */
package ru.ixravik.delta.pped.service;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.time.ZoneId;
import java.util.Date;
import java.util.UUID;

import net.lingala.zip4j.exception.ZipException;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

import ru.ixravik.delta.pped.config.ApplicationProperties;
import ru.ixravik.delta.pped.config.PpedProperties;
import ru.ixravik.delta.pped.exceptions.FileExtensionNotSupportExeption;
import ru.ixravik.delta.pped.exceptions.FileNameIsEmptyException;
import ru.ixravik.delta.pped.exceptions.FileStorageException;
import ru.ixravik.delta.pped.exceptions.LoadMetadataException;
import ru.ixravik.delta.pped.model.dto.MetadataPack;
import ru.ixravik.delta.pped.model.xml.metadata.MetadataInfo;
import ru.ixravik.delta.pped.service.logger.ActionStates;
import ru.ixravik.delta.pped.service.logger.EventStates;
import ru.ixravik.delta.pped.service.logger.LoggerAPIService;
import ru.ixravik.delta.pped.service.logger.PPEDActions;
import ru.ixravik.delta.pped.utils.MyFileUtils;
import ru.ixravik.delta.pped.utils.XmlSerializer;
import ru.ixravik.xbrl.core.exception.DeltaNotFoundException;
import ru.ixravik.xbrl.core.exception.DeltaTagNameNotCorrectException;
import ru.ixravik.xbrl.core.exception.IncorrectTemplateArchiveException;
import ru.ixravik.xbrl.core.exception.MappingNotFoundException;
import ru.ixravik.xbrl.core.exception.TaxonomyVersionExistsException;
import ru.ixravik.xbrl.core.exception.TemplateArchiveEncryptionException;
import ru.ixravik.xbrl.core.exception.TemplateNotFoundException;
import ru.ixravik.xbrl.core.exception.UploadException;
import ru.ixravik.xbrl.core.exception.WrongTaxonomyPackageException;
import ru.ixravik.xbrl.core.exception.WrongTemplatePackageFilesNumberException;
import ru.ixravik.xbrl.core.exception.ZipExtractFileException;
import ru.ixravik.xbrl.core.model_main.Taxonomy;
import ru.ixravik.xbrl.core.service.TaxonomyService;
import ru.ixravik.xbrl.core.service.printtemplate.TemplateService;
import ru.ixravik.xbrl.core.utils.ZipUtils;

/**
 * The suppression lets repeated string literals, such as the event texts passed to logEvent, stay
 * inline.
 */
@Service
@SuppressWarnings("java:S1192")
public class MetadataServiceImpl implements MetadataService {
    private static final Logger log = LoggerFactory.getLogger(MetadataServiceImpl.class);

    /**
     * Messages written to the operation log when loading fails; META_INFO_XML and PASSPORT_XML are
     * the entry names looked up inside uploaded archives.
     */
    private static final String COULD_NOT_STORE_META_FILE = "Не удалось загрузить архив метаданных.";
    private static final String FILE_NAME_IS_EMPTY = "Имя файла не может быть пустым.";
    private static final String ARCH_ERROR = "Ошибка при разархивации.";
    private static final String META_INFO_XML_NOT_VALID = "В архиве пака обнаружен не прошедший проверку файл metadata-info.xml";
    private static final String META_INFO_XML = "metadata-info.xml";
    private static final String PASSPORT_XML = "Passport.xml";
    private static final String UNSUPPORTED_EXTENSION = "Несовместимое расширение файла. Поддерживается только архив .zip";

    private FileStorageService fileStorageService;
    private LoggerAPIService loggerApiService;

    private TaxonomyService taxonomyService;
    private TemplateService templateService;

    private ApplicationProperties applicationProperties;

    /**
     * Field-injected; used only to link a loaded taxonomy to the pack's OUID.
     */
    @Autowired
    private MetadataPackService metadataPackService;

    /**
     * Set by field injection, not by the constructor: the constructor parameter of the same type
     * is not assigned to this field.
     */
    @Autowired
    private PpedProperties ppedProperties;

    /**
     * Spring uses this constructor; metadataPackService and ppedProperties are filled in
     * separately by field injection.
     */
    @Autowired
    public MetadataServiceImpl(FileStorageServiceImpl fileStorageService,
                               PpedProperties ppedProperties,
                               LoggerAPIService loggerApiService,
                               TaxonomyService taxonomyService,
                               TemplateService templateService,
                               ApplicationProperties applicationProperties) {
        this.fileStorageService = fileStorageService;
        this.loggerApiService = loggerApiService;
        this.taxonomyService = taxonomyService;
        this.templateService = templateService;
        this.applicationProperties = applicationProperties;
    }

    /**
     * Stores the upload as a pack archive and returns its path only when the archive has a
     * metadata-info.xml entry. A missing entry, a storage failure or an unreadable archive all
     * yield null, and the errors are only logged.
     */
    @Override
    public Path storeAndCheckForMetaInfo(MultipartFile metadataZip) {
        try{
            Path filePath = fileStorageService.storePakArch(metadataZip);

            if(ZipUtils.findEntry(filePath.toString(), META_INFO_XML) != null){
                return filePath;
            }else
                return null;
        } catch (FileStorageException | ZipExtractFileException e) {
            log.error(e.getLocalizedMessage());
        }

        return null;
    }

    /**
     * Stores the upload in a fresh folder Metadata_<uuid> under the upload storage and decides
     * what it is. An archive with Passport.xml is taken to wrap the metadata zip: it is extracted
     * into that folder and the path of its .zip entry is returned, e.g. folder/pack.zip. An
     * archive with metadata-info.xml is itself the pack, and its stored path is returned. Anything
     * else, or any storage or zip error, gives null.
     */
    @Override
    public String storeAndCheck(MultipartFile upload){
        try {
            // A random UUID keeps each upload in its own folder, which matters because
            // loadMetadata later deletes the whole parent folder of the path it is given.
            String guid = UUID.randomUUID().toString();
            Path folder =
                    Path.of(ppedProperties.getStorage().getUploadStorage(),
                            "Metadata_" + guid);
            Path filePath = fileStorageService.storeFile(upload, folder);

            String metadataZip = null;

            if (ZipUtils.findEntry(filePath.toString(), PASSPORT_XML) != null){
                String metadataZipEntry = ZipUtils.findEntryByExtension(filePath.toString(), ".zip");
                // The entry name comes from the archive, so it must resolve inside the folder
                // before it is used as a path; a null name from the lookup is rejected as well.
                if (!isInsideFolder(folder, metadataZipEntry)) {
                    log.error("Недопустимое имя файла в архиве: " + metadataZipEntry);
                    return null;
                }
                // The path is built before extraction, so it names where the inner zip will be
                // once decompress has run.
                metadataZip = folder + File.separator + metadataZipEntry;

                MyFileUtils.decompress(filePath.toAbsolutePath().toString(), folder.toString());
                return metadataZip;
            }
            else if (ZipUtils.findEntry(filePath.toString(), META_INFO_XML) != null){
                return filePath.toString();
            }
        } catch (FileStorageException | ZipExtractFileException | IOException e) {
            log.error(e.getLocalizedMessage());
        }
        return null;
    }

    /**
     * Expects a path to a pack archive whose parent folder belongs to this upload alone, since
     * that folder is the extraction target and is deleted on every exit. Problems with the archive
     * or metadata-info.xml abort with LoadMetadataException. Failures inside the taxonomy or
     * template services are only logged, and the taxonomy, possibly null, is returned.
     */
    @Override
    public Taxonomy loadMetadata(Path storagePath) throws LoadMetadataException {
        Taxonomy taxonomy = null;
        long operId = loggerApiService.logActionBegin(PPEDActions.PPED_LOAD_META, PPEDActions.getExtName(), applicationProperties.getVersion());
        Path metaPath = null;
        MetadataInfo metadataInfo = null;

        try {
            Path filePath = storagePath;
            // Example: for .../Metadata_abc/pack.zip, the folder .../Metadata_abc receives the
            // extracted files and is removed at the end together with the archive.
            metaPath = filePath.getParent();

            loggerApiService.logEvent(operId, this.getClass().getName(),
                    "Прием и размещение архива пакета матаданных во временной директории",
                    EventStates.EXECUTED.Id());

            // Проверка архива
            MyFileUtils.checkArchFile(filePath.getFileName().toString());
            loggerApiService.logEvent(operId, this.getClass().getName(),
                    "Проверка файла архива",
                    EventStates.EXECUTED.Id());

            // Разархивация файла пака
            MyFileUtils.decompress(filePath.toAbsolutePath().toString(), metaPath.toFile().getAbsolutePath());
            loggerApiService.logEvent(operId, this.getClass().getName(),
                    "Разворачивание файла архива",
                    EventStates.EXECUTED.Id());

            // Проверка файла метаданных по xsd
            if (!validateMetadataInfoXml2(metaPath)) {
                // Cleanup runs before the throw, so the extracted files are gone before the error
                // is reported.
                cleanUploadAndTmpPakFolder(metaPath);
                loggerApiService.logEvent(operId, this.getClass().getName(),
                        META_INFO_XML_NOT_VALID,
                        EventStates.ACTION_ERROR.Id());
                throw new LoadMetadataException(META_INFO_XML_NOT_VALID);
            }
            loggerApiService.logEvent(operId, this.getClass().getName(),
                    "Проверка файла метаданных xml по схеме xsd",
                    EventStates.EXECUTED.Id());

            // Чтение содержимого файла
            metadataInfo = unmarshalMetadataInfo(metaPath);

            // A null result means metadata-info.xml could not be read; the load stops here because
            // the later steps depend on the file lists it holds.
            if (metadataInfo == null) {
                cleanUploadAndTmpPakFolder(metaPath);
                loggerApiService.logEvent(operId, this.getClass().getName(),
                        "Чтение данных файла metadata-info.xml не выполнено",
                        EventStates.ACTION_ERROR.Id());
                throw new LoadMetadataException("Чтение данных файла metadata-info.xml не выполнено");
            }
            loggerApiService.logEvent(operId, this.getClass().getName(),
                    "Чтение данных файла metadata-info.xml",
                    EventStates.EXECUTED.Id());


            // Загрузка таксономии; ошибки загрузки только журналируются
            if (metadataInfo.getComplects() != null
                    && metadataInfo.getComplects().getComplectMetaData() != null) {
                // complectMetaData names the taxonomy package relative to the extraction folder.
                String taxonomyFileName = metadataInfo.getComplects().getComplectMetaData();
                // Names come from the pack's XML, so each must resolve under metaPath. A name like
                // ../x.zip throws LoadMetadataException, which none of the catches below handle,
                // so it leaves the method after the finally cleanup.
                if (!isInsideFolder(metaPath, taxonomyFileName)) {
                    throw new LoadMetadataException("Недопустимое имя файла таксономии: " + taxonomyFileName);
                }
                try {
                    taxonomy = taxonomyService.uploadLocal(
                            Path.of(metaPath.toFile().getAbsolutePath(), taxonomyFileName).toFile().getAbsolutePath());
                    // The publication date is the pack's dateVersion taken at midnight in the
                    // server's default time zone.
                    taxonomy.setDescriptionDatePublic(
                            Date.from(metadataInfo.getDateVersion().atStartOfDay().atZone(ZoneId.systemDefault()).toInstant()));
                    // Создаем связь ОУИД и ID таксономии
                    if (taxonomy != null) {
                        // Links the pack's OUID to the new taxonomy's id, file name and package
                        // version, with the literal "metadata" as the fourth value.
                        metadataPackService.createOrUpdate(new MetadataPack(
                                metadataInfo.getOuid().toString(),
                                taxonomy.getId(),
                                taxonomy.getFileName(),
                                "metadata",
                                taxonomy.getTaxonomyPackageVersion()
                        ));
                    }
                } catch (TaxonomyVersionExistsException | WrongTaxonomyPackageException | ZipExtractFileException | UploadException e) {
                    // Taxonomy failures do not stop the load. The error is logged and the action
                    // is ended as an error, then processing goes on to the print forms; taxonomy
                    // stays null when uploadLocal itself threw.
                    log.warn("Загрузка таксономии не выполнена:" + e.getLocalizedMessage());
                    loggerApiService.logEvent(operId, this.getClass().getName(),
                            "Загрузка таксономии не выполнена:" + e.getLocalizedMessage(),
                            EventStates.ACTION_ERROR.Id());
                    loggerApiService.logActionEnd(operId, "Ошибка загрузки метаданных:" + e.getLocalizedMessage(),
                            ActionStates.ACTION_ERROR.Id());
                }
                // Logged whether or not the upload above succeeded.
                loggerApiService.logEvent(operId, this.getClass().getName(),
                        "Чтение файла таксономий " + taxonomyFileName,
                        EventStates.EXECUTED.Id());
            }

            // Загрузка шаблона ПП; ошибки загрузки только журналируются
            if (metadataInfo.getComplects() != null && metadataInfo.getComplects().getComplectPrintForms() != null) {
                try {
                    // One try covers the whole loop, so the first template that fails skips every
                    // template after it. The count is logged only when it is positive.
                    int printFormsCount = metadataInfo.getComplects().getComplectPrintForms().length;
                    if(printFormsCount > 0)
                        loggerApiService.logEvent(operId, this.getClass().getName(),
                                "Чтение файлов шаблонов (" + printFormsCount + ")",
                                EventStates.EXECUTED.Id());
                    for (String complectPrintForm : metadataInfo.getComplects().getComplectPrintForms()) {
                        // Each template name gets the same containment check as the taxonomy file.
                        if (!isInsideFolder(metaPath, complectPrintForm)) {
                            throw new LoadMetadataException("Недопустимое имя файла шаблона: " + complectPrintForm);
                        }
                        // Templates uploaded before a later failure stay uploaded; nothing in this
                        // method undoes them.
                        templateService.uploadLocal(
                                Path.of(metaPath.toFile().getAbsolutePath(), complectPrintForm).toFile().getAbsolutePath(),
                                true, metadataInfo);
                    }
                } catch (IncorrectTemplateArchiveException | WrongTemplatePackageFilesNumberException |
                         MappingNotFoundException | DeltaNotFoundException | TemplateArchiveEncryptionException |
                         DeltaTagNameNotCorrectException | ZipExtractFileException | UploadException |
                         ZipException | TemplateNotFoundException | IOException e) {
                    // As with the taxonomy, the error is logged and the action ended as an error,
                    // then loading goes on.
                    log.warn("Загрузка шаблона не выполнена:" + e.getLocalizedMessage());
                    loggerApiService.logEvent(operId, this.getClass().getName(),
                            "Загрузка шаблона не выполнена:" + e.getLocalizedMessage(),
                            EventStates.ACTION_ERROR.Id());
                    loggerApiService.logActionEnd(operId, "Ошибка загрузки метаданных:" + e.getLocalizedMessage(),
                            ActionStates.ACTION_ERROR.Id());
                }
            }

            loggerApiService.logActionEnd(operId, "Загрузка метаданных выполнена", ActionStates.EXECUTED.Id());
            cleanUploadAndTmpPakFolder(metaPath);
        } catch (FileExtensionNotSupportExeption e) {
            // Each catch turns a checked failure into a log event and rethrows it wrapped in
            // LoadMetadataException, cleaning the folder first.
            cleanUploadAndTmpPakFolder(metaPath);
            loggerApiService.logEvent(operId, this.getClass().getName(),
                    UNSUPPORTED_EXTENSION,
                    EventStates.ACTION_ERROR.Id());
            throw new LoadMetadataException(e);
        } catch (FileNameIsEmptyException e) {
            cleanUploadAndTmpPakFolder(metaPath);
            loggerApiService.logEvent(operId, this.getClass().getName(),
                    FILE_NAME_IS_EMPTY,
                    EventStates.ACTION_ERROR.Id());
            throw new LoadMetadataException(e);
        } catch (IOException e) {
            // Reported with the archive error message, whatever step raised it.
            cleanUploadAndTmpPakFolder(metaPath);
            loggerApiService.logEvent(operId, this.getClass().getName(),
                    ARCH_ERROR,
                    EventStates.ACTION_ERROR.Id());
            throw new LoadMetadataException(e);
        } finally {
            // Runs on every exit, including LoadMetadataException thrown inside the try and
            // unchecked exceptions, so the folder removal is attempted on every path; a failed
            // delete is only logged.
            cleanUploadAndTmpPakFolder(metaPath);
        }

        // Null when no taxonomy file was named or its upload failed.
        return taxonomy;
    }

    /**
     * Stores the upload with storePakArch and delegates to loadMetadata(Path), which opens its own
     * log operation. This method opens one only when storing fails, to record that failure before
     * wrapping it in LoadMetadataException.
     */
    @Override
    public Taxonomy loadMetadata(MultipartFile metadataZip) throws LoadMetadataException {
        // Загрузка архива
        Path filePath;
        try{
             filePath = fileStorageService.storePakArch(metadataZip);
        } catch (FileStorageException e) {
            log.error(e.toString());
            // Подключаем логер и стартуем лог загрузки метаданных
            long operId = loggerApiService.logActionBegin(PPEDActions.PPED_LOAD_META, PPEDActions.getExtName(), applicationProperties.getVersion());
            loggerApiService.logEvent(operId, this.getClass().getName(),
                    COULD_NOT_STORE_META_FILE,
                    EventStates.ACTION_ERROR.Id());
            throw new LoadMetadataException(e);
        }

        return loadMetadata(filePath);
    }

    /**
     * Tells whether fileName resolves to a path strictly below folder. Both sides are made
     * absolute and normalized, and startsWith compares whole path elements. For base /up/M_1:
     * pack.zip gives /up/M_1/pack.zip, true; ../x.zip gives /up/x.zip, false; "." gives the base
     * itself, false; an absolute name replaces the base under resolve and fails; /up/M_10/a is not
     * under /up/M_1. A null name is false.
     */
    private boolean isInsideFolder(Path folder, String fileName) {
        if (fileName == null) {
            return false;
        }
        Path base = folder.toAbsolutePath().normalize();
        Path resolved = base.resolve(fileName).normalize();
        return !resolved.equals(base) && resolved.startsWith(base);
    }

    /**
     * Deletes the folder with its whole contents. Null is ignored and an IOException is only
     * logged, so a failed delete does not replace the exception being handled.
     */
    private void cleanUploadAndTmpPakFolder(Path path) {
        if (path != null) {
            try {
                FileUtils.deleteDirectory(path.toFile());
            } catch (IOException e) {
                log.error("Ошибка при чистке и удалении директории", e);
            }
        }
    }

    /**
     * Reads the given file into a MetadataInfo with XmlSerializer and logs both the file path and
     * the parsed object.
     */
    private MetadataInfo unmarshalMetadataInfo(File metadataInfoXml) {
        log.info(metadataInfoXml.getPath());

        XmlSerializer<MetadataInfo> xmlSerializer = new XmlSerializer<>(metadataInfoXml, MetadataInfo.class);
        MetadataInfo metadataInfo = xmlSerializer.read();
        log.info(metadataInfo.toString());

        return metadataInfo;
    }

    /**
     * Looks for metadata-info.xml directly inside the given extraction folder.
     */
    private MetadataInfo unmarshalMetadataInfo(Path pathToXml) {
        return unmarshalMetadataInfo(Path.of(pathToXml.toFile().getAbsolutePath(), META_INFO_XML).toFile());
    }

    /**
     * Validates metadata-info.xml in the folder against xsd/metadata_info.xsd from the classpath.
     * The stream is closed by try-with-resources. Failure to read the schema counts as invalid,
     * which makes loadMetadata reject the pack.
     */
    private boolean validateMetadataInfoXml2(Path pathToXml) {
        try(InputStream xsdStream = new ClassPathResource("xsd/metadata_info.xsd").getInputStream()) {
            return MyFileUtils.checkValidation2(
                    Path.of(pathToXml.toFile().getAbsolutePath(), META_INFO_XML).toFile(),
                    xsdStream
            );
        } catch (IOException e) {
            log.error("ошибка при чтении metadata_info.xsd", e);
            return false;
        }
    }

    public MetadataServiceImpl() {}
}
