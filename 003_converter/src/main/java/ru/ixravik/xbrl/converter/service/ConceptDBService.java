/*
 * Stores and looks up concepts by element name in ConceptRepository. Type lookups map the stored
 * type string to a DataType inside a read-only transaction on cacheTransactionManager, and saves
 * run in a write transaction on the same manager.
 */
package ru.ixravik.xbrl.converter.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

import ru.ixravik.xbrl.converter.model.Concept;
import ru.ixravik.xbrl.converter.model.DataType;
import ru.ixravik.xbrl.converter.model.reference_linkbase.ReferenceLinkbase;
import ru.ixravik.xbrl.converter.model.xbrl_content.PeriodType;
import ru.ixravik.xbrl.converter.repository.ConceptRepository;
import ru.ixravik.xbrl.converter.utils.DataTypeUtils;

/**
 * Implements both the concept service and the concept documentation service; only the
 * repository-backed methods reach the database.
 */
public class ConceptDBService implements ConceptService, ConceptDocumentationService {

    @Autowired
    private ConceptRepository conceptRepository;



    @Override
    @Transactional(value = "cacheTransactionManager", readOnly = true)
    public DataType findTypeByConcept(String element) {
        // findFirstByElement returns one concept even if several rows share the element.
        Concept concept=  conceptRepository.findFirstByElement(element);
        // An element with no stored concept maps to DataType.OTHER, so callers never receive null
        // here.
        if(concept==null)
            return DataType.OTHER;
        // DataTypeUtils.getType turns the concept's stored type string into the DataType returned
        // to the caller.
        return DataTypeUtils.getType(concept.getType());
    }

    @Override
    public String findXsdTypeByConcept(String element) {
        return null;
    }

    @Override
    public String findPatternByConcept(String element) {
        return null;
    }

    @Override
    public PeriodType findPeriodTypeByConcept(String element) {
        return null;
    }

    @Override
    public Boolean exists(String element) {
        // Uses the same query as findTypeByConcept but without a transaction annotation; true
        // means at least one concept has this element.
        return conceptRepository.findFirstByElement(element)!=null;
    }

    @Transactional("cacheTransactionManager")
    @Override
    public void save(String element, String type) {
        // Each call builds a new Concept from the element and type. No existence check is made
        // here; exists answers that question separately.
        conceptRepository.save(new Concept(element, type));

    }

    @Override
    public void saveXsdType(String element, String xsdType) {

    }

    @Override
    public void savePattern(String element, String pattern) {

    }

    @Override
    public void saveConceptPeriodType(String element, PeriodType pattern) {

    }

    @Override
    public String findDomainByDimension(String element) {
        return null;
    }

    @Override
    public void saveDomain(String element, String domain) {

    }

    @Override
    public void store() {

    }

    @Override
    public void restore() {

    }

    @Override
    public void addContextRoleMap(String roleId, String value) {

    }

    @Override
    public Set<String> getContextRole(String roleId) {
        return null;
    }

    @Override
    public void clearContextRoleMap() {

    }

    @Override
    public Set<String> getExplicitAspectNodeSet() {
        return null;
    }

    @Override
    public void addExplicitAspectNode(String value) {

    }

    @Override
    public void addAllExplicitAspectNode(Set<String> value) {

    }

    @Override
    public void clearExplicitAspectNodeSet() {

    }

    @Override
    public List<ReferenceLinkbase> getConceptDocumentation(List<String> qNames) {
        return new ArrayList<>();
    }

    @Override
    public void saveDocs(String element, String doc) {

    }
}
