/*
 * Contract for saving uploaded multipart files to disk and returning the stored path; failures
 * surface as FileStorageException.
 */
package ru.ixravik.delta.pped.service;

import java.nio.file.Path;

import org.springframework.web.multipart.MultipartFile;

import ru.ixravik.delta.pped.exceptions.FileStorageException;

public interface FileStorageService {

    /**
     * Зипованный пак с метаданными
     */
    Path storePakArch(MultipartFile file) throws FileStorageException;

    Path storeFile(MultipartFile file, Path fileStorage) throws FileStorageException;
}
