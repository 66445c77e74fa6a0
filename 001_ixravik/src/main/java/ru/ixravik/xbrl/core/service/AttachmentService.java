package ru.ixravik.xbrl.core.service;

import java.io.IOException;
import java.util.List;

import org.springframework.web.multipart.MultipartFile;

import ru.ixravik.xbrl.core.exception.FileNameIsEmptyException;
import ru.ixravik.xbrl.core.exception.FileNameIsNotUnique;
import ru.ixravik.xbrl.core.exception.NotFoundException;
import ru.ixravik.xbrl.core.exception.ZipExtractFileException;
import ru.ixravik.xbrl.core.model.Attachment;
import ru.ixravik.xbrl.core.model.pkg.XbrlPackage;

/**
 * Attachment names share one storage directory across all packages, so an operation on one name
 * can affect files of any package.
 */
public interface AttachmentService {

    /**
     * Copies the file at localPath into attachment storage under its bare name. An empty or
     * already used name is reported through the declared exceptions.
     */
    void createAttachment(Long xbrlPackageId, String localPath, String description)
        throws NotFoundException, IOException, FileNameIsEmptyException, FileNameIsNotUnique;

    /**
     * Stores an uploaded file and links it to the package.
     */
    void createAttachment(Long xbrlPackageId, MultipartFile multipartFile, String description)
        throws NotFoundException, IOException;

    /**
     * Get all files from xbrl package contained in the attachment's folder of package
     * @param localPath path to xbrl package
     */
    void loadAttachments(String localPath, XbrlPackage xbrlPackage) throws IOException, ZipExtractFileException;

    /**
     * get all files
     *
     * @return list
     */
    List<Attachment> getList() throws NotFoundException;

    /**
     * Replaces the attachment with the file at localPath, or updates only the description when
     * that path yields no name.
     */
    void updateAttachment(Long xbrlPackageId, Long id, String localPath, String description)
        throws NotFoundException, IOException, FileNameIsNotUnique, FileNameIsEmptyException;

    void updateAttachment(Long xbrlPackageId, Long id, MultipartFile file, String description)
        throws NotFoundException, IOException, FileNameIsNotUnique, FileNameIsEmptyException;

    /**
     * Takes the attachment id first and the package id second, unlike the other methods.
     */
    void deleteAttachment(Long id, Long xbrlPackageId) throws NotFoundException, IOException;

    /**
     * Checks the name of the attachment for the match of the name of the attachment to the file name of the report body
     */
    String checkAttachmentFilePath(Long xbrlPackageId, String filePath) throws NotFoundException;

    Long findIdByName(String fileName) throws NotFoundException;
}
