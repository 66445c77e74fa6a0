/*
 * Spring Data repository for Template, where each query is derived from its method name.
 */
package ru.ixravik.xbrl.core.repository_main;

import java.util.Date;
import java.util.List;

import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

import ru.ixravik.xbrl.core.model_main.Template;

@Repository
public interface TemplateRepository extends CrudRepository<Template, Long> {

    List<Template> findAllByEntryPoint(String entryPoint);

    List<Template> findAllByEntryPointAndCreateDate(String entryPoint, Date createDate);

    List<Template> findAllByEntryPointAndEntryPointVersion(String entryPoint, String entryPointVersion);

    /**
     * Gives the single template with the highest version for the entry point, or null when none
     * exists.
     */
    Template findTopByEntryPointOrderByVersionDesc(String entryPoint);

    /**
     * Single-result lookup, so Spring Data throws if more than one row matches all four values.
     */
    Template findByEntryPointVersionAndEntryPointAndTaxonomyVersionAndName(String entryPointVersion, String entryPoint, String taxonomyVersion, String name);

    List<Template> findAllByTaxonomyVersion(String taxonomyVersion);
}
