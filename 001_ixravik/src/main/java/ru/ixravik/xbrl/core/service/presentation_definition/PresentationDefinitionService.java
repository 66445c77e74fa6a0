/*
 * Builds in-memory presentation/definition role data from the gzip-compressed dimension XML stored
 * on a report, then serves it as role views, filtered value lists and structured grid models for
 * the UI. The report-based loadDimensionXml decompresses the XML, replaces
 * presentationDefinitionData and hands it to DimParser, whose per-role callback uses
 * processDimensionByRole and processConceptByRole to fill role-keyed maps and shared label maps
 * before assembling a PresentationDefinitionRole. The same pass records each cell's enabled flag
 * in conceptDimensionsRows for isEditable. Later readers (getPresentationDefinitionRole,
 * getRoleListItems, getStructuredViewUIModel, getRolesForConceptAndDimensions) all work from this
 * shared singleton state, so a load must come first. A stored max-cell parameter that only grows
 * limits structured view sizes.
 */
package ru.ixravik.xbrl.core.service.presentation_definition;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.SetUtils;
import org.apache.commons.collections4.map.HashedMap;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.SerializationUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.mutable.MutableInt;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import ru.ixravik.delta.pped.config.PpedProperties;
import ru.ixravik.xbrl.core.arelle.parse.DimConcept;
import ru.ixravik.xbrl.core.arelle.parse.DimConceptProcessor;
import ru.ixravik.xbrl.core.arelle.parse.DimParser;
import ru.ixravik.xbrl.core.arelle.parse.HypercubeDimensions;
import ru.ixravik.xbrl.core.arelle.parse.HypercubeService;
import ru.ixravik.xbrl.core.arelle.parse.definition_hypercube.dto.DefinitionHypercube;
import ru.ixravik.xbrl.core.arelle.parse.definition_hypercube.dto.DefinitionHypercubeDimension;
import ru.ixravik.xbrl.core.exception.NotFoundException;
import ru.ixravik.xbrl.core.exception.StructuredViewSizeTooMuchException;
import ru.ixravik.xbrl.core.model.XbrlPeriod;
import ru.ixravik.xbrl.core.model.XbrlReport;
import ru.ixravik.xbrl.core.model.XbrlReportRole;
import ru.ixravik.xbrl.core.model.dto.PresentationDefinitionRoleDto;
import ru.ixravik.xbrl.core.model.enums.AxisType;
import ru.ixravik.xbrl.core.model.filter.FilterViewType;
import ru.ixravik.xbrl.core.model.presentation_definition.ConceptGroup;
import ru.ixravik.xbrl.core.model.presentation_definition.StructuredViewUIModel;
import ru.ixravik.xbrl.core.model.presentation_definition.StructuredViewValue;
import ru.ixravik.xbrl.core.model.tableLinkBase.AxisMemberHierarchy;
import ru.ixravik.xbrl.core.model.tableLinkBase.EnumerateItem;
import ru.ixravik.xbrl.core.model.tableLinkBase.FilterOpenAxis;
import ru.ixravik.xbrl.core.model.tableLinkBase.FilterOpenAxisValue;
import ru.ixravik.xbrl.core.model.tableLinkBase.TableLinkBaseStructure;
import ru.ixravik.xbrl.core.model.tableLinkBase.XbrlFootnoteDTO;
import ru.ixravik.xbrl.core.model.tableLinkBase.XbrlValueDTO;
import ru.ixravik.xbrl.core.model.tableLinkBase.ui.YLevel;
import ru.ixravik.xbrl.core.model.web.rest.ColumnHeader;
import ru.ixravik.xbrl.core.model.xbrl_content.PeriodType;
import ru.ixravik.xbrl.core.model.xbrl_content.RoleCell;
import ru.ixravik.xbrl.core.model.xbrl_content.XbrlContextDimension;
import ru.ixravik.xbrl.core.model.xbrl_content.XbrlValue;
import ru.ixravik.xbrl.core.model.xbrl_content.XbrlValueId;
import ru.ixravik.xbrl.core.model.xbrl_content.presentation_definition.XbrlValueRole;
import ru.ixravik.xbrl.core.model_main.ParameterName;
import ru.ixravik.xbrl.core.model_main.ParameterType;
import ru.ixravik.xbrl.core.repository.FilterOpenAxisRepository;
import ru.ixravik.xbrl.core.repository.XbrlValueRepository;
import ru.ixravik.xbrl.core.repository.XbrlValueRoleRepository;
import ru.ixravik.xbrl.core.service.ConceptService;
import ru.ixravik.xbrl.core.service.DimensionsDefaultService;
import ru.ixravik.xbrl.core.service.XbrlPackageService;
import ru.ixravik.xbrl.core.service.XbrlReportService;
import ru.ixravik.xbrl.core.service.XbrlRoleService;
import ru.ixravik.xbrl.core.service.internal.XbrlFilterOpenAxisService;
import ru.ixravik.xbrl.core.service.internal.XbrlReportCrudService;
import ru.ixravik.xbrl.core.service.system.ParameterService;
import ru.ixravik.xbrl.core.utils.GzipUtils;
import ru.ixravik.xbrl.core.xbrl.import_export.edit.AspectCellData;
import ru.ixravik.xbrl.core.xbrl.import_export.edit.AspectData;
import ru.ixravik.xbrl.core.xbrl.import_export.enums.AspectType;
import ru.ixravik.xbrl.core.xbrl.import_export.enums.DimensionType;

@Service
public class PresentationDefinitionService {

    private final static Logger log = LoggerFactory.getLogger(PresentationDefinitionService.class);

    @Autowired
    private XbrlValueRoleRepository xbrlValueRoleRepository;

    @Autowired
    private XbrlReportService xbrlReportService;

    @Autowired
    private XbrlReportCrudService xbrlReportCrudService;

    @Autowired
    private DimensionsDefaultService dimensionsDefaultService;

    /**
     * Replaced by a new object on every load and set to null by clearPresentationDefinitionData.
     * Of the methods that read it, only getRolesForConceptAndDimensions checks it for null, so the
     * others expect a load to have run.
     */
    private PresentationDefinitionData presentationDefinitionData = null;
    /**
     * Maps a key from generateConceptDimensionHash to the RoleCell enabled flag. No method here
     * clears it, so a reload overwrites matching keys and keeps all others.
     */
    private Map<String, Boolean> conceptDimensionsRows = new HashMap<>();

    @Autowired
    private XbrlValueRepository xbrlValueRepository;

    @Autowired
    private XbrlRoleService xbrlRoleService;

    @Autowired
    private XbrlFilterOpenAxisService xbrlFilterOpenAxisService;

    @Autowired
    private InactiveMembersService inactiveMembersService;

    @Autowired
    private ConceptService conceptInMemoryService;

    @Autowired
    private XbrlPackageService xbrlPackageService;

    @Autowired
    private PpedProperties ppedProperties;

    @Autowired
    private FilterOpenAxisRepository filterOpenAxisRepository;

    @Autowired
    private ParameterService parameterService;

    @Autowired
    private HypercubeService hypercubeService;

    /**
     * Concept name to label. putIfAbsent keeps the first label seen across all roles and all
     * loads.
     */
    private Map<String, String> conceptLabels = new HashMap<>();

    /**
     * Keyed by the second colon-separated token of the concept name, so "ifrs:Revenue" is stored
     * under "Revenue". The first label seen wins.
     */
    private Map<String, String> conceptNameLabelMap = new HashMap<>();

    /**
     * Dimension name to label, first label wins; buildDimensionsLabel reads it.
     */
    private Map<String, String> dimintLabels = new HashMap<>();

    /**
     * Dimension name to a map of member name to label, filled only for explicit members and first
     * label wins.
     */
    private Map<String, Map<String, String>> memintLabels = new HashMap<>();

    /**
     * Accumulates the processor's large dimensions over every role and load; this class only
     * writes it.
     */
    private Set<String> largeDimensions = new HashSet<>();

    /**
     * isEditable allows any dimension combination contained in one of these hypercubes without
     * consulting conceptDimensionsRows.
     */
    private Set<HypercubeDimensions> largeDimensionHypercubes = new HashSet<>();

    /**
     * Formatted period date to period type; refreshPeriodsForRole clears and refills it, so it
     * only ever describes the last role it was run for.
     */
    private HashMap<String, PeriodType> periodsTypes = new HashMap<>();


    /**
     * Resolves in three steps: everything is editable while no cell flags exist, a match with any
     * large-dimension hypercube is editable, and otherwise the stored enabled flag decides. A key
     * that was never recorded gives false.
     */
    public boolean isEditable(String concept, List<XbrlContextDimension> xbrlContextDimensions, String dimensionHash) {
        // dimension table вообще не загружался - allow
        if (conceptDimensionsRows.isEmpty()) return true;

        if (largeDimensionHypercubes.stream().anyMatch(s -> s.contains(xbrlContextDimensions))) return true;

        // Must be built the same way as the keys written at the end of the parse callback, or
        // every lookup misses and returns false.
        String key = generateConceptDimensionHash(concept, dimensionHash);
        return conceptDimensionsRows.containsKey(key) && conceptDimensionsRows.get(key);
    }

    /**
     * Only the role data is dropped; label maps, cell flags and large-dimension sets stay filled.
     */
    public void clearPresentationDefinitionData() {
        log.info("Clear PresentationDefinitionData");
        presentationDefinitionData = null;
    }



    /**
     * A null DimXml returns before the report update. An IOException from decompression is only
     * printed, and the report is still updated afterwards.
     */
    public void loadDimensionXml(XbrlReport xbrlReport) {
        try {
            log.info("Load dimensionXml");
            if (xbrlReport.getDimXml() == null) {
                log.error("Skip load dimension.xml, DimXml is null");
                return;
            }
            String dimXml = GzipUtils.decompressString(xbrlReport.getDimXml());
            long startMemory = (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory());
            log.info("Load presentation/definition data started...");
            Date start = new Date();
            // Must exist before the string overload runs, because the parser callbacks write
            // straight into it.
            presentationDefinitionData = new PresentationDefinitionData();


            List<String> tlbRoles = xbrlReport.getXbrlReportRoles()
                    .stream()
                    .map(XbrlReportRole::getSystemId)
                    .collect(Collectors.toList());

            // Seeds one empty set per report role systemId. The parse callback only links a link
            // role to static structure data when its URI equals one of these keys.
            tlbRoles.forEach(role -> presentationDefinitionData.getTlbPdRoleMap().put(role, new HashSet<>()));

            loadDimensionXml(dimXml);

            long endMemory = (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory());
            log.info("Presentation/definition data loaded in " + (new Date().getTime() - start.getTime()) + " msec");
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            // Runs after a successful load and after a caught IOException, but not after the
            // null-DimXml early return.
            xbrlReportCrudService.update(xbrlReport);
        } catch (NotFoundException e) {
            log.error(ExceptionUtils.getStackTrace(e));
        }
    }

    /**
     * Starts from fresh data without seeding TlbPdRoleMap, so no link role matches in the callback
     * and every role ends up with empty enumerations and openDimensions. The report is not
     * updated.
     */
    public void loadDimensionXmlSafe(String dimXml) {
        presentationDefinitionData = new PresentationDefinitionData();
        loadDimensionXml(dimXml);
    }

    /**
     * Walks the hierarchy depth first and appends the aspect name of every typed-member dimension
     * aspect. Being a list, it keeps repeats found at several levels.
     */
    private void addOpenDimensions(AxisMemberHierarchy axisMemberHierarchy, List<String> openDimensions) {
        for (AspectData aspectData: axisMemberHierarchy.getAspectDataList()) {
            if (aspectData.getType() == AspectType.DIMENSION && aspectData.getDimensionType() == DimensionType.TYPED_MEMBER) {
                openDimensions.add(aspectData.getAspect());
            }
        }
        for (AxisMemberHierarchy children: axisMemberHierarchy.getAxisMemberHierarchyList()) {
            addOpenDimensions(children, openDimensions);
        }
    }


    /**
     * Collects dimension names of typed and explicit members from every hypercube; any other
     * dimension type is filtered out, and the set removes repeats across hypercubes.
     */
    private void addDimensions(List<DefinitionHypercube> hypercubes, Set<String> dimensions){
        for(DefinitionHypercube hypercube : hypercubes){
            List<String> hypercubeDimensions = hypercube.getDimensions().values()
                    .stream()
                    .filter(x-> x.getDimensionType() == DimensionType.TYPED_MEMBER || x.getDimensionType() == DimensionType.EXPLICIT_MEMBER)
                    .map(DefinitionHypercubeDimension::getDimension)
                    .collect(Collectors.toList());

            dimensions.addAll(hypercubeDimensions);
        }
    }

    /**
     * Вытягиваем данные из dimension.xml
     */
    private void loadDimensionXml(String dimXml) {
        // Must run before parsing so that getRolesDefinitionHypercubeMap, read inside the
        // callback, reflects this XML.
        hypercubeService.readXml(dimXml);
        // Role objects holding static structure JSON come from the last package's report, looked
        // up by systemId. Collectors.toMap throws IllegalStateException if two roles share a
        // systemId.
        Map<String, XbrlReportRole> rolesMap = xbrlPackageService
                .findLastPackage()
                .getXbrlReport()
                .getXbrlReportRoles()
                .stream()
                .collect(Collectors.toMap(XbrlReportRole::getSystemId, Function.identity()));

        // The callback runs once per role, with the role as a pair of link role URI (key) and role
        // definition (value) and with that role's concepts.
        DimParser.parseString(dimXml,
                (role, dimConcepts) -> {
                    // A role counts as abstract when no concept has abstractNode explicitly false.
                    // BooleanUtils.isFalse(null) is false, so a role whose flags are [true, null]
                    // is abstract and skipped entirely.
                    Boolean isAbstractRole = !dimConcepts.stream().filter(dimConcept -> BooleanUtils.isFalse(dimConcept.getAbstractNode())).findFirst().isPresent();

                    // if isAbstractRole it mean all elements in role are abstracts
                    // we should ignore this role
                    if (!isAbstractRole) {
                        String linkrole = role.getKey();
                        String roledefinition = role.getValue();
                        // Both prepare calls feed the processDimensionByRole and
                        // processConceptByRole callbacks. They must finish before the reads of
                        // dimensions, members and concepts a few lines below.
                        DimConceptProcessor dimConceptProcessor = new DimConceptProcessor(dimensionsDefaultService.getDimensionsDefault(), dimConcepts);
                        dimConceptProcessor.prepareRoleDimensionMap(
                                linkrole,
                                (dimint, memint) -> {
                                    processDimensionByRole(linkrole, dimint, memint);
                                }
                        );
                        dimConceptProcessor.prepareRoleConceptMap(
                                linkrole,
                                (concept) -> {
                                    processConceptByRole(linkrole, concept);
                                }
                        );
                        // The title is the label of the first concept without parents.
                        List<DimConcept> rootConcepts = dimConcepts.stream().filter(c -> c.getParents().size() == 0).collect(Collectors.toList());
                        String title = rootConcepts.get(0).getLabel();
                        // The md5 hex of the link role URI becomes the role code, which is the key
                        // into RoleMap used by getPresentationDefinitionRole and getRoleListItems.
                        String code = DigestUtils.md5Hex(linkrole).toString();
                        // Dimensions and members stay null for a role that had no usable
                        // dimension, which later code handles with null checks.
                        List<Pair<String, String>> dimensions = presentationDefinitionData.getDimensionsByRoleMap().get(linkrole);
                        Map<String, List<Pair<String, PresentationDefinitionRoleMember>>> members = presentationDefinitionData.getMembersByRoleMap().get(linkrole);
                        List<Pair<String, String>> concepts = presentationDefinitionData.getConceptsByRoleMap().get(linkrole);

                        // Keeps only abstract concepts that are also in this role's concept list;
                        // getPresentationDefinitionRoleForUi strips them, and getYLevels flags
                        // them.
                        List<String> abstractConcepts = new ArrayList<>();
                        dimConcepts.forEach(dimConcept -> {
                            if (BooleanUtils.isTrue(dimConcept.getAbstractNode())) {
                                String concept = dimConcept.getName();
                                if (concepts.stream().anyMatch(x -> x.getLeft().equals(concept))) {
                                    abstractConcepts.add(concept);
                                }
                            }
                        });

                        // Map keys are unique, so this loop matches at most the link role itself.
                        // tlbRoles therefore holds zero or one entry, and its set in TlbPdRoleMap
                        // gains the link role.
                        List<String> tlbRoles = new ArrayList<>();
                        presentationDefinitionData.getTlbPdRoleMap().keySet().forEach(tlbRole -> {
                            if (tlbRole.equals(linkrole)) {
                                presentationDefinitionData.getTlbPdRoleMap().get(tlbRole).add(linkrole);
                                tlbRoles.add(tlbRole);
                            }
                        });

                        Map<String, List<EnumerateItem>> enumerations = new HashMap<>();

                        Set<String> hypercubesDimensions = new HashSet<>();
                        // For the matched role, enumerations and hypercube dimensions are read
                        // from its static structure JSON. Any failure, such as a role missing from
                        // rolesMap or JSON that does not parse, is logged, and the role is built
                        // without these extras.
                        for (String roleSystemId : tlbRoles) {
                            try {
                                XbrlReportRole reportRole = rolesMap.get(roleSystemId);
                                ObjectMapper mapper = new ObjectMapper();
                                TableLinkBaseStructure tableLinkBaseStructure = mapper.readValue(reportRole.getStaticStructureJson(), TableLinkBaseStructure.class);
                                enumerations.putAll(tableLinkBaseStructure.getEnumerations());

                                Map<String, List<DefinitionHypercube>> rolesDefinitionHypercubeMap = hypercubeService.getRolesDefinitionHypercubeMap();
                                List<DefinitionHypercube> definitionHypercubes = rolesDefinitionHypercubeMap.get(roleSystemId);
                                if(CollectionUtils.isNotEmpty(definitionHypercubes)){
                                    addDimensions(definitionHypercubes, hypercubesDimensions);
                                }
                            } catch (Exception e) {
                                log.error(ExceptionUtils.getStackTrace(e));
                            }
                        }

                        // Receives both typed and explicit hypercube dimensions. getRoleListItems
                        // later drops any value that does not carry every dimension listed here.
                        ArrayList<String> openDimensions = new ArrayList<>(hypercubesDimensions);

                        // The stored role acts as a template. getPresentationDefinitionRole
                        // serializes a copy and sets periods, domains, types and filter ids on
                        // that copy, leaving this object unchanged.
                        PresentationDefinitionRole presentationDefinitionRole = new PresentationDefinitionRole(
                                roledefinition,
                                title,
                                linkrole,
                                code,
                                dimensions,
                                members,
                                new ArrayList<>(),
                                null,
                                null,
                                concepts,
                                new HashedMap(),
                                new HashedMap(),
                                new HashedMap(),
                                new HashMap<>(),
                                new HashMap<>(),
                                new HashMap<>(),
                                enumerations,
                                openDimensions,
                                abstractConcepts,
                                null
                        );
                        // The list keeps parse order, while the map is keyed by the md5 code. A
                        // repeated link role would appear twice in the list but only once in the
                        // map.
                        presentationDefinitionData.getRoles().add(presentationDefinitionRole);
                        presentationDefinitionData.getRoleMap().put(code, presentationDefinitionRole);
                        // Cell exclusions are built after the role is registered. Each RoleCell's
                        // enabled flag is then stored under the same hash that isEditable
                        // recomputes.
                        dimConceptProcessor.buildCellExclusionsData();
                        List<RoleCell> roleCellList = dimConceptProcessor.getRoleCells();
                        roleCellList.forEach(c -> {
                            String key = generateConceptDimensionHash(c.getRoleCellId().getConcept(), c.getRoleCellId().getDimenisonsHash());
                            conceptDimensionsRows.put(key, c.isEnabled());
                        });
                        // Both sets gain entries from every non-abstract role and are never reset
                        // here.
                        largeDimensions.addAll(dimConceptProcessor.getLargeDimensions());
                        largeDimensionHypercubes.addAll(dimConceptProcessor.getLargeDimensionHypercubes());
                    }
                },
                conceptInMemoryService
        );
    }

    /**
     * Called once per dimension and member pair of a role; a null memint is an open dimension
     * without a listed member. When a member is present, only the member's usable flag decides the
     * skip; the dimension's own flag is checked only for open dimensions.
     */
    private void processDimensionByRole(String linkrole, DimConcept dimint, DimConcept memint) {

        // Skip members and dimensions marked as not usable
        if (
                (memint != null && !memint.getUsable()) ||
                        (memint == null && dimint != null && !dimint.getUsable())
        ) {
            return;
        }

        String dimintName = dimint.getName();
        String memintName = memint != null ? memint.getName() : null;

        // Also registers the pair with XbrlRoleService, before any local bookkeeping.
        xbrlRoleService.addPresentationDefinitionDimension(
                linkrole,
                dimintName,
                memintName
        );


        // Key format is dimension, colon, then the member name or "open". For example, dimension
        // "d:Axis" with member "d:M1" gives "d:Axis:d:M1", the same form
        // getRolesForConceptAndDimensions builds from context dimensions.
        String key = dimintName + ":" + (memint != null ? memint.getName() : "open");
        presentationDefinitionData.getDimintRoleMap().putIfAbsent(key, new HashSet<>());
        presentationDefinitionData.getDimintRoleMap().get(key).add(linkrole);
        presentationDefinitionData.getDimensionsByRoleMap().putIfAbsent(linkrole, new ArrayList<>());
        // Linear scan to store each dimension once per role, keeping its first label. Order of
        // first appearance becomes the column order in getColumns.
        boolean dimintExists = presentationDefinitionData.getDimensionsByRoleMap().get(linkrole).stream().anyMatch(stringStringPair -> stringStringPair.getKey().equals(dimintName));
        if (!dimintExists) {
            presentationDefinitionData.getDimensionsByRoleMap().get(linkrole).add(new ImmutablePair(dimintName, dimint.getLabel()));
        }
        // Every dimension gets a member list even without members, so
        // getPresentationDefinitionRole can later append open axis values to it.
        presentationDefinitionData.getMembersByRoleMap().putIfAbsent(linkrole, new HashMap<>());
        presentationDefinitionData.getMembersByRoleMap().get(linkrole).putIfAbsent(dimintName, new ArrayList<>());
        if (memint != null) {
            boolean notExists = presentationDefinitionData.getMembersByRoleMap().get(linkrole).get(dimintName)
                    .stream().noneMatch(m -> m.getKey().equals(memint.getName()));
            if (
                    notExists
            ) {
                // Closed members start with null active flag and id. Active is set per request on
                // the cloned role.
                presentationDefinitionData.getMembersByRoleMap().get(linkrole).get(dimintName)
                        .add(new ImmutablePair(memint.getName(),
                                new PresentationDefinitionRoleMember(memint.getLabel(), null, null, AxisType.CLOSED)));
            }
        }

        // Global label maps, first label wins; they are not scoped by role.
        dimintLabels.putIfAbsent(dimintName, dimint.getLabel());
        if (memint != null) {
            memintLabels.putIfAbsent(dimintName, new HashMap<>());
            memintLabels.get(dimintName).putIfAbsent(memintName, memint.getLabel());
        }
    }

    /**
     * Records a concept for a role in four places: the concept to role set (deduplicated), the
     * name/label list and the name/DimConcept list per role (not deduplicated), and the global
     * label maps. A concept reported twice for a role appears twice in both per-role lists.
     */
    private void processConceptByRole(String linkrole, DimConcept concept) {
        String conceptName = concept.getName();
        xbrlRoleService.addPresentationDefinitionConcept(linkrole, conceptName);
        presentationDefinitionData.getConceptRoleMap().putIfAbsent(conceptName, new HashSet<>());
        presentationDefinitionData.getConceptRoleMap().get(conceptName).add(linkrole);
        presentationDefinitionData.getConceptsByRoleMap().putIfAbsent(linkrole, new ArrayList<>());
        presentationDefinitionData.getConceptsByRoleMap().get(linkrole).add(new ImmutablePair(conceptName, concept.getLabel()));
        presentationDefinitionData.getConceptObjsByRoleMap().putIfAbsent(linkrole, new ArrayList<>());
        presentationDefinitionData.getConceptObjsByRoleMap().get(linkrole).add(new ImmutablePair(conceptName, concept));
        conceptLabels.putIfAbsent(conceptName, concept.getLabel());
        // StringUtils.split drops empty tokens and returns null for null input; names without a
        // colon skip the short-name map.
        String[] splitConceptName = StringUtils.split(conceptName, ":");
        if (splitConceptName != null && splitConceptName.length > 1) {
            conceptNameLabelMap.putIfAbsent(splitConceptName[1], concept.getLabel());
        }
    }



    /**
     * Only active periods are used, and each adds two entries: the period's formatted date with
     * its title, and its additional instant. For an editable period titled "Q1" the second title
     * is "Q1-instant"; a non-editable one uses the formatted instant date as title. Clearing
     * periodsTypes first means it reflects only this role.
     */
    private void refreshPeriodsForRole(PresentationDefinitionRole presentationDefinitionRole) {
        periodsTypes.clear();
        List<Pair<String, String>> periods = new ArrayList<>();
        List<XbrlPeriod> xbrlPeriods = xbrlReportService.findPdReportRolePeriodList(presentationDefinitionRole.getSystemId());
        xbrlPeriods.stream().filter(XbrlPeriod::getActive).forEach(period -> {

            Pair<String, String> duration = new ImmutablePair(period.toPeriodDates().formatDate(), period.getTitle());
            if (period.getIsDefaultPeriod()) {
                // If several active periods are flagged default, the last one in list order wins.
                presentationDefinitionRole.setDefaultPeriod(period.toPeriodDates().formatDate());
            }
            periods.add(duration);
            periodsTypes.put(period.toPeriodDates().formatDate(), period.getType());

            // Instant
            String additionalInstantTitle = !period.getIsEditablePeriod() ? period.getAdditionalInstant().formatDate() : period.getTitle() + "-instant";
            Pair<String, String> instant = new ImmutablePair(period.getAdditionalInstant().formatDate(), additionalInstantTitle);
            periods.add(instant);
            periodsTypes.put(instant.getLeft(), PeriodType.INSTANT);
        });

        presentationDefinitionRole.setPeriods(periods);
    }

    /**
     * Returns the live list held in presentationDefinitionData, not a copy.
     */
    public List<PresentationDefinitionRole> getPresentationDefinitionRoles() {
        return presentationDefinitionData.getRoles();
    }

    /**
     * Only code, title, systemId and roledefinition go to the response; the service's own role
     * objects are not returned.
     */
    public List<PresentationDefinitionRoleDto> getPresentationDefinitionRolesDtoList() {
        return getPresentationDefinitionRoles().stream().map(r -> {
            PresentationDefinitionRoleDto dto = new PresentationDefinitionRoleDto();
            dto.setCode(r.getCode());
            dto.setTitle(r.getTitle());
            dto.setSystemId(r.getSystemId());
            dto.setRoledefinition(r.getRoledefinition());
            return dto;
        }).collect(Collectors.toList());
    }

    /**
     * Works on the clone from getPresentationDefinitionRole, so the stored template keeps its
     * abstract concepts. xsdTypes, patterns and type maps were filled before removal and still
     * hold entries for the removed concepts.
     */
    @Transactional(value = "cacheTransactionManager")
    public PresentationDefinitionRole getPresentationDefinitionRoleForUi(String roleId) {
        PresentationDefinitionRole presentationDefinitionRole = getPresentationDefinitionRole(roleId);
        presentationDefinitionRole.getAbstractConcepts().forEach(abstractConcept -> {
            presentationDefinitionRole.getConcepts().removeIf(concept -> concept.getLeft().equals(abstractConcept));
        });
        return presentationDefinitionRole;
    }

    /**
     * SerializationUtils.clone makes a deep copy through Java serialization, so the per-request
     * changes below (active flags, appended open members, types) never reach the stored role.
     */
    @Transactional(value = "cacheTransactionManager")
    public PresentationDefinitionRole getPresentationDefinitionRole(String roleId) {
        PresentationDefinitionRole presentationDefinitionRoleOrig = presentationDefinitionData.getRoleMap().get(roleId);
        PresentationDefinitionRole presentationDefinitionRole = SerializationUtils.clone(presentationDefinitionRoleOrig);
        Long countInactiveClosedMember = inactiveMembersService.countInactiveClosedMember();
        if (presentationDefinitionRole.getMembers() != null) {
            presentationDefinitionRole.getMembers().forEach((dimensionCode, pairs) -> {
                pairs.forEach(pair -> {
                    String memberCode = pair.getKey();
                    // When no inactive closed member exists anywhere, the per-member lookup is
                    // skipped and every member is active.
                    pair.getValue().setActive(countInactiveClosedMember == 0 || !inactiveMembersService.isInactiveClosedMember(roleId, dimensionCode, memberCode, FilterViewType.PRESENTATION_DEFINITION));
                });
            });
        }

        List<Pair<String, String>> dimensions = presentationDefinitionRole.getDimensions();

        Map<String, String> domains = new HashMap<>();
        Map<String, Long> ids = new HashMap<>();

        if (dimensions != null) {
            // Collectors.toMap throws on duplicate keys; processDimensionByRole stores each
            // dimension once per role, so the keys are distinct.
            Map<String, List<PresentationDefinitionRoleMember>> members = dimensions.stream().collect(
                    Collectors.toMap(d -> d.getKey(), d -> {
                        String dimint = d.getKey();
                        return findOpenAxisValues(roleId, dimint);
                    })
            );

            // For each dimension, the first filter's id, the domain, the open axis values and the
            // axis type are resolved. The axis is OPEN as soon as any filter-open-axis row exists
            // for it.
            dimensions.forEach(d -> {
                String dimint = d.getKey();
                List<FilterOpenAxis> filters = filterOpenAxisRepository.findAllBySystemId(dimint);
                if (CollectionUtils.isNotEmpty(filters)) {
                    ids.put(d.getKey(), filters.get(0).getId());
                }
                domains.put(d.getKey(), conceptInMemoryService.findDomainByDimension(dimint));
                // Non-null because processDimensionByRole creates a member list for every
                // dimension it adds. Open values are appended after the closed members, keyed by
                // their value string.
                List<Pair<String, PresentationDefinitionRoleMember>> currentMembers = presentationDefinitionRole.getMembers().get(dimint);
                if (members.containsKey(dimint)) {
                    members.get(dimint).forEach(m -> {
                        currentMembers.add(new ImmutablePair(m.getValue(), m));
                    });
                }
                presentationDefinitionRole.getDimensionsAxisType().put(dimint, xbrlFilterOpenAxisService.countAllBySystemId(dimint) > 0L ? AxisType.OPEN : AxisType.CLOSED);
            });
        }

        List<Pair<String, String>> concepts = presentationDefinitionRole.getConcepts();
        Map<String, String> xsdTypes = new HashMap<>();
        Map<String, String> patterns = new HashMap<>();
        if (CollectionUtils.isNotEmpty(concepts)) {
            concepts.forEach(concept -> {
                xsdTypes.put(concept.getKey(), conceptInMemoryService.findXsdTypeByConcept(concept.getKey()));
                patterns.put(concept.getKey(), conceptInMemoryService.findPatternByConcept(concept.getKey()));
            });
        }
        presentationDefinitionRole.setXsdTypes(xsdTypes);
        presentationDefinitionRole.setPatterns(patterns);

        presentationDefinitionRole.setDomains(domains);
        presentationDefinitionRole.setFilterIds(ids);
        // Also overwrites the shared periodsTypes map with this role's periods.
        refreshPeriodsForRole(presentationDefinitionRole);
        presentationDefinitionRole.setDimensionsDefault(dimensionsDefaultService.getDimensionsDefault());
        presentationDefinitionRole.getConcepts().forEach(c -> {
            presentationDefinitionRole.getConceptDataTypes().put(c.getKey(), conceptInMemoryService.findTypeByConcept(c.getKey()));
            presentationDefinitionRole.getConceptPeriodTypes().put(c.getKey(), conceptInMemoryService.findPeriodTypeByConcept(c.getKey()));
        });

        return presentationDefinitionRole;

    }

    /**
     * Turns every filter-open-axis value of the dimension into an OPEN member carrying its id. The
     * per-value inactive lookup runs only when at least one inactive open member exists.
     */
    @Transactional(value = "cacheTransactionManager")
    public List<PresentationDefinitionRoleMember> findOpenAxisValues(String roleId, String dimint) {

        List<FilterOpenAxisValue> filterOpenAxisValues = xbrlFilterOpenAxisService.getFilterOpenAxisValues(dimint);
        Long countInactiveOpenMember = inactiveMembersService.countInactiveOpenMember();

        List<PresentationDefinitionRoleMember> roleMembers = filterOpenAxisValues.stream().map(filterOpenAxisValue -> {
            boolean isActive = true;
            if (countInactiveOpenMember > 0) {
                isActive = !inactiveMembersService.isInactiveOpenMember(roleId, filterOpenAxisValue.getId(), FilterViewType.PRESENTATION_DEFINITION);
            }
            return new PresentationDefinitionRoleMember(filterOpenAxisValue.getValue(), isActive, filterOpenAxisValue.getId(), AxisType.OPEN);
        }).collect(Collectors.toList());
        return !roleMembers.isEmpty() ? roleMembers : new ArrayList<>();
    }


    /**
     * Exposes getRoleListItems as a lookup by role code for callers that take a Function.
     */
    public Function<String, List<AspectCellData>> getRoleListItemsFunction() {
        return this::getRoleListItems;
    }

    /**
     * Returns null for an unknown code. It builds one AspectCellData per stored value of the role
     * (period, typed dimensions, concept, then default members), attaches footnote counts, keeps
     * only values that fit the role, and removes values of inactive periods.
     */
    @Transactional(value = "cacheTransactionManager")
    public List<AspectCellData> getRoleListItems(String roleCode) {
        PresentationDefinitionRole presentationDefinitionRole = presentationDefinitionData.getRoleMap().get(roleCode);
        if (presentationDefinitionRole != null) {

            String roleSystemId = presentationDefinitionRole.getSystemId();

            List<XbrlValueDTO> dto = xbrlValueRoleRepository.findbyPresentationDefinitionRole(roleSystemId);

            // The query takes no role argument, so counts for all values are loaded and matched by
            // XbrlValueId(concept, report id, context).
            List<XbrlFootnoteDTO> footnoteCountList = xbrlValueRepository.findFootnoteCountByXbrlValueId();

            Map<XbrlValueId, Integer> footnoteCountMap = new HashMap<>();

            for (XbrlFootnoteDTO xbrlFootnoteDTO : footnoteCountList) {
                if (xbrlFootnoteDTO == null) {
                    continue;
                }
                XbrlValueId xbrlValueId = new XbrlValueId(xbrlFootnoteDTO.getElementLabel(), xbrlFootnoteDTO.getXbrlReportId(), xbrlFootnoteDTO.getContext());
                footnoteCountMap.put(xbrlValueId, xbrlFootnoteDTO.getCount());
            }

            List<String> dimensionKeys = presentationDefinitionRole.getDimensions() != null ?
                    presentationDefinitionRole.getDimensions().stream().map(Pair::getKey).collect(Collectors.toList()) : new ArrayList<>();

            List<AspectCellData> aspectCellDataList = dto.stream().map(xbrlValueRole -> {
                AspectData periodAspect = xbrlValueRole.getPeriodDates().buildAspectData();
                List<XbrlContextDimension> dimensions = XbrlContextDimension.dimensionsFromString(xbrlValueRole.getDimensions());
                // Dimensions whose type is null are left out of the aspects.
                List<AspectData> dimensionAspects = dimensions.stream()
                        .filter(dim -> dim.getDimensionType() != null)
                        .map(XbrlContextDimension::toAspectData)
                        .collect(Collectors.toList());
                AspectData conceptAspect = new AspectData("concept", AspectType.CONCEPT, xbrlValueRole.getElementLabel(),
                        conceptInMemoryService.findPeriodTypeByConcept(xbrlValueRole.getElementLabel()));
                conceptAspect.setConceptDataType(conceptInMemoryService.findTypeByConcept(xbrlValueRole.getElementLabel()));
                conceptAspect.setXsdType(conceptInMemoryService.findXsdTypeByConcept(conceptAspect.getAspectValue()));
                conceptAspect.setPattern(conceptInMemoryService.findPatternByConcept(conceptAspect.getAspectValue()));
                List<AspectData> aspectDatas = new ArrayList<>();
                aspectDatas.add(periodAspect);
                aspectDatas.addAll(dimensionAspects);
                aspectDatas.add(conceptAspect);
                AspectCellData aspectCellData = new AspectCellData(aspectDatas);
                aspectCellData.setCellValue(xbrlValueRole.getValue());
                // Built from the same three parts as the footnote map keys; a value with no
                // footnotes gets 0.
                XbrlValueId xbrlValueId = new XbrlValueId(conceptAspect.getAspectValue(), xbrlValueRole.getXbrlReportId(), xbrlValueRole.getXbrlContextId());
                Integer footnoteCount = footnoteCountMap.getOrDefault(xbrlValueId, 0);
                aspectCellData.setFootnoteCount(footnoteCount);
                // Adds default members for role dimensions the value lacks, so a value stored
                // without a defaulted dimension still lines up with the role's columns.
                fillDimensionsDefaultMembers(dimensionKeys, aspectCellData);
                aspectCellData.setUnitId(xbrlValueRole.getXbrlUnit());
                aspectCellData.setDecimals(Optional.ofNullable(xbrlValueRole.getDecimals()).map(Object::toString).orElse(null));
                aspectCellData.setPrecision(Optional.ofNullable(xbrlValueRole.getPrecision()).map(Object::toString).orElse(null));
                return aspectCellData;
            }).filter(x -> {
                List<AspectData> aspectDataList = x.getAspectDataList();
                List<String> openDimensions = new ArrayList<>(presentationDefinitionRole.getOpenDimensions());
                List<AspectData> left = aspectDataList.stream().filter(aspectData -> {
                    switch (aspectData.getType()) {
                        case DIMENSION: {
                            List<String> leftOpenDimensions = openDimensions.stream().filter(dimension -> !dimension.equals(aspectData.getAspect())).collect(Collectors.toList());
                            openDimensions.clear();
                            openDimensions.addAll(leftOpenDimensions);
                            // With no role dimensions, any dimension aspect counts as outside, so
                            // such roles keep only values without dimensions.
                            if(presentationDefinitionRole.getDimensions() == null){
                                return true;
                            } else {
                                return presentationDefinitionRole.getDimensions().stream().noneMatch(pair -> pair.getLeft().equals(aspectData.getAspect()));
                            }
                        }
                        case CONCEPT: {
                            // Compares against the stored role's concepts, abstract ones included.
                            return presentationDefinitionRole.getConcepts().stream().noneMatch(pair -> pair.getLeft().equals(aspectData.getAspectValue()));
                        }
                        default:
                            return false;
                    }
                }).collect(Collectors.toList());

                return left.isEmpty() && openDimensions.isEmpty();
            }).collect(Collectors.toList());

            // Remove inactive periods
            List<Pair<String, String>> ePeriodList = new ArrayList<>();
            List<XbrlPeriod> xbrlPeriods = xbrlReportService.findPdReportRolePeriodList(presentationDefinitionRole.getSystemId());
            // Removes items whose period aspect value equals the aspect value built from any
            // inactive period of the role.
            xbrlPeriods.stream().filter(xbrlPeriod -> !xbrlPeriod.getActive()).forEach(xbrlPeriod -> {
                AspectData aspectData = xbrlPeriod.toPeriodDates().buildAspectData();
                aspectCellDataList.removeIf(aspectCellData -> aspectCellData.getPeriodAspect().getAspectValue().equals(aspectData.getAspectValue()));
            });

            return aspectCellDataList;
        }
        return null;
    }

    /**
     * Adds an explicit-member dimension aspect carrying the default member only for role
     * dimensions that have a default and are missing from the cell.
     */
    private void fillDimensionsDefaultMembers(List<String> dimensionKeys, AspectCellData aspectCellData) {
        dimensionKeys.forEach(dimensionKey -> {
            if (!aspectCellData.hasDimension(dimensionKey) && dimensionsDefaultService.getDimensionsDefault().containsKey(dimensionKey)) {
                AspectData dimensionDefaultAspect = new AspectData();
                dimensionDefaultAspect.setType(AspectType.DIMENSION);
                dimensionDefaultAspect.setDimensionType(DimensionType.EXPLICIT_MEMBER);
                dimensionDefaultAspect.setAspect(dimensionKey);
                dimensionDefaultAspect.setAspectValue(dimensionsDefaultService.getDimensionsDefault().get(dimensionKey));
                aspectCellData.getAspectDataList().add(dimensionDefaultAspect);
            }
        });
    }

    /**
     * The result is the concept's roles intersected with the roles of each "dimension:member" key.
     * Keys with no entry are filtered out and do not narrow the result. For example, concept roles
     * {R1, R2} and one key with roles {R2, R3} give {R2}. With no matching key, the concept's own
     * live set from conceptRoleMap is returned.
     */
    public Set<String> getRolesForConceptAndDimensions(String concept, List<XbrlContextDimension> xbrlContextDimensions) {
        if (presentationDefinitionData == null) {
            return new HashSet<>();
        }
        Set<String> rolesConcept = presentationDefinitionData.getConceptRoleMap().get(concept);
        if (rolesConcept == null) {
            return new HashSet<>();
        }
        List<String> dimensions = xbrlContextDimensions.stream().map(xbrlContextDimension -> xbrlContextDimension.getDimension() + ":" + xbrlContextDimension.getMember()).collect(Collectors.toList());
        List<Set<String>> dimensionSets = dimensions.stream().map(d -> presentationDefinitionData.getDimintRoleMap().get(d)).collect(Collectors.toList());
        // SetUtils.intersection returns an unmodifiable view, and reduce chains these views
        // pairwise across all found sets.
        Optional<Set<String>> dimensionsIntersection = dimensionSets.stream().filter(CollectionUtils::isNotEmpty).reduce((strings, strings2) -> SetUtils.intersection(strings, strings2));

        Set<String> intersection;

        if (dimensionsIntersection.isPresent()) {
            intersection = SetUtils.intersection(rolesConcept, dimensionsIntersection.get());
        } else {
            intersection = rolesConcept;
        }

        log.debug("intersection " + intersection);
        if (intersection.size() == 0) {
            log.error("ERROR: Role not found!, concept {} dimensions {}", concept, dimensions.stream().collect(Collectors.joining(", ")));
        }

        return intersection;
    }

    /**
     * Links a saved value to every role that matches its concept and dimensions. The value is
     * re-read by id, and each link gets the id md5(roleSystemId + " " + guid), so the same value
     * and role always give the same id. A failed save is logged and the loop moves on to the next
     * role.
     */
    public void savePresentationDefinitionRolesData(XbrlReport xbrlReport, XbrlValue savedXbrlValue, AspectCellData aspectCellData) {
        XbrlValue xbrlValue = xbrlValueRepository.findById(savedXbrlValue.getXbrlValueId()).orElse(null);
        Map<String, String> dimensionsDefault = dimensionsDefaultService.getDimensionsDefault();
        if (dimensionsDefault == null) {
            dimensionsDefault = new HashMap<>();
        }

        // Dimensions are taken from the edited aspect data
        AspectData concept = aspectCellData.getConcept();
        List<AspectData> aspectDimensions = aspectCellData.getDimensions();
        List<XbrlContextDimension> dimensions = XbrlContextDimension.buildFromAspectDataList(aspectDimensions);

        // Remove duplicates
        dimensions = XbrlContextDimension.removeDuplicates(dimensions);

        Map<String, String> finalDimensionsDefault = dimensionsDefault;


        Set<String> roles = getRolesForConceptAndDimensions(concept.getAspectValue(), dimensions);
        for (String roleSystemId : roles) {
            XbrlValueRole xbrlValueRole = new XbrlValueRole();
            String id = DigestUtils.md5Hex(roleSystemId + " " + xbrlValue.getGuid());
            xbrlValueRole.setId(id);
            xbrlValueRole.setRoleSystemId(roleSystemId);
            xbrlValueRole.setXbrlValue(xbrlValue);
            xbrlValueRole.setGuid(xbrlValue.getGuid());
            try {
                XbrlValueRole saved = xbrlValueRoleRepository.save(xbrlValueRole);
                log.debug("saved XbrlValueRole " + saved);
            } catch (Exception e) {
                try {
                    log.error("Can't save XbrlValueRole");
                    log.error("Can't save XbrlValueRole: " + xbrlValueRole);
                } catch (Exception e1) {
                    log.error("Cant't log xbrlValueRole");
                    log.error(ExceptionUtils.getStackTrace(e1));
                }
                log.error(ExceptionUtils.getStackTrace(e));
            }
        }

    }

    public PresentationDefinitionData getPresentationDefinitionData() {
        return presentationDefinitionData;
    }


    /**
     * Produces md5(concept) + " " + md5(concept + " " + dimensionHash). For concept "c" and hash
     * "h" that is md5("c") + " " + md5("c h"), the form used both when recording cell flags and in
     * isEditable.
     */
    private String generateConceptDimensionHash(String concept, String dimensionHash) {
        final String DIVIDER = " ";
        return DigestUtils.md5Hex(concept) + DIVIDER + DigestUtils.md5Hex(concept + DIVIDER + dimensionHash.toString());
    }



    public Map<String, String> getConceptLabels() {
        return conceptLabels;
    }

    public Map<String, String> getConceptNameLabelMap() {
        return conceptNameLabelMap;
    }

    public Map<String, String> getDimintLabels(){
        return dimintLabels;
    }

    public Map<String, Map<String, String>> getMemintLabels(){
        return memintLabels;
    }

    /**
     * Each dimension becomes "label -> member", joined with "; ". For example, Region with member
     * North gives "Region -> North". A blank dimension label falls back to the dimension name. An
     * explicit member without a stored label is printed as "null" by String.format. Typed members
     * show their domain value.
     */
    public String buildDimensionsLabel(List<XbrlContextDimension> xbrlContextDimensions){
        return xbrlContextDimensions.stream().map(xbrlContextDimension -> {
            String dimintLabel = getDimintLabels().get(xbrlContextDimension.getDimension());
            if(StringUtils.isBlank(dimintLabel)){
                dimintLabel = xbrlContextDimension.getDimension();
            }

            if(xbrlContextDimension.getDimensionType().equals(DimensionType.EXPLICIT_MEMBER)){
                String member = xbrlContextDimension.getMember();
                String memberLabel = getMemintLabels()
                        .getOrDefault(xbrlContextDimension.getDimension(), new HashMap<>())
                        .get(member);

                return  String.format("%s -> %s", dimintLabel, memberLabel);
            }

            if(xbrlContextDimension.getDimensionType().equals(DimensionType.TYPED_MEMBER)){
                return  String.format("%s -> %s", dimintLabel, xbrlContextDimension.getDomainValue());
            }
            return null;
        }).collect(Collectors.joining("; "));
    }


    /**
     * Expects a role already enriched by getPresentationDefinitionRole, since periods are iterated
     * in getYLevels. Steps run in order: load values, reorder dimensions, build and count column
     * headers, hash leaves, build rows, then raise the stored limit to the column count and to
     * columns times rows. For example, dimensions with 2 and 3 members give 2 + 2×3 = 8 header
     * nodes; 2 periods and 5 concepts give 10 rows, so 80 is checked.
     */
    @Transactional(value = "cacheTransactionManager")
    public StructuredViewUIModel getStructuredViewUIModel(PresentationDefinitionRole definitionRole, List<String> direction) {
        List<Pair<String, String>> dimensions = definitionRole.getDimensions() != null ? definitionRole.getDimensions() : new LinkedList<>();
        Map<String, List<Pair<String, PresentationDefinitionRoleMember>>> members = definitionRole.getMembers() != null ? definitionRole.getMembers() : new HashMap<>();
        List<AspectCellData> roleListItems = getRoleListItems(definitionRole.getCode());

        if (CollectionUtils.isNotEmpty(direction)) {
            dimensions = getSortedDimensions(dimensions, direction);
        }

        StructuredViewUIModel model = new StructuredViewUIModel();
        MutableInt countCols = new MutableInt();
        // countCols counts every header node at every level, not only leaves.
        List<ColumnHeader> columns = getColumns(dimensions, members, 0, countCols);
        updateMaxStructuredViewSize(countCols.getValue());
        generateHashToLeafs(columns, new LinkedList<>());
        model.setColumnList(columns);
        MutableInt countRows = new MutableInt();
        model.setYLevelList(getYLevels(definitionRole, countRows, columns));

        int allSize = countCols.getValue() * countRows.getValue();
        updateMaxStructuredViewSize(allSize);

        model.setValues(getValues(roleListItems, members, definitionRole));
        model.setDimensions(dimensions);
        model.setMembers(members);
        model.setConcepts(definitionRole.getConcepts());
        model.setPeriods(definitionRole.getPeriods());
        model.setXsdTypes(definitionRole.getXsdTypes());
        model.setPatterns(definitionRole.getPatterns());
        Map<String, String> domains = new HashMap<>();
        Map<String, Long> ids = new HashMap<>();

        if (dimensions != null) {
            dimensions.forEach(d -> {
                String dimint = d.getKey();
                domains.put(d.getKey(), conceptInMemoryService.findDomainByDimension(dimint));
                List<FilterOpenAxis> filters = filterOpenAxisRepository.findAllBySystemId(dimint);
                if (CollectionUtils.isNotEmpty(filters)) {
                    ids.put(d.getKey(), filters.get(0).getId());
                }
            });
        }

        model.setDomains(domains);
        model.setFilterIds(ids);
        model.setDimensionsAxisType(definitionRole.getDimensionsAxisType());
        model.setConceptDataTypes(definitionRole.getConceptDataTypes());
        model.setConceptPeriodTypes(definitionRole.getConceptPeriodTypes());

        return model;
    }

    /**
     * Repeats the column counting of getStructuredViewUIModel without rows and throws when that
     * count is above the stored limit; dontCheck skips the check. Only columns are compared here,
     * while the view itself also raises the limit for columns times rows.
     */
    public void checkMaxStructuredViewSize(PresentationDefinitionRole definitionRole, List<String> direction, boolean dontCheck) throws StructuredViewSizeTooMuchException {
        if (dontCheck) return;

        List<Pair<String, String>> dimensions = definitionRole.getDimensions() != null ? definitionRole.getDimensions() : new LinkedList<>();
        Map<String, List<Pair<String, PresentationDefinitionRoleMember>>> members = definitionRole.getMembers() != null ? definitionRole.getMembers() : new HashMap<>();

        if (CollectionUtils.isNotEmpty(direction)) {
            dimensions = getSortedDimensions(dimensions, direction);
        }

        MutableInt countCols = new MutableInt();
        getColumns(dimensions, members, 0, countCols);

        if (countCols.getValue() > getMaxStructuredViewSize()) {
            log.info("Increase max cells count request was sent");
            throw new StructuredViewSizeTooMuchException();
        }
    }

    /**
     * The limit only grows: a size equal to or above the current value is saved. With a limit of
     * 1000, a size of 1200 stores 1200, so a later check on that view passes.
     */
    @Transactional
    public void updateMaxStructuredViewSize(int size) {
        int maxStructuredViewSize = getMaxStructuredViewSize();
        if (size >= maxStructuredViewSize) {
            saveMaxStructuredViewSize(String.valueOf(size));
        }
    }

    /**
     * The result follows the order of direction, matching case-insensitively. Dimensions not named
     * in direction are dropped, and names with no matching dimension are ignored. Dimensions [A,
     * B, C] with direction ["c", "a"] give [C, A].
     */
    private List<Pair<String, String>> getSortedDimensions(List<Pair<String, String>> dimensions, List<String> direction) {
        List<Pair<String, String>> result = new LinkedList<>();
        direction.forEach(item -> {
            dimensions.stream()
                    .filter(dim -> dim.getKey().equalsIgnoreCase(item))
                    .findFirst()
                    .ifPresent(result::add);
        });
        return result;
    }

    /**
     * Skips items with an empty value or with no period or concept aspect, and uses the first of
     * each. dimensionMembers maps each member code to the member's value string taken from the
     * role's member list.
     */
    private List<StructuredViewValue> getValues(List<AspectCellData> roleListItems, Map<String, List<Pair<String, PresentationDefinitionRoleMember>>> members, PresentationDefinitionRole presentationDefinitionRole) {
        List<StructuredViewValue> values = new LinkedList<>();
        for (AspectCellData item : roleListItems) {
            String cellValue = item.getCellValue();
            if (StringUtils.isEmpty(cellValue)) continue;

            Map<AspectType, List<AspectData>> aspectMap = item.getAspectDataList().stream().collect(Collectors.groupingBy(AspectData::getType));

            if (aspectMap.get(AspectType.PERIOD) == null || aspectMap.get(AspectType.CONCEPT) == null) continue;

            if (aspectMap.get(AspectType.DIMENSION) != null) {
                HashMap<String, String> dimensionMembers = new HashMap<>();
                for (AspectData dimension : aspectMap.get(AspectType.DIMENSION)) {
                    String aspectValue = dimension.getAspectValue();
                    Optional<Pair<String, PresentationDefinitionRoleMember>> matchingMember = members.get(dimension.getAspect()).stream().filter(x -> x.getLeft().equals(aspectValue)).findFirst();
                    matchingMember.ifPresent(member -> {
                        dimensionMembers.put(aspectValue, member.getRight().getValue());
                    });
                }

                values.add(new StructuredViewValue(cellValue, dimensionMembers, aspectMap.get(AspectType.DIMENSION), aspectMap.get(AspectType.PERIOD).get(0), aspectMap.get(AspectType.CONCEPT).get(0), item));
            } else {
                values.add(new StructuredViewValue(cellValue, null, null, aspectMap.get(AspectType.PERIOD).get(0), aspectMap.get(AspectType.CONCEPT).get(0), item));
            }
        }
        return values;
    }

    /**
     * One level per period, each holding one child per concept in DimConcept order, so rows count
     * periods times concepts. A child's hash is md5(period key + concept name). A period level is
     * hashed itself only when there are no columns.
     */
    private List<YLevel> getYLevels(PresentationDefinitionRole definitionRole, MutableInt count, List<ColumnHeader> columns) {
        List<YLevel> result = new LinkedList<>();
        // Reads the concept objects by systemId, abstract ones included; those are marked through
        // setAbstractNode rather than removed.
        List<Pair<String, DimConcept>> reorderConcepts = presentationDefinitionData.getConceptObjsByRoleMap().get(definitionRole.getSystemId()).stream().sorted((o1, o2) -> o1.getRight().getOrder().compareTo(o2.getRight().getOrder())).collect(Collectors.toList());

        List<Pair<String, String>> periods = definitionRole.getPeriods();
        periods.forEach(p -> {
            List<YLevel> conceptList = new LinkedList<>();
            YLevel yLevel = createYLevel(p.getValue(), p.getKey());
            for (Pair<String, DimConcept> pair : reorderConcepts) {
                DimConcept concept = pair.getRight();
                YLevel level = createYLevel(concept.getLabel(), concept.getName());
                count.increment();
                level.setHash(DigestUtils.md5Hex(p.getKey() + concept.getName()));
                level.setAbstractNode(definitionRole.getAbstractConcepts().contains(concept.getName()));
                conceptList.add(level);
            }
            yLevel.setYLevelList(conceptList);
            if (CollectionUtils.isEmpty(columns)) {
                yLevel.setHash(DigestUtils.md5Hex(p.getKey()));
            }
            result.add(yLevel);
        });

        return result;
    }

    /**
     * Splits concepts into groups, each closed by an abstract concept, then outputs the groups
     * that pass ConceptGroup.hasOnlyAbstractConcept before the rest. The order inside each group
     * and among groups of the same kind is kept.
     */
    private List<Pair<String, String>> reorderConcepts(List<Pair<String, String>> concepts, List<String> abstractConcepts) {
        List<Pair<String, String>> result = new LinkedList<>();
        List<ConceptGroup> conceptGroups = new LinkedList<>();
        ConceptGroup conceptGroup = new ConceptGroup(abstractConcepts);

        for (Pair<String, String> concept : concepts) {
            conceptGroup.add(concept);

            if (abstractConcepts.contains(concept.getKey())) {
                // close the group and start a new one
                conceptGroups.add(conceptGroup);
                conceptGroup = new ConceptGroup(abstractConcepts);
            }
        }

        // sort
        conceptGroups.stream().filter(ConceptGroup.hasOnlyAbstractConcept).forEach(group -> result.addAll(group.toList()));
        conceptGroups.stream().filter(ConceptGroup.hasOnlyAbstractConcept.negate()).forEach(group -> result.addAll(group.toList()));
        return result;
    }

    private YLevel createYLevel(String title, String period) {
        YLevel yLevel = new YLevel();
        yLevel.setTitle(title);
        yLevel.setPeriod(period);
        return yLevel;
    }

    /**
     * Builds the header tree recursively: at a given level there is one header per member of that
     * dimension, each holding the headers of the next dimension. A dimension without members
     * yields no headers, so its parents become leaves and the dimensions after it are not reached
     * on that branch.
     */
    private List<ColumnHeader> getColumns(List<Pair<String, String>> dimensions, Map<String, List<Pair<String, PresentationDefinitionRoleMember>>> members, int dimensionLevel, MutableInt count) {

        List<ColumnHeader> result = new LinkedList<>();
        if (dimensions.size() > dimensionLevel) {
            // Post-increment: this level reads the current index, and the children use the next
            // one.
            Pair<String, String> dimension = dimensions.get(dimensionLevel++);

            List<Pair<String, PresentationDefinitionRoleMember>> membersForDimension = members.get(dimension.getKey());
            if (!CollectionUtils.isEmpty(membersForDimension)) {

                for (Pair<String, PresentationDefinitionRoleMember> memberPair : membersForDimension) {
                    ColumnHeader column = createColumn(dimension, memberPair.getValue());
                    count.increment();
                    if (dimensionLevel < dimensions.size()) {
                        column.setColumnList(getColumns(dimensions, members, dimensionLevel, count));
                    }
                    result.add(column);
                }
            }
        }
        return result;
    }

    // generate hash to filter value items to leafs
    // When generating hash sort data fields, concatenate them and hash the result
    private void generateHashToLeafs(List<ColumnHeader> columns, List<String> dimensions) {
        for (ColumnHeader columnHeader : columns) {
            // Copies the path so that siblings do not share one list; the sort in
            // generateMd5FromList then only affects this copy.
            List<String> dimensionsForParent = new LinkedList<>(dimensions);
            dimensionsForParent.add(columnHeader.getDataField());
            if (CollectionUtils.isEmpty(columnHeader.getColumnList())) {
                columnHeader.setHash(generateMd5FromList(dimensionsForParent));
            } else {
                generateHashToLeafs(columnHeader.getColumnList(), dimensionsForParent);
            }
        }
    }

    private String generateMd5FromList(List<String> dimensions) {
        dimensions.sort(String::compareTo);
        return DigestUtils.md5Hex(String.join("", dimensions));
    }

    private ColumnHeader createColumn(Pair<String, String> dimension, PresentationDefinitionRoleMember member) {
        return createColumn(dimension.getKey(), dimension.getValue(), member.getValue());
    }

    /**
     * Caption joins label and member with "-", while dataField concatenates key and member with no
     * separator, e.g. "d:Axis" and "North" give "d:AxisNorth".
     */
    private ColumnHeader createColumn(String key, String value, String memberValue) {
        ColumnHeader columnHeader = new ColumnHeader();

        columnHeader.setCaption(String.format("%s-%s", value, memberValue));
        columnHeader.setDataField(String.format("%s%s", key, memberValue));
        columnHeader.setDimension(key);

        return columnHeader;
    }

    /**
     * get max cells count for structured view for showing wisely
     *
     * @return integer value
     */
    @Transactional
    public int getMaxStructuredViewSize() {
        // Uses the stored parameter when present and parses it as an int; otherwise it falls back
        // to the configured limit.
        return Optional.ofNullable(parameterService.getParameter(ParameterName.MAX_STRUCTURED_VIEW_SIZE))
                .map(p -> Integer.parseInt(p.getValue())).orElse(ppedProperties.getLimits().getMaxStructuredViewSize());
    }

    /**
     * save max cells count for structured view for showing wisely
     *
     * @param maxStructuredViewSize - max cells count
     */
    @Transactional
    public void saveMaxStructuredViewSize(String maxStructuredViewSize) {
        // StringUtils.isNumeric accepts only digits, so values with a sign or decimal point are
        // ignored without error.
        if (StringUtils.isNumeric(maxStructuredViewSize)) {
            parameterService.saveParameter(ParameterName.MAX_STRUCTURED_VIEW_SIZE, maxStructuredViewSize, ParameterType.INTEGER);
        }
    }
}
