/*
 * Contract for loading metadata into a Taxonomy from a stored path or an upload, and for storing
 * checked uploads, returned as a Path or as a String.
 */
package ru.ixravik.delta.pped.service;

import java.nio.file.Path;

import org.springframework.web.multipart.MultipartFile;

import ru.ixravik.delta.pped.exceptions.LoadMetadataException;
import ru.ixravik.xbrl.core.model_main.Taxonomy;

public interface MetadataService {

    Taxonomy loadMetadata(Path metaFilePath) throws LoadMetadataException;

    Taxonomy loadMetadata(MultipartFile file) throws LoadMetadataException;

    Path storeAndCheckForMetaInfo(MultipartFile file);

    String storeAndCheck(MultipartFile upload);

}
