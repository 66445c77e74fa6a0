/*
 * Answers concept data-type lookups and records element/type pairs through ConceptRepository, so
 * concept types live in a database rather than in process memory. Reads and writes for those
 * operations run under the transaction manager bean named "cacheTransactionManager", and the read
 * runs as a read-only transaction. A lookup for an element that was never saved yields
 * DataType.OTHER, and documentation requests get a fresh empty list.
 */
package ru.ixravik.xbrl.core.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

import ru.ixravik.xbrl.core.model.Concept;
import ru.ixravik.xbrl.core.model.DataType;
import ru.ixravik.xbrl.core.model.reference_linkbase.ReferenceLinkbase;
import ru.ixravik.xbrl.core.model.xbrl_content.PeriodType;
import ru.ixravik.xbrl.core.repository.ConceptRepository;
import ru.ixravik.xbrl.core.utils.DataTypeUtils;

public class ConceptDBService implements ConceptService, ConceptDocumentationService {

    /**
     * Injected by field. The repository is queried by element name through findFirstByElement, so
     * when several rows share an element, only the first row returned is used.
     */
    @Autowired
    private ConceptRepository conceptRepository;

    /**
     * Resolves the first stored row's type string through DataTypeUtils.getType. With no row, the
     * method returns OTHER without calling the converter.
     */
    @Override
    @Transactional(value="cacheTransactionManager",
            readOnly = true)
    public DataType findTypeByConcept(String element) {
        Concept firstByElement = conceptRepository.findFirstByElement(element);
        if (firstByElement == null) {
            return DataType.OTHER;
        }
        return DataTypeUtils.getType(firstByElement.getType());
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

    /**
     * Runs the same first-match query as findTypeByConcept but carries no transaction annotation
     * of its own. It answers true when any row exists for the element.
     */
    @Override
    public Boolean exists(String element) {
        return conceptRepository.findFirstByElement(element) != null;
    }

    /**
     * Wraps the element and its type in a new Concept and saves it inside a write transaction.
     */
    @Override
    @Transactional("cacheTransactionManager")
    public void save(String element, String type) {
        conceptRepository.save(new Concept(element, type));

    }

    @Override
    public void saveXsdType(String element, String xsdType) {

    }

    @Override
    public void savePattern(String element, String pattern) {

    }

    @Override
    public void saveConceptPeriodType(String element, PeriodType periodType) {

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

    /**
     * A new ArrayList is created on every call, so the caller owns the result.
     */
    @Override
    public List<ReferenceLinkbase> getConceptDocumentation(List<String> qNames) {
        return new ArrayList<ReferenceLinkbase>();
    }

    @Override
    public void saveDocs(String element, String doc) {
        // cache nothing doc at base
    }
}
