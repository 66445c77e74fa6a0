/*
 * Expands a table-linkbase template into concrete axes for one report role, then adds period
 * information. fillDynamicMembers reloads the role and rebuilds X and Y with cortegeFilledAxis,
 * which turns each aspect node into one node per stored aspect member of its parent. It builds Z
 * with createFilledAxis, which combines the members of every dimension and keeps only the
 * combinations some hypercube allows. Inactive members are dropped through InactiveMembersService.
 * fillDates runs last, because it appends period nodes to the rebuilt axes or scans them.
 */
package ru.ixravik.xbrl.core.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import ru.ixravik.xbrl.core.arelle.parse.HypercubeService;
import ru.ixravik.xbrl.core.exception.NotFoundException;
import ru.ixravik.xbrl.core.model.XbrlDimension;
import ru.ixravik.xbrl.core.model.XbrlPeriod;
import ru.ixravik.xbrl.core.model.XbrlReportRole;
import ru.ixravik.xbrl.core.model.filter.FilterViewType;
import ru.ixravik.xbrl.core.model.tableLinkBase.AspectNodeMember;
import ru.ixravik.xbrl.core.model.tableLinkBase.AxisMemberHierarchy;
import ru.ixravik.xbrl.core.model.tableLinkBase.FilterOpenAxis;
import ru.ixravik.xbrl.core.model.tableLinkBase.FilterOpenAxisValue;
import ru.ixravik.xbrl.core.model.tableLinkBase.NodeType;
import ru.ixravik.xbrl.core.model.tableLinkBase.TableLinkBaseStructure;
import ru.ixravik.xbrl.core.model.tableLinkBase.XbrlRoleDimension;
import ru.ixravik.xbrl.core.service.import_export.PeriodDates;
import ru.ixravik.xbrl.core.service.presentation_definition.InactiveMembersService;
import ru.ixravik.xbrl.core.utils.LabelUtils;
import ru.ixravik.xbrl.core.utils.LispStyleUtil;
import ru.ixravik.xbrl.core.utils.MathUtils;
import ru.ixravik.xbrl.core.xbrl.import_export.edit.AspectData;
import ru.ixravik.xbrl.core.xbrl.import_export.enums.AspectType;
import ru.ixravik.xbrl.core.xbrl.import_export.enums.DimensionType;

/**
 * Spring singleton whose only fields are constants and injected services, so each result depends
 * on the arguments, those services and the inactive-member counters held by
 * InactiveMembersService.
 */
@Service
public class TableLinkBaseDynamicStructureService {

    private static final Logger log = LoggerFactory.getLogger(TableLinkBaseDynamicStructureService.class);
    /**
     * Aspect name given to each period node that fillDates adds to the chosen period axis.
     */
    private static final String PERIOD = "period";

    /**
     * Values of structure.getPeriodAxis() that select the X, Y or Z root in fillDates; any other
     * non-blank value falls back to X.
     */
    private static final String X = "x";
    private static final String Y = "y";
    private static final String Z = "z";

    /**
     * Sole entry of the period set when periods come from a period axis or from period type
     * aspects in the axes, instead of from the role's formatted dates.
     */
    private static final String GENERATED = "EMPTY_AXIS";
    /**
     * Separator between dimension, member and domain in the strings that md5Aspects hashes.
     */
    public static final String ASPECT_DELIMETER = " -> ";

    @Autowired
    private XbrlReportService xbrlReportService;
    @Autowired
    private InactiveMembersService inactiveMembersService;
    @Autowired
    private XbrlDimensionService xbrlDimensionService;
    @Autowired
    private HypercubeService hypercubeService;

    /*Заполняет все оси*/
    public void fillDynamicMembers(TableLinkBaseStructure structure, XbrlReportRole xbrlRole) throws NotFoundException {
        // The role is reloaded by id, so the caller's object needs only a valid id; the reloaded
        // one supplies aspect members, role dimensions and system id.
        xbrlRole = xbrlReportService.findReportRole(xbrlRole.getId());
        // Dates must follow the axis rebuild: fillDates appends period nodes to the axes set here
        // and counts the period aspects in them.
        fillTypedAxis(structure, xbrlRole);
        fillDates(structure, xbrlRole.getId());
    }

    /*
     * Заполнение типизированных измерений
     * */
    private void fillTypedAxis(TableLinkBaseStructure structure, XbrlReportRole xbrlRole) {
        // The structure name serves as the system role id in the inactive-member checks for X and
        // Y.
        String systemRoleId = structure.getName();
        // Members are grouped by hash so that the ASPECT branch of cortegeFilledAxis can fetch a
        // parent's members by the parent's hash; groupingBy throws on a member whose hash is null.
        List<AspectNodeMember> originalAspectNodeMembers = xbrlRole.getAspectNodeMembers();
        //Иерархия значений осей и аспектов для них
        Map<String, List<AspectNodeMember>> aspNodeMembers = originalAspectNodeMembers.stream().collect(Collectors.groupingBy(AspectNodeMember::getHash));

        // X and Y are built between calculate and reset, so the zero-count shortcuts in
        // cortegeFilledAxis see the counters computed here. Z is built only after the reset.
        inactiveMembersService.calculateInactiveMemberCounters();

        // The root is passed as both template and parent, so an ASPECT root would read the members
        // keyed by its own hash; the returned list, reduced by LispStyleUtil.car, replaces the
        // axis.
        structure.setXAxis(LispStyleUtil.car(cortegeFilledAxis(systemRoleId, aspNodeMembers, structure.getXAxis(), structure.getXAxis(), new ArrayList<>(), false, 0)));
        structure.setYAxis(LispStyleUtil.car(cortegeFilledAxis(systemRoleId, aspNodeMembers, structure.getYAxis(), structure.getYAxis(), new ArrayList<>(), false, 0)));

        inactiveMembersService.resetInactiveMemberCounters();

        //формируем Z
        List<AxisMemberHierarchy> zAxisHierarchies = createFilledAxis(structure, structure.getZAxis(), xbrlRole);
        // Z uses the cartesian-product builder rather than cortegeFilledAxis, and checks inactive
        // members with the role's system id.
        structure.setZAxis(LispStyleUtil.car(zAxisHierarchies));

    }

    /*
    * Обновляет дерево осей с учетом аспектов
    * */
    public List<AxisMemberHierarchy> cortegeFilledAxis(String systemRoleId, Map<String, List<AspectNodeMember>> aspNodeMembers, AxisMemberHierarchy original, AxisMemberHierarchy parent, List<AspectData> parentAspectData, boolean sort, int depth) {
        // Recursively copies the template node into zero or more filled nodes, then expands each
        // template child once per filled node. A RULE node yields one copy. An ASPECT node yields
        // one node per member stored under the parent's hash whose dimension matches one of its
        // aspects, minus inactive ones. Because each child is expanded with a filled node as
        // parent, an ASPECT child of a RULE reads members keyed by the RULE's template id, and an
        // ASPECT child of an ASPECT reads those keyed by the member's common id.
        List<AxisMemberHierarchy> filled = new ArrayList<>();
        // Starts from the ancestors' aspects and adds those of every node filled here; the
        // combined list goes to each child call as its parent list.
        ArrayList<AspectData> currentAspectDataList = new ArrayList<>(parentAspectData);
        if (original.getNodeType() == NodeType.RULE) {
            AxisMemberHierarchy newSimpleAxisMemberHierarchy = new AxisMemberHierarchy();
            newSimpleAxisMemberHierarchy.setAxis(original.getAxis());


            // The ids title and rcCode stay fixed. Other ids get the index of the parent among its
            // filled siblings, so template id r1 under the third parent becomes r1_2.
            if ("title".equals(original.getId())) {
                newSimpleAxisMemberHierarchy.setId("title");
            } else if (StringUtils.equals(original.getId(), "rcCode")) {
                newSimpleAxisMemberHierarchy.setId(original.getId());
            } else {
                newSimpleAxisMemberHierarchy.setId(original.getId() + "_" + depth);
            }

            newSimpleAxisMemberHierarchy.setAspectDataList(original.getAspectDataList());
            // The label is computed from the copied aspects, with the template label as the second
            // argument.
            newSimpleAxisMemberHierarchy.setLabel(LabelUtils.calcLabel(newSimpleAxisMemberHierarchy.getAspectDataList(), original.getLabel()));
            newSimpleAxisMemberHierarchy.setRcCode(original.getRcCode());
            // Stores the dimension of the first ASPECT child that has one, or null.
            newSimpleAxisMemberHierarchy.setChildAspectNodes(calcChildAspectNodes(original));
            newSimpleAxisMemberHierarchy.setAbstractNode(original.isAbstractNode());
            newSimpleAxisMemberHierarchy.setNodeTagSelector(original.getNodeTagSelector());
            currentAspectDataList.addAll(newSimpleAxisMemberHierarchy.getAspectDataList());
            // The hash is the template id, not the suffixed id, so the ASPECT branch below finds
            // aspect members keyed by the template id of the parent RULE node.
            newSimpleAxisMemberHierarchy.setHash(original.getId());
            newSimpleAxisMemberHierarchy.setNodeType(original.getNodeType());
            newSimpleAxisMemberHierarchy.setUnitRole(original.getUnitRole());
            filled.add(newSimpleAxisMemberHierarchy);
        } else if (original.getNodeType() == NodeType.ASPECT) {
            // A null lookup means the parent has no stored members, so this node yields nothing
            // and none of its children are expanded.
            List<AspectNodeMember> aspectNodeMembers = aspNodeMembers.get(parent.getHash());
            if (aspectNodeMembers != null) {
                for (AspectNodeMember aspectNodeMember : aspectNodeMembers) {
                    //Таргетное измерение для следующего узла axisMemberHierarchy
                    Optional<AspectData> target = original.getAspectDataList().stream()
                            .filter(it -> it.getAspect().equals(aspectNodeMember.getDimension()))
                            .findFirst();
                    // Members whose dimension is not among this node's aspects are skipped.
                    if (target.isPresent()) {
                        AspectData targetAspectData = target.get();
                        AxisMemberHierarchy newAspectAxisMemberHierarchy = new AxisMemberHierarchy();
                        //ось как у исходного узла
                        newAspectAxisMemberHierarchy.setAxis(original.getAxis());
                        newAspectAxisMemberHierarchy.setId(aspectNodeMember.getCommonId());

                        String label;
                        String value;

                        // Open members take label and value from their filter value; closed
                        // members use their stored label and value.
                        boolean isOpenAxis = aspectNodeMember.getFilterOpenAxisValue() != null;
                        if (isOpenAxis) {
                            label = aspectNodeMember.getFilterOpenAxisValue().getValue();
                            value = aspectNodeMember.getFilterOpenAxisValue().getValue();
                        } else {
                            label = aspectNodeMember.getClosedMemberLabel();
                            value = aspectNodeMember.getClosedMemberValue();
                        }

                        AspectData aspectData = new AspectData();
                        aspectData.setAspect(targetAspectData.getAspect());
                        aspectData.setAxisLabel(targetAspectData.getLabel());
                        aspectData.setAxisValueLabel(label);
                        // Axis label and member label are joined by a hyphen, so axis Region and
                        // member North give Region-North.
                        aspectData.setLabel(targetAspectData.getLabel() + "-" + label);
                        aspectData.setAspectValue(value);
                        aspectData.setType(AspectType.DIMENSION);
                        aspectData.setDimensionType(targetAspectData.getDimensionType());
                        aspectData.setDomain(targetAspectData.getDomain());
                        aspectData.setAxisId(aspectNodeMember.getAxisId());
                        // The new node carries the member's dimension aspect followed by the
                        // template's concept aspects; the template's other dimension aspects are
                        // not copied.
                        newAspectAxisMemberHierarchy.getAspectDataList().add(aspectData);
                        newAspectAxisMemberHierarchy.getAspectDataList().addAll(original.getAspectDataList().stream().filter(it -> it.getType().equals(AspectType.CONCEPT)).collect(Collectors.toList()));
                        newAspectAxisMemberHierarchy.setAbstractNode(original.isAbstractNode());
                        newAspectAxisMemberHierarchy.setLabel(LabelUtils.calcLabel(newAspectAxisMemberHierarchy.getAspectDataList(), null));
                        newAspectAxisMemberHierarchy.setRcCode(original.getRcCode());
                        newAspectAxisMemberHierarchy.setChildAspectNodes(calcChildAspectNodes(original));
                        newAspectAxisMemberHierarchy.setNodeType(original.getNodeType());
                        newAspectAxisMemberHierarchy.setUnitRole(original.getUnitRole());
                        currentAspectDataList.addAll(newAspectAxisMemberHierarchy.getAspectDataList());
                        // The member's common id becomes the hash, so ASPECT children look up
                        // members keyed by it.
                        newAspectAxisMemberHierarchy.setHash(aspectNodeMember.getCommonId());


                        boolean isActive;
                        // Open members are checked by filter value id, closed ones by dimension
                        // and member value; an inactive member is dropped together with its whole
                        // subtree.
                        if (isOpenAxis) {
                            isActive = inactiveMembersService.getCountInactiveOpenMember() == 0 ||
                                    !inactiveMembersService.isInactiveOpenMember(systemRoleId, aspectNodeMember.getFilterOpenAxisValue().getId(), FilterViewType.TABLELINKBASE);
                        } else {
                            isActive = inactiveMembersService.getCountInactiveClosedMember() == 0 ||
                                    !inactiveMembersService.isInactiveClosedMember(systemRoleId, aspectData.getAspect(), aspectData.getAspectValue(), FilterViewType.TABLELINKBASE);
                        }
                        if (isActive) {
                            filled.add(newAspectAxisMemberHierarchy);
                        }
                    }
                }
            }
        }
        // Children are expanded per filled node in template order; each call receives its parent's
        // index, which becomes the id suffix of RULE copies.
        for (AxisMemberHierarchy originalChild : original.getAxisMemberHierarchyList()) {
            for (int i = 0; i < filled.size(); i++) {
                AxisMemberHierarchy it = filled.get(i);
                it.getAxisMemberHierarchyList().addAll(cortegeFilledAxis(systemRoleId, aspNodeMembers, originalChild, it, currentAspectDataList, sort, i));
            }
        }
        // The flag is passed down, so sorting by label applies at every level; the calls in
        // fillTypedAxis pass false.
        if (sort) {
            Collections.sort(filled, Comparator.comparing(AxisMemberHierarchy::getLabel));
        }
        return filled;
    }

    /**
     * Builds an order-independent hash of a node's aspects. Concepts add their value; explicit
     * dimensions and params periods add dimension -> value; typed dimensions add dimension ->
     * value -> domain; other types add nothing. The strings are sorted and joined with semicolons,
     * so explicit A=m1 plus concept c hash the text A -> m1;c. When nothing is added, the MD5 of
     * alternative is returned instead.
     */
    private String md5Aspects(List<AspectData> aspectData, String alternative) {
        List<String> stringAspects = new ArrayList<>();

        for (AspectData aspect : aspectData) {
            if (aspect.getType() == AspectType.CONCEPT) {
                stringAspects.add(aspect.getAspectValue());
            }
            if (aspect.getType() == AspectType.DIMENSION) {
                if (aspect.getDimensionType() == DimensionType.EXPLICIT_MEMBER) {
                    stringAspects.add(aspect.getAspect() + ASPECT_DELIMETER + aspect.getAspectValue());
                }
                if (aspect.getDimensionType() == DimensionType.TYPED_MEMBER) {
                    stringAspects.add(aspect.getAspect() + ASPECT_DELIMETER + aspect.getAspectValue() + ASPECT_DELIMETER + aspect.getDomain());
                }
            }
            if (aspect.getType() == AspectType.PARAMS_PERIOD) {
                stringAspects.add(aspect.getAspect() + ASPECT_DELIMETER + aspect.getAspectValue());
            }
        }

        if (stringAspects.isEmpty()) return DigestUtils.md5Hex(alternative);
        return DigestUtils.md5Hex(stringAspects.stream().sorted().collect(Collectors.joining(";")));
    }

    /**
     * Returns a one-element list holding the dimension of the first DIMENSION aspect of the first
     * ASPECT child that has one. ASPECT children without such an aspect are passed over, and null
     * is returned when no child qualifies.
     */
    public static List<String> calcChildAspectNodes(AxisMemberHierarchy original) {
        for (AxisMemberHierarchy child : original.getAxisMemberHierarchyList()) {
            if (child.getNodeType() == NodeType.ASPECT) {
                Optional<AspectData> first = child.getAspectDataList().stream().filter(it -> it.getType() == AspectType.DIMENSION).findFirst();
                if (first.isPresent()) {
                    return Collections.singletonList(first.get().getAspect());
                }
            }
        }
        return null;
    }

    private List<AxisMemberHierarchy> createFilledAxis(TableLinkBaseStructure structure, AxisMemberHierarchy original, XbrlReportRole xbrlRole) {
        // Builds the filled nodes for one Z template node. It collects one list of candidate
        // aspects per dimension, combines one entry from each list with
        // MathUtils.cartesianProduct, keeps the combinations a hypercube accepts and attaches the
        // children to every result.
        List<AxisMemberHierarchy> filled = new ArrayList<>();
        // One inner list per dimension: typed dimensions first, then explicit ones, each in
        // template order.
        List<List<AspectData>> values = new ArrayList<>();

        // формируем типизированные оси
        List<AspectData> typedAspects = original.getAspectDataList().stream()
                .filter(it -> it.getType() == AspectType.DIMENSION
                        && it.getDimensionType() == DimensionType.TYPED_MEMBER)
                .collect(Collectors.toList());

        // A typed dimension contributes only when a role dimension has an open-axis filter with
        // the same system id; its candidates are that filter's active values.
        for (AspectData effectiveAspect : typedAspects) {
            String dimension = effectiveAspect.getAspect();
            Optional<FilterOpenAxis> first = xbrlRole.getXbrlRoleDimensionList()
                    .stream()
                    .map(XbrlRoleDimension::getFilterOpenAxis)
                    .filter(it -> it != null && it.getSystemId().equals(dimension)).findFirst();
            if (first.isPresent()) {
                List<AspectData> aspects = new ArrayList<>();

                getActiveMemberList(xbrlRole, first.get()).forEach(filterOpenAxisValue -> {
                    // Each value becomes a typed aspect labelled title-value, carrying the
                    // filter's domain.
                    AspectData aspectData = new AspectData();
                    aspectData.setAspect(filterOpenAxisValue.getFilterOpenAxis().getSystemId());
                    aspectData.setLabel(filterOpenAxisValue.getFilterOpenAxis().getTitle() + "-" + filterOpenAxisValue.getValue());
                    aspectData.setAspectValue(filterOpenAxisValue.getValue());
                    aspectData.setType(AspectType.DIMENSION);
                    aspectData.setDimensionType(DimensionType.TYPED_MEMBER);
                    aspectData.setDomain(filterOpenAxisValue.getFilterOpenAxis().getDomain());
                    aspects.add(aspectData);
                });
                values.add(aspects);
            }
        }
        List<AspectData> explicitAspects = original.getAspectDataList().stream()
                .filter(it -> it.getType() == AspectType.DIMENSION
                        && it.getDimensionType() == DimensionType.EXPLICIT_MEMBER)
                .collect(Collectors.toList());

        for (AspectData effectiveAspect : explicitAspects) {
            String dimension = effectiveAspect.getAspect();
            // Explicit members are fetched by role system id. A dimension with no members adds no
            // list, while one whose members are all inactive adds an empty list.
            List<XbrlDimension> members = xbrlDimensionService.findMembers(xbrlRole.getSystemId(), dimension);

            List<AspectData> aspects = new ArrayList<>();
            if (!members.isEmpty()) {
                members.forEach(xbrlDimension -> {
                    // Unlike the X and Y branch, there is no zero-count shortcut here; every
                    // member is looked up.
                    boolean isActive = !inactiveMembersService.isInactiveClosedMember(xbrlRole.getSystemId(), dimension, xbrlDimension.getMemInt(), FilterViewType.TABLELINKBASE);
                    if (isActive) {
                        AspectData aspectData = new AspectData();
                        aspectData.setAspect(dimension);
                        aspectData.setType(effectiveAspect.getType());
                        aspectData.setAspectValue(xbrlDimension.getMemInt());
                        aspectData.setDimensionType(effectiveAspect.getDimensionType());
                        aspectData.setLabel(xbrlDimension.getDimIntLabel() + '-' + xbrlDimension.getMemIntLabel());
                        aspects.add(aspectData);
                    }
                });
                values.add(aspects);
            }
        }
        // конец формирования таблицы размерностей

        // формирование иерархии ячеек
        List<List<AspectData>> cartesianProduct = MathUtils.cartesianProduct(values);
        cartesianProduct.forEach(aspectDataList -> {
            // Combinations that no hypercube allows are dropped.
            boolean axisAvailable = isAxisAvailable(aspectDataList);
            if (axisAvailable) {
                AxisMemberHierarchy newAxisMemberHierarchy = new AxisMemberHierarchy();
                newAxisMemberHierarchy.setAxis(original.getAxis());
                newAxisMemberHierarchy.setAspectDataList(aspectDataList);

                // A combination keeps the id title only when the template id is title and every
                // aspect is explicit. Otherwise it gets a random UUID, so these ids change between
                // calls.
                if (aspectDataList.stream().filter(aspectData -> aspectData.getDimensionType().equals(DimensionType.EXPLICIT_MEMBER)).count() == aspectDataList.size() && !StringUtils.isEmpty(original.getId()) && original.getId().equals("title")) {
                    newAxisMemberHierarchy.setId("title");
                } else {
                    newAxisMemberHierarchy.setId(UUID.randomUUID().toString());
                }

                // The template label is passed only when no aspect has a label of its own.
                boolean hasLabel = aspectDataList.stream().anyMatch(aspectData -> aspectData.getLabel() != null);
                newAxisMemberHierarchy.setLabel(LabelUtils.calcLabel(newAxisMemberHierarchy.getAspectDataList(), hasLabel ? null : original.getLabel()));
                filled.add(newAxisMemberHierarchy);
            }
        });

        // A RULE child is attached as is, and any other child is expanded once. In both cases the
        // same instances are added under every filled node, so they are shared, not copied.
        for (AxisMemberHierarchy originalChild : original.getAxisMemberHierarchyList()) {
            List<AxisMemberHierarchy> axisPool;
            if (originalChild.getNodeType().equals(NodeType.RULE)) {
                axisPool = Collections.singletonList(originalChild);
            } else {
                List<AxisMemberHierarchy> zAxisList = createFilledAxis(structure, originalChild, xbrlRole);
                axisPool = zAxisList;
            }
            filled.forEach(it -> it.getAxisMemberHierarchyList().addAll(axisPool));
        }
        return filled;
    }

    /**
     * Condenses a period triple into a duration aspect. The list must hold exactly three aspects,
     * read as period start, period end and period type. It returns null unless the type is
     * duration; otherwise the value is duration and the label is start - end, so S and E give S -
     * E. A missing start or end shows as null in the label, and a null aspect name throws in the
     * switch.
     */
    private AspectData getAspectDataForDuration(List<AspectData> aspectDataList) {
        if (aspectDataList.size() != 3) return null;
        String periodEnd = null;
        String periodStart = null;
        boolean isDuration = false;
        for (AspectData aspectData : aspectDataList) {
            switch (aspectData.getAspect()) {
                case "period end":
                    periodEnd = aspectData.getAspectValue();
                    break;
                case "period start":
                    periodStart = aspectData.getAspectValue();
                    break;
                case "period type":
                    isDuration = "duration".equals(aspectData.getAspectValue());
                    break;
            }
        }
        if (!isDuration) return null;
        AspectData aspectData = new AspectData();
        aspectData.setAspectValue("duration");
        aspectData.setLabel(periodStart + " - " + periodEnd);
        return aspectData;
    }

    /*
     * Наличие оси в таксономии
     * */
    public boolean isAxisAvailable(List<AspectData> aspectDataList) {
        // True when at least one hypercube of any role lists every aspect as a dimension and, for
        // explicit aspects, also lists the aspect value among that dimension's members; typed
        // aspects need only the dimension. An empty combination passes as soon as any hypercube
        // exists.
        return hypercubeService.getRolesDefinitionHypercubeMap().values().stream().anyMatch(hypercubeList ->
                hypercubeList.stream().anyMatch(definitionHypercube ->
                        aspectDataList.stream().allMatch(aspectData ->
                                definitionHypercube.getDimensions().containsKey(aspectData.getAspect())
                                        && (
                                        aspectData.getDimensionType().equals(DimensionType.TYPED_MEMBER)
                                                ||
                                                (
                                                        definitionHypercube.getDimensions().get(aspectData.getAspect()).getMembers() != null &&
                                                                definitionHypercube.getDimensions().get(aspectData.getAspect()).getMembers().contains(aspectData.getAspectValue())
                                                )
                                ))));
    }

    public List<FilterOpenAxisValue> getActiveMemberList(XbrlReportRole xbrlReportRole, FilterOpenAxis filterOpenAxis) {
        // A null role or filter gives an empty list. When no open member is inactive, the filter's
        // own list is returned, not a copy; otherwise a new list holds the values not marked
        // inactive for this role's system id.
        if (xbrlReportRole == null || filterOpenAxis == null) return Collections.emptyList();
        List<FilterOpenAxisValue> axisMemberList = filterOpenAxis.getAxisMemberList();
        Long countInactiveOpenMember = inactiveMembersService.countInactiveOpenMember();

        // The Long count is unboxed when compared with zero, so it must not be null.
        if (countInactiveOpenMember == 0) return axisMemberList;
        return axisMemberList.stream()
                .filter(filterOpenAxisValue -> !inactiveMembersService.isInactiveOpenMember(xbrlReportRole.getSystemId(), filterOpenAxisValue.getId(), FilterViewType.TABLELINKBASE))
                .collect(Collectors.toList());
    }


    private void fillDates(TableLinkBaseStructure structure, Long xbrlRoleId) throws NotFoundException {
        List<XbrlPeriod> reportRolePeriodList = xbrlReportService.findReportRolePeriodList(xbrlRoleId);
        // Only default periods are used, and only those marked active or carrying no active flag.
        List<XbrlPeriod> activePeriods = reportRolePeriodList.stream().filter(it -> it.getIsDefaultPeriod() && (it.getActive() == null || it.getActive())).collect(Collectors.toList());

        String periodAxis = structure.getPeriodAxis();
        // With a period axis, the period set becomes the marker alone, and each active period is
        // appended under the chosen axis root with its formatted date as label, id and period
        // aspect value.
        if (StringUtils.isNotBlank(periodAxis)) {
            HashSet<String> periods = new HashSet<>();
            periods.add(GENERATED);
            structure.setPeriods(periods);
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
                    target = structure.getXAxis();
                    break;
            }

            for (XbrlPeriod xbrlPeriod : activePeriods) {
                AxisMemberHierarchy currentMemberHierarchy = new AxisMemberHierarchy();
                String period = PeriodDates.from(xbrlPeriod).formatDate();
                currentMemberHierarchy.setAxis(periodAxis);
                currentMemberHierarchy.setLabel(period);
                currentMemberHierarchy.setId(period);
                currentMemberHierarchy.getAspectDataList().add(new AspectData(PERIOD, AspectType.forValue(PERIOD), period, null));
                target.getAxisMemberHierarchyList().add(currentMemberHierarchy);
            }
        } else {
            // Without a period axis, the axes are searched for period type aspects. Any hit sets
            // the marker; otherwise the set holds the active periods' formatted dates, with equal
            // dates collapsing into one.
            int processed = processingParamsPeriods(structure);
            if (processed > 0) {
                HashSet<String> periods = new HashSet<>();
                periods.add(GENERATED);
                structure.setPeriods(periods);
            } else {
                structure.setPeriods(activePeriods.stream().map(it -> PeriodDates.from(it).formatDate()).collect(Collectors.toSet()));
            }
        }

    }

    private int processingParamsPeriods(TableLinkBaseStructure structure) {
        // Sum of the nodes carrying a period type aspect across the three axes; fillDates only
        // checks whether it is positive.
        return processingMemberParamsPeriods(structure.getXAxis()) +
                processingMemberParamsPeriods(structure.getYAxis()) +
                processingMemberParamsPeriods(structure.getZAxis());
    }

    private int processingMemberParamsPeriods(AxisMemberHierarchy axis) {
        int processed = 0;
        // Counts this node if its aspects include period type, then adds the counts of its
        // subtree. A null axis counts zero, and a null aspect list skips only this node's own
        // check.
        if (axis == null) return processed;
        if (axis.getAspectDataList() != null) {
            boolean axisHaveParamPeriod = axis.getAspectDataList().stream().anyMatch(it -> it.getAspect().equals("period type"));
            if (axisHaveParamPeriod) {
                processed++;
            }
        }
        for (AxisMemberHierarchy axisMemberHierarchy : axis.getAxisMemberHierarchyList()) {
            processed += processingMemberParamsPeriods(axisMemberHierarchy);
        }
        return processed;
    }


}
