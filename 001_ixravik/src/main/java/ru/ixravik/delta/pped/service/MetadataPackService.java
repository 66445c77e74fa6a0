/*
 * Contract for reading, saving and removing MetadataPack records, keyed by file name, data id or
 * metadata id. Only deletion by metadata id declares checked exceptions, covering missing records,
 * I/O and template lookup or removal failures, so its callers must handle them.
 */
package ru.ixravik.delta.pped.service;

import java.io.IOException;
import java.util.List;

import ru.ixravik.delta.pped.model.dto.MetadataPack;
import ru.ixravik.xbrl.core.exception.DeleteTemplateException;
import ru.ixravik.xbrl.core.exception.NotFoundException;
import ru.ixravik.xbrl.core.exception.TemplateDoesNotExistException;
import ru.ixravik.xbrl.core.exception.TemplateNotFoundException;

public interface MetadataPackService {

    MetadataPack getByFileName(String fileName);

    List<MetadataPack> getAll();

    MetadataPack createOrUpdate(MetadataPack metadataPack);

    void deleteByFileName(String fileName);

    void deleteByDataId(Long dataId);

    /**
     * Удаление метаданных по ID метаданных.
     */
    void deleteByMetadataId(Long metaId) throws NotFoundException, IOException, TemplateDoesNotExistException, TemplateNotFoundException, DeleteTemplateException;


}
