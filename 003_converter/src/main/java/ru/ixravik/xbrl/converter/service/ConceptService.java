/*
 * Declares the concept metadata contract: find methods look values up by element name, save
 * methods record them, store and restore persist and reload them, and further methods manage
 * per-role context value sets and a set of explicit aspect nodes.
 */
package ru.ixravik.xbrl.converter.service;

import java.io.IOException;
import java.util.Set;

import ru.ixravik.xbrl.converter.model.DataType;
import ru.ixravik.xbrl.converter.model.xbrl_content.PeriodType;

public interface ConceptService {
    DataType findTypeByConcept(String element);

    String findXsdTypeByConcept(String element);

    String findPatternByConcept(String element);

    PeriodType findPeriodTypeByConcept(String element);

    String findDomainByDimension(String element);

    Boolean exists(String element);

    void save(String item, String type);

    void saveXsdType(String element, String xsdType);

    void saveDomain(String element, String domain);

    void savePattern(String element, String xsdType);

    void saveConceptPeriodType(String element, PeriodType type);

    void saveDocs(String element, String doc);

    void store();

    /**
     * store declares no checked exception, so implementations handle serialisation failures inside
     * it, while restore can pass an IOException on to its caller.
     */
    void restore() throws IOException;

    void addContextRoleMap(String roleId, String value);

    Set<String> getContextRole(String roleId);

    void clearContextRoleMap();

    Set<String> getExplicitAspectNodeSet();

    void addExplicitAspectNode(String values);

    void addAllExplicitAspectNode(Set<String> values);

    void clearExplicitAspectNodeSet();
}
