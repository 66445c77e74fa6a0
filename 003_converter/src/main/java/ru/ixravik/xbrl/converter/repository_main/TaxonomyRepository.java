/*
 * Spring Data repository for Taxonomy entities keyed by Long, whose finders build their queries
 * from the method names, so renaming a method changes its query.
 */
package ru.ixravik.xbrl.converter.repository_main;

import java.util.List;

import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

import ru.ixravik.xbrl.converter.model_main.Taxonomy;

@Repository
public interface TaxonomyRepository extends CrudRepository<Taxonomy, Long> {
    List<Taxonomy> findByActive(Boolean active);
    Taxonomy findFirstByOrderByUploadTimeDesc();
    Taxonomy findFirstByTaxonomyPackageVersionOrderByUploadTimeDesc(String taxonomyPackageVersion);
}
