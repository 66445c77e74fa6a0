/*
 * Writes an uploaded file's bytes to a newly created temp file and deletes files through java.nio.
 * Both methods turn an IOException into FileCreateException. When a write fails, the partly
 * created file is removed before the exception is thrown.
 */
package ru.ixravik.xbrl.core.service.import_export;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

import ru.ixravik.xbrl.core.exception.FileCreateException;

@Service
public class TemporaryFileServiceImpl implements TemporaryFileService {
    private static final Logger log = LoggerFactory.getLogger(TemporaryFileServiceImpl.class);

    @Override
    public File saveTemporaryFile(MultipartFile multipartFile) {
        File savedFile = null;
        try {
            // "tmp" plus the original file name becomes the prefix, so it is never shorter than
            // the three characters createTempFile requires; it uses ".tmp" when the suffix is null.
            savedFile = File.createTempFile("tmp" + multipartFile.getOriginalFilename(), null);
            Files.write(savedFile.toPath(), multipartFile.getBytes());
            return savedFile;
        } catch (IOException e) {
            if (savedFile != null) {
                // If this delete also fails, its FileCreateException propagates in place of the
                // one for the failed write.
                deleteTemporaryFile(savedFile);
            }
            throw new FileCreateException("Ошибка при создании временного файла из-за ошибки ввода-вывода", e);
        }
    }

    @Override
    public void deleteTemporaryFile(File file) {
        try {
            // Files.delete throws NoSuchFileException, an IOException, for a missing file, so
            // deleting an absent file also ends in FileCreateException.
            Files.delete(file.toPath());
        } catch (IOException e) {
            throw new FileCreateException("Ошибка при удалении временного файла из-за ошибки ввода-вывода", e);
        }
    }
}
