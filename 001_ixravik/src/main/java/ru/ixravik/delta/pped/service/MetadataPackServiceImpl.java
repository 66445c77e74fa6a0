/*
 * Spring service that stores metadata pack records through a repository and looks them up by file
 * name. Packs are removed by file name or data id, or together with a taxonomy and its print
 * templates. That last path calls the taxonomy service, then the template service, then the
 * repository, and links them by the taxonomy's package version.
 */
package ru.ixravik.delta.pped.service;

import java.io.IOException;
import java.util.List;

import javax.transaction.Transactional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import ru.ixravik.delta.pped.model.dto.MetadataPack;
import ru.ixravik.delta.pped.repository.MetadataPackRepository;
import ru.ixravik.xbrl.core.exception.DeleteTemplateException;
import ru.ixravik.xbrl.core.exception.NotFoundException;
import ru.ixravik.xbrl.core.exception.TemplateDoesNotExistException;
import ru.ixravik.xbrl.core.exception.TemplateNotFoundException;
import ru.ixravik.xbrl.core.model_main.Taxonomy;
import ru.ixravik.xbrl.core.model_main.Template;
import ru.ixravik.xbrl.core.service.TaxonomyService;
import ru.ixravik.xbrl.core.service.printtemplate.TemplateService;
import ru.ixravik.xbrl.core.utils.ExceptionUtils;

@Service
public class MetadataPackServiceImpl implements MetadataPackService {

    private static final Logger log = LoggerFactory.getLogger(MetadataPackServiceImpl.class);

    @Autowired
    private MetadataPackRepository metadataPackRepository;
    @Autowired
    private TaxonomyService taxonomyService;
    @Autowired
    private TemplateService templateService;

    private final String METADATA_FILE = "metadata";
    private final String TEMPLATE_FILE = "printform";

    @Override
    public MetadataPack getByFileName(String fileName) {
        // An unmatched file name yields null, not an exception, so callers must check for null.
        return metadataPackRepository.findByFileName(fileName).orElse(null);
    }

    @Override
    public List<MetadataPack> getAll() {
        return metadataPackRepository.findAll();
    }

    @Override
    public MetadataPack createOrUpdate(MetadataPack metadataPack) {
        // Works as an upsert keyed on file name: an existing row is reused so its id is kept,
        // otherwise a fresh entity becomes a new row. Only the five fields below are copied from
        // the argument.
        MetadataPack pack = metadataPackRepository.findByFileName(metadataPack.getFileName()).orElse(new MetadataPack());
        pack.setOuid(metadataPack.getOuid());
        pack.setDataId(metadataPack.getDataId());
        pack.setFileName(metadataPack.getFileName());
        pack.setFileType(metadataPack.getFileType());
        pack.setMetadataVersion(metadataPack.getMetadataVersion());
        return metadataPackRepository.save(pack);
    }

    @Override
    public void deleteByFileName(String fileName) {
        MetadataPack metadataPack = metadataPackRepository.findByFileName(fileName).orElse(null);
        // An unknown file name fails loudly instead of doing nothing.
        if(metadataPack == null) {
            throw new IllegalArgumentException("there is no pack with fileName = " + fileName);
        }
        metadataPackRepository.deleteById(metadataPack.getId());
    }

    @Override
    @Transactional
    public void deleteByDataId(Long dataId) {
        metadataPackRepository.deleteByDataId(dataId);
    }

    @Override
    @Transactional
    public void deleteByMetadataId(Long taxonomyId) throws NotFoundException, IOException, TemplateDoesNotExistException, TemplateNotFoundException, DeleteTemplateException {
        // Any exception from these steps is logged and rethrown to the caller; steps completed
        // before it stay done.
        try {
            // The taxonomy is loaded before it is deleted because its package version is still
            // needed below.
            Taxonomy taxonomy = taxonomyService.find(taxonomyId);
            taxonomyService.deleteWithFile(taxonomyId);
            // Templates and packs are matched by package version, not by taxonomy id: for a
            // version v, every template listed under v is deleted, then every pack whose metadata
            // version equals v.
            for(Template template : templateService.listByTaxonomyVersion(taxonomy.getTaxonomyPackageVersion())) {
                templateService.delete(template.getId());
            }
            metadataPackRepository.deleteAllByMetadataVersion(taxonomy.getTaxonomyPackageVersion());
        }catch (Exception e) {
            log.error(ExceptionUtils.getStackTrace(e));
            throw e;
        }
    }
}
