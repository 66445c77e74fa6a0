/*
 * Declares saving an uploaded multipart file to a temporary file and deleting such a file.
 */
package ru.ixravik.xbrl.core.service.import_export;

import java.io.File;

import org.springframework.web.multipart.MultipartFile;

public interface TemporaryFileService {

    File saveTemporaryFile(MultipartFile multipartFile);

    void deleteTemporaryFile(File file);
}
