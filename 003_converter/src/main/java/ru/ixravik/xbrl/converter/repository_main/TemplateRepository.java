/*
 * Spring Data repository for Template entities keyed by Long, whose finders build their queries
 * from the method names.
 */
package ru.ixravik.xbrl.converter.repository_main;

import java.util.List;

import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

import ru.ixravik.xbrl.converter.model_main.Template;

@Repository
public interface TemplateRepository extends CrudRepository<Template, Long> {
    List<Template> findAllByEntryPoint(String entryPoint);

    /**
     * Returns the template with the highest version for the given entry point.
     */
    Template findTopByEntryPointOrderByVersionDesc(String entryPoint);

    /**
     * Parameters bind by position to version, entryPoint, taxonomyVersion and name, not by their
     * own names.
     */
    Template findByVersionAndEntryPointAndTaxonomyVersionAndName(int version, String entryPoint,
                                                                 String taxonomyPackageVersion, String templateName);
}
