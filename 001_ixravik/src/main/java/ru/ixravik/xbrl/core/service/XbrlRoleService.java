/*
 * Builds in-memory indexes that link reporting roles to concepts, dimensions, tag selectors and
 * context-dimension hashes, and answers lookups against these indexes and against the value-role
 * repository. loadFromReport empties the per-report caches and feeds each role's stored table
 * structure JSON through processStructure. processStructure fills tlbRoleMap from the three axes
 * and then walks every aspect cell. pdRoleMap is filled separately through the
 * presentation-definition add methods. Lookups by context or by cell read these maps, while the
 * "filled" lookups query the repository and map presentation roles back to table roles through the
 * presentation definition data.
 */
package ru.ixravik.xbrl.core.service;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import org.apache.commons.collections4.SetUtils;
import org.apache.commons.collections4.map.HashedMap;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

import ru.ixravik.xbrl.core.model.XbrlReport;
import ru.ixravik.xbrl.core.model.XbrlReportRole;
import ru.ixravik.xbrl.core.model.XbrlRolePeriod;
import ru.ixravik.xbrl.core.model.tableLinkBase.AxisMemberHierarchy;
import ru.ixravik.xbrl.core.model.tableLinkBase.FilterOpenAxis;
import ru.ixravik.xbrl.core.model.tableLinkBase.NodeType;
import ru.ixravik.xbrl.core.model.tableLinkBase.TableLinkBaseStructure;
import ru.ixravik.xbrl.core.model.tableLinkBase.XbrlRoleDimension;
import ru.ixravik.xbrl.core.model.xbrl_content.PeriodType;
import ru.ixravik.xbrl.core.model.xbrl_content.XbrlContext;
import ru.ixravik.xbrl.core.model.xbrl_content.XbrlContextDimension;
import ru.ixravik.xbrl.core.model.xbrl_content.presentation_definition.XbrlValueRole;
import ru.ixravik.xbrl.core.repository.XbrlValueRoleRepository;
import ru.ixravik.xbrl.core.service.import_export.EditXbrlService;
import ru.ixravik.xbrl.core.service.presentation_definition.PresentationDefinitionData;
import ru.ixravik.xbrl.core.service.presentation_definition.PresentationDefinitionService;
import ru.ixravik.xbrl.core.xbrl.import_export.edit.AspectCellData;
import ru.ixravik.xbrl.core.xbrl.import_export.edit.AspectData;
import ru.ixravik.xbrl.core.xbrl.import_export.edit.ConceptDimensionsAspectData;
import ru.ixravik.xbrl.core.xbrl.import_export.enums.AspectType;
import ru.ixravik.xbrl.core.xbrl.import_export.enums.DimensionType;

@Service
public class XbrlRoleService {
    private static final Logger log = LoggerFactory.getLogger(XbrlRoleService.class);

    @Autowired
    private XbrlReportService xbrlReportService;

    @Autowired
    private EditXbrlService editXbrlService;

    @Autowired
    private XbrlValueRoleRepository xbrlValueRoleRepository;

    @Autowired
    private PresentationDefinitionService presentationDefinitionService;

    @Autowired
    private ConceptInMemoryService conceptInMemoryService;

    /**
     * Table-linkbase index: role ids keyed by concept and by dimension name, filled by
     * processAspectDataList, plus the summed processing time.
     */
    private RoleMap tlbRoleMap = new RoleMap();

    /**
     * Presentation-definition index, filled through addPresentationDefinitionConcept and
     * addPresentationDefinitionDimension.
     */
    private RoleMap pdRoleMap = new RoleMap();

    /**
     * Maps a concept tag selector to the cells that use it. It uses a concurrent map with
     * synchronized lists because cells are added from the async aspect walk. It is cleared at the
     * start of loadFromReport.
     */
    private Map<String, List<AspectCellData>> tagSelectorsCellsMap = new ConcurrentHashMap<>();

    /**
     * The axis passes must run before the async cell walk, because each pass adds explicit-member
     * dimensions to the in-memory node set that dimensionsOpenToHash reads when hashing a cell's
     * context dimensions. All data is keyed by the structure name, which acts as the role id.
     */
    public void processStructure(TableLinkBaseStructure tableLinkBaseStructure) {
        Date start = new Date();
        String tlbRoleSystemId = tableLinkBaseStructure.getName();

        tableLinkBaseStructure.getZAxis().iterate((axisMemberHierarchy, parents) -> {
            processAspectDataList(tlbRoleSystemId, axisMemberHierarchy.getAspectDataList());
            conceptInMemoryService.addAllExplicitAspectNode(getExplicitAspectNodeDimensionSet(axisMemberHierarchy));
        });
        tableLinkBaseStructure.getYAxis().iterate((axisMemberHierarchy, parents) -> {
            processAspectDataList(tlbRoleSystemId, axisMemberHierarchy.getAspectDataList());
            conceptInMemoryService.addAllExplicitAspectNode(getExplicitAspectNodeDimensionSet(axisMemberHierarchy));
        });
        tableLinkBaseStructure.getXAxis().iterate((axisMemberHierarchy, parents) -> {
            processAspectDataList(tlbRoleSystemId, axisMemberHierarchy.getAspectDataList());
            conceptInMemoryService.addAllExplicitAspectNode(getExplicitAspectNodeDimensionSet(axisMemberHierarchy));
        });

        // Each cell's aspect list is handled once: a concept with a non-blank tag selector gets
        // the cell, and the cell's dimensions, minus the table's defaults, are hashed and stored
        // against the role.
        tableLinkBaseStructure.iterateAllAspectsAsync(aspectDataList -> {

            AspectCellData aspectCellData = new AspectCellData(aspectDataList);
            ConceptDimensionsAspectData conceptAndDimensionsByStream = AspectCellData.getConceptAndDimensionsByStream(aspectDataList.stream());
            AspectData concept = conceptAndDimensionsByStream.getConcept();
            if (concept != null && StringUtils.isNotBlank(concept.getTagSelector())){
                String tagSelector = concept.getTagSelector();
                List<AspectCellData> aspectCellDataList = tagSelectorsCellsMap.computeIfAbsent(tagSelector, k -> Collections.synchronizedList(new ArrayList<>()));
                aspectCellDataList.add(aspectCellData);
            }

            List<AspectData> dimensionList = conceptAndDimensionsByStream.getDimensionList();
            // Default dimension members are dropped first, so a cell that states a default member
            // explicitly yields the same dimension list as one that omits it.
            dimensionList = XbrlContextDimension.removeDefaultDimensions(dimensionList, tableLinkBaseStructure.getDimensionsDefault());

            List<XbrlContextDimension> xbrlContextDimensionList = XbrlContextDimension.buildFromAspectDataList(dimensionList);
            try {
                String contextDimensionOpenToHash = XbrlContextDimension.dimensionsOpenToHash(xbrlContextDimensionList, conceptInMemoryService.getExplicitAspectNodeSet());

                //Для роли сохраняется хеш набора измерений контекста
                conceptInMemoryService.addContextRoleMap(tableLinkBaseStructure.getName(), contextDimensionOpenToHash);
            } catch (IllegalArgumentException e) {
                // An unsupported dimension value only skips this cell's hash; the walk and the
                // rest of the structure go on.
                log.error("Формирование связей роль - набор dimensions. Неподдерживаемое значение.");
            }
        });

        // Elapsed wall-clock time accumulates in tlbRoleMap.duration across every processed
        // structure until clearTablelinkbaseRoleMap resets it.
        tlbRoleMap.incDuration(new Date().getTime() - start.getTime());
    }

    /**
     * Only ASPECT nodes contribute; for them it returns the dimension names (getAspect) whose type
     * is EXPLICIT_MEMBER, and any other node type yields an empty set.
     */
    public Set<String> getExplicitAspectNodeDimensionSet(AxisMemberHierarchy axisMemberHierarchy) {
        if (axisMemberHierarchy.getNodeType() == NodeType.ASPECT) {
            AspectCellData aspectCellData = new AspectCellData(axisMemberHierarchy.getAspectDataList());
            return aspectCellData.getDimensions().stream()
                    .filter(aspectData -> aspectData.getDimensionType() == DimensionType.EXPLICIT_MEMBER)
                    .map(AspectData::getAspect)
                    .collect(Collectors.toSet());
        }
        return Collections.emptySet();
    }

    public RoleMap getTlbRoleMap() {
        return tlbRoleMap;
    }

    public RoleMap getPdRoleMap() {
        return pdRoleMap;
    }

    public void loadFromReport(XbrlReport xbrlReport) {
        log.info("loadFromReport " + (xbrlReport == null ? -1L : xbrlReport.getId()));
        Date start = new Date();

        ObjectMapper objectMapper = new ObjectMapper();

        // These per-report caches are emptied before any role is processed, so tag selectors,
        // explicit nodes and role hashes come only from this report's roles.
        tagSelectorsCellsMap.clear();

        conceptInMemoryService.clearExplicitAspectNodeSet();
        conceptInMemoryService.clearContextRoleMap();

        xbrlReport.getXbrlReportRoles().forEach(xbrlReportRole -> {
            String json = xbrlReportRole.getStaticStructureJson();
            // Roles without stored structure JSON are skipped; a JSON read failure is logged and
            // skips only that role.
            if (StringUtils.isNotBlank(json)) {
                try {

                    TableLinkBaseStructure tableLinkBaseStructure = objectMapper.readValue(json, TableLinkBaseStructure.class);
                    // The visibility control role is copied onto the role entity before the
                    // structure is indexed.
                    xbrlReportRole.setVisibilityControlRole(tableLinkBaseStructure.getVisibilityControlRole());
                    processStructure(tableLinkBaseStructure);

                } catch (IOException e) {
                    log.error(ExceptionUtils.getStackTrace(e));
                }
            }
        });

        log.info("XbrlRoleService.loadFromReport processed in {} msec" , (new Date().getTime() - start.getTime()));
    }

    public void addPresentationDefinitionConcept(String linkrole, String conceptName) {
        getPdRoleMap().addConcept(linkrole, conceptName);
    }

    public void addPresentationDefinitionDimension(String linkrole, String dimint, String memint) {
        // No dimension type is known here, so null is passed; addDimension records the role under
        // the dimension name only.
        getPdRoleMap().addDimension(linkrole, dimint, memint, null);
    }

    public Set<String> getTlbRolesByContexts(List<XbrlContext> xbrlContexts) {
        return getRolesByContexts(getTlbRoleMap(), xbrlContexts);
    }

    public Set<String> getPdRRolesByContexts(List<XbrlContext> xbrlContexts) {
        return getRolesByContexts(getPdRoleMap(), xbrlContexts);
    }

    /**
     * Returns the union of the roles registered for each dimension name found in the contexts;
     * contexts with empty dimension strings add nothing. Example: dimensions A and B, with A
     * mapped to {r1} and B to {r1, r2}, give {r1, r2}. An unknown dimension adds nothing, and an
     * empty context list gives an empty set.
     */
    private Set<String> getRolesByContexts(RoleMap roleMap, List<XbrlContext> xbrlContexts) {
        List<String> dimensionsString = xbrlContexts.stream()
                .map(XbrlContext::getDimensions).filter(StringUtils::isNotEmpty).collect(Collectors.toList());
        List<XbrlContextDimension> dimensions = new ArrayList<>();
        dimensionsString.forEach(dimension -> {
            dimensions.addAll(XbrlContextDimension.dimensionsFromString(dimension));
        });
        Set<String> roles = new HashSet<>();
        dimensions.forEach(dimension -> {
            String dimint = dimension.getDimension();
            Set<String> roles_part = roleMap.getDimintRoleMap().get(dimint);
            if (roles_part != null) {
                roles.addAll(roles_part);
            }
        });
        return roles;
    }

    /**
     * With a member, the repository key is dimension, " -> ", member, both trimmed, so " d:A " and
     * "m:B" give "d:A -> m:B". Without a member, the dimension string is passed untrimmed.
     */
    public Set<String> getFilledPdRolesByDimension(String dimensionString, String memberString) {
        if (memberString == null) {
            return xbrlValueRoleRepository.findRolesByDimension(dimensionString);
        } else {
            return xbrlValueRoleRepository.findRolesByDimension(dimensionString.trim() + " -> " + memberString.trim());
        }
    }

    /**
     * getFilledPdRolesByPeriod
     * Роли, у которых есть значения duration за заданный период
     * или значения instant на дату окончания периода
     */
    public Set<String> getFilledPdRolesByPeriod(Date start, Date end) {
        Set<String> roles = new HashSet<>();
        //Ищем duration по датам:
        roles.addAll(xbrlValueRoleRepository.findRolesByPeriodDuration(PeriodType.DURATION, start, end));

        //Ищем instant по дате завершения периода
        roles.addAll(xbrlValueRoleRepository.findRolesByPeriodInstant(PeriodType.INSTANT, end));

        return roles;
    }

    /**
     * Collects presentation roles that hold values for the dimension (and the member, if given),
     * then maps each one to every table role that lists it. Presentation roles with no table
     * mapping add nothing.
     */
    public Set<String> getFilledTlbRolesByDimensions(String dimensionString, String memberString) {
        Set<String> filledTlbRoles = new HashSet<>();
        Set<String> filledPdRolesByDimension = getFilledPdRolesByDimension(dimensionString, memberString);
        filledPdRolesByDimension.forEach(role -> {
            Set<String> pdRoles = getTlbRoleByPdRole(role);
            filledTlbRoles.addAll(pdRoles);
        });
        return filledTlbRoles;
    }

    public Set<String> getTlbRoleByPdRole(String pdRole) {
        // Missing presentation definition data, or a null map inside it, is treated as an empty
        // map, which gives an empty result.
        Map<String, Set<String>> tlbPdRoleMap = Optional.ofNullable(presentationDefinitionService.getPresentationDefinitionData())
                .map(PresentationDefinitionData::getTlbPdRoleMap)
                .orElse(new HashedMap<>());

        // Does a reverse lookup by scanning every table role's set of presentation roles. One
        // presentation role can belong to several table roles, so the result is a set.
        Set<String> tlbRole = tlbPdRoleMap.entrySet().stream()
                .filter(entry -> entry.getValue().contains(pdRole)).map(Map.Entry::getKey)
                .collect(Collectors.toSet());

        return tlbRole;
    }

    /**
     * Concept aspects register the role under their aspect value. Dimension aspects register it
     * under the dimension name, with the member value and dimension type passed along.
     */
    private void processAspectDataList(String tlbRoleSystemId, List<AspectData> aspectDataList) {
        List<String> concepts = aspectDataList.stream().filter(a -> a.getType().equals(AspectType.CONCEPT)).map(aspectData -> aspectData.getAspectValue()).collect(Collectors.toList());
        concepts.forEach(c -> tlbRoleMap.addConcept(tlbRoleSystemId, c));
        List<AspectData> dimensions = aspectDataList.stream().filter(a -> a.getType().equals(AspectType.DIMENSION)).collect(Collectors.toList());
        dimensions.forEach(aspectData -> tlbRoleMap.addDimension(tlbRoleSystemId, aspectData.getAspect(), aspectData.getAspectValue(), aspectData.getDimensionType()));
    }

    /**
     * Inner (non-static) class, so each instance belongs to a service instance; its maps go from a
     * concept or dimension name to the set of role ids that use it.
     */
    @Getter
    @Setter
    @ToString
    @EqualsAndHashCode
    public class RoleMap {
        /**
         * Milliseconds of structure processing, summed by incDuration.
         */
        public long duration = 0;

        private Map<String, Set<String>> conceptRoleMap = new HashMap<>();

        private Map<String, Set<String>> dimintRoleMap = new HashMap<>();

        private Map<String, Set<String>> dimintMemintRoleMap = new HashMap<>();

        private Map<String, Set<String>> memintMap = new HashMap<>();

        public void clearTablelinkbaseRoleMap() {
            conceptRoleMap.clear();
            dimintRoleMap.clear();
            memintMap.clear();
            duration = 0;
        }

        /**
         * A concept seen in several roles collects all of them; adding the same pair again changes
         * nothing because the values are sets.
         */
        public void addConcept(String roleId, String concept) {
            conceptRoleMap.putIfAbsent(concept, new HashSet<>());
            conceptRoleMap.get(concept).add(roleId);
        }

        public void addDimension(String roleId, String dimint, String memint, DimensionType dimensionType) {
            dimintRoleMap.putIfAbsent(dimint, new HashSet<>());
            dimintRoleMap.get(dimint).add(roleId);
        }

        public void incDuration(long l) {
            duration += l;
        }


        /**
         * Finds the roles that can show a cell: those holding the cell's concept, narrowed to the
         * roles shared by every dimension that has any role. Dimensions with no known role are
         * ignored rather than emptying the result. Example: concept roles {r1, r2}, dimension A in
         * {r1, r3} and an unknown dimension B give {r1}. With no concept roles, the dimension
         * intersection alone is returned; with no usable dimensions, the concept roles come back
         * as they are.
         */
        public Set<String> findRoles(List<AspectData> aspectDataList) {

            AspectCellData aspectCellData = new AspectCellData(aspectDataList);
            AspectData conceptAspectData = aspectCellData.getConcept();

            Set<String> conceptRoles = conceptRoleMap.get(conceptAspectData.getAspectValue());

            List<AspectData> dimensionsAspectData = aspectCellData.getDimensions();

            List<Set<String>> dimensionSets = dimensionsAspectData.stream()
                    .map(d -> getDimintRoleMap().get(d.getAspect()))
                    .collect(Collectors.toList());

            Optional<Set<String>> dimensionsIntersection = dimensionSets
                    .stream()
                    .filter(org.apache.commons.collections4.CollectionUtils::isNotEmpty)
                    .reduce((strings, strings2) -> {
                        // SetUtils.intersection returns an unmodifiable view, and the concept-only
                        // branch returns the map's own set, so callers must not modify the result.
                        return SetUtils.intersection(strings, strings2);
                    });

            if (org.apache.commons.collections4.CollectionUtils.isEmpty(conceptRoles)) {
                Set<String> intersection = dimensionsIntersection.orElse(Collections.emptySet());
                log.debug("intersection " + intersection);
                return intersection;
            } else {
                Set<String> intersection = dimensionsIntersection.<Set<String>>map(strings -> SetUtils.intersection(conceptRoles, strings)).orElse(conceptRoles);
                log.debug("intersection " + intersection);
                return intersection;
            }

        }
    }

    /**
     * Interns strings: each distinct string gets the next index in first-seen order, and the
     * strings list holds them by that index. Example: "a", "b", "a" give 0, 1, 0, with strings
     * ["a", "b"].
     */
    public class StringStore {
        public List<String> strings = new ArrayList<>();

        public Map<String, Integer> stringsMap = new HashMap<>();

        public Integer getIndex(String string) {
            if (!stringsMap.containsKey(string)) {
                strings.add(string);
                Integer index = strings.size() - 1;
                stringsMap.put(string, index);
                return index;
            } else {
                return stringsMap.get(string);
            }
        }
    }

    /**
     * Returns the live map, so changes made by later loads are visible through this reference.
     */
    public Map<String, List<AspectCellData>> getTagSelectorsCellsMap() {
        return tagSelectorsCellsMap;
    }

    /**
     * A blank role id, or a role with no stored hashes, gives an empty set. Otherwise it returns a
     * read-only view of the in-memory service's set, which still reflects later changes to that
     * set.
     */
    public Set<String> getContextSetByRole(String roleId) {
        if (StringUtils.isBlank(roleId)){
            return Collections.emptySet();
        }

        Set<String> contextList = conceptInMemoryService.getContextRole(roleId);
        if (CollectionUtils.isEmpty(contextList)){
            return Collections.emptySet();
        } else {
            return Collections.unmodifiableSet(contextList);
        }
    }

    public List<XbrlValueRole> getXbrlValueRoleListBySystemId(String systemId) {
        return xbrlValueRoleRepository.findByRoleSystemId(systemId);
    }

    public void clearContextRoleMap() {
        conceptInMemoryService.clearContextRoleMap();
    }

    //Обращается к спискам периодов и измерений роли и возвращает роль без изменений
    public XbrlReportRole prepareXbrlReportRole(XbrlReportRole reportRole) {
        List<XbrlRolePeriod> periodList = reportRole.getPeriodList();
        List<XbrlRoleDimension> xbrlRoleDimensionList = reportRole.getXbrlRoleDimensionList();

        // Returns at once when both lists are null or empty, and skips any dimension whose filter
        // axis is null.
        if (CollectionUtils.isEmpty(periodList) && CollectionUtils.isEmpty(xbrlRoleDimensionList)){
            return reportRole;
        }
        if (periodList != null){
            periodList.size();
        }

        if (xbrlRoleDimensionList != null && xbrlRoleDimensionList.size() > 0){
            for (XbrlRoleDimension xbrlRoleDimension : xbrlRoleDimensionList) {
                FilterOpenAxis filterOpenAxis = xbrlRoleDimension.getFilterOpenAxis();
                if (filterOpenAxis != null){
                    filterOpenAxis.getAxisMemberList().size();
                }
            }

        }
        return reportRole;
    }
}
