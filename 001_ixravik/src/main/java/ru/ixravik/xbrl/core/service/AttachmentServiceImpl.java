package ru.ixravik.xbrl.core.service;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.multipart.MultipartFile;

import ru.ixravik.delta.pped.config.ApplicationProperties;
import ru.ixravik.delta.pped.config.PpedProperties;
import ru.ixravik.delta.pped.service.logger.ActionStates;
import ru.ixravik.delta.pped.service.logger.LoggerAPIService;
import ru.ixravik.delta.pped.service.logger.PPEDActions;
import ru.ixravik.xbrl.core.exception.FileNameIsEmptyException;
import ru.ixravik.xbrl.core.exception.FileNameIsNotUnique;
import ru.ixravik.xbrl.core.exception.NotFoundException;
import ru.ixravik.xbrl.core.exception.ZipExtractFileException;
import ru.ixravik.xbrl.core.model.Attachment;
import ru.ixravik.xbrl.core.model.pkg.XbrlPackage;
import ru.ixravik.xbrl.core.repository.AttachmentRepository;
import ru.ixravik.xbrl.core.utils.FileUtils;
import ru.ixravik.xbrl.core.utils.ZipUtils;

/**
 * Every package stores its files in one flat storage directory, which is why names are checked
 * against all attachments.
 */
@Service
public class AttachmentServiceImpl implements AttachmentService {

    private static final Logger log = LoggerFactory.getLogger(AttachmentServiceImpl.class);

    /**
     * Folder inside the package archive that loadAttachments reads attachment entries from.
     */
    public static final String ATTACHMENTS_PATH = "attachments";

    private final XbrlPackageService xbrlPackageService;
    private final AttachmentRepository attachmentRepository;
    private PpedProperties ppedProperties;
    @Autowired
    private LoggerAPIService loggerApiService;
    @Autowired
    private ApplicationProperties applicationProperties;

    @Autowired
    public void setPpedProperties(PpedProperties ppedProperties) {
        this.ppedProperties = ppedProperties;
    }

    /**
     * get all files
     *
     * @return list
     */
    @Override
    @Transactional("cacheTransactionManager")
    public List<Attachment> getList() {
        return attachmentRepository.findAll();
    }

    /**
     * If the package is not found, nothing is saved and no exception is thrown.
     */
    private void create(Long xbrlPackageId, String fileName, String description) throws NotFoundException {
        XbrlPackage xbrlPackage = xbrlPackageService.find(xbrlPackageId);
        if(xbrlPackage == null){
            return;
        }

        Attachment attachment = new Attachment();
        attachment.setName(fileName);
        attachment.setDescription(description);
        attachmentRepository.save(attachment);
        xbrlPackage.getAttachments().add(attachment);
    }

    /**
     * Создание вложения из пути файла
     */
    @Override
    @Transactional("cacheTransactionManager")
    public void createAttachment(Long xbrlPackageId, String localPath, String description) throws NotFoundException, IOException, FileNameIsEmptyException, FileNameIsNotUnique {
        // The name is validated before any copy, so an empty or duplicate name leaves storage
        // untouched.
        String checkedFileName = checkFileName(localPath, null);
        saveFileToLocalStorage(localPath, checkedFileName);
        create(xbrlPackageId, checkedFileName, description);
    }

    /**
     * Содание вложения из файла
     */
    @Override
    @Transactional("cacheTransactionManager")
    public void createAttachment(Long xbrlPackageId, MultipartFile multipartFile, String description)
            throws NotFoundException, IOException
    {
        // operId pairs this begin entry with the end entry written on success or on each caught
        // failure.
        long operId = loggerApiService.logActionBegin(PPEDActions.PPED_REPORT_ATTACHMENT,  PPEDActions.getExtName(), applicationProperties.getVersion());
        try
        {
            // A name already taken by any attachment is rejected before anything is written.
            if (multipartFile != null && !isUniqueFileName(FilenameUtils.getName(multipartFile.getOriginalFilename()))) {
                throw new FileAlreadyExistsException(FilenameUtils.getName(multipartFile.getOriginalFilename()));
            }
            // A null upload yields an empty name.
            create(xbrlPackageId, saveFile(multipartFile), description);
            loggerApiService.logActionEnd( operId, "Файл успешно прикреплен. ", ActionStates.EXECUTED.Id());
        }
        catch (IOException e)
        {
            loggerApiService.logActionEnd( operId, "Файл не прикреплен. Ошибка чтения/записи. ", ActionStates.ACTION_ERROR.Id() );
            // Rethrown after logging so the caller still sees the failure.
            throw e;
        }
        catch (NotFoundException e)
        {
            loggerApiService.logActionEnd( operId, "Файл не прикреплен. " + e.getLocalizedMessage(), ActionStates.ACTION_ERROR.Id() );
            throw e;
        }
    }

    /**
     * An empty file name only updates the description, otherwise the attachment is replaced
     */
    private void update(Long xbrlPackageId, Long id, String fileName, String description) throws NotFoundException, IOException, FileNameIsNotUnique, FileNameIsEmptyException {
        // A missing attachment throws before anything is changed.
        Attachment attachment = attachmentRepository.findById(id).orElseThrow(() -> {
            log.error("Attachment {} not found", id);
            return new NotFoundException();
        });

        // The stored file and its name are kept, and only the description changes.
        if (StringUtils.isEmpty(fileName)) {
            attachment.setDescription(description);
            attachmentRepository.save(attachment);
        } else {
            // A missing package leaves the attachment unchanged.
            XbrlPackage xbrlPackage = xbrlPackageService.find(xbrlPackageId);
            if(xbrlPackage == null){
                return;
            }
            // The old record and its stored file are removed before the new record is created
            // under the new name.
            delete(id, xbrlPackageId);
            create(xbrlPackageId, fileName, description);
        }
    }

    /**
     * Обновление вложения из пути файла
     */
    @Override
    @Transactional("cacheTransactionManager")
    public void updateAttachment(Long xbrlPackageId, Long id, String localPath, String description) throws NotFoundException, IOException, FileNameIsNotUnique, FileNameIsEmptyException {
        // The attachment's own current name is allowed.
        String checkedFileName = checkFileName(localPath, attachmentRepository.findById(id).orElse(null));
        // A missing source fails before update removes the current file.
        if (!new File(localPath).isFile()) {
            throw new FileNotFoundException(localPath);
        }
        update(xbrlPackageId, id, checkedFileName, description);
        // Runs after update, whose delete removes the stored file under the old name.
        saveFileToLocalStorage(localPath, checkedFileName);
    }

    /**
     * Обновление вложения из файла
     */
    @Override
    @Transactional("cacheTransactionManager")
    public void updateAttachment(Long xbrlPackageId, Long id, MultipartFile multipartFile, String description)
            throws NotFoundException, IOException, FileNameIsNotUnique, FileNameIsEmptyException
    {
        // saveFile runs after update, whose delete removes the stored file under the old name.
        // A null upload gives an empty name, so only the description is updated.
        String fileName = multipartFile == null ? "" : FilenameUtils.getName(multipartFile.getOriginalFilename());
        // As for a local file, a name taken by another attachment is rejected.
        if (StringUtils.isNotEmpty(fileName)) checkFileName(fileName, attachmentRepository.findById(id).orElse(null));
        update(xbrlPackageId, id, fileName, description);
        saveFile(multipartFile);
    }

    /**
     * Delete attachment file from local storage, remove attachment from package and from db
     */
    private void delete(Long id, Long xbrlPackageId) throws NotFoundException, IOException {
        XbrlPackage xbrlPackage = xbrlPackageService.find(xbrlPackageId);

        Attachment attachment = attachmentRepository.findById(id).orElseThrow(() -> {
            log.error("Attachment {} not found", id);
            return new NotFoundException();
        });

        // The stored file is removed before the record, and a file that is already absent is
        // ignored.
        removeFileFromLocalStorage(attachment.getName());

        // The attachment is unlinked from the package before its record is deleted.
        xbrlPackage.getAttachments().remove(attachment);
        attachmentRepository.delete(attachment);
    }

    @Override
    @Transactional("cacheTransactionManager")
    public void deleteAttachment(Long id, Long xbrlPackageId) throws NotFoundException, IOException {
        delete(id, xbrlPackageId);
    }

    /****************************************************************************************************************************************************************************
     *                                                                                 UTILS
     ****************************************************************************************************************************************************************************/

    /**
     * Extracts the package's attachment files from the package archive into the directory for storing the attachment files
     * @param localPath
     * @throws IOException
     */
    @Override
    @Transactional("cacheTransactionManager")
    public void loadAttachments(String localPath, XbrlPackage xbrlPackage) throws IOException, ZipExtractFileException {
        // The storage path comes from properties and is resolved to an absolute path.
        String attachmentsStorePath = FileUtils.relativePathToAbsolute(ppedProperties.getStorage().getAttachmentStorage());

        Path attachmentDirectory = Paths.get(attachmentsStorePath);

        //If the directory does not exist, create it, then clear the contents of the directory
        if(!attachmentDirectory.toFile().exists()){
            // createDirectory creates only the last level, so the parent directory must already
            // exist.
            Files.createDirectory(attachmentDirectory);
        }
        // Emptying the directory drops files of any previously loaded package, leaving only this
        // package's attachments.
        org.apache.commons.io.FileUtils.cleanDirectory(attachmentDirectory.toFile());

        for(Attachment attachment : xbrlPackage.getAttachments()){
            // With '/' as separator, the attachment a.pdf is read from archive entry
            // attachments/a.pdf and written to storage as a.pdf.
            ZipUtils.extractFile(localPath, FilenameUtils.concat(ATTACHMENTS_PATH, attachment.getName()), FilenameUtils.concat(attachmentsStorePath, attachment.getName()));
        }
    }

    /**
     * Checks for the match of the attachment name to the file name of the report body
     */
    @Override
    public String checkAttachmentFilePath(Long xbrlPackageId, String filePath) throws NotFoundException {
        String originalFileName;
        try {
            // An empty name is reported as a message instead of an exception.
            originalFileName = getOriginalFileName(filePath);
        } catch (FileNameIsEmptyException e) {
            return "Имя файла не может быть пустым";
        }

        // Only the bare file name of the report body is compared.
        String fileName = FilenameUtils.getName(xbrlPackageService.find(xbrlPackageId).getXbrlReport().getFilePath());
        // Case-sensitive match. An empty result means there is no conflict.
        if(fileName.equals(originalFileName)){
            return "Файл с таким именем уже существует в пакете отчетности, прикрепите другой файл";
        }else{
            return "";
        }
    }

    @Override
    public Long findIdByName(String fileName) throws NotFoundException {
        // Throws NotFoundException when no attachment has this exact name.
        Attachment attachment = attachmentRepository.findByName(fileName).orElseThrow(() -> new NotFoundException());
        return attachment.getId();
    }

    public String saveFile(MultipartFile multipartFile) throws NotFoundException, IOException {
        // A null upload returns an empty name instead of failing.
        if (multipartFile == null) {
            return "";
        }

        // Only the bare file name is used so the upload stays inside the storage directory
        String fileName = FilenameUtils.getName(multipartFile.getOriginalFilename());
        // Joins the configured storage path with the bare name; the path is not passed through
        // relativePathToAbsolute here.
        Path filePath = Paths.get(ppedProperties.getStorage().getAttachmentStorage(), fileName);

        multipartFile.transferTo(filePath);

        return fileName;
    }

    private void saveFileToLocalStorage(String path, String filename) throws IOException {

        String attachmentsStorePath = FileUtils.relativePathToAbsolute(ppedProperties.getStorage().getAttachmentStorage());
        String attachmentPathInternal = FilenameUtils.concat(attachmentsStorePath, filename);

        // copyFile overwrites an existing target with the same name.
        org.apache.commons.io.FileUtils.copyFile(new File(path), new File(attachmentPathInternal));
    }

    private void removeFileFromLocalStorage(String localName) throws IOException {
        String attachmentsStorePath = FileUtils.relativePathToAbsolute(ppedProperties.getStorage().getAttachmentStorage());

        File attachment = new File(FilenameUtils.concat(attachmentsStorePath, localName));
        // A file that is not there is not treated as an error.
        if(attachment.exists()) {
            org.apache.commons.io.FileUtils.forceDelete(attachment);
        }
    }

    /**
     * Get original filename from file path from read from disk
     * @param localPath
     * @return filename from the local path
     */
    private String getOriginalFileName(String localPath) throws FileNameIsEmptyException {
        // getName drops directory parts with either separator, so "C:\docs\ a.pdf " becomes "
        // a.pdf ", which is trimmed to "a.pdf".
        String originalFileName = FilenameUtils.getName(localPath);
        // Null input and whitespace-only names are rejected.
        if(originalFileName == null || StringUtils.isEmpty(originalFileName.trim())) {
            throw new FileNameIsEmptyException();
        }
        return originalFileName.trim();
    }

    /**
     * Check filename for unique. Filename must be unique because of local storage from all packages
     * @param fileName
     * @return true if not found attachment with the same name
     */
    private boolean isUniqueFileName(String fileName) {
        // Exact name lookup across all packages.
        return !attachmentRepository.findByName(fileName).isPresent();
    }

    /**
     * Replace filename by validated filename or throw exception
     * @throws FileNameIsEmptyException file name is empty
     * @throws FileNameIsNotUnique file name is not unique
     */
    private String checkFileName(String fileName, Attachment attachment) throws FileNameIsEmptyException, FileNameIsNotUnique {
        fileName = getOriginalFileName(fileName);

        // A taken name is allowed only when it equals the given attachment's own name, ignoring
        // case. With a null attachment, any match fails.
        if (!isUniqueFileName(fileName) && (attachment == null || !fileName.equalsIgnoreCase(attachment.getName()))) {
            throw new FileNameIsNotUnique();
        }

        return fileName;
    }


    public AttachmentServiceImpl(final XbrlPackageService xbrlPackageService,
                                 final AttachmentRepository attachmentRepository) {
        this.xbrlPackageService = xbrlPackageService;
        this.attachmentRepository = attachmentRepository;
    }

}
