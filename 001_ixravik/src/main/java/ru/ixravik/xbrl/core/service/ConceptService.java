/*
 * Declares several parts, all keyed by element name: lookups and savers for per-concept metadata,
 * and a store/restore pair for persisting that metadata. It also declares two working collections:
 * role-to-values sets and a set of explicit aspect nodes.
 */
package ru.ixravik.xbrl.core.service;

import java.io.IOException;
import java.util.Set;

import ru.ixravik.xbrl.core.model.DataType;
import ru.ixravik.xbrl.core.model.xbrl_content.PeriodType;

/**
 * сервис для данных о значениях тегов (concept) в отчетах
 */
public interface ConceptService {

    DataType findTypeByConcept(String element);

    String findXsdTypeByConcept(String element);

    String findPatternByConcept(String element);

    PeriodType findPeriodTypeByConcept(String element);

    String findDomainByDimension(String element);

    Boolean exists(String element);

    /**
     * Takes the raw type string, which findTypeByConcept later converts into a DataType.
     */
    void save(String element, String type);

    void saveXsdType(String element, String xsdType);

    void saveDomain(String element, String domain);

    void savePattern(String element, String pattern);

    void saveConceptPeriodType(String element, PeriodType periodType);

    void saveDocs(String element, String doc);

    void store();

    /**
     * Only restore declares a checked IOException; store declares none.
     */
    void restore() throws IOException;

    void addContextRoleMap(String roleId, String value);

    Set<String>  getContextRole(String roleId);
    void clearContextRoleMap();

    Set<String> getExplicitAspectNodeSet();

    void addExplicitAspectNode(String value);
    void addAllExplicitAspectNode(Set<String> value);
    void clearExplicitAspectNodeSet();
}
