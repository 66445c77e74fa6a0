/*
 * Copies an uploaded file's bytes into a new file in the default temporary directory and deletes
 * such files on request, turning I/O failures into FileCreateException. A failed save removes the
 * partly written file through the same delete method.
 */
package ru.ixravik.xbrl.converter.service.import_export;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

import ru.ixravik.xbrl.converter.exception.FileCreateException;

@Service
public class TemporaryFileServiceImpl implements TemporaryFileService {

    private static final Logger log = LoggerFactory.getLogger(TemporaryFileServiceImpl.class);

    @Override
    public File saveTemporaryFile(MultipartFile multipartFile) {
        File savedFile = null;
        try {
            // The original filename becomes the name prefix, and the null suffix gives the default
            // ".tmp" ending.
            savedFile = File.createTempFile(multipartFile.getOriginalFilename(), null);
            Files.write(savedFile.toPath(), multipartFile.getBytes());
            return savedFile;
        } catch (IOException e) {
            // The file exists only if creation succeeded, so this check separates a failed write
            // from a failed create.
            if (savedFile != null){
                deleteTemporaryFile(savedFile);
            }
            throw new FileCreateException("Ошибка при создании временного файла из-за ошибки ввода-вывода", e.getCause());
        }
    }

    @Override
    public void deleteTemporaryFile(File file) {
        try {
            // Files.delete throws NoSuchFileException, an IOException, for a missing file, so
            // deleting twice also ends in FileCreateException.
            Files.delete(file.toPath());
        } catch (IOException e) {
            throw new FileCreateException("Ошибка при удалении временного файла из-за ошибки ввода-вывода", e.getCause());
        }
    }
}
