/*
 * Declares loading parameters from a taxonomy version and listing the stored ones.
 */
package ru.ixravik.xbrl.core.service;

import java.util.List;

import ru.ixravik.xbrl.core.model.XbrlParameter;

public interface XbrlParameterService {

    void createAllFromTaxonomy(String taxonomyVersion);

    List<XbrlParameter> findAll();
}
