/*
 * Spring service that delegates Taxonomy CRUD to TaxonomyRepository. Lookups that must succeed log
 * and throw NotFoundException when the repository returns nothing. update and delete first go
 * through find, so an unknown id fails before any write. Version lookups pick the newest upload
 * when several rows share one version.
 */
package ru.ixravik.xbrl.core.service.internal;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import ru.ixravik.xbrl.core.exception.NotFoundException;
import ru.ixravik.xbrl.core.model_main.Taxonomy;
import ru.ixravik.xbrl.core.repository_main.TaxonomyRepository;

@Service
public class TaxonomyCrudServiceImpl implements TaxonomyCrudService {

    private static final Logger log = LoggerFactory.getLogger(TaxonomyCrudServiceImpl.class);

    /**
     * Injected by field rather than by constructor, so the field is set only when Spring builds
     * the bean.
     */
    @Autowired
    private TaxonomyRepository taxonomyRepository;

    @Override
    public List<Taxonomy> list() {
        // The cast holds only when the repository's findAll actually returns a List.
        return (List<Taxonomy>) taxonomyRepository.findAll();
    }

    @Override
    public List<Taxonomy> listActive() {
        return taxonomyRepository.findByActive(Boolean.TRUE);
    }

    @Override
    public Taxonomy find(Long id) throws NotFoundException {
        Taxonomy taxonomy = taxonomyRepository.findById(id).orElse(null);
        if(taxonomy==null) {
            log.error("Taxonomy not found with id " + id);
            throw new NotFoundException();
        }
        return taxonomy;
    }

    @Override
    public Taxonomy findByVersion(String taxonomyVersion) throws NotFoundException {
        // When several uploads share one package version, ordering by upload time descending
        // returns the newest of them.
        Taxonomy taxonomy = taxonomyRepository.findFirstByTaxonomyPackageVersionOrderByUploadTimeDesc(taxonomyVersion);
        if(taxonomy==null) {
            log.warn("Taxonomy version not found with version " + taxonomyVersion);
            throw new NotFoundException();
        }
        return taxonomy;
    }

    @Override
    public Taxonomy findByVersionSafe(String taxonomyVersion) {
        // Same query as findByVersion, but a missing version passes through as null with no log
        // and no exception.
        return taxonomyRepository.findFirstByTaxonomyPackageVersionOrderByUploadTimeDesc(taxonomyVersion);
    }

    @Override
    public Taxonomy create(Taxonomy taxonomy) {
        return taxonomyRepository.save(taxonomy);
    }

    @Override
    public Taxonomy update(Taxonomy taxonomy) throws NotFoundException {
        // find serves only as an existence check, so an id with no stored row throws
        // NotFoundException before anything is saved.
        find(taxonomy.getId());
        return taxonomyRepository.save(taxonomy);
    }

    @Override
    public void delete(Long id) throws NotFoundException {
        // Loading first makes an unknown id throw NotFoundException instead of passing the delete
        // straight to the repository.
        Taxonomy existingTaxonomy = find(id);
        taxonomyRepository.delete(existingTaxonomy);
    }

    @Override
    public Taxonomy findLastTaxonomy() throws NotFoundException {
        // Newest by upload time regardless of the active or current flags, so it can differ from
        // getCurrent.
        Taxonomy taxonomy = taxonomyRepository.findFirstByOrderByUploadTimeDesc();
        if(taxonomy==null) {
            log.error("Last taxonomy not found");
            throw new NotFoundException();
        }
        return taxonomy;
    }

    @Override
    public Taxonomy getCurrent() throws NotFoundException {
        // Uses the current flag, and if several rows carry it, returns only the first the
        // repository finds.
        Taxonomy taxonomy = taxonomyRepository.findFirstByCurrentTrue();
        if(taxonomy==null) {
            log.error("Current taxonomy not found");
            throw new NotFoundException();
        }
        return taxonomy;
    }
}
