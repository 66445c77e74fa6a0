/*
 * CRUD and lookup contract for Taxonomy records; lookups that must find something throw
 * NotFoundException, while findByVersionSafe returns null instead, and the implementation picks
 * the latest upload or the flagged current taxonomy.
 */
package ru.ixravik.xbrl.core.service.internal;

import java.util.List;

import ru.ixravik.xbrl.core.exception.NotFoundException;
import ru.ixravik.xbrl.core.model_main.Taxonomy;

public interface TaxonomyCrudService {
    List<Taxonomy> list();

    List<Taxonomy> listActive();

    Taxonomy find(Long id) throws NotFoundException;

    Taxonomy findByVersion(String taxonomyVersion) throws NotFoundException;

    /**
     * Возвращает Taxonomy по версии, или null, если она не нашлась
     */
    Taxonomy findByVersionSafe(String taxonomyVersion);

    Taxonomy create(Taxonomy taxonomy);

    Taxonomy update(Taxonomy taxonomy) throws NotFoundException;

    void delete(Long id) throws NotFoundException;

    Taxonomy findLastTaxonomy() throws NotFoundException;

    Taxonomy getCurrent() throws NotFoundException;
}
