/*
 * Contract for copying an uploaded multipart file to a temporary file and later deleting it.
 */
package ru.ixravik.xbrl.converter.service.import_export;

import java.io.File;

import org.springframework.web.multipart.MultipartFile;

public interface TemporaryFileService {

    File saveTemporaryFile(MultipartFile multipartFile);

    void deleteTemporaryFile(File file);
}
