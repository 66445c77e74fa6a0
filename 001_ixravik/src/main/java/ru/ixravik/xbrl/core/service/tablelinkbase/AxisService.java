/*
 * Expands a report role's table layout into concrete row, column and filter members drawn from
 * XBRL context dimensions, and records them on the role as aspect node members. The
 * processContexts entry points parse each context's scenario, add the structure's default members,
 * group dimension records by name and open axes by system id, then hand off to
 * fillAspectNodeMembers. That method expands X and Y through fillDynamicData, keeping only member
 * combinations that some context holds together, and grafts default members on. It then expands Z
 * as a cartesian product, appends periods, asks AxisServiceCalculation which node ids carry facts,
 * and creates members for those. hierarchyMap and the counters are instance state that each run
 * resets.
 */
package ru.ixravik.xbrl.core.service.tablelinkbase;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.Stack;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

import ru.ixravik.xbrl.core.model.XbrlDimension;
import ru.ixravik.xbrl.core.model.XbrlPeriod;
import ru.ixravik.xbrl.core.model.XbrlReportRole;
import ru.ixravik.xbrl.core.model.filter.FilterViewType;
import ru.ixravik.xbrl.core.model.pkg.XbrlPackage;
import ru.ixravik.xbrl.core.model.tableLinkBase.AspectNodeMember;
import ru.ixravik.xbrl.core.model.tableLinkBase.AxisMemberHierarchy;
import ru.ixravik.xbrl.core.model.tableLinkBase.FilterAxis;
import ru.ixravik.xbrl.core.model.tableLinkBase.FilterClosedAxis;
import ru.ixravik.xbrl.core.model.tableLinkBase.FilterClosedAxisValue;
import ru.ixravik.xbrl.core.model.tableLinkBase.FilterOpenAxis;
import ru.ixravik.xbrl.core.model.tableLinkBase.FilterOpenAxisValue;
import ru.ixravik.xbrl.core.model.tableLinkBase.NodeType;
import ru.ixravik.xbrl.core.model.tableLinkBase.TableLinkBaseStructure;
import ru.ixravik.xbrl.core.model.tableLinkBase.XbrlRoleDimension;
import ru.ixravik.xbrl.core.model.xbrl_content.XbrlContext;
import ru.ixravik.xbrl.core.model.xbrl_content.XbrlContextDimension;
import ru.ixravik.xbrl.core.model.xbrl_content.XbrlContextDimensionFilter;
import ru.ixravik.xbrl.core.repository.XbrlContextRepository;
import ru.ixravik.xbrl.core.repository.XbrlDimensionRepository;
import ru.ixravik.xbrl.core.repository.XbrlValueRepository;
import ru.ixravik.xbrl.core.service.TableLinkBaseDynamicStructureService;
import ru.ixravik.xbrl.core.service.XbrlContectValueDTO;
import ru.ixravik.xbrl.core.service.XbrlDimensionService;
import ru.ixravik.xbrl.core.service.XbrlPackageService;
import ru.ixravik.xbrl.core.service.import_export.PeriodDates;
import ru.ixravik.xbrl.core.service.internal.XbrlFilterOpenAxisMemberService;
import ru.ixravik.xbrl.core.service.internal.XbrlFilterOpenAxisService;
import ru.ixravik.xbrl.core.service.internal.XbrlReportCrudService;
import ru.ixravik.xbrl.core.service.presentation_definition.InactiveMembersService;
import ru.ixravik.xbrl.core.utils.LabelUtils;
import ru.ixravik.xbrl.core.utils.LispStyleUtil;
import ru.ixravik.xbrl.core.utils.MathUtils;
import ru.ixravik.xbrl.core.xbrl.import_export.edit.AspectData;
import ru.ixravik.xbrl.core.xbrl.import_export.enums.AspectType;
import ru.ixravik.xbrl.core.xbrl.import_export.enums.DimensionType;
import ru.ixravik.xbrl.core.xbrl.import_export.scenario.XbrlContextScenarioParser;

/**
 * Single Spring bean: the non-final fields below keep their values between calls, and
 * fillAspectNodeMembers resets or replaces them at the start of each role's run, so their contents
 * describe only the most recent run.
 */
@Service
public class AxisService {

    private static final Logger log = LoggerFactory.getLogger(AxisService.class);

    @Autowired
    private XbrlFilterOpenAxisService xbrlFilterOpenAxisService;

    @Autowired
    private XbrlValueRepository xbrlValueRepository;

    @Autowired
    private XbrlFilterOpenAxisMemberService xbrlFilterOpenAxisMemberService;

    @Autowired
    private XbrlReportCrudService xbrlReportCrudService;

    @Autowired
    private XbrlDimensionRepository xbrlDimensionRepository;

    @Autowired
    private XbrlDimensionService xbrlDimensionService;

    @Autowired
    private InactiveMembersService inactiveMembersService;

    @Autowired
    private XbrlContextRepository xbrlContextRepository;

    @Autowired
    private XbrlPackageService xbrlPackageService;


    @Autowired
    private TableLinkBaseDynamicStructureService tableLinkBaseDynamicStructureService;


    @Autowired
    private AxisServiceCalculation axisServiceCalculation;

    /**
     * Aspect name given to the period aspect data that fillDates attaches to each generated period
     * node.
     */
    private static final String PERIOD = "period";

    /**
     * X, Y and Z are the accepted values of the structure's period axis; any other non-blank value
     * falls back to the X axis in fillDates.
     */
    private static final String X = "x";

    private static final String Y = "y";

    private static final String Z = "z";

    /**
     * Marker placed as the only entry of the structure's period set when periods come from a
     * period axis or a period type parameter instead of the package period list.
     */
    public static final String GENERATED = "EMPTY_AXIS";

    /**
     * Set to zero before members are created and again in calculateAspectNodeMembers, then written
     * to the trace log after X and Y member creation.
     */
    private Long nodeTypeErrorCounter = 0L;

    /**
     * Replaced with an empty map at the start of every fillAspectNodeMembers run, together with
     * the calculation helper's concept cache.
     */
    private Map<String, List<XbrlContectValueDTO>> cachedConcepts = new HashMap<>();

    /**
     * Set to zero before the X and before the Y expansion and written to the trace log after each;
     * it is public so callers can read the last value.
     */
    public long isContextPathExistTimer = 0l;

    /**
     * Reset before member creation and written to the trace log after the X and Y members are
     * created.
     */
    public long createMemberCounter = 0;
    public long createMemberExplicitCounter = 0;

    /**
     * Incremented by createMembersForZ once for each open axis member it saves.
     */
    public long createMemberZCounter = 0;

    /**
     * Index from node id to the expanded rule node copy, filled by fillDynamicData only when the
     * default pass found default members. mergeDefaultMemberHierarchy looks parents up here, so it
     * is cleared before each axis expansion to keep X ids out of the Y merge.
     */
    private Map<String, AxisMemberHierarchy> hierarchyMap = new HashMap<>();


    /**
     * Links every typed dimension to the role through an open filter axis. For each aspect the
     * first stored axis with that system id is reused; only when none exists is a new axis built
     * from the aspect's label, id and domain and saved. A TYPED_MEMBER role dimension is then
     * attached to the axis, which is saved again. The saved axes are returned in the iteration
     * order of the input set, one per element even when two elements share an aspect.
     */
    public List<FilterOpenAxis> addTypedAxisToRole(Set<AspectData> typedDimensions, XbrlReportRole xbrlReportRole) {
        List<FilterOpenAxis> typedAxises = new ArrayList<>();

        for (AspectData typedDimension : typedDimensions) {
            List<FilterOpenAxis> defaultOpenAxis =
                    xbrlFilterOpenAxisService.findFilterOpenAxisBySystemId(typedDimension.getAspect());
            Optional<FilterOpenAxis> first = defaultOpenAxis.stream().findFirst();
            // orElseGet runs the builder only on an empty lookup, so an existing axis is never
            // overwritten with the aspect's label or domain, and a new axis is saved before the
            // role link points at it.
            FilterOpenAxis filterOpenAxis = first.orElseGet(() -> {
                FilterOpenAxis newFilterOpenAxis = new FilterOpenAxis();
                newFilterOpenAxis.setTitle(typedDimension.getLabel());
                newFilterOpenAxis.setSystemId(typedDimension.getAspect());
                newFilterOpenAxis.setDomain(typedDimension.getDomain());
                return xbrlFilterOpenAxisService.update(newFilterOpenAxis);
            });
            XbrlRoleDimension xbrlRoleDimension = new XbrlRoleDimension();
            xbrlRoleDimension.setFilterOpenAxis(filterOpenAxis);
            xbrlRoleDimension.setXbrlReportRole(xbrlReportRole);
            xbrlRoleDimension.setDimensionType(DimensionType.TYPED_MEMBER);
            // The role link is appended to the axis's own list and the axis is then passed to
            // update, whose result is what the method returns.
            filterOpenAxis.getXbrlRoleDimensionList().add(xbrlRoleDimension);
            typedAxises.add(xbrlFilterOpenAxisService.update(filterOpenAxis));
        }

        return typedAxises;
    }

    /**
     * Appends an EXPLICIT_MEMBER role dimension to the role for each aspect-node dimension that
     * the dimension service reports as explicit; any other dimension is skipped. Nothing is saved
     * here, so the caller has to persist the role afterwards.
     */
    public void addExplicitAxisToRole(TableLinkBaseStructure structure, XbrlReportRole xbrlReportRole) {
        Set<String> dimensionsOfAspectNodes = structure.getDimensionsOfAspectNodes();
        dimensionsOfAspectNodes
                .forEach(dimension -> {
                    boolean isExplicitDimension = xbrlDimensionService.isExplicitDimension(dimension);
                    if (isExplicitDimension) {
                        XbrlRoleDimension xbrlRoleDimension = new XbrlRoleDimension();
                        xbrlRoleDimension.setDimensionType(DimensionType.EXPLICIT_MEMBER);
                        xbrlRoleDimension.setDimension(dimension);
                        xbrlRoleDimension.setXbrlReportRole(xbrlReportRole);
                        xbrlReportRole.getXbrlRoleDimensionList().add(xbrlRoleDimension);
                    }
                });
    }

    /**
     * Turns each role dimension into a filter axis, keeping the input order. Typed dimensions
     * yield their stored open axis with each member's active flag set in place on that axis;
     * explicit ones yield a new closed axis filled from the role's dimension members and titled by
     * the first member's dimension label. A dimension with no members still yields a closed axis,
     * but with no title, system id or members.
     */
    public List<FilterAxis> fillFilterAxisList(String roleSystemId, List<XbrlRoleDimension> xbrlRoleDimensionList) {

        // Counting once lets the typed branch skip the per-member inactive lookup entirely when no
        // open member is inactive; in that case every open member is marked active.
        Long countInactiveOpenMember = inactiveMembersService.countInactiveOpenMember();
        List<FilterAxis> filterAxisList = xbrlRoleDimensionList.stream().map(d -> {
            if (d.getDimensionType() == DimensionType.TYPED_MEMBER) {
                FilterOpenAxis filterOpenAxis = d.getFilterOpenAxis();
                filterOpenAxis.getAxisMemberList().forEach(filterOpenAxisValue -> {
                    boolean isActive = true;
                    if (countInactiveOpenMember > 0) {
                        isActive = !inactiveMembersService.isInactiveOpenMember(roleSystemId,
                                filterOpenAxisValue.getId(), FilterViewType.TABLELINKBASE);
                    }

                    filterOpenAxisValue.setActive(isActive);
                });

                return filterOpenAxis;
            } else {
                FilterClosedAxis filterClosedAxis = new FilterClosedAxis();

                List<XbrlDimension> members = xbrlDimensionService.findMembers(roleSystemId, d.getDimension());

                if (!members.isEmpty()) {
                    filterClosedAxis.setTitle(members.get(0).getDimIntLabel());
                    filterClosedAxis.setSystemId(d.getDimension());

                    members.forEach(xbrlDimension -> {
                        FilterClosedAxisValue filterClosedAxisValue = new FilterClosedAxisValue();
                        filterClosedAxisValue.setValue(xbrlDimension.getMemIntLabel());
                        String memInt = xbrlDimension.getMemInt();
                        filterClosedAxisValue.setMember(memInt);
                        // Closed members get no such shortcut: each one is checked individually,
                        // keyed by role, dimension and member name.
                        boolean isActive = !inactiveMembersService.isInactiveClosedMember(roleSystemId, d.getDimension(),
                                memInt, FilterViewType.TABLELINKBASE);
                        filterClosedAxisValue.setActive(isActive);
                        filterClosedAxis.getAxisMemberList().add(filterClosedAxisValue);
                    });

                }

                return filterClosedAxis;
            }
        }).collect(Collectors.toList());
        return filterAxisList;
    }


    /**
     * Builds the concrete layout for one role and records its aspect node members. Requires that
     * every context in usedContext already carries its dimension list, as processContexts sets it,
     * and that cacheContextDimensions groups those records by dimension name. The steps share
     * hierarchyMap and the default node map, so their order matters: defaults before expansion,
     * merge after it, dates before calculation, calculation before member creation. The role is
     * saved at the end, and also after each X or Y member is added.
     */
    public void fillAspectNodeMembers(TableLinkBaseStructure structure,
                                      XbrlReportRole xbrlReportRole,
                                      Map<String, List<FilterOpenAxis>> filterOpenAxisMap,
                                      Map<String, List<XbrlContextDimension>> cacheContextDimensions,
                                      List<XbrlContext> usedContext,
                                      Boolean onlyWithData) throws ExecutionException, InterruptedException {
        // Очистка кэша значений для роли перед выполнением основных расчетов
        cachedConcepts = new HashMap<>();
        axisServiceCalculation.clearConceptCache();

        // The collected aspect nodes only decide whether any work is needed; with none on any axis
        // the method returns before touching the structure or saving the role.
        List<AxisMemberHierarchy> aspectNodes = new ArrayList<>();
        processAspectNodes(structure.getXAxis(), aspectNodes);
        processAspectNodes(structure.getYAxis(), aspectNodes);
        processAspectNodes(structure.getZAxis(), aspectNodes);

        if (aspectNodes.isEmpty())
            return;


        Long date = new java.util.Date().getTime();
        // Index from a dimension value to filters of the contexts that hold it: the typed domain
        // value or explicit member name is the key, without the dimension name. For example a
        // context with explicit Region=north and typed Code=42 lands in both the north and the 42
        // bucket. IsContextPathExist looks candidates up here by value alone and then checks
        // dimensions inside each filter.
        Map<String, Set<XbrlContextDimensionFilter>> contextsByTypedValues = new HashMap<>();
        for (XbrlContext c : usedContext) {
            for (XbrlContextDimension d : c.getXbrlContextDimensions()) {
                if (d.getDimensionType() == DimensionType.TYPED_MEMBER) {
                    Set<XbrlContextDimensionFilter> ctxs;
                    if (contextsByTypedValues.containsKey(d.getDomainValue())) {
                        ctxs = contextsByTypedValues.get(d.getDomainValue());
                    } else {
                        ctxs = new HashSet<>();
                        contextsByTypedValues.put(d.getDomainValue(), ctxs);
                    }
                    // A fresh filter is built for the context for every dimension it has, so a
                    // context with three dimensions builds three filters of the same content, one
                    // per bucket.
                    ctxs.add(initXbrlContextDimensionFilter(c));
                } else {
                    Set<XbrlContextDimensionFilter> ctxs;
                    if (contextsByTypedValues.containsKey(d.getMember())) {
                        ctxs = contextsByTypedValues.get(d.getMember());
                    } else {
                        ctxs = new HashSet<>();
                        contextsByTypedValues.put(d.getMember(), ctxs);
                    }
                    ctxs.add(initXbrlContextDimensionFilter(c));
                }
            }
        }
        Long dateEnd = new java.util.Date().getTime();
        log.trace("Prepare context map - {}ms", dateEnd - date);
        date = dateEnd;

        isContextPathExistTimer = 0l;
        // LinkedHashMap keeps default nodes in tree order, so mergeDefaultMemberHierarchy meets a
        // default parent before a default child hung beneath it. The default pass runs first
        // because its result decides whether the expansion fills hierarchyMap.
        Map<String, AxisMemberHierarchy> defaultHierarchyMap = new LinkedHashMap<>();
        fillDynamicDataForDefaultDimensions(
                structure.getXAxis(),
                filterOpenAxisMap,
                defaultHierarchyMap,
                new Stack<>(),
                new Stack<>(),
                null,
                structure);
        // Cleared so that only node ids from the X expansion can receive X default members.
        hierarchyMap.clear();
        // The expansion returns a list of copies of the axis root; LispStyleUtil.car reduces it to
        // the single node stored back as the new X axis.
        AxisMemberHierarchy xStructure = LispStyleUtil.car(
                fillDynamicData(
                        structure.getXAxis(),
                        filterOpenAxisMap,
                        cacheContextDimensions,
                        contextsByTypedValues,
                        new Stack<>(),
                        new Stack<>(),
                        null,
                        !CollectionUtils.isEmpty(defaultHierarchyMap)
                )
        );
        // Grafts the default member nodes onto their parents in the freshly expanded X tree before
        // it replaces the original axis.
        mergeDefaultMemberHierarchy(hierarchyMap, defaultHierarchyMap);

        structure.setXAxis(xStructure);

        // The same map object is reused for Y, so it is emptied first; otherwise X defaults could
        // be grafted into the Y tree wherever ids match.
        defaultHierarchyMap.clear();
        fillDynamicDataForDefaultDimensions(
                structure.getYAxis(),
                filterOpenAxisMap,
                defaultHierarchyMap,
                new Stack<>(),
                new Stack<>(),
                null,
                structure);
        hierarchyMap.clear();
        log.trace("Is Context Path Exist Timer X - {} ms", isContextPathExistTimer);
        isContextPathExistTimer = 0l;
        AxisMemberHierarchy yStructure = LispStyleUtil.car(
                fillDynamicData(
                        structure.getYAxis(),
                        filterOpenAxisMap,
                        cacheContextDimensions,
                        contextsByTypedValues,
                        new Stack<>(),
                        new Stack<>(),
                        null,
                        !CollectionUtils.isEmpty(defaultHierarchyMap)
                )
        );

        log.trace("Is Context Path Exist Timer Y - {} ms", isContextPathExistTimer);

        dateEnd = new java.util.Date().getTime();
        log.trace("Fill dynamic data - {}ms", dateEnd - date);

        mergeDefaultMemberHierarchy(hierarchyMap, defaultHierarchyMap);
        structure.setYAxis(yStructure);
        hierarchyMap.clear();
        defaultHierarchyMap.clear();

        // Z is expanded differently: createFilledAxis takes every combination of cached values
        // without checking that a context holds them together, and gives the new nodes random ids,
        // so Z ids differ from run to run.
        structure.setZAxis(
                LispStyleUtil.car(
                        createFilledAxis(
                                structure.getZAxis(),
                                cacheContextDimensions
                        )
                )
        );

        // Periods are appended before the calculation so that generated period nodes are included
        // in the flattened paths it reads.
        fillDates(
                structure,
                xbrlReportRole);

        //Рассчитываем AspectNodeMember только для тех колонок/столбцов, что имеют фактическое значение
        Set<String> axisesHasValue = calculateAspectNodeMembers(structure);

        // Shared by both createMembersForAxis calls so an explicit dimension's members, once
        // loaded and non-null, are reused across the X and Y walks.
        HashMap<String, List<XbrlDimension>> cachedClosedMembers = new HashMap<>();
        // Вносим их в роль

        date = new java.util.Date().getTime();
        nodeTypeErrorCounter = 0l;
        createMemberCounter = 0;
        createMemberExplicitCounter = 0;
        createMemberZCounter = 0;
        // When no node id has a value, X and Y members are skipped entirely, even with
        // onlyWithData false; Z members below are created either way.
        if (!axisesHasValue.isEmpty()) {
            createMembersForAxis(
                    structure.getXAxis(),
                    null,
                    xbrlReportRole,
                    filterOpenAxisMap,
                    axisesHasValue,
                    cachedClosedMembers,
                    onlyWithData
            );
            createMembersForAxis(
                    structure.getYAxis(),
                    null,
                    xbrlReportRole,
                    filterOpenAxisMap,
                    axisesHasValue,
                    cachedClosedMembers,
                    onlyWithData
            );
        }
        log.trace("Created members typed {}", createMemberCounter);
        log.trace("Created members explicit {}", createMemberExplicitCounter);
        log.trace("Created members Z {}", createMemberZCounter);
        log.trace("Stream duration {}", nodeTypeErrorCounter);
        createMembersForZ(
                structure.getZAxis(),
                filterOpenAxisMap,
                xbrlReportRole,
                null);

        dateEnd = new java.util.Date().getTime();
        log.trace("Create members - {}ms", dateEnd - date);


        // Final save of the role with every member added during the run, including the Z members,
        // which are not saved individually.
        xbrlReportCrudService.updateXbrlReportRole(xbrlReportRole);
    }

    /**
     * Hangs each default member node under the expanded node whose id equals its recorded parent
     * id, and registers it under its own id so a later default whose parent is this default node
     * can find it. Entries whose parent id is absent from the tree are skipped. Does nothing when
     * either map is empty, which is the case whenever there are no defaults, since hierarchyMap is
     * then never filled. Parent lookups rely on both passes building ids the same way.
     */
    private void mergeDefaultMemberHierarchy(Map<String, AxisMemberHierarchy> hierarchyMap,
                                             Map<String, AxisMemberHierarchy> defaultHierarchyMap) {
        if (CollectionUtils.isEmpty(hierarchyMap) || CollectionUtils.isEmpty(defaultHierarchyMap))
            return;

        for (Map.Entry<String, AxisMemberHierarchy> defaultHierarchyEntry : defaultHierarchyMap.entrySet()) {
            String parentId = defaultHierarchyEntry.getKey();
            AxisMemberHierarchy axisMemberHierarchy = hierarchyMap.get(parentId);
            if (axisMemberHierarchy == null)
                continue;

            AxisMemberHierarchy defaultMemberHierarchy = defaultHierarchyEntry.getValue();
            axisMemberHierarchy.getAxisMemberHierarchyList().add(defaultMemberHierarchy);
            hierarchyMap.put(defaultMemberHierarchy.getId(), defaultMemberHierarchy);
        }
    }


    /**
     * Indexes one context's dimensions as dimension name to value to dimension record, with the
     * value taken from the typed domain value or the explicit member. IsContextPathExist walks
     * this index to test whether the context holds a given dimension with a given value. If the
     * same dimension and value occur twice, an error is logged and the later record replaces the
     * earlier one.
     */
    private XbrlContextDimensionFilter initXbrlContextDimensionFilter(XbrlContext xbrlContext) {
        XbrlContextDimensionFilter xbrlContextDimensionFilter = new XbrlContextDimensionFilter(xbrlContext);
        List<XbrlContextDimension> xbrlContextDimensions = xbrlContext.getXbrlContextDimensions();
        for (XbrlContextDimension xbrlContextDimension : xbrlContextDimensions) {
            String dimension = xbrlContextDimension.getDimension();
            String value;

            if (xbrlContextDimension.getDimensionType() == DimensionType.TYPED_MEMBER)
                value = xbrlContextDimension.getDomainValue();
            else
                value = xbrlContextDimension.getMember();

            Map<String, XbrlContextDimension> xbrlContextDimensionValueMap =
                    xbrlContextDimensionFilter.getXbrlContextDimensionByAspectMemberMap().computeIfAbsent(
                            dimension,
                            k -> new HashMap<>()
                    );

            if (xbrlContextDimensionValueMap.get(value) != null) {
                log.error(
                        "Error during building filter context. Context id {}, dimension {}, existing value {}",
                        xbrlContext.getXbrlContextIdContextId(),
                        dimension,
                        value
                );
            }

            xbrlContextDimensionValueMap.put(value, xbrlContextDimension);

        }

        return xbrlContextDimensionFilter;
    }

    /**
     * Walks the Z tree and makes sure every typed dimension value on a node exists as a member of
     * the first open axis stored for that dimension. Only values not yet on that axis produce a
     * saved member and an aspect node member, hashed by the parent node id with a random common
     * id; an existing value adds nothing. Explicit aspects are not handled. When a typed dimension
     * has no open axis, an error is logged and the method returns, leaving the rest of this node
     * and its whole subtree unprocessed.
     */
    private void createMembersForZ(AxisMemberHierarchy zAxis,
                                   Map<String, List<FilterOpenAxis>> filterOpenAxisMap,
                                   XbrlReportRole xbrlReportRole,
                                   AxisMemberHierarchy parentAxis) {

        List<AspectData> typedAspects = zAxis.getAspectDataList().stream()
                .filter(it -> it.getType() == AspectType.DIMENSION &&
                        it.getDimensionType() == DimensionType.TYPED_MEMBER)
                .collect(Collectors.toList());

        for (AspectData aspectData : typedAspects) {
            List<FilterOpenAxis> filterOpenAxisList = filterOpenAxisMap.get(aspectData.getAspect());
            if (!CollectionUtils.isEmpty(filterOpenAxisList)) {
                // Only the first open axis per system id is used; processContexts groups axes in
                // load order.
                FilterOpenAxis filterOpenAxis = filterOpenAxisList.iterator().next();
                Optional<FilterOpenAxisValue> firstMember = filterOpenAxis.getAxisMemberList().stream()
                        .filter(it -> it.getValue().equals(aspectData.getAspectValue())).findFirst();
                // A value already on the axis is skipped outright, so the same Z value repeated
                // under another parent records no second aspect node member.
                if (firstMember.isPresent())
                    continue;

                FilterOpenAxisValue newMember = new FilterOpenAxisValue();
                newMember.setFilterOpenAxis(filterOpenAxis);
                newMember.setValue(aspectData.getAspectValue());
                newMember = xbrlFilterOpenAxisMemberService.update(newMember);
                createMemberZCounter++;
                // Adding the saved member to the axis's in-memory list makes later nodes with the
                // same value take the skip branch above.
                filterOpenAxis.getAxisMemberList().add(newMember);
                AspectNodeMember aspectNodeMember = new AspectNodeMember();
                aspectNodeMember.setXbrlReportRole(xbrlReportRole);
                aspectNodeMember.setFilterOpenAxisValue(newMember);
                aspectNodeMember.setDimension(aspectData.getAspect());
                aspectNodeMember.setHash(parentAxis.getId());
                aspectNodeMember.setCommonId(UUID.randomUUID().toString());

                xbrlReportRole.getAspectNodeMembers().add(aspectNodeMember);
            } else {
                log.error("create Members For Z ERROR");
                return;
            }
        }

        for (AxisMemberHierarchy axisMemberHierarchy : zAxis.getAxisMemberHierarchyList()) {
            createMembersForZ(axisMemberHierarchy,
                    filterOpenAxisMap,
                    xbrlReportRole,
                    zAxis);
        }
    }

    /**
     * Depth-first walk over an expanded X or Y tree that records one member per qualifying aspect
     * node, taking the node's first DIMENSION aspect, its own id as common id and its parent's id
     * as hash. With onlyWithData false every aspect node qualifies; otherwise only those whose id
     * the calculation reported as having a value. Non-aspect nodes record nothing, but their
     * children are still visited.
     */
    private void createMembersForAxis(AxisMemberHierarchy axis,
                                      AxisMemberHierarchy parent,
                                      XbrlReportRole xbrlReportRole,
                                      Map<String, List<FilterOpenAxis>> filterOpenAxisMap,
                                      Set<String> axisesHasValue,
                                      HashMap<String, List<XbrlDimension>> cachedClosedMembers,
                                      Boolean onlyWithData) {
        if (axis.getNodeType() == NodeType.ASPECT &&
                (!onlyWithData || axisesHasValue.contains(axis.getId()))
        ) {

            Optional<AspectData> first =
                    axis.getAspectDataList().stream()
                            .filter(it -> it.getType() == AspectType.DIMENSION).findFirst();
            if (first.isPresent()) {
                AspectData aspectData = first.get();
                addOpenMemberToRole(aspectData,
                        axis.getId(),
                        parent.getId(),
                        xbrlReportRole,
                        filterOpenAxisMap, cachedClosedMembers);
            }

        }

        for (AxisMemberHierarchy axisMemberHierarchy : axis.getAxisMemberHierarchyList()) {
            createMembersForAxis(axisMemberHierarchy, axis, xbrlReportRole, filterOpenAxisMap,
                    axisesHasValue, cachedClosedMembers, onlyWithData);
        }
    }


    /**
     * Records one aspect node member for a node's dimension value. A typed value is resolved to a
     * member of the first open axis stored for the dimension, created and saved when missing; an
     * explicit value is stored with its member label. A member matching an existing one in role,
     * dimension, hash and value (the open member id or the explicit value) is not added again,
     * whatever its common id. Each member that is added triggers an immediate save of the role.
     */
    private void addOpenMemberToRole(AspectData aspectData,
                                     String commonId,
                                     String hash,
                                     XbrlReportRole xbrlReportRole,
                                     Map<String, List<FilterOpenAxis>> filterOpenAxisMap,
                                     HashMap<String, List<XbrlDimension>> cachedClosedMembers) {
        if (aspectData.getDimensionType() == DimensionType.TYPED_MEMBER) {

            List<FilterOpenAxis> filterOpenAxisList = filterOpenAxisMap.get(aspectData.getAspect());
            // Without a stored open axis for a typed dimension the member is dropped after logging
            // the role title.
            if (CollectionUtils.isEmpty(filterOpenAxisList)) {
                log.error("Error of addition open member to the role {}", xbrlReportRole.getTitle());
                return;
            }

            FilterOpenAxis filterOpenAxis = filterOpenAxisList.iterator().next();
            Optional<FilterOpenAxisValue> first = filterOpenAxis.getAxisMemberList().stream()
                    .filter(it -> it.getValue().equals(aspectData.getAspectValue())).findFirst();
            FilterOpenAxisValue target;
            if (first.isPresent()) {
                target = first.get();
            } else {
                target = new FilterOpenAxisValue();
                target.setFilterOpenAxis(filterOpenAxis);
                target.setValue(aspectData.getAspectValue());
                target = xbrlFilterOpenAxisMemberService.update(target);
                // The new member joins the axis's in-memory list so later calls with the same
                // value reuse it instead of saving a duplicate.
                filterOpenAxis.getAxisMemberList().add(target);
            }

            AspectNodeMember aspectNodeMember = new AspectNodeMember();
            aspectNodeMember.setXbrlReportRole(xbrlReportRole);
            aspectNodeMember.setFilterOpenAxisValue(target);
            aspectNodeMember.setDimension(aspectData.getAspect());
            aspectNodeMember.setHash(hash);
            aspectNodeMember.setCommonId(commonId);

            // An effectively final copy is needed because target is reassigned above and a lambda
            // can only capture effectively final locals.
            FilterOpenAxisValue finalTarget = target;
            Optional<AspectNodeMember> existing = xbrlReportRole.getAspectNodeMembers().stream()
                    .filter(exist ->
                            exist.getXbrlReportRole().equals(xbrlReportRole)
                                    && exist.getFilterOpenAxisValue() != null && exist.getFilterOpenAxisValue().getId().equals(finalTarget.getId())
                                    && exist.getDimension().equals(aspectData.getAspect())
                                    && exist.getHash().equals(hash)
                    ).findAny();
            if (!existing.isPresent()) {
                xbrlReportRole.getAspectNodeMembers().add(aspectNodeMember);
                xbrlReportCrudService.updateXbrlReportRole(xbrlReportRole);
            }
        } else {
            AspectNodeMember aspectNodeMember = new AspectNodeMember();
            aspectNodeMember.setXbrlReportRole(xbrlReportRole);
            // Members of an explicit dimension are loaded by dimension name and kept in the cache
            // shared by the X and Y walks.
            List<XbrlDimension> xbrlDimensions = cachedClosedMembers.get(aspectData.getAspect());
            if (xbrlDimensions == null) {
                xbrlDimensions = xbrlDimensionRepository.findAllByDimInt(aspectData.getAspect());
                cachedClosedMembers.put(aspectData.getAspect(), xbrlDimensions);
            }
            // The label falls back to the raw member name when the dimension has no loaded member
            // with that name.
            String label = aspectData.getAspectValue();
            if (xbrlDimensions != null) {
                Optional<XbrlDimension> targetMember =
                        xbrlDimensions.stream().filter(it -> it.getMemInt().equals(aspectData.getAspectValue())).findFirst();
                if (targetMember.isPresent())
                    label = targetMember.get().getMemIntLabel();
            }
            aspectNodeMember.setClosedMemberLabel(label);
            aspectNodeMember.setClosedMemberValue(aspectData.getAspectValue());
            aspectNodeMember.setDimension(aspectData.getAspect());
            aspectNodeMember.setHash(hash);
            aspectNodeMember.setCommonId(commonId);

            Optional<AspectNodeMember> existing = xbrlReportRole.getAspectNodeMembers().stream()
                    .filter(exist ->
                            exist.getXbrlReportRole().equals(xbrlReportRole)
                                    && exist.getClosedMemberValue() != null && exist.getClosedMemberValue().equals(aspectData.getAspectValue())
                                    && exist.getDimension().equals(aspectData.getAspect())
                                    && exist.getHash().equals(hash)
                    ).findAny();
            if (!existing.isPresent()) {
                xbrlReportRole.getAspectNodeMembers().add(aspectNodeMember);
                xbrlReportCrudService.updateXbrlReportRole(xbrlReportRole);
            }
        }
    }

    /**
     * Рассчитать аспекты
     */
    private Set<String> calculateAspectNodeMembers(TableLinkBaseStructure structure) throws ExecutionException, InterruptedException {

        // Collects the node ids the calculation found values for, across every Z branch and
        // top-level Y branch.
        Set<String> axisesHasValue = new HashSet<>();

        // Мапы название оси = список аспектов
        final Map<String, List<AspectData>> flatY = new HashMap<>();
        final Map<String, List<AspectData>> flatX = new HashMap<>();

        nodeTypeErrorCounter = 0l;
        Long date = new java.util.Date().getTime();
        // Each map goes from a flattened node key to the aspects accumulated along the path from
        // below the root down to that node.
        flattenAspectsWithFullKey(null, structure.getYAxis(), new ArrayList<>(), flatY);
        flattenAspectsWithFullKey(null, structure.getXAxis(), new ArrayList<>(), flatX);
        Long dateEnd = new java.util.Date().getTime();

        // These map the same keys to the list of keys on the path from the root to the node, so a
        // key can be traced back to the node ids above it.
        final Map<String, List<String>> flatYId = new HashMap<>();
        final Map<String, List<String>> flatXId = new HashMap<>();
        flattenIdsWithFullKey(null, structure.getYAxis(), new ArrayList<>(), flatYId);
        flattenIdsWithFullKey(null, structure.getXAxis(), new ArrayList<>(), flatXId);
        dateEnd = new java.util.Date().getTime();

        // Only the direct children of the Y root are iterated here; each is paired with every
        // direct child of the Z root.
        List<AxisMemberHierarchy> axisMemberHierarchyList = structure.getYAxis().getAxisMemberHierarchyList();
        // The helper's timer and counter are reset so the trace line below reports only this
        // role's database time.
        axisServiceCalculation.clearTimer();
        axisServiceCalculation.clearCounter();
        // Выполняем пересчет для каждой пары X,Y

        for (AxisMemberHierarchy zAxisMemberHierarchy : structure.getZAxis().getAxisMemberHierarchyList()) {
            // If the Z root has no children the loops never run, the result stays empty and no X
            // or Y members are created for the role.
            for (AxisMemberHierarchy yItem : axisMemberHierarchyList) {
                axisesHasValue.addAll(axisServiceCalculation.calculateByFactList(
                        yItem, flatX, flatY, zAxisMemberHierarchy.getAspectDataList(), structure.getDimensionsDefault(), flatXId, flatYId,
                        structure.getYAxis().getId()));
            }
        }
        dateEnd = new java.util.Date().getTime();
        log.trace("Calculate Aspect Node Members - {}s", dateEnd - date);
        log.trace("Длительность чтения из БД {} ms", axisServiceCalculation.getTimer());
        log.trace("Роль {}, количество hasValues {}", structure.getLabel(), axisesHasValue.size());
        return axisesHasValue;
    }


    /**
     * Expands an axis subtree into concrete nodes and returns the copies of the given node. A rule
     * node becomes one copy, keeping the id title but otherwise getting a random id, with a label
     * computed from its aspects. Any other node becomes one node per combination of cached values
     * of its dimension aspects. Each child subtree is expanded again for every produced node, so
     * every copy owns distinct child instances with their own random ids.
     */
    public List<AxisMemberHierarchy> createFilledAxis(AxisMemberHierarchy original, Map<String, List<XbrlContextDimension>> cacheContextDimensions) {
        List<AxisMemberHierarchy> filled = new ArrayList<>();

        // By operator precedence the filter keeps aspects that are typed DIMENSION aspects, plus
        // any aspect whose dimension type is EXPLICIT_MEMBER whatever its aspect type.
        List<AspectData> typedAspects = original.getAspectDataList().stream()
                .filter(it -> it.getType() == AspectType.DIMENSION &&
                        it.getDimensionType() == DimensionType.TYPED_MEMBER ||
                        ((it.getDimensionType() == DimensionType.EXPLICIT_MEMBER))
                )
                .collect(Collectors.toList());


        if (original.getNodeType() == NodeType.RULE) {
            AxisMemberHierarchy newSimpleAxisMemberHierarchy = new AxisMemberHierarchy();
            newSimpleAxisMemberHierarchy.setAxis(original.getAxis());
            if ("title".equals(original.getId())) {
                newSimpleAxisMemberHierarchy.setId("title");
            } else newSimpleAxisMemberHierarchy.setId(UUID.randomUUID().toString());
            newSimpleAxisMemberHierarchy.setAspectDataList(original.getAspectDataList());
            newSimpleAxisMemberHierarchy.setLabel(LabelUtils.calcLabel(newSimpleAxisMemberHierarchy.getAspectDataList(), original.getLabel()));

            filled.add(newSimpleAxisMemberHierarchy);
        } else {
            List<List<XbrlContextDimension>> values = new ArrayList<>();
            for (AspectData effectiveAspect : typedAspects) {
                List<XbrlContextDimension> value = cacheContextDimensions.get(effectiveAspect.getAspect());
                // Aspects with no cached values are left out of the product instead of emptying
                // it.
                if (value != null && !value.isEmpty()) {
                    values.add(value);
                }
            }

            // Taken as a cartesian product, values [a1, a2] for A and [b1] for B give two
            // combinations, {a1, b1} and {a2, b1}, and so two nodes.
            List<List<XbrlContextDimension>> cartesian = MathUtils.cartesianProduct(values);

            for (List<XbrlContextDimension> dimensionCombination : cartesian) {
                AxisMemberHierarchy newTypedAxisMemberHierarchy = new AxisMemberHierarchy();
                newTypedAxisMemberHierarchy.setAxis(original.getAxis());
                newTypedAxisMemberHierarchy.setId(UUID.randomUUID().toString());

                for (XbrlContextDimension xbrlContextDimension : dimensionCombination) {
                    AspectData newAspectData = new AspectData();
                    newAspectData.setAspect(xbrlContextDimension.getDimension());
                    // A typed dimension contributes its domain value, an explicit one its member
                    // name.
                    if (xbrlContextDimension.getDimensionType() == DimensionType.TYPED_MEMBER)
                        newAspectData.setAspectValue(xbrlContextDimension.getDomainValue());
                    else {
                        newAspectData.setAspectValue(xbrlContextDimension.getMember());
                    }
                    newAspectData.setType(AspectType.DIMENSION);
                    newAspectData.setDimensionType(xbrlContextDimension.getDimensionType());
                    newAspectData.setDomain(xbrlContextDimension.getDomain());

                    newTypedAxisMemberHierarchy.getAspectDataList().add(newAspectData);
                }
                // Labels come from the generated aspects only, since no original label is passed.
                newTypedAxisMemberHierarchy.setLabel(LabelUtils.calcLabel(newTypedAxisMemberHierarchy.getAspectDataList(), null));
                filled.add(newTypedAxisMemberHierarchy);
            }
        }


        for (AxisMemberHierarchy originalChild : original.getAxisMemberHierarchyList()) {
            // createFilledAxis is called once per produced node, so siblings never share child
            // objects.
            filled.forEach(it -> it.getAxisMemberHierarchyList().addAll(createFilledAxis(originalChild, cacheContextDimensions)));
        }


        return filled;
    }

    /**
     * Tests whether some used context holds the candidate value together with every aspect
     * ancestor on its path. The candidate's first aspect value picks the bucket of contexts,
     * matched by value alone; a context passes only if, for each ancestor, its index has the
     * ancestor's first dimension with the ancestor's value. For example with ancestor Region=north
     * and candidate value p1, the bucket p1 must contain a context whose index maps Region to
     * north.
     */
    private Boolean IsContextPathExist(AxisMemberHierarchy newItem,
                                       Map<String, Set<XbrlContextDimensionFilter>> contextsByTypedValues,
                                       List<AxisMemberHierarchy> pathToCheck) {
        AspectData firstData = newItem.getAspectDataList().get(0);
        // No context holds this value at all, so the candidate is rejected without scanning.
        if (!contextsByTypedValues.containsKey(firstData.getAspectValue()))
            return false;

        Set<XbrlContextDimensionFilter> availContext = contextsByTypedValues.get(firstData.getAspectValue());

        // Returns true on the first context that matches the whole path; a context is abandoned at
        // its first missing dimension or value.
        for (XbrlContextDimensionFilter c : availContext) {
            boolean pathFound = true;
            for (AxisMemberHierarchy p : pathToCheck) {
                AspectData pData = p.getAspectDataList().get(0);
                Map<String, Map<String, XbrlContextDimension>> xbrlContextDimensionByAspectMemberMap = c.getXbrlContextDimensionByAspectMemberMap();
                if (CollectionUtils.isEmpty(xbrlContextDimensionByAspectMemberMap)) {
                    pathFound = false;
                    break;
                }

                Map<String, XbrlContextDimension> xbrlContextDimensionValueMap = xbrlContextDimensionByAspectMemberMap.get(pData.getAspect());
                if (CollectionUtils.isEmpty(xbrlContextDimensionValueMap)) {
                    pathFound = false;
                    break;
                }

                XbrlContextDimension xbrlContextDimension = xbrlContextDimensionValueMap.get(pData.getAspectValue());
                if (xbrlContextDimension == null) {
                    pathFound = false;
                    break;
                }
            }
            if (pathFound)
                return true;
        }
        return false;
    }

    /**
     * Expands an X or Y subtree into concrete nodes, returning the copies that replace the given
     * node. A rule node gives one copy with its original id and shared aspect list. An aspect node
     * gives one node per cached context record of its first DIMENSION aspect, kept only if a
     * context holds it together with the aspect ancestors already chosen. Other node types, and
     * aspect nodes with no DIMENSION aspect or no cached records, give nothing, which also drops
     * their subtrees.
     */
    private List<AxisMemberHierarchy> fillDynamicData(AxisMemberHierarchy original,
                                                      Map<String, List<FilterOpenAxis>> filterOpenAxisMap,
                                                      Map<String, List<XbrlContextDimension>> cacheContextDimensions,
                                                      Map<String, Set<XbrlContextDimensionFilter>> contextsByTypedValues,
                                                      Stack<AxisMemberHierarchy> axisMemberHierarchyStack,
                                                      Stack<AxisMemberHierarchy> axisMemberValueStack, String parentId,
                                                      boolean shouldFillHierarchyMap) {
        List<AxisMemberHierarchy> filled = new ArrayList<>();

        // The value stack holds the concrete nodes chosen on the way down; only aspect nodes take
        // part in the context path check.
        List<AxisMemberHierarchy> pathToCheck = new ArrayList<>(axisMemberValueStack);
        pathToCheck = pathToCheck.stream().filter(x -> x.getNodeType() == NodeType.ASPECT).collect(Collectors.toList());

        if (original.getNodeType() == NodeType.RULE) {
            AxisMemberHierarchy newSimpleAxisMemberHierarchy = new AxisMemberHierarchy();
            newSimpleAxisMemberHierarchy.setAxis(original.getAxis());
            newSimpleAxisMemberHierarchy.setId(original.getId());
            newSimpleAxisMemberHierarchy.setAspectDataList(original.getAspectDataList());
            newSimpleAxisMemberHierarchy.setDefinitionNodeId(original.getDefinitionNodeId());
            newSimpleAxisMemberHierarchy.setParentDefinitionNodeId(original.getParentDefinitionNodeId());
            filled.add(newSimpleAxisMemberHierarchy);
            // Only rule copies are indexed, so default members are grafted only under rule nodes
            // or under previously grafted default nodes.
            if (shouldFillHierarchyMap)
                hierarchyMap.put(newSimpleAxisMemberHierarchy.getId(), newSimpleAxisMemberHierarchy);
        } else if (original.getNodeType() == NodeType.ASPECT) {
            Optional<AspectData> first = original.getAspectDataList().stream()
                    .filter(it -> it.getType() == AspectType.DIMENSION).findFirst();
            if (first.isPresent()) {
                AspectData aspectData = first.get();

                FilterOpenAxis filterOpenAxis = null;
                List<FilterOpenAxis> filterOpenAxisList = filterOpenAxisMap.get(aspectData.getAspect());

                // Groups the first open axis's members by value so each typed value can be matched
                // to its stored member.
                HashMap<String, List<FilterOpenAxisValue>> filterOpenAxisValueMap = new HashMap<>();
                if (!CollectionUtils.isEmpty(filterOpenAxisList)) {

                    filterOpenAxis = filterOpenAxisList.iterator().next();
                    List<FilterOpenAxisValue> axisMemberList = filterOpenAxis.getAxisMemberList();
                    for (FilterOpenAxisValue filterOpenAxisValue : axisMemberList) {
                        String value = filterOpenAxisValue.getValue();
                        List<FilterOpenAxisValue> filterOpenAxisValueList = filterOpenAxisValueMap.get(value);
                        if (filterOpenAxisValueList == null) {
                            filterOpenAxisValueList = new ArrayList<>();
                            filterOpenAxisValueList.add(filterOpenAxisValue);
                            filterOpenAxisValueMap.put(value, filterOpenAxisValueList);
                        } else {
                            filterOpenAxisValueList.add(filterOpenAxisValue);
                        }
                    }
                }

                List<XbrlContextDimension> xbrlContextDimensions = cacheContextDimensions.get(aspectData.getAspect());
                if (xbrlContextDimensions != null) {
                    for (XbrlContextDimension xbrlContextDimension : xbrlContextDimensions) {
                        AxisMemberHierarchy newOpenAxisMemberHierarchy = new AxisMemberHierarchy();
                        newOpenAxisMemberHierarchy.setAxis(original.getAxis());
                        newOpenAxisMemberHierarchy.setNodeType(NodeType.ASPECT);
                        newOpenAxisMemberHierarchy.setDefinitionNodeId(original.getDefinitionNodeId());
                        newOpenAxisMemberHierarchy.setParentDefinitionNodeId(original.getParentDefinitionNodeId());

                        AspectData newAspectData = new AspectData();
                        newAspectData.setAspect(xbrlContextDimension.getDimension());
                        String axisValueId;
                        if (xbrlContextDimension.getDimensionType() == DimensionType.TYPED_MEMBER) {
                            newAspectData.setAspectValue(xbrlContextDimension.getDomainValue());
                            if (filterOpenAxis != null) {
                                List<FilterOpenAxisValue> valueList =
                                        filterOpenAxisValueMap.get(newAspectData.getAspectValue());
                                // When a stored member exists its value is used, which is the same
                                // string it was found under; either way the id part is the MD5 hex
                                // of that value, so typed values of any text give a fixed-length
                                // id part.
                                axisValueId = CollectionUtils.isEmpty(valueList) || valueList.iterator().next() == null ?
                                        newAspectData.getAspectValue() : valueList.iterator().next().getValue();
                            } else
                                axisValueId = newAspectData.getAspectValue();

                            axisValueId = DigestUtils.md5Hex(axisValueId);
                        } else {
                            newAspectData.setAspectValue(xbrlContextDimension.getMember());
                            // Explicit members go into the id as their plain member name.
                            axisValueId = xbrlContextDimension.getMember();
                        }

                        // Ids join parent id, definition node id, aspect and value id with #. For
                        // example parent r1, definition node n5, aspect Prod and explicit member
                        // p1 give r1#n5#Prod#p1. Because the parent prefix is included, the same
                        // value under different parents gets different ids, and the default pass
                        // builds matching ids the same way.
                        String naturalId = original.getDefinitionNodeId() + "#" + newAspectData.getAspect() + "#" + axisValueId;
                        if (parentId != null) {
                            naturalId = parentId + "#" + naturalId;
                        }

                        newOpenAxisMemberHierarchy.setId(naturalId);
                        newAspectData.setType(AspectType.DIMENSION);
                        newAspectData.setDimensionType(xbrlContextDimension.getDimensionType());
                        newAspectData.setDomain(xbrlContextDimension.getDomain());

                        newOpenAxisMemberHierarchy.getAspectDataList().add(newAspectData);

                        // Top-level aspect nodes with no aspect ancestor are kept without any
                        // context check.
                        if (CollectionUtils.isEmpty(pathToCheck)) {
                            filled.add(newOpenAxisMemberHierarchy);
                        } else {
                            if (IsContextPathExist(newOpenAxisMemberHierarchy, contextsByTypedValues, pathToCheck)) {
                                filled.add(newOpenAxisMemberHierarchy);
                            }
                        }
                    }
                }
            }
        }
        // Every expanded copy receives its own expansion of each original child, with the copy
        // pushed on the value stack for the path check and its id passed as the child's parent id;
        // the pops keep both stacks balanced across siblings.
        for (AxisMemberHierarchy originalChild : original.getAxisMemberHierarchyList()) {
            axisMemberHierarchyStack.push(originalChild);
            for (AxisMemberHierarchy v : filled) {
                axisMemberValueStack.push(v);
                v.getAxisMemberHierarchyList().addAll(
                        fillDynamicData(
                                originalChild,
                                filterOpenAxisMap,
                                cacheContextDimensions,
                                contextsByTypedValues,
                                axisMemberHierarchyStack,
                                axisMemberValueStack,
                                v.getId(),
                                shouldFillHierarchyMap
                        ));
                axisMemberValueStack.pop();
            }
            axisMemberHierarchyStack.pop();
        }
        return filled;
    }

    /**
     * Runs the same walk as fillDynamicData but, for each aspect node, builds just one node
     * carrying the structure's default member for its first DIMENSION aspect, ignoring contexts.
     * Those nodes are not returned or linked; each is stored in defaultHierarchyMap under its
     * parent's id, so a later default under the same parent replaces an earlier one. Rule nodes
     * are copied only to carry ids down the recursion, and the id format matches fillDynamicData
     * so mergeDefaultMemberHierarchy can find parents.
     */
    private void fillDynamicDataForDefaultDimensions(AxisMemberHierarchy original,
                                                     Map<String, List<FilterOpenAxis>> filterOpenAxisMap,
                                                     Map<String, AxisMemberHierarchy> defaultHierarchyMap,
                                                     Stack<AxisMemberHierarchy> axisMemberHierarchyStack,
                                                     Stack<AxisMemberHierarchy> axisMemberValueStack,
                                                     String parentId,
                                                     TableLinkBaseStructure structure) {
        List<AxisMemberHierarchy> filled = new ArrayList<>();
        Map<String, String> dimensionsDefault = structure.getDimensionsDefault();

        if (original.getNodeType() == NodeType.RULE) {
            AxisMemberHierarchy newSimpleAxisMemberHierarchy = new AxisMemberHierarchy();
            newSimpleAxisMemberHierarchy.setAxis(original.getAxis());
            newSimpleAxisMemberHierarchy.setId(original.getId());
            newSimpleAxisMemberHierarchy.setAspectDataList(original.getAspectDataList());
            newSimpleAxisMemberHierarchy.setDefinitionNodeId(original.getDefinitionNodeId());
            newSimpleAxisMemberHierarchy.setParentDefinitionNodeId(original.getParentDefinitionNodeId());
            filled.add(newSimpleAxisMemberHierarchy);
        } else if (original.getNodeType() == NodeType.ASPECT) {
            Optional<AspectData> first = original.getAspectDataList().stream()
                    .filter(it -> it.getType() == AspectType.DIMENSION).findFirst();
            if (first.isPresent()) {
                AspectData aspectData = first.get();

                FilterOpenAxis filterOpenAxis = null;
                List<FilterOpenAxis> filterOpenAxisList = filterOpenAxisMap.get(aspectData.getAspect());

                HashMap<String, List<FilterOpenAxisValue>> filterOpenAxisValueMap = new HashMap<>();
                if (!CollectionUtils.isEmpty(filterOpenAxisList)) {

                    filterOpenAxis = filterOpenAxisList.iterator().next();
                    List<FilterOpenAxisValue> axisMemberList = filterOpenAxis.getAxisMemberList();
                    for (FilterOpenAxisValue filterOpenAxisValue : axisMemberList) {
                        String value = filterOpenAxisValue.getValue();
                        List<FilterOpenAxisValue> filterOpenAxisValueList = filterOpenAxisValueMap.get(value);
                        if (filterOpenAxisValueList == null) {
                            filterOpenAxisValueList = new ArrayList<>();
                            filterOpenAxisValueList.add(filterOpenAxisValue);
                            filterOpenAxisValueMap.put(value, filterOpenAxisValueList);
                        } else {
                            filterOpenAxisValueList.add(filterOpenAxisValue);
                        }
                    }
                }

                // Aspect nodes whose dimension has no default member produce nothing, so their
                // subtrees are not searched for further defaults.
                String member = dimensionsDefault.get(aspectData.getAspect());
                if (member != null) {
                    AxisMemberHierarchy newOpenAxisMemberHierarchy = new AxisMemberHierarchy();
                    newOpenAxisMemberHierarchy.setAxis(original.getAxis());
                    newOpenAxisMemberHierarchy.setNodeType(NodeType.ASPECT);
                    newOpenAxisMemberHierarchy.setDefinitionNodeId(original.getDefinitionNodeId());
                    newOpenAxisMemberHierarchy.setParentDefinitionNodeId(original.getParentDefinitionNodeId());

                    AspectData newAspectData = new AspectData();
                    newAspectData.setAspect(aspectData.getAspect());
                    String axisValueId;
                    // Unlike fillDynamicData, the typed or explicit choice comes from the template
                    // aspect rather than from a context record.
                    if (aspectData.getDimensionType() == DimensionType.TYPED_MEMBER) {
                        newAspectData.setAspectValue(member);
                        if (filterOpenAxis != null) {
                            List<FilterOpenAxisValue> valueList =
                                    filterOpenAxisValueMap.get(newAspectData.getAspectValue());
                            axisValueId = CollectionUtils.isEmpty(valueList) || valueList.iterator().next() == null ?
                                    newAspectData.getAspectValue() : valueList.iterator().next().getValue();
                        } else
                            axisValueId = newAspectData.getAspectValue();

                        axisValueId = DigestUtils.md5Hex(axisValueId);
                    } else {
                        newAspectData.setAspectValue(member);
                        axisValueId = member;
                    }

                    String naturalId = original.getDefinitionNodeId() + "#" + newAspectData.getAspect() + "#" + axisValueId;
                    if (parentId != null) {
                        naturalId = parentId + "#" + naturalId;
                    }

                    newOpenAxisMemberHierarchy.setId(naturalId);
                    newAspectData.setType(AspectType.DIMENSION);
                    newAspectData.setDimensionType(aspectData.getDimensionType());
                    newAspectData.setDomain(aspectData.getDomain());

                    newOpenAxisMemberHierarchy.getAspectDataList().add(newAspectData);

                    filled.add(newOpenAxisMemberHierarchy);
                    // A default under the axis root is stored under a null key, which
                    // LinkedHashMap allows.
                    defaultHierarchyMap.put(parentId, newOpenAxisMemberHierarchy);
                }
            }
        }
        for (AxisMemberHierarchy originalChild : original.getAxisMemberHierarchyList()) {
            axisMemberHierarchyStack.push(originalChild);
            for (AxisMemberHierarchy v : filled) {
                axisMemberValueStack.push(v);
                fillDynamicDataForDefaultDimensions(
                        originalChild,
                        filterOpenAxisMap,
                        defaultHierarchyMap,
                        axisMemberHierarchyStack,
                        axisMemberValueStack,
                        v.getId(),
                        structure);
                axisMemberValueStack.pop();
            }
            axisMemberHierarchyStack.pop();
        }
    }

    /**
     * Pre-order collection of every aspect node in the tree; fillAspectNodeMembers uses the result
     * only to decide whether the role needs expansion.
     */
    private void processAspectNodes(AxisMemberHierarchy axis, List<AxisMemberHierarchy> result) {
        if (axis.getNodeType() == NodeType.ASPECT) {
            result.add(axis);
        }

        for (AxisMemberHierarchy axisMemberHierarchy : axis.getAxisMemberHierarchyList()) {
            processAspectNodes(axisMemberHierarchy, result);
        }
    }

    /**
     * Maps each node's key to the keys on the path from the root down to it. Aspect nodes use
     * their own id as key, since their ids already carry the parent prefix; other nodes join the
     * parent key and their id with #, or use the bare id at the root. For example root y with rule
     * child r1 and aspect grandchild r1#n5#Prod#p1 gives y to [y], y#r1 to [y, y#r1], and
     * r1#n5#Prod#p1 to [y, y#r1, r1#n5#Prod#p1].
     */
    private void flattenIdsWithFullKey(String parentKey,
                                       AxisMemberHierarchy axis,
                                       List<String> ids,
                                       Map<String, List<String>> result) {
        ArrayList<String> newList = new ArrayList<>(ids);
        String currentLevelKey;
        if (axis.getNodeType() == NodeType.ASPECT) {
            currentLevelKey = axis.getId(); // убираем prefix
        } else {
            currentLevelKey = StringUtils.isNotBlank(parentKey) ? parentKey + "#" + axis.getId() : axis.getId();
        }

        newList.add(currentLevelKey);

        // A key reached twice gets the second path appended to its first one rather than replacing
        // it.
        if (result.containsKey(currentLevelKey)) {
            result.get(currentLevelKey).addAll(newList);
        } else {
            result.put(currentLevelKey, newList);
        }

        for (AxisMemberHierarchy child : axis.getAxisMemberHierarchyList()) {
            flattenIdsWithFullKey(currentLevelKey, child, newList, result);
        }
    }

    /**
     * Uses the same keys as flattenIdsWithFullKey but maps each to the aspects collected along the
     * path. The root is not recorded and its aspects are not inherited, because it is the only
     * call with a null parent key. A node with a null aspect list is not recorded, yet its
     * children still inherit the aspects gathered above it.
     */
    private void flattenAspectsWithFullKey(String parentKey,
                                           AxisMemberHierarchy axis,
                                           List<AspectData> aspectDataList,
                                           Map<String, List<AspectData>> result) {
        List<AspectData> newList = new ArrayList<>(aspectDataList);

        String currentLevelKey;
        if (axis.getNodeType() == NodeType.ASPECT) {
            currentLevelKey = axis.getId(); // убираем prefix
        } else {
            currentLevelKey = StringUtils.isNotBlank(parentKey) ? parentKey + "#" + axis.getId() : axis.getId();
        }

        if (parentKey != null && axis.getAspectDataList() != null) {
            newList.addAll(axis.getAspectDataList());

            // As with ids, a repeated key appends to the existing list rather than replacing it.
            if (result.containsKey(currentLevelKey)) {
                result.get(currentLevelKey).addAll(newList);
            } else {
                result.put(currentLevelKey, newList);
            }
        }

        for (AxisMemberHierarchy child : axis.getAxisMemberHierarchyList()) {
            flattenAspectsWithFullKey(currentLevelKey, child, newList, result);
        }
    }

    /**
     * Attaches the package's periods to the structure in one of three ways. A non-blank period
     * axis marks periods as generated and appends one child node per active default period to that
     * axis's root, with the formatted date as id, label and period aspect value. Otherwise, if any
     * node has a period type aspect, the periods are only marked generated. Otherwise the
     * structure's period set is the formatted dates of the active default periods, so two periods
     * that format alike collapse into one.
     */
    public void fillDates(
            TableLinkBaseStructure structure,
            XbrlReportRole role) {
        // Извлекаем периоды
        List<XbrlPeriod> reportRolePeriodList = role.getXbrlReport().getXbrlPackage().getXbrlPackagePeriodList();
        // A period counts when it is flagged default and its active flag is either unset or true.
        List<XbrlPeriod> activePeriods = reportRolePeriodList.stream()
                .filter(it -> it.getIsDefaultPeriod() && (it.getActive() == null || it.getActive()))
                .collect(Collectors.toList());


        // Проверяем наличие oim:periodAxis
        // Проверяем что даты однозначно засунуты в параметры
        // Если не заполнено то применяем аспекты period* из БД
        int processed = 0;
        String periodAxis = structure.getPeriodAxis();
        if (StringUtils.isNotBlank(periodAxis)) { // Если указана ось

            // Если указана ось oim, то помечаем периоды как сгенерированные
            HashSet<String> periods = new HashSet<>();
            periods.add(GENERATED);
            structure.setPeriods(periods);

            // Выбираем часть структуры куда вставим периоды
            AxisMemberHierarchy target;
            switch (periodAxis) {
                case X:
                    target = structure.getXAxis();
                    break;
                case Y:
                    target = structure.getYAxis();
                    break;
                case Z:
                    target = structure.getZAxis();
                    break;
                default:
                    // An unrecognised axis name still appends the periods, to the X axis, while
                    // the new nodes keep that name as their axis.
                    target = structure.getXAxis();
            }

            // With no active default periods the axis gets no period nodes, but the set is still
            // marked generated.
            for (XbrlPeriod xbrlPeriod : activePeriods) {
                AxisMemberHierarchy currentMemberHierarchy = new AxisMemberHierarchy();
                String period = PeriodDates.from(xbrlPeriod).formatDate();

                currentMemberHierarchy.setAxis(periodAxis);
                currentMemberHierarchy.setLabel(period);
                currentMemberHierarchy.setId(period);
                currentMemberHierarchy.getAspectDataList().add(
                        new AspectData(PERIOD, AspectType.forValue(PERIOD), period, null));
                target.getAxisMemberHierarchyList().add(currentMemberHierarchy);
            }
        } else if ((processed = processingParamsPeriods(structure)) > 0) { // Если нет оси и указан параметр периода
            // Помечаем использование спец периода как сгенерированного
            HashSet<String> periods = new HashSet<>();
            periods.add(GENERATED);
            structure.setPeriods(periods);
        } else {
            // Если в шаблоне не нет ссылки на период, то выбираем базовый вид,
            // как набор периодов
            structure.setPeriods(activePeriods.stream()
                    .map(it -> PeriodDates.from(it).formatDate())
                    .collect(Collectors.toSet())
            );
        }
    }

    /**
     * Проверяем наличие аспекта "period type"
     *
     * @return Возвращается количество вхождений
     */
    private int processingParamsPeriods(TableLinkBaseStructure structure) {
        // Sum over the three axes; fillDates only checks whether it is above zero.
        return processingMemberParamsPeriods(structure.getXAxis()) +
                processingMemberParamsPeriods(structure.getYAxis()) +
                processingMemberParamsPeriods(structure.getZAxis());
    }

    /**
     * Рекурсивная обработка вызова метода проверки аспекта
     */
    private int processingMemberParamsPeriods(AxisMemberHierarchy axis) {
        // Counts nodes, not aspects: a node with two period type aspects adds one. A null aspect
        // list counts nothing, but its children are still searched.
        int processed = 0;
        if (axis.getAspectDataList() != null) {
            boolean axisHaveParamPeriod = axis.getAspectDataList().stream()
                    .anyMatch(it -> it.getAspect().equals("period type"));
            if (axisHaveParamPeriod) {
                processed++;
            }
        }

        for (AxisMemberHierarchy axisMemberHierarchy : axis.getAxisMemberHierarchyList()) {
            processed += processingMemberParamsPeriods(axisMemberHierarchy);
        }

        return processed;
    }

    /**
     * Обновить таблицы:
     * - типизированные измерения
     * - требуемые аспекты для хранения данных
     */
    public void processAllContexts() {
        // Reprocesses every role of the latest package that has aspect nodes against all stored
        // contexts, always with onlyWithData true. Each role receives only contexts whose
        // dimension set is contained in the structure's set. For example with structure dimensions
        // A and B, contexts with A, with A and B, or with none are used, while a context with A
        // and C is not. The longest single role time is logged with the total.
        Date start = new Date();
        log.info("AxisService process contexts started");
        XbrlPackage xbrlPackage = xbrlPackageService.findLastPackage();
        List<XbrlContext> allContexts = xbrlContextRepository.findAll();
        List<XbrlReportRole> roles = xbrlPackage.getXbrlReport().getXbrlReportRoles();

        // A one-element array lets the lambda update the maximum, since captured locals must be
        // effectively final.
        final long[] maxRoleTime = {0};

        roles.forEach(reportRole -> {
            Date d = new Date();
            TableLinkBaseStructure structure = reportRole.unpackTableLinkBaseStructure();
            if (structure.containsAspectNodes()) {
                List<XbrlContext> roleContext = allContexts.stream()
                        .filter(c -> structure.getDimensionsSet().containsAll(c.getDimensionsSet()))
                        .collect(Collectors.toList());
                try {
                    processContexts(reportRole, structure, roleContext, Boolean.TRUE);
                } catch (ExecutionException | InterruptedException e) {
                    // A checked failure is logged and rethrown unchecked, which ends the loop and
                    // leaves later roles unprocessed.
                    log.error(ExceptionUtils.getStackTrace(e));
                    throw new RuntimeException(e);
                }
                long duration = new Date().getTime() - d.getTime();
                if (duration > maxRoleTime[0])
                    maxRoleTime[0] = duration;
            }
        });
        log.info("AxisService process contexts complete in {} msec, max role duration is {} msec",
                new Date().getTime() - start.getTime(), maxRoleTime[0]);
    }

    /**
     * Same as processAllContexts but loads only the contexts with the given ids, and passes all of
     * them to every role with aspect nodes, without the dimension subset filter.
     */
    public void processContexts(List<String> xbrlContextIds) {
        Date start = new Date();
        log.info("AxisService process contexts started");
        XbrlPackage xbrlPackage = xbrlPackageService.findLastPackage();
        List<XbrlContext> allContexts = xbrlContextRepository.findByXbrlContextId_ContextIdIn(xbrlContextIds);
        List<XbrlReportRole> roles = xbrlPackage.getXbrlReport().getXbrlReportRoles();

        final long[] maxRoleTime = {0};

        roles.forEach(reportRole -> {
            Date d = new Date();
            TableLinkBaseStructure structure = reportRole.unpackTableLinkBaseStructure();
            if (structure.containsAspectNodes()) {
                try {
                    processContexts(reportRole, structure, allContexts, Boolean.TRUE);
                } catch (ExecutionException | InterruptedException e) {
                    log.error(ExceptionUtils.getStackTrace(e));
                    throw new RuntimeException(e);
                }
                long duration = new Date().getTime() - d.getTime();
                if (duration > maxRoleTime[0])
                    maxRoleTime[0] = duration;
            }
        });
        log.info("AxisService process contexts complete in {} msec, max role duration is {} msec",
                new Date().getTime() - start.getTime(), maxRoleTime[0]);
    }

    /**
     * Prepares one role's inputs and runs fillAspectNodeMembers. Each context's scenario is parsed
     * again and its dimension list replaced, then completed with a default member for every
     * structure dimension the context lacks; the unique set collects every distinct dimension and
     * value seen. The records are grouped by dimension name, and all stored open axes are grouped
     * by system id, before the fill runs.
     */
    public void processContexts(
            XbrlReportRole xbrlReportRole,
            TableLinkBaseStructure tableLinkBaseStructure,
            List<XbrlContext> usedContexts,
            Boolean onlyWithData) throws ExecutionException, InterruptedException {
        List<FilterOpenAxis> filterOpenAxes = xbrlFilterOpenAxisService.findAll();

        Map<String, String> dimensionsDefault = tableLinkBaseStructure.getDimensionsDefault();

        Set<XbrlContextDimension> xbrlContextDimensions = new HashSet<>();
        for (XbrlContext xbrlContext : usedContexts) {
            List<XbrlContextDimension> dimensionList = new ArrayList<>();
            // The parser reports dimensions through this callback; nulls are ignored, and each
            // record goes both into this context's list and into the shared unique set.
            new XbrlContextScenarioParser(xbrlContext.getScenario(), dim -> {
                if (dim != null) {
                    addToUniqueSet(xbrlContextDimensions, dim);
                    dimensionList.add(dim);
                }
            });

            // For example with structure dimensions A and B, default b0 for B and a scenario
            // holding only A=a1, the context's list becomes A=a1, B=b0; a context that already has
            // B keeps its own value, though the default still enters the unique set.
            for (String dim : tableLinkBaseStructure.getDimensionsSet()) {
                if (dimensionsDefault.containsKey(dim)) {
                    XbrlContextDimension defMem = new XbrlContextDimension(dim, dimensionsDefault.get(dim));
                    addToUniqueSet(xbrlContextDimensions, defMem);
                    if (!dimensionList.stream().anyMatch(d -> d.getDimension().equals(dim))) {
                        dimensionList.add(defMem);
                    }
                }
            }


            // The list is replaced on the same context objects, so the layout steps read these
            // parsed and completed dimensions; a later call for another role rebuilds them from
            // the scenario.
            xbrlContext.setXbrlContextDimensions(dimensionList);
        }


        // Runs after every context's list is set, since the grouping reads those lists.
        Map<String, List<XbrlContextDimension>> cacheContextDimensions = sortContextDimeByXbrlDim(xbrlContextDimensions, usedContexts);

        Map<String, List<FilterOpenAxis>> filterOpenAxisMap = new HashMap<>();
        // Axes keep their load order within a group; later steps use only the first axis of each
        // group.
        for (FilterOpenAxis filterOpenAxis : filterOpenAxes) {
            String systemId = filterOpenAxis.getSystemId();
            List<FilterOpenAxis> filterOpenAxisList = filterOpenAxisMap.get(systemId);
            if (filterOpenAxisList == null) {
                filterOpenAxisList = new ArrayList<>();
                filterOpenAxisList.add(filterOpenAxis);
                filterOpenAxisMap.put(systemId, filterOpenAxisList);
            } else {
                filterOpenAxisList.add(filterOpenAxis);
            }
        }


        fillAspectNodeMembers(
                tableLinkBaseStructure,
                xbrlReportRole, filterOpenAxisMap,
                cacheContextDimensions,
                usedContexts,
                onlyWithData
        );
    }

    /**
     * Groups dimension records by dimension name: for each distinct name in the unique set,
     * collects the matching records from every context's list in context order, dropping repeats
     * by the records' own equality. These lists are the candidate values that fillDynamicData and
     * createFilledAxis expand into nodes, so their order decides node order.
     */
    public static Map<String, List<XbrlContextDimension>> sortContextDimeByXbrlDim(
            Set<XbrlContextDimension> xbrlContextDimensions,
            List<XbrlContext> usedContexts) {
        Map<String, List<XbrlContextDimension>> cacheContextDimensions = new HashMap<>();
        xbrlContextDimensions.stream()
                .map(xbrlContextDimension -> xbrlContextDimension.getDimension()).distinct()
                .forEach(s -> {
                    Set<XbrlContextDimension> buffer = new LinkedHashSet<>();
                    usedContexts.forEach(xbrlContext -> buffer.addAll(xbrlContext.getXbrlContextDimensions().stream()
                            .filter(xbrlContextDimension -> xbrlContextDimension.getDimension().equals(s))
                            .collect(Collectors.toList())));
                    cacheContextDimensions.put(s, new ArrayList<>(buffer));
                });
        return cacheContextDimensions;
    }

    /**
     * Adds dim unless the set already holds a record for the same dimension with the same typed
     * domain value, or, for an explicit dimension, the same member name. The linear scan decides
     * before add is called, so two records equal by this rule are never both added, whatever their
     * equals method says.
     */
    public static void addToUniqueSet(Set<XbrlContextDimension> xbrlContextDimensions, XbrlContextDimension dim) {
        if (dim.getDimensionType() == DimensionType.TYPED_MEMBER) {
            Optional<XbrlContextDimension> first = xbrlContextDimensions.stream()
                    .filter(it -> it.getDimension().equals(dim.getDimension()) && it.getDomainValue().equals(dim.getDomainValue())).findFirst();
            if (!first.isPresent())
                xbrlContextDimensions.add(dim);
        } else {
            Optional<XbrlContextDimension> first = xbrlContextDimensions.stream()
                    .filter(it -> it.getDimension().equals(dim.getDimension()) && it.getMember().equals(dim.getMember())).findFirst();
            if (!first.isPresent())
                xbrlContextDimensions.add(dim);
        }
    }
}
