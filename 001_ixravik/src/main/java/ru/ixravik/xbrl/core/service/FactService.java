/*
 * Wraps one AspectData concept and, once at construction, loads the repository entries whose
 * element label equals the concept's aspect value; createDevFact builds a Fact from a bare value.
 */
package ru.ixravik.xbrl.core.service;

import java.util.List;

import ru.ixravik.xbrl.core.model.tableLinkBase.ui.Fact;
import ru.ixravik.xbrl.core.repository.XbrlValueRepository;
import ru.ixravik.xbrl.core.xbrl.import_export.edit.AspectData;

public class FactService {

    private XbrlValueRepository xbrlValueRepository;
    private AspectData concept;
    private List<XbrlContectValueDTO> byElementName;

    public FactService(AspectData concept, XbrlValueRepository xbrlValueRepository) {
        this.xbrlValueRepository = xbrlValueRepository;
        this.concept = concept;
        // The lookup runs only here, so the list reflects the repository as it was when this
        // object was built.
        this.byElementName = xbrlValueRepository.findByXbrlValueIdElementLabel(concept.getAspectValue());
    }

    /**
     * Only the value varies; the other arguments are always false, three nulls and zero.
     */
    public Fact createDevFact(String value) {
        return new Fact(value, false, null, null, null, 0);
    }

    public Fact createFact(String value) {
        return null;
    }
}
