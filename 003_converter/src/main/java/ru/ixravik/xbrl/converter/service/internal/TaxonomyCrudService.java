/*
 * Declares list, lookup, create, update and delete operations over Taxonomy records. Lookup by id
 * or version, update, delete and the last-taxonomy query declare NotFoundException.
 */
package ru.ixravik.xbrl.converter.service.internal;

import java.util.List;

import ru.ixravik.xbrl.converter.exception.NotFoundException;
import ru.ixravik.xbrl.converter.model_main.Taxonomy;

public interface TaxonomyCrudService {

    List<Taxonomy> list();
    List<Taxonomy> listActive();
    Taxonomy find(Long id) throws NotFoundException;
    Taxonomy findByVersion(String taxonomyVersion) throws NotFoundException;
    Taxonomy create(Taxonomy taxonomy);
    Taxonomy update(Taxonomy taxonomy) throws NotFoundException;
    void delete(Long id) throws NotFoundException;

    /**
     * Returns a single Taxonomy rather than a list, and takes no argument to choose it.
     */
    Taxonomy findLastTaxonomy() throws NotFoundException;
}
