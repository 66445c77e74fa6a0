/*
 * Saves uploaded multipart files to the local file system. storePakArch picks a new directory
 * under the configured upload storage and hands off to storeFile, which cleans the client-supplied
 * name, rejects any name containing "..", creates the directory and copies the stream, replacing a
 * same-named file. I/O errors become FileStorageException.
 */
package ru.ixravik.delta.pped.service;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Objects;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;
import org.springframework.web.multipart.MultipartFile;

import ru.ixravik.delta.pped.config.PpedProperties;
import ru.ixravik.delta.pped.exceptions.FileStorageException;

@Service
public class FileStorageServiceImpl implements FileStorageService {

    private static final Logger log = LoggerFactory.getLogger(FileStorageServiceImpl.class);

    @Autowired
    private PpedProperties ppedProperties;

    @Override
    public Path storePakArch(MultipartFile file) throws FileStorageException {
        // A fresh UUID per call gives each archive its own directory, so separate uploads with
        // equal names don't overwrite each other.
        String guid = UUID.randomUUID().toString();
        Path path = Path.of(ppedProperties.getStorage().getUploadStorage(), "Metadata_" + guid);
        return storeFile(file, path);
    }

    @Override
    public Path storeFile(MultipartFile file, Path fileStorage) throws FileStorageException {
        // Normalize file name
        String fileName = StringUtils.cleanPath(Objects.requireNonNull(file.getOriginalFilename()));

        // Check if the file's name contains invalid characters
        if (fileName.contains("..")) {
            throw new FileStorageException("В названии файла содержатся недопустимые символы. " + fileName);
        }

        // Copy file to the target location (Replacing existing file with the same name)
        Path targetLocation = fileStorage.resolve(StringUtils.getFilename(fileName));
        try {
            Files.createDirectories(fileStorage);
            Files.copy(file.getInputStream(), targetLocation, StandardCopyOption.REPLACE_EXISTING);

            return targetLocation;
        } catch (IOException e) {
            throw new FileStorageException("Ошибка при копировании файлов." + fileName, e);
        }
    }

}
