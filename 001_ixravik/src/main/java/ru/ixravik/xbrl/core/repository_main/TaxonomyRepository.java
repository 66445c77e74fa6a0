/*
 * CRUD repository for Taxonomy entities, selected by active flag, current flag or upload time.
 */
package ru.ixravik.xbrl.core.repository_main;

import java.util.List;

import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

import ru.ixravik.xbrl.core.model_main.Taxonomy;

@Repository
public interface TaxonomyRepository extends CrudRepository<Taxonomy, Long> {
    List<Taxonomy> findByActive(Boolean active);
    /**
     * Most recently uploaded taxonomy, or null when none exist.
     */
    Taxonomy findFirstByOrderByUploadTimeDesc();
    Taxonomy findFirstByTaxonomyPackageVersionOrderByUploadTimeDesc(String taxonomyPackageVersion);
    Taxonomy findFirstByCurrentTrue();
}
