/*
 * Keeps attachment files in a configured store directory in step with Attachment rows and the
 * attachment collection of an XbrlPackage. Create and update first validate the chosen file's
 * name, then copy the file into the store under that name, then record the Attachment and link it
 * to the package. Delete removes the stored file before the row. loadAttachments rebuilds the
 * store by emptying the directory and extracting each attachment listed in the package from a zip.
 * The store path is resolved from ConfigProperties on each call, and the public operations run in
 * cacheTransactionManager transactions.
 */
package ru.ixravik.xbrl.converter.service;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import ru.ixravik.xbrl.converter.config.ConfigProperties;
import ru.ixravik.xbrl.converter.exception.FileNameIsEmptyException;
import ru.ixravik.xbrl.converter.exception.FileNameIsNotUnique;
import ru.ixravik.xbrl.converter.exception.NotFoundException;
import ru.ixravik.xbrl.converter.exception.ZipExtractFileException;
import ru.ixravik.xbrl.converter.model.Attachment;
import ru.ixravik.xbrl.converter.model.pkg.XbrlPackage;
import ru.ixravik.xbrl.converter.repository.AttachmentRepository;
import ru.ixravik.xbrl.converter.utils.FileUtils;
import ru.ixravik.xbrl.converter.utils.ZipUtils;

@Service
public class AttachmentServiceImpl implements AttachmentService {

    private static final Logger log = LoggerFactory.getLogger(AttachmentServiceImpl.class);

    private final XbrlPackageService xbrlPackageService;
    private final AttachmentRepository attachmentRepository;
    private final ConfigProperties configProperties;
    /**
     * Folder name put in front of each attachment name to form the zip entry that loadAttachments
     * extracts.
     */
    public static final String ATTACHMENTS_PATH = "attachments";

    @Override
    @Transactional(transactionManager = "cacheTransactionManager")
    public List<Attachment> getList(){
        return attachmentRepository.findAll();
    }

    @Override
    @Transactional(transactionManager = "cacheTransactionManager")
    public void createAttachment(Long xbrlPackageId, String localPath, String description) throws NotFoundException, IOException, FileNameIsEmptyException, FileNameIsNotUnique {
        XbrlPackage xbrlPackage = xbrlPackageService.find(xbrlPackageId);
        // Passing null as the attachment means any existing attachment with the same name makes
        // the call fail, before any file is copied.
        String checkedFileName = checkFileName(localPath, null);

        saveFileToLocalStorage(localPath, checkedFileName);

        Attachment attachment = new Attachment();
        attachment.setName(checkedFileName);
        attachment.setDescription(description);
        attachmentRepository.save(attachment);

        // The link to the package is made through its attachment collection, in the same
        // transaction as the save.
        xbrlPackage.getAttachments().add(attachment);
    }

    @Override
    @Transactional(transactionManager = "cacheTransactionManager")
    public void updateAttachment(Long xbrlPackageId, Long attachmentId, String localPath, String description) throws NotFoundException, IOException, FileNameIsNotUnique, FileNameIsEmptyException {
        // The attachment is looked up before the package, so an unknown attachment id fails first
        // even when the package id is also wrong.
        Attachment attachment = attachmentRepository.findById(attachmentId).orElse(null);
        if (attachment == null){
            log.error("Attachment {} not found", attachmentId);
            throw new NotFoundException();
        }
        XbrlPackage xbrlPackage = xbrlPackageService.find(xbrlPackageId);

        // An empty path leaves the stored file and the name unchanged; only the description below
        // is updated.
        if (!StringUtils.isEmpty(localPath) ) {

            // Passing the current attachment lets it keep its own name: re-uploading a.pdf over an
            // attachment named a.pdf passes even though the name is taken.
            String checkedFileName = checkFileName(localPath,attachment);

            // The new file is copied before the old one is removed, so a failed copy keeps the
            // current file. A name differing only in case overwrites it in place; otherwise, if the
            // old file is already missing, forceDelete throws and the update stops.
            saveFileToLocalStorage(localPath, checkedFileName);

            if (!checkedFileName.equalsIgnoreCase(attachment.getName())) {
                removeFileFromLocalStorage(attachment.getName());
            }

            xbrlPackage.getAttachments().remove(attachment);

            attachment.setName(checkedFileName);
            xbrlPackage.getAttachments().add(attachment);
        }
        attachment.setDescription(description);
        attachmentRepository.save(attachment);
    }

    @Override
    @Transactional(transactionManager = "cacheTransactionManager")
    public void deleteAttachment(Long attachmentId, Long xbrlPackageId) throws NotFoundException, IOException {
        XbrlPackage xbrlPackage = xbrlPackageService.find(xbrlPackageId);
        // The search covers only this package's attachments, so an id from another package gives
        // NotFoundException and nothing is deleted.
        Attachment attachment =  xbrlPackage.getAttachments().stream()
                .filter(attach -> attach.getId().equals(attachmentId))
                .findFirst().orElseThrow(NotFoundException::new);

        // The stored file is deleted first. If forceDelete throws, the row and the package link
        // are left as they were.
        removeFileFromLocalStorage(attachment.getName());
        xbrlPackage.getAttachments().remove(attachment);
        attachmentRepository.delete(attachment);
    }

    @Override
    @Transactional(transactionManager = "cacheTransactionManager")
    public void loadAttachments(String localPath, XbrlPackage xbrlPackage) throws IOException, ZipExtractFileException {
        // Only the last directory level is created; Files.createDirectory fails when the parent
        // path does not exist.
        String attachmentsStorePath = FileUtils.relativePathToAbsolute(configProperties.getAttachmentsStorePath());
        Path attachmentDirectory = Paths.get(attachmentsStorePath);
        if (!attachmentDirectory.toFile().exists()) {
            Files.createDirectory(attachmentDirectory);
        }
        // Everything already in the store is removed, so afterwards it holds only files extracted
        // for this package.
        org.apache.commons.io.FileUtils.cleanDirectory(attachmentDirectory.toFile());

        for (Attachment attachment : xbrlPackage.getAttachments()) {
            // Each attachment is read from the ATTACHMENTS_PATH folder of the zip at localPath and
            // written into the store under its recorded name.
            ZipUtils.extractFile(localPath, FilenameUtils.concat(ATTACHMENTS_PATH, attachment.getName()),
                    FilenameUtils.concat(attachmentsStorePath, attachment.getName()));
        }
    }

    @Override
    public String checkAttachmentFilePath(Long xbrlPackageId, String filePath) throws NotFoundException {
        String originalFileName;
        try {
            originalFileName = getOriginalFileName(filePath);
        } catch (FileNameIsEmptyException e) {
            return "Имя файла не может быть пустым";
        }
        // This comparison is exact and case-sensitive, unlike the ignore-case checks used when
        // renaming attachments.
        String fileName = FilenameUtils.getName(xbrlPackageService.find(xbrlPackageId).getXbrlReport().getFilePath());
        if (fileName.equals(originalFileName)) {
            return "Файл с таким именем уже существует в пакете отчетности, прикрепите другой файл";
        }
        return ""; //нет ошибки
    }

    /**
     * copyFile creates missing parent directories and overwrites an existing file of the same
     * name.
     */
    private void saveFileToLocalStorage(String path, String filename) throws IOException {
        String attachmentsStorePath = FileUtils.relativePathToAbsolute(configProperties.getAttachmentsStorePath());
        String attachmentPathInternal = FilenameUtils.concat(attachmentsStorePath, filename);
        org.apache.commons.io.FileUtils.copyFile(new File(path), new File(attachmentPathInternal));
    }

    /**
     * forceDelete throws an IOException when the file is missing or cannot be deleted.
     */
    private void removeFileFromLocalStorage(String localName) throws IOException {
        String attachmentsStorePath = FileUtils.relativePathToAbsolute(configProperties.getAttachmentsStorePath());
        String attachmentPathInternal = FilenameUtils.concat(attachmentsStorePath, localName);
        org.apache.commons.io.FileUtils.forceDelete(new File(attachmentPathInternal));
    }

    /**
     * FilenameUtils.getName drops any directory part and the result is trimmed, so '/tmp/ a.pdf '
     * yields 'a.pdf'. A null path or a blank name throws.
     */
    private String getOriginalFileName(String localPath) throws FileNameIsEmptyException {
        String originalFileName = FilenameUtils.getName(localPath);
        if (originalFileName == null || StringUtils.isEmpty(originalFileName.trim())) {
            throw new FileNameIsEmptyException();
        }
        return originalFileName.trim();
    }

    /**
     * True when the repository finds no attachment with this name.
     */
    private boolean isUniqueFileName(String fileName) {
        return !attachmentRepository.findByName(fileName).isPresent();
    }

    /**
     * Rejects a taken name unless it belongs, ignoring case, to the attachment being updated. For
     * a new attachment (null), any match is rejected.
     */
    private String checkFileName(String localPath, Attachment attachment) throws FileNameIsEmptyException, FileNameIsNotUnique {
        String originalFileName = getOriginalFileName(localPath);
        if (!isUniqueFileName(originalFileName) &&
                (attachment == null || !originalFileName.equalsIgnoreCase(attachment.getName()))) {
            throw new FileNameIsNotUnique();
        }
        return originalFileName;
    }

    /**
     * Dependencies are injected through this constructor and kept in final fields.
     */
    public AttachmentServiceImpl(XbrlPackageService xbrlPackageService,
                                 AttachmentRepository attachmentRepository,
                                 ConfigProperties configProperties) {
        this.xbrlPackageService = xbrlPackageService;
        this.attachmentRepository = attachmentRepository;
        this.configProperties = configProperties;
    }
}
