/*
 * Keeps concept metadata in in-memory maps keyed by element name: data type strings, XSD types,
 * patterns, period types, dimension domains and documentation, plus per-role context value sets
 * and a set of explicit aspect nodes. Callers fill the maps through the save methods and read them
 * through the find methods. store serialises the six metadata maps to JSON strings in
 * KeyValueStoreService under the key constants, and restore, run once after construction, reads
 * them back. The context-role map and the explicit aspect node set are not part of store or
 * restore, so they live only in memory. getConceptDocumentation turns saved documentation into
 * ReferenceLinkbase objects.
 */
package ru.ixravik.xbrl.converter.service;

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

import ru.ixravik.xbrl.converter.model.DataType;
import ru.ixravik.xbrl.converter.model.reference_linkbase.ReferenceLinkbase;
import ru.ixravik.xbrl.converter.model.xbrl_content.PeriodType;
import ru.ixravik.xbrl.converter.utils.DataTypeUtils;

@Service
public class ConceptInMemoryService implements ConceptService, ConceptDocumentationService {

    private static final Logger log = LoggerFactory.getLogger(ConceptInMemoryService.class);
    /**
     * Keys under which store writes and restore reads each map as a JSON string; changing one
     * means data already saved under the old key is no longer read back.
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
     * Element name to data type string; its key set is what exists checks, and findTypeByConcept
     * converts the value through DataTypeUtils.
     */
    private Map<String, String> cachedConcepts = new HashMap<>();
    private Map<String, String> cachedConceptXsdTypes = new HashMap<>();
    private Map<String, String> cachedConceptPatterns = new HashMap<>();
    private Map<String, PeriodType> cachedConceptPeriodTypes = new HashMap<>();
    private Map<String, String> cachedDomains = new HashMap<>();
    //Документация по концепту
    private Map<String, String> cachedDocs = new HashMap<>();
    /**
     * Role id to a set of values; each set is created in addContextRoleMap as a concurrent key
     * set, and none of this map is persisted.
     */
    private Map<String, Set<String>> contextRoleMap = new ConcurrentHashMap<>();
    /**
     * Filled through addExplicitAspectNode and addAllExplicitAspectNode and emptied by
     * clearExplicitAspectNodeSet; not persisted.
     */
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

    @Override
    public Boolean exists(String element) {
        // Only cachedConcepts is checked, so an element recorded only through saveXsdType,
        // savePattern or another save method is reported as not existing.
        return cachedConcepts.keySet().contains(element);
    }

    @Override
    public void save(String element, String type) {
        // Unlike the other save methods there is no blank check, so a null or empty type is stored
        // and still makes exists return true.
        cachedConcepts.put(element, type);
    }

    @Override
    public void saveXsdType(String element, String xsdType) {
        // Blank values are dropped rather than stored, so a later blank save does not overwrite an
        // earlier non-blank XSD type.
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
        // A null period type is ignored, which keeps any earlier value for the element.
        if (periodType != null) {
            cachedConceptPeriodTypes.put(element, periodType);
        }
    }

    @Override
    public void store() {
        // The writes run in sequence; if one fails to serialise, the later ones are skipped, and
        // the exception is only logged, not rethrown.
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

    private void writePeriodTypes() throws JsonProcessingException {
        // Each write method builds its own ObjectMapper and replaces the whole stored value with
        // the current map contents.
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

    /**
     * Spring calls this once after injection because of PostConstruct, so the maps start from the
     * last stored state; an IOException from parsing stops the remaining reads and fails creation
     * of the bean.
     */
    @Override
    @PostConstruct
    public void restore() throws IOException {
        // One mapper serves all six reads; their order does not matter since each read fills a
        // different map.
        ObjectMapper objectMapper = new ObjectMapper();
        readPeriodTypes(objectMapper);
        readXsdTypes(objectMapper);
        readPatterns(objectMapper);
        readDomains(objectMapper);
        readDataTypes(objectMapper);
        readDocs(objectMapper);
    }

    private void readXsdTypes(ObjectMapper objectMapper) throws IOException {
        TypeReference<Map<String, String>> typeReference = new TypeReference<Map<String, String>>() {
        };
        // A null or blank stored value leaves the current map untouched; otherwise the map is
        // cleared and refilled, so entries saved in memory before restore but absent from the JSON
        // are dropped.
        String xsdJson = keyValueStoreService.getString(CONCEPT_XSD_TYPES_MAP);
        if (StringUtils.isNotBlank(xsdJson)) {
            Map<String, String> conceptXsdTypesMap = objectMapper.readValue(xsdJson, typeReference);
            cachedConceptXsdTypes.clear();
            cachedConceptXsdTypes.putAll(conceptXsdTypesMap);
        }
    }


    private void readPeriodTypes(ObjectMapper objectMapper) throws IOException {
        TypeReference<Map<String, PeriodType>> typeReference = new TypeReference<Map<String, PeriodType>>() {
        };
        // Same load pattern as readXsdTypes; the type reference makes Jackson turn each JSON value
        // back into a PeriodType.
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
            Map<String, String> conceptDomainsMap = objectMapper.readValue(json, typeReference);
            cachedDomains.clear();
            cachedDomains.putAll(conceptDomainsMap);
        }
    }

    private void readDataTypes(ObjectMapper objectMapper) throws IOException {
        TypeReference<Map<String, String>> typeReference = new TypeReference<Map<String, String>>() {
        };
        // Loads the map behind exists and findTypeByConcept.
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

    @Override
    public void addContextRoleMap(String roleId, String value) {
        // computeIfAbsent creates the role's set on first use and the set ignores repeats; for
        // example adding a to r1 twice and then b gives r1 mapped to {a, b}.
        Set<String> set = contextRoleMap.computeIfAbsent(roleId, k -> ConcurrentHashMap.newKeySet());
        set.add(value);
    }

    @Override
    public Set<String> getContextRole(String roleId) {
        Set<String> set = contextRoleMap.get(roleId);
        // A missing role and an empty set both give Collections.emptySet(); otherwise a read-only
        // view of the live set is returned, so callers cannot change it but see later adds.
        if (CollectionUtils.isEmpty(set)) return Collections.emptySet();
        return Collections.unmodifiableSet(set);
    }

    @Override
    public void clearContextRoleMap() {
        // If the field is null, an empty map is put in place instead of clearing.
        if (this.contextRoleMap == null) {
            this.contextRoleMap = new HashMap<>();
            return;
        }
        this.contextRoleMap.clear();
    }

    @Override
    public Set<String> getExplicitAspectNodeSet() {
        // A null set is replaced by an empty one and an empty set is returned; otherwise the
        // read-only view tracks later adds and clears.
        if (this.explicitAspectNodeSet == null) {
            this.explicitAspectNodeSet = new HashSet<>();
            return Collections.emptySet();
        }
        return Collections.unmodifiableSet(explicitAspectNodeSet);
    }

    @Override
    public void addExplicitAspectNode(String value) {
        this.explicitAspectNodeSet.add(value);
    }

    @Override
    public void addAllExplicitAspectNode(Set<String> value) {
        // A null argument makes addAll throw NullPointerException; names already present are
        // absorbed by the set.
        this.explicitAspectNodeSet.addAll(value);
    }

    @Override
    public void clearExplicitAspectNodeSet() {
        if (this.explicitAspectNodeSet == null) {
            this.explicitAspectNodeSet = new HashSet<>();
            return;
        }
        this.explicitAspectNodeSet.clear();
    }

    @Override
    public void saveDocs(String element, String doc) {
        // Blank documentation is not stored, so such elements get no entry in
        // getConceptDocumentation.
        if (StringUtils.isNotBlank(doc)) {
            cachedDocs.put(element, doc);
        }
    }

    @Override
    public List<ReferenceLinkbase> getConceptDocumentation(List<String> elements) {
        // Copying into a HashSet drops duplicate names, so result order follows hash iteration
        // rather than the input order; a null list makes addAll throw NullPointerException.
        HashSet<String> elementsSet = new HashSet<>();
        elementsSet.addAll(elements);
        List<ReferenceLinkbase> result = new ArrayList<>();
        for (String element : elementsSet) {
            // Elements without documentation are skipped; for example input [a, b, a] with
            // documentation saved only for a yields one ReferenceLinkbase named a carrying a's
            // text.
            if (cachedDocs.get(element) != null) {
                ReferenceLinkbase r = new ReferenceLinkbase();
                r.setText(cachedDocs.get(element));
                r.setName(element);
                result.add(r);
            }
        }
        return result;
    }

}
