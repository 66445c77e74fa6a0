/*
 * Keeps per-concept metadata for XBRL elements in in-memory maps keyed by element name: save calls
 * fill the maps and find calls read them back. store() serialises six of these maps to JSON and
 * writes each string to KeyValueStoreService under its own key. restore(), which Spring runs after
 * the bean is built, reads the same keys back, so a stored snapshot survives a restart. The
 * context-role map and the explicit-aspect-node set are never written by store() and live only in
 * memory. Apart from contextRoleMap, the maps are plain HashMaps with no locking.
 */
package ru.ixravik.xbrl.core.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

import ru.ixravik.xbrl.core.model.DataType;
import ru.ixravik.xbrl.core.model.reference_linkbase.ReferenceLinkbase;
import ru.ixravik.xbrl.core.model.xbrl_content.PeriodType;
import ru.ixravik.xbrl.core.utils.DataTypeUtils;

@Service
public class ConceptInMemoryService implements ConceptService, ConceptDocumentationService {

    private static final Logger log = LoggerFactory.getLogger(ConceptInMemoryService.class);

    /**
     * Key-value store keys. Each names one map and is used by exactly one write method and one
     * read method, so renaming a key leaves data saved under the old name unread.
     */
    public static final String CONCEPT_PERIOD_TYPES_MAP = "concept_period_types_map";
    public static final String CONCEPT_XSD_TYPES_MAP = "concept_xsd_types_map";
    public static final String CONCEPT_PATTERNS_MAP = "concept_patterns_map";
    public static final String DIMENSION_DOMAINS = "dimension_domains";
    public static final String CONCEPT_DATA_TYPES_MAP = "concept_data_types_map";
    public static final String CONCEPT_DOCS_MAP = "concept_docs_map";

    @Autowired
    private KeyValueStoreService keyValueStoreService;

    /**
     * Maps each element to its raw type string. It feeds findTypeByConcept and exists and is
     * persisted under CONCEPT_DATA_TYPES_MAP.
     */
    private Map<String, String> cachedConcepts = new HashMap<>();

    private Map<String, String> cachedConceptXsdTypes = new HashMap<>();

    private Map<String, String> cachedConceptPatterns = new HashMap<>();

    private Map<String, PeriodType> cachedConceptPeriodTypes = new HashMap<>();

    private Map<String, String> cachedDomains = new HashMap<>();

    private Map<String, String> cachedDocs = new HashMap<>();

    /**
     * A concurrent map, so computeIfAbsent in addContextRoleMap creates each role's set only once,
     * even under concurrent calls.
     */
    private Map<String, Set<String>> contextRoleMap = new ConcurrentHashMap<>();

    private Set<String> explicitAspectNodeSet = new HashSet<>();

    @Override
    public DataType findTypeByConcept(String element) {
        return DataTypeUtils.getType(cachedConcepts.get(element));
    }

    @Override
    public String findXsdTypeByConcept(String element) {
        return cachedConceptXsdTypes.get(element);
    }

    @Override
    public String findPatternByConcept(String element) {
        return cachedConceptPatterns.get(element);
    }

    @Override
    public PeriodType findPeriodTypeByConcept(String element) {
        return cachedConceptPeriodTypes.get(element);
    }

    @Override
    public String findDomainByDimension(String element) {
        return cachedDomains.get(element);
    }

    /**
     * True for any element passed to save, even one saved with a null type, because save stores
     * the pair without checking the value.
     */
    @Override
    public Boolean exists(String element) {
        return cachedConcepts.keySet().contains(element);
    }

    @Override
    public void save(String element, String type) {
        cachedConcepts.put(element, type);
    }

    /**
     * Blank or null values are ignored rather than stored, so a later blank call never erases an
     * earlier value for the same element. The same rule holds for the domain, pattern, period-type
     * and docs savers.
     */
    @Override
    public void saveXsdType(String element, String xsdType) {
        if (StringUtils.isNotBlank(xsdType)) {
            cachedConceptXsdTypes.put(element, xsdType);
        }
    }

    @Override
    public void saveDomain(String element, String domain) {
        if (StringUtils.isNotBlank(domain)) {
            cachedDomains.put(element, domain);
        }
    }

    @Override
    public void savePattern(String element, String pattern) {
        if (StringUtils.isNotBlank(pattern)) {
            cachedConceptPatterns.put(element, pattern);
        }
    }

    @Override
    public void saveConceptPeriodType(String element, PeriodType periodType) {
        if (periodType != null) {
            cachedConceptPeriodTypes.put(element, periodType);
        }
    }

    /**
     * Writes the maps in a fixed order. A JsonProcessingException in one writer is logged, not
     * rethrown, and it skips every writer after it. For example, a failure in writePatterns leaves
     * domains, data types and docs unsaved while period types and XSD types are already written.
     */
    @Override
    public void store() {
        try {
            writePeriodTypes();
            writeXsdTypes();
            writePatterns();
            writeDomains();
            writeDataTypes();
            writeDocs();
        } catch (JsonProcessingException e) {
            log.error(ExceptionUtils.getStackTrace(e));
        }
    }

    /**
     * Each writer builds its own ObjectMapper and stores the whole map as one JSON object string,
     * replacing whatever the key held before.
     */
    private void writePeriodTypes() throws JsonProcessingException {
        ObjectMapper objectMapper = new ObjectMapper();
        String json = objectMapper.writeValueAsString(cachedConceptPeriodTypes);
        keyValueStoreService.putString(CONCEPT_PERIOD_TYPES_MAP, json);
    }

    private void writeXsdTypes() throws JsonProcessingException {
        ObjectMapper objectMapper = new ObjectMapper();
        String json = objectMapper.writeValueAsString(cachedConceptXsdTypes);
        keyValueStoreService.putString(CONCEPT_XSD_TYPES_MAP, json);
    }

    private void writePatterns() throws JsonProcessingException {
        ObjectMapper objectMapper = new ObjectMapper();
        String json = objectMapper.writeValueAsString(cachedConceptPatterns);
        keyValueStoreService.putString(CONCEPT_PATTERNS_MAP, json);
    }

    private void writeDomains() throws JsonProcessingException {
        ObjectMapper objectMapper = new ObjectMapper();
        String json = objectMapper.writeValueAsString(cachedDomains);
        keyValueStoreService.putString(DIMENSION_DOMAINS, json);
    }

    private void writeDataTypes() throws JsonProcessingException {
        ObjectMapper objectMapper = new ObjectMapper();
        String json = objectMapper.writeValueAsString(cachedConcepts);
        keyValueStoreService.putString(CONCEPT_DATA_TYPES_MAP, json);
    }

    private void writeDocs() throws JsonProcessingException {
        ObjectMapper objectMapper = new ObjectMapper();
        String json = objectMapper.writeValueAsString(cachedDocs);
        keyValueStoreService.putString(CONCEPT_DOCS_MAP, json);
    }

    @PostConstruct
    @Override
    public void restore() throws IOException {
        ObjectMapper objectMapper = new ObjectMapper();
        readPeriodTypes(objectMapper);
        readXsdTypes(objectMapper);
        readPatterns(objectMapper);
        readDomains(objectMapper);
        readDataTypes(objectMapper);
        readDocs(objectMapper);
    }

    /**
     * A blank or missing string leaves the current map untouched; otherwise the map is cleared and
     * refilled, so it holds exactly the stored entries. Parsing happens before clear, so malformed
     * JSON throws while the old contents remain in place.
     */
    private void readXsdTypes(ObjectMapper objectMapper) throws IOException {
        TypeReference<Map<String, String>> typeReference = new TypeReference<Map<String, String>>() {
        };
        String xsdJson = keyValueStoreService.getString(CONCEPT_XSD_TYPES_MAP);
        if (StringUtils.isNotBlank(xsdJson)) {
            Map<String, String> conceptXsdTypesMap = objectMapper.readValue(xsdJson, typeReference);
            cachedConceptXsdTypes.clear();
            cachedConceptXsdTypes.putAll(conceptXsdTypesMap);
        }
    }

    /**
     * Uses a TypeReference so Jackson converts each JSON value into a PeriodType instead of
     * leaving it as a string.
     */
    private void readPeriodTypes(ObjectMapper objectMapper) throws IOException {
        TypeReference<Map<String, PeriodType>> typeReference = new TypeReference<Map<String, PeriodType>>() {
        };
        String json = keyValueStoreService.getString(CONCEPT_PERIOD_TYPES_MAP);
        if (StringUtils.isNotBlank(json)) {
            Map<String, PeriodType> conceptPeriodTypesMap = objectMapper.readValue(json, typeReference);
            cachedConceptPeriodTypes.clear();
            cachedConceptPeriodTypes.putAll(conceptPeriodTypesMap);
        }
    }

    private void readPatterns(ObjectMapper objectMapper) throws IOException {
        TypeReference<Map<String, String>> typeReference = new TypeReference<Map<String, String>>() {
        };
        String json = keyValueStoreService.getString(CONCEPT_PATTERNS_MAP);
        if (StringUtils.isNotBlank(json)) {
            Map<String, String> conceptPatternsMap = objectMapper.readValue(json, typeReference);
            cachedConceptPatterns.clear();
            cachedConceptPatterns.putAll(conceptPatternsMap);
        }
    }

    private void readDomains(ObjectMapper objectMapper) throws IOException {
        TypeReference<Map<String, String>> typeReference = new TypeReference<Map<String, String>>() {
        };
        String json = keyValueStoreService.getString(DIMENSION_DOMAINS);
        if (StringUtils.isNotBlank(json)) {
            Map<String, String> domainsMap = objectMapper.readValue(json, typeReference);
            cachedDomains.clear();
            cachedDomains.putAll(domainsMap);
        }
    }

    private void readDataTypes(ObjectMapper objectMapper) throws IOException {
        TypeReference<Map<String, String>> typeReference = new TypeReference<Map<String, String>>() {
        };
        String json = keyValueStoreService.getString(CONCEPT_DATA_TYPES_MAP);
        if (StringUtils.isNotBlank(json)) {
            Map<String, String> conceptDataTypesMap = objectMapper.readValue(json, typeReference);
            cachedConcepts.clear();
            cachedConcepts.putAll(conceptDataTypesMap);
        }
    }

    private void readDocs(ObjectMapper objectMapper) throws IOException {
        TypeReference<Map<String, String>> typeReference = new TypeReference<Map<String, String>>() {
        };
        String json = keyValueStoreService.getString(CONCEPT_DOCS_MAP);
        if (StringUtils.isNotBlank(json)) {
            Map<String, String> conceptDocsMap = objectMapper.readValue(json, typeReference);
            cachedDocs.clear();
            cachedDocs.putAll(conceptDocsMap);
        }
    }

    /**
     * Values are collected per role in a concurrent key set, so adding the same value twice keeps
     * a single copy.
     */
    @Override
    public void addContextRoleMap(String roleId, String value) {
        Set<String> set = contextRoleMap.computeIfAbsent(roleId, k -> ConcurrentHashMap.newKeySet());
        set.add(value);
    }

    /**
     * A missing or empty role gives the shared immutable empty set. Otherwise the caller gets a
     * read-only view of the live set, which also shows values added to that role later.
     */
    @Override
    public Set<String> getContextRole(String roleId) {
        Set<String> set = contextRoleMap.get(roleId);
        if (CollectionUtils.isEmpty(set)) {
            return Collections.emptySet();
        }
        return Collections.unmodifiableSet(set);
    }

    /**
     * Empties the existing map in place, so later adds start from no roles.
     */
    @Override
    public void clearContextRoleMap() {
        if (contextRoleMap == null) {
            contextRoleMap = new HashMap<>();
        } else {
            contextRoleMap.clear();
        }
    }

    /**
     * Returns a read-only view of the live set, so nodes added afterwards show through it.
     */
    @Override
    public Set<String> getExplicitAspectNodeSet() {
        if (explicitAspectNodeSet == null) {
            explicitAspectNodeSet = new HashSet<>();
            return Collections.emptySet();
        }
        return Collections.unmodifiableSet(explicitAspectNodeSet);
    }

    @Override
    public void addExplicitAspectNode(String value) {
        explicitAspectNodeSet.add(value);
    }

    /**
     * Adds every element of the argument. A null argument makes HashSet.addAll throw
     * NullPointerException.
     */
    @Override
    public void addAllExplicitAspectNode(Set<String> value) {
        explicitAspectNodeSet.addAll(value);
    }

    @Override
    public void clearExplicitAspectNodeSet() {
        if (explicitAspectNodeSet == null) {
            explicitAspectNodeSet = new HashSet<>();
        } else {
            explicitAspectNodeSet.clear();
        }
    }

    @Override
    public void saveDocs(String element, String doc) {
        if (StringUtils.isNotBlank(doc)) {
            cachedDocs.put(element, doc);
        }
    }

    /**
     * Copies the requested names into a HashSet first, so duplicates yield one entry and the
     * output order follows the set's iteration, not the input order. Names without saved docs are
     * skipped. For input ["a","b","a"] with docs only for "a", the result is one ReferenceLinkbase
     * named "a" carrying that text. A null list throws on addAll.
     */
    @Override
    public List<ReferenceLinkbase> getConceptDocumentation(List<String> elements) {
        HashSet<String> elementsSet = new HashSet<>();
        elementsSet.addAll(elements);
        List<ReferenceLinkbase> result = new ArrayList<>();
        for (String element : elementsSet) {
            if (cachedDocs.get(element)!=null) {
                ReferenceLinkbase r = new ReferenceLinkbase();
                r.setText(cachedDocs.get(element));
                r.setName(element);
                result.add(r);
            }
        }
        return result;
    }
}
