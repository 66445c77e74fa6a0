/*
 * Contract for managing files attached to an XBRL package. It covers creating, replacing, listing
 * and deleting attachments, restoring them from a package archive, and checking a chosen file
 * path. Operations that work on a package or attachment declare NotFoundException. Name checks
 * raise FileNameIsEmptyException or FileNameIsNotUnique.
 */
package ru.ixravik.xbrl.converter.service;

import java.io.IOException;
import java.util.List;

import ru.ixravik.xbrl.converter.exception.FileNameIsEmptyException;
import ru.ixravik.xbrl.converter.exception.FileNameIsNotUnique;
import ru.ixravik.xbrl.converter.exception.NotFoundException;
import ru.ixravik.xbrl.converter.exception.ZipExtractFileException;
import ru.ixravik.xbrl.converter.model.Attachment;
import ru.ixravik.xbrl.converter.model.pkg.XbrlPackage;

public interface AttachmentService {

    void createAttachment(Long xbrlPackageId, String localPath, String name) throws NotFoundException, IOException, FileNameIsEmptyException, FileNameIsNotUnique;
    void loadAttachments(String targetPath, XbrlPackage xbrlPackage) throws IOException, ZipExtractFileException;
    List<Attachment> getList() throws NotFoundException;
    void updateAttachment(Long xbrlPackageId, Long attachmentId, String localPath, String description) throws NotFoundException, IOException, FileNameIsNotUnique, FileNameIsEmptyException;
    void deleteAttachment(Long attachmentId, Long xbrlPackageId) throws NotFoundException, IOException;
    /**
     * Returns a message for the user, or an empty string when the path is acceptable.
     */
    String checkAttachmentFilePath(Long xbrlPackageId, String filePath) throws NotFoundException;

}
