/*
 * Turns a report role's stored table structure into the nested UI model used to show and edit its
 * values, and builds the column header trees for that model. getTableLinkBaseUIFrom parses the
 * role's static structure JSON and adds dynamic members. It then calls generateUIModel, which
 * nests period levels, Z levels and Y rows, and fills each row with facts for the flattened X
 * columns by looking up stored values by concept name, dimension hash and period dates. Looked-up
 * values are cached per concept in an instance map that generateUIModel clears at its start; that
 * method is synchronized, and only it and the recursive fillYRow touch the cache.
 * updateTableLinkBaseUI writes the serialized model and the filter axes back onto the role, while
 * buildColumnsFromHierarchyWithAspectColumn builds a separate header tree with per-level aspect
 * columns.
 */
package ru.ixravik.xbrl.core.service;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

import ru.ixravik.delta.pped.config.PpedProperties;
import ru.ixravik.xbrl.core.exception.NotFoundException;
import ru.ixravik.xbrl.core.exception.UnsupportedAlternativeExportRoleException;
import ru.ixravik.xbrl.core.model.XbrlReportRole;
import ru.ixravik.xbrl.core.model.frontControls.DefaultValuesControl.DefaultValuesServiceImpl;
import ru.ixravik.xbrl.core.model.tableLinkBase.AxisMemberHierarchy;
import ru.ixravik.xbrl.core.model.tableLinkBase.FilterAxis;
import ru.ixravik.xbrl.core.model.tableLinkBase.NodeType;
import ru.ixravik.xbrl.core.model.tableLinkBase.TableLinkBaseStructure;
import ru.ixravik.xbrl.core.model.tableLinkBase.XbrlFootnoteDTO;
import ru.ixravik.xbrl.core.model.tableLinkBase.ui.Fact;
import ru.ixravik.xbrl.core.model.tableLinkBase.ui.PeriodLevel;
import ru.ixravik.xbrl.core.model.tableLinkBase.ui.TLBUiModel;
import ru.ixravik.xbrl.core.model.tableLinkBase.ui.YLevel;
import ru.ixravik.xbrl.core.model.tableLinkBase.ui.ZLevel;
import ru.ixravik.xbrl.core.model.web.rest.ColumnHeader;
import ru.ixravik.xbrl.core.model.xbrl_content.PeriodType;
import ru.ixravik.xbrl.core.model.xbrl_content.XbrlContextDimension;
import ru.ixravik.xbrl.core.model.xbrl_content.XbrlValueId;
import ru.ixravik.xbrl.core.repository.XbrlValueRepository;
import ru.ixravik.xbrl.core.service.import_export.PeriodDates;
import ru.ixravik.xbrl.core.service.internal.xbrl.XbrlFootnoteCrudService;
import ru.ixravik.xbrl.core.service.presentation_definition.PresentationDefinitionService;
import ru.ixravik.xbrl.core.service.tablelinkbase.AxisService;
import ru.ixravik.xbrl.core.utils.AspectUtils;
import ru.ixravik.xbrl.core.utils.LabelUtils;
import ru.ixravik.xbrl.core.xbrl.import_export.edit.AspectCellData;
import ru.ixravik.xbrl.core.xbrl.import_export.edit.AspectData;
import ru.ixravik.xbrl.core.xbrl.import_export.enums.AspectType;
import ru.ixravik.xbrl.core.xbrl.import_export.enums.DimensionType;

@Service
public class TableLinkBaseDataService
{

    private static final Logger log = LoggerFactory.getLogger(TableLinkBaseDataService.class);

    /**
     * Application properties, injected through the setter below; only the xlsx axis-id flag is
     * read, to decide whether Y rows are filled when a model is built for the UI.
     */
    private PpedProperties ppedProperties;

    @Autowired
    public void setPpedProperties(PpedProperties ppedProperties) {
        this.ppedProperties = ppedProperties;
    }


    //TODO попробовать прокинуть cachedConcepts в последующие методы
    private Map<String, List<XbrlContectValueDTO>> cachedConcepts = new HashMap<>();

    /**
     * Axis marker. A period axis equal to "x" makes column data fields use labels instead of ids,
     * and flatten keeps empty rule-node leaves only when their own axis is "x".
     */
    private static final String X = "x";

    @Autowired
    private XbrlValueRepository xbrlValueRepository;

    @Autowired
    private TableLinkBaseDynamicStructureService tableLinkBaseDynamicStructureService;

    @Autowired
    private XbrlPeriodService xbrlPeriodService;

    @Autowired
    private ConceptInMemoryService conceptInMemoryService;

    @Autowired
    private PresentationDefinitionService presentationDefinitionService;

    @Autowired
    private XbrlFootnoteCrudService xbrlFootnoteCrudService;

    @Autowired
    private CellEditableCheckerService cellEditableCheckerService;

    @Autowired
    private AxisService axisService;

    /**
     * Injected through the setter below; used to load saved visibility values into the finished
     * model, first for the role as a whole and then for its top-level rows.
     */
    private XbrlReportService xbrlReportService;

    @Autowired
    public void setXbrlReportService(XbrlReportService xbrlReportService) {
        this.xbrlReportService = xbrlReportService;
    }

    /**
     * Rebuilds the role's cached UI JSON and filter axes in place on the passed role object.
     * Nothing is returned, so callers read the results from the role afterwards.
     */
    @Transactional(value = "cacheTransactionManager")
    public void updateTableLinkBaseUI(XbrlReportRole xbrlReportRole) throws NotFoundException
    {
        try
        {
            ObjectMapper mapper = new ObjectMapper();
            // modelForUI is true here, so when the xlsx axis-id flag is on, the Z levels in the
            // stored JSON carry no Y rows.
            TLBUiModel tableLinkBaseUI = getTableLinkBaseUIFrom(xbrlReportRole, true);
            // If parsing failed inside getTableLinkBaseUIFrom, the model is null and Jackson
            // writes the text null as the JSON.
            xbrlReportRole.setJson(mapper.writeValueAsString(tableLinkBaseUI));

            // Filter axes come from the role's system id and its dimension list, independently of
            // the model built above.
            List<FilterAxis> filterAxisList = axisService.fillFilterAxisList(xbrlReportRole.getSystemId(), xbrlReportRole.getXbrlRoleDimensionList());
            xbrlReportRole.setFilterAxisList(filterAxisList);
        }
        catch (IOException e)
        {
            // A serialization failure is only logged; the steps after the failing call do not run,
            // so the role keeps its previous JSON and filter list.
            log.error(e.getLocalizedMessage(), e);
        }
    }



    @Transactional(value = "cacheTransactionManager")
    public TLBUiModel getTableLinkBaseUIFrom(XbrlReportRole xbrlReportRole) throws NotFoundException
    {
        // The default overload builds with modelForUI false, so Y rows are always filled
        // regardless of the xlsx axis-id flag.
        return getTableLinkBaseUIFrom(xbrlReportRole, false);
    }

    //TODO Рефакторить
    @Transactional(value = "cacheTransactionManager")
    public TLBUiModel getTableLinkBaseUIFrom(XbrlReportRole xbrlReportRole, boolean modelForUI) throws NotFoundException
    {
        try
        {
            ObjectMapper mapper = new ObjectMapper();
            // Each call parses a fresh structure from the role's JSON, so the dynamic members
            // added below never leak back into the stored text.
            TableLinkBaseStructure structure = mapper.readValue(xbrlReportRole.getStaticStructureJson(), TableLinkBaseStructure.class);

            // The label is read before dynamic members are filled in, so it comes from the first Y
            // member of the static structure.
            String label = getLabelForUi(structure);

            tableLinkBaseDynamicStructureService.fillDynamicMembers(structure, xbrlReportRole);

            // Built from the role's default-value controls, handed to model generation, and then
            // linked to the finished model, so it must be linked only after generateUIModel
            // returns.
            DefaultValuesServiceImpl defaultValuesService =
                    new DefaultValuesServiceImpl(xbrlReportRole.getDefaultValuesControls());

            TLBUiModel tlbUiModel = generateUIModel(structure, structure.getDimensionsDefault(), defaultValuesService, modelForUI);

            defaultValuesService.linkToTLBUiModel(tlbUiModel);

            // Structure-level metadata is copied onto the model after generation, since
            // generateUIModel itself only sets the name, label and periods from the structure.
            tlbUiModel.setDimensionsDefault(structure.getDimensionsDefault());
            tlbUiModel.setEnumerations(structure.getEnumerations());
            tlbUiModel.setDimensionPattens(structure.getDimensionPattens());
            tlbUiModel.setRoleId(xbrlReportRole.getId());
            tlbUiModel.setStaticStructure(structure);
            tlbUiModel.setVisibilityControlRole(structure.getVisibilityControlRole());

            // Assumes the column list has at least one entry; the first column's caption is
            // replaced by the label of the first Y member.
            tlbUiModel.getColumnList().get(0).setCaption(label);

            // Saved visibility values are fetched for the role first; this happens even when an
            // early return below skips the row-level fetch.
            xbrlReportService.fetchVisibilitySavedValues(tlbUiModel.getVisibilityControlRole());

            List<PeriodLevel> periodLevels = tlbUiModel.getPeriodLevelList();
            if (periodLevels == null || periodLevels.isEmpty())
                return tlbUiModel;
            // Only the first period and its first Z level are used for the row-level visibility
            // fetch; any empty or null level on the way returns the model as built.
            List<ZLevel> zLevels = periodLevels.get(0).getZLevelList();
            if (zLevels == null || zLevels.isEmpty())
                return tlbUiModel;
            List<YLevel> yLevels = zLevels.get(0).getYLevelList();
            if (yLevels == null || yLevels.isEmpty())
                return tlbUiModel;
            xbrlReportService.fetchVisibilitySavedValues(yLevels);

            return tlbUiModel;
        }
        catch (IOException e)
        {
            log.error(e.getLocalizedMessage(), e);
            // A parse failure yields null rather than an exception, so callers must check for
            // null.
            return null;
        }
    }

    /**
     * Returns the label of the first aspect entry of the first top-level Y member, or an empty
     * string when the Y axis has no members. That member is expected to carry at least one aspect
     * entry.
     */
    public String getLabelForUi(TableLinkBaseStructure structure) {
        String label = "";
        if (structure.getYAxis().getAxisMemberHierarchyList().size() > 0) {
            AspectData ad = structure.getYAxis().getAxisMemberHierarchyList().get(0).getAspectDataList().get(0);
            label = ad.getLabel();
        }
        return label;
    }

    /**
     * Adapts the one-argument overload for stream mapping; a NotFoundException becomes a null
     * result, just as a parse failure does.
     */
    public Function<XbrlReportRole, TLBUiModel> getTableLinkBaseUIFromFunction() {
        return xbrlReportRole -> {
            try {
                return getTableLinkBaseUIFrom(xbrlReportRole);
            } catch (NotFoundException e) {
                return null;
            }
        };
    }

    /**
     * Synchronized because it resets and then fills the shared concept cache through fillYRow; two
     * overlapping builds would otherwise clear each other's cache entries.
     */
    public synchronized TLBUiModel generateUIModel(TableLinkBaseStructure tableLinkBaseStructure,
                                      Map<String,String> dimensionsDefault, DefaultValuesServiceImpl defaultValuesService, boolean modelForUI)
    {
        TLBUiModel tlbUiModel = new TLBUiModel();

        tlbUiModel.setName(tableLinkBaseStructure.getName());
        tlbUiModel.setLabel(tableLinkBaseStructure.getLabel());
        tlbUiModel.setPeriodSet(tableLinkBaseStructure.getPeriods());

        AxisMemberHierarchy xRootAxis = tableLinkBaseStructure.getXAxis();
        AxisMemberHierarchy yRootAxis = tableLinkBaseStructure.getYAxis();

        // Only the children of the root header are kept as the column list; the root's own caption
        // is dropped here and set later by getTableLinkBaseUIFrom.
        tlbUiModel.setColumnList(
                buildColumnsFromHierarchy(xRootAxis, tableLinkBaseStructure.getPeriodAxis()).getColumnList());

        for (AxisMemberHierarchy axisMemberHierarchy : tableLinkBaseStructure.getZAxis()
                .getAxisMemberHierarchyList())
        {
            // Every Z label is added, blank ones included, although blank Z members get no Z level
            // in the period loop below.
            tlbUiModel.getZSet().add(axisMemberHierarchy.getLabel());
        }

        tlbUiModel.setXRootAspectNodes(xRootAxis.getChildAspectNodes());
        tlbUiModel.setYRootAspectNodes(yRootAxis.getChildAspectNodes());


        tlbUiModel.setXRootHash(xRootAxis.getHash());
        tlbUiModel.setYRootHash(yRootAxis.getHash());

        // The rc-code flags are true only when the root's rc code is the text "true", compared
        // ignoring case; null or any other text gives false.
        tlbUiModel.setXRcCodePresent(StringUtils.equalsIgnoreCase(xRootAxis.getRcCode(), "true"));
        tlbUiModel.setYRcCodePresent(StringUtils.equalsIgnoreCase(yRootAxis.getRcCode(), "true"));

        // The concept cache lives only for one build, so values saved between builds are read
        // again.
        cachedConcepts = new HashMap<>();

        // Footnote counts for all stored values are loaded once per build and keyed by element
        // label, report id and context. Null rows are skipped, and for a duplicate key the later
        // row wins.
        List<XbrlFootnoteDTO> footnoteCountList = xbrlValueRepository.findFootnoteCountByXbrlValueId();

        Map<XbrlValueId, Integer> footnoteCountMap = new HashMap<>();
        for (XbrlFootnoteDTO xbrlFootnoteDTO : footnoteCountList) {
            if (xbrlFootnoteDTO == null) continue;
            footnoteCountMap.put(new XbrlValueId(xbrlFootnoteDTO.getElementLabel(), xbrlFootnoteDTO.getXbrlReportId(), xbrlFootnoteDTO.getContext()),
                    xbrlFootnoteDTO.getCount());
        }

        //Отчетная дата
        PeriodDates reportedPeriod = PeriodDates.from(xbrlPeriodService.getDefaultPeriod());

        // перебор периодов
        for (String period : tableLinkBaseStructure.getPeriods())
        {
            // Blank period names produce no period level at all.
            if (StringUtils.isBlank(period))
                continue;
            PeriodLevel periodLevel = new PeriodLevel();
            periodLevel.setLabel(period);
            // One period aspect per period; it is added to the period level and to every cell's
            // aspect list unless the period is the generated placeholder.
            AspectData globalPeriodAspectData = new AspectData();
            globalPeriodAspectData.setAspect(AspectType.PERIOD.toValue());
            globalPeriodAspectData.setType(AspectType.PERIOD);
            globalPeriodAspectData.setAspectValue(period);

            // The generated placeholder period stands for "no period axis", so it contributes no
            // period aspect anywhere.
            if (!period.equals(GENERATED)) {
                periodLevel.getAspectDataList().add(globalPeriodAspectData);
            }

            for (AxisMemberHierarchy zAxisMemberHierarchy : tableLinkBaseStructure.getZAxis()
                    .getAxisMemberHierarchyList())
            {
                // A Z member with a blank label is skipped entirely, which can leave the period
                // with no Z levels and trigger the placeholder below.
                if (StringUtils.isBlank(zAxisMemberHierarchy.getLabel()))
                    continue;

                ZLevel zLevel = new ZLevel();
                zLevel.setTitle(zAxisMemberHierarchy.getLabel());
                zLevel.setAspectDataList(zAxisMemberHierarchy.getAspectDataList());

                // Both axes are flattened into maps keyed by node id in depth-first order. The X
                // map's key order becomes the order of each row's fact keys, and every id in it
                // receives a fact computation, inner nodes included.
                Map<String, List<AspectData>> flatY = new LinkedHashMap<>();
                Map<String, List<AspectData>> flatX = new LinkedHashMap<>();
                flatten(yRootAxis, new ArrayList<>(), flatY);
                flatten(xRootAxis, new ArrayList<>(), flatX);

                // Rows are filled unless the xlsx axis-id flag is on and the model is meant for
                // the UI; in that case the Z level stays without Y rows.
                if (!ppedProperties.getXlsx().isAxisIdWritten() || !modelForUI) {
                    boolean isAspectAxis = false;
                    for (AxisMemberHierarchy yItem : yRootAxis.getAxisMemberHierarchyList())
                    {
                        // Top-level rows start with no ancestors; fillYRow extends this list for
                        // nested rows.
                        List<AxisMemberHierarchy> parents = new ArrayList<>();

                        YLevel ylevel = fillYRow(yItem, flatX, flatY, zLevel.getAspectDataList(), globalPeriodAspectData, defaultValuesService, dimensionsDefault, reportedPeriod, footnoteCountMap, parents);
                        // Only top-level rows with a null title are dropped; nested rows returned
                        // by fillYRow are kept whatever their title.
                        if (ylevel.getTitle() == null) continue;
                        // One top-level ASPECT row is enough to switch on the numeric sort below.
                        if (ylevel.getNodeType() == NodeType.ASPECT)
                            isAspectAxis = true;

                        zLevel.getYLevelList().add(ylevel);
                    }
                    if (isAspectAxis) {
                        // Rows with integer titles are ordered by that number, ascending. ASPECT
                        // rows and rows whose title is not an integer follow them in their
                        // original order. This sort only runs when at least one top-level row
                        // is an ASPECT node.
                        zLevel.getYLevelList().sort(Comparator.comparing(TableLinkBaseDataService::numericTitle,
                                Comparator.nullsLast(Comparator.naturalOrder())));
                    }
                }

                periodLevel.getZLevelList().add(zLevel);
            }

            // With no usable Z member, a titled placeholder Z level without rows keeps every
            // period level non-empty, and the same placeholder title is added to the Z set.
            if (periodLevel.getZLevelList().isEmpty())
            {
                // empty z-axis
                periodLevel.getZLevelList().add(generateEmptyZAxis());
                tlbUiModel.getZSet().add("<Отсутствуют элементы>");
            }

            tlbUiModel.getPeriodLevelList().add(periodLevel);
        }
        return tlbUiModel;
    }

    /**
     * Period name that marks the placeholder period; such a period adds no period aspect to levels
     * or cells.
     */
    private static final String GENERATED = "EMPTY_AXIS";

    /**
     * Sort key for top-level rows: the title parsed as an integer, or null for ASPECT rows,
     * non-numeric titles and null titles, since parseInt rejects null with NumberFormatException.
     * For example, titles "10", "2" and "abc" sort as "2", "10", "abc".
     */
    private static Integer numericTitle(YLevel level)
    {
        if (level.getNodeType() == NodeType.ASPECT) {
            return null;
        }
        try {
            return Integer.parseInt(level.getTitle());
        } catch (NumberFormatException nfe) {
            return null;
        }
    }

    /**
     * Placeholder Z level with a title only and no aspects or rows.
     */
    private ZLevel generateEmptyZAxis()
    {
        ZLevel zLevel = new ZLevel();
        zLevel.setTitle("<Отсутствуют элементы>");

        return zLevel;
    }

    /**
     * Builds one Y row and, recursively, its child rows. For every flattened X column it combines
     * the column's, ancestors', row's, Z and period aspects into one cell, resolves the concept
     * and dimensions, and stores at most one fact under the column's key. The concept cache must
     * already be reset by generateUIModel.
     */
    private YLevel fillYRow(AxisMemberHierarchy yItem, Map<String,
            List<AspectData>> flatX,
            Map<String, List<AspectData>> flatY,
            List<AspectData> zAspectData,
            AspectData periodAspectData, DefaultValuesServiceImpl defaultValuesService,
            Map<String, String> dimensionsDefault, PeriodDates reportedPeriod,
            Map<XbrlValueId, Integer> footnoteCountMap, List<AxisMemberHierarchy> parents)
    {
        YLevel yLevel = new YLevel();
        yLevel.setTitle(yItem.getLabel());
        yLevel.setRcCode(yItem.getRcCode());
        yLevel.setChildAspectNodes(yItem.getChildAspectNodes());
        yLevel.setHash(yItem.getHash());
        yLevel.setNodeType(yItem.getNodeType());
        // A copy, so the tag-selector entry appended at the end changes only this row and not the
        // hierarchy node's own aspect list.
        yLevel.setAspectDataList(new ArrayList<>(yItem.getAspectDataList()));
        yLevel.setMandatory(yItem.getMandatoryLevel());
        yLevel.setConceptName(yItem.getConceptName());
        yLevel.setDocumentation(yItem.getDocumentation());
        yLevel.setRequiredValuesControl(yItem.getRequiredValuesControl());
        yLevel.setVisibilityControlField(yItem.getVisibilityControlField());
        yLevel.setVisibilityControlRoles(yItem.getVisibilityControlRoles());
        yLevel.setContentControls(yItem.getContentControls());
        yLevel.setDependentFields(yItem.getDependentFields());
        yLevel.setAlgorithmControls(yItem.getAlgorithmControls());
        yLevel.setFormatControls(yItem.getFormatControls());

        // Declared outside the column loop: after the loop, the tag-selector entry from the last
        // processed column is the one appended to the row.
        AspectData concept = null;
        AspectData tagSelectorAspectData = null;
        // перебор x-элементов
        for (String xKey : flatX.keySet())
        {
            // Aspect order in a cell is X column, then ancestors from the top down, then this row,
            // then Z, then period.
            List<AspectData> all = new ArrayList<>();
            List<AspectData> xAspectData = flatX.get(xKey);
            if (xAspectData != null)
                all.addAll(xAspectData);

            List<AspectData> yAspectData = new ArrayList<>();
            parents.forEach(parent -> {yAspectData.addAll(parent.getAspectDataList()); });
            yAspectData.addAll(yItem.getAspectDataList());
            if (yAspectData != null) {
                all.addAll(yAspectData);
            }

            if (!zAspectData.isEmpty())
            {
                all.addAll(zAspectData);
            }
            // The placeholder period adds nothing, so such cells rely on period dates from their
            // other aspects or on the reporting period.
            if (!GENERATED.equals(periodAspectData.getAspectValue()))
            {
                all.add(periodAspectData);
            }

            AspectCellData aspectCellData = new AspectCellData();
            aspectCellData.setAspectDataList(all);

            // A row with a tag selector picks its concept by that tag and records a TAG_LABEL
            // aspect for the row; other rows use the cell's plain concept.
            if (yItem.getNodeTagSelector() != null) {
                concept = aspectCellData.getConceptByTag(yItem.getNodeTagSelector());
                tagSelectorAspectData = new AspectData();
                tagSelectorAspectData.setType(AspectType.TAG_LABEL);
                tagSelectorAspectData.setTagSelector(yItem.getNodeTagSelector());
            } else {
                concept = aspectCellData.getConcept();
            }

            // Period dates derived from the cell's own aspects, used when the concept has no
            // period of its own.
            PeriodDates defaultPeriodDates = AspectUtils.getDefaultPeriodDates(aspectCellData);

            List<AspectData> dimensions = aspectCellData.getDimensions();

            // Members equal to their dimension's default are dropped, so the hashes below cover
            // only non-default members.
            List<AspectData> dimensionsWithoutDefaults =
                    XbrlContextDimension.removeDefaultDimensions(dimensions, dimensionsDefault);

            // A cell without a concept gets an empty placeholder fact with flag true and no
            // footnotes, and no stored values are looked up for it.
            if (concept == null)
            {
                yLevel.getFactMap().put(xKey, new Fact("", true, null, null, null,0));
                continue;
            }



            // Stored values are fetched once per concept per build and reused for every later cell
            // with the same concept.
            List<XbrlContectValueDTO> byElementName = cachedConcepts.get(concept.getAspectValue());
            if (byElementName==null) {
                byElementName = xbrlValueRepository.findByXbrlValueIdElementLabel(concept.getAspectValue());
                cachedConcepts.put(concept.getAspectValue(), byElementName);
            }
            String dimensionsHash, dimensionHashWithClearedDomains;
            // Typed members keep their domain in the context dimension; explicit members carry
            // only dimension and member.
            List<XbrlContextDimension> xbrlContextDimensions = dimensionsWithoutDefaults.stream()
                    .map(d -> {
                        if (d.getDimensionType() == DimensionType.TYPED_MEMBER)
                            return new XbrlContextDimension(d.getAspect(), d.getDomain(), d.getAspectValue());
                        else
                            return new XbrlContextDimension(d.getAspect(), d.getAspectValue());
                    })
                    .collect(Collectors.toList());
            XbrlContextDimension.dimensionsToString(xbrlContextDimensions);
            // The full hash is what stored values are matched against; the hash with domains
            // cleared feeds only the older editability check below.
            dimensionsHash = XbrlContextDimension.dimensionToHash(xbrlContextDimensions);
            dimensionHashWithClearedDomains = XbrlContextDimension.dimensionToHash(XbrlContextDimension.clearDomainsFromDimensions(xbrlContextDimensions));
            XbrlContextDimension.dimintsToString(xbrlContextDimensions);

            // Concept-specific period dates are preferred, then the cell's defaults; when neither
            // yields dates, the service's default reporting period is used.
            PeriodDates periodDates = AspectUtils.getPeriodDatesForConceptOrDefault1(aspectCellData.getAspectDataList(), concept, defaultPeriodDates, yItem.getNodeTagSelector());
            if (periodDates == null) {
                periodDates = reportedPeriod;
            }
            // Both editability checks run, but only the newer aspect-based result decides; a
            // disagreement is only written to the debug log.
            Boolean isNotEditableNew = cellEditableCheckerService.checkNotEditable(aspectCellData);
            Boolean isNotEditable = cellEditableCheckerService != null && cellEditableCheckerService.checkNotEditable(dimensionHashWithClearedDomains, xbrlContextDimensions, concept.getAspectValue());
            if (!isNotEditable.equals(isNotEditableNew))
                log.debug("Editable results not equals, old: {} new: {} aspects: {} ", isNotEditable, isNotEditableNew, aspectCellData.toShortString());
            // Abstract rows, abstract concepts and non-editable cells get the empty placeholder
            // fact instead of stored values.
            if (yItem.isAbstractNode() || concept.isAbstractNode() ||
                    isNotEditableNew)
            {
                yLevel.getFactMap().put(xKey, new Fact("", true, null, null, null,0));
            }
            else {
                // Every stored value with the same dimension hash is tested against the period
                // rules below. A later match overwrites an earlier one for the same column, and
                // when nothing matches, the column gets no fact entry at all.
                for (XbrlContectValueDTO xbrlContectValueDTO : byElementName)
                {
                    if (xbrlContectValueDTO == null || !dimensionsHash.equals(xbrlContectValueDTO.getDimensionsHash())) continue;

                    XbrlValueId xbrlValueId = new XbrlValueId(xbrlContectValueDTO.getElementLabel(),
                            xbrlContectValueDTO.getXbrlReportId(), xbrlContectValueDTO.getXbrlContextId());
                    Integer footnoteCount = footnoteCountMap.getOrDefault(xbrlValueId, 0);

                    String value = xbrlContectValueDTO.getValue();
                    // Instant cells match a stored value whose instant date falls on the same
                    // calendar day, ignoring the time of day.
                    if (periodDates.getPeriodType() == PeriodType.INSTANT &&
                            isSameDaySafe(periodDates.getInstantDate(), xbrlContectValueDTO.getInstantDate()))
                    {
                        yLevel.getFactMap().put(xKey, new Fact(value, false,
                                xbrlContectValueDTO.getDecimals(), xbrlContectValueDTO.getPrecision(),
                                xbrlContectValueDTO.getUnitId(), footnoteCount));
                    }

                    // Duration cells match only when both the start and the end fall on the same
                    // days as the stored value's.
                    if (periodDates.getPeriodType() == PeriodType.DURATION &&
                            isSameDaySafe(periodDates.getStartDate(), xbrlContectValueDTO.getStartDate()) &&
                            isSameDaySafe(periodDates.getEndDate(), xbrlContectValueDTO.getEndDate()))
                    {
                        yLevel.getFactMap().put(xKey, new Fact(value, false,
                                xbrlContectValueDTO.getDecimals(), xbrlContectValueDTO.getPrecision(),
                                xbrlContectValueDTO.getUnitId(), footnoteCount));
                    }

                    // With no concept period type the cross-type rule is skipped for this value
                    // after logging the concept, but the two rules above have already been
                    // applied.
                    if (concept.getConceptPeriodType() == null) {
                        log.info(concept+"");
                        continue;
                    }
                    // A duration cell whose concept is an instant concept takes the stored value
                    // dated on the duration's end day, so a year-long period shows the balance at
                    // its final day.
                    if (periodDates.getPeriodType().equals(PeriodType.DURATION) &&
                            concept.getConceptPeriodType().equals(PeriodType.INSTANT)
                            && isSameDaySafe(xbrlContectValueDTO.getInstantDate(), periodDates.getEndDate()))
                    {
                        yLevel.getFactMap().put(xKey, new Fact(value, false,
                                xbrlContectValueDTO.getDecimals(), xbrlContectValueDTO.getPrecision(),
                                xbrlContectValueDTO.getUnitId(), footnoteCount));
                    }
                }
            }
        }

        // Each child row gets the ancestor list plus this row, so its cells inherit all ancestor
        // aspects.
        for (AxisMemberHierarchy axisMemberHierarchy : yItem.getAxisMemberHierarchyList())
        {
            List<AxisMemberHierarchy> newParents = new ArrayList<>();
            newParents.addAll(parents);
            newParents.add(yItem);
            yLevel.getYLevelList()
                    .add(fillYRow(axisMemberHierarchy, flatX, flatY, zAspectData, periodAspectData, defaultValuesService, dimensionsDefault, reportedPeriod,
                            footnoteCountMap, newParents));
        }
        // Appended after the children are built; children read the hierarchy nodes' lists, so they
        // never see this entry.
        if (tagSelectorAspectData != null) {
            yLevel.getAspectDataList().add(tagSelectorAspectData);
        }
        return yLevel;
    }

    /**
     * Same-day comparison that returns false when either date is missing, so a stored value
     * without the needed date never matches.
     */
    private boolean isSameDaySafe(Date date1, Date date2) {
        if (date1 != null && date2 != null) {
            return DateUtils.isSameDay(date1, date2);
        }
        return false;
    }

    /**
     * Rewrites a yyyy-MM-dd caption as dd.MM.yyyy and returns any text that cannot be parsed
     * unchanged. New formatters are made on each call, so no SimpleDateFormat instance is shared
     * between threads. Parsing is lenient by default, so out-of-range fields roll over instead of
     * failing.
     */
    public static String refineDateCaption(String caption) {
        SimpleDateFormat fmtFrom = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat fmtTo = new SimpleDateFormat("dd.MM.yyyy");
        try {
            Date d = fmtFrom.parse(caption);
            return fmtTo.format(d);
        } catch (ParseException e) {
            return caption;
        }
    }

    /**
     * Copies one axis node into a header and recurses into its children, so the header tree
     * mirrors the axis tree one to one. A null node gives an empty header.
     */
    public static ColumnHeader buildColumnsFromHierarchy(AxisMemberHierarchy xHierarchy, String periodAxis)
    {
        ColumnHeader columns = new ColumnHeader();

        if (xHierarchy == null) return columns;
        List<AxisMemberHierarchy> axisMemberHierarchyChildList = xHierarchy.getAxisMemberHierarchyList();

        // Only nodes whose concept name is "instant" get their label reformatted as a date
        // caption.
        columns.setCaption((xHierarchy.getConceptName() != null && xHierarchy.getConceptName().equals("instant")) ?
                refineDateCaption(xHierarchy.getLabel()) : xHierarchy.getLabel());
        columns.setRcCode(xHierarchy.getRcCode());
        // On an "x" period axis data fields use labels, except for the "title" node, which keeps
        // its id; on any other axis the id is always used.
        columns.setDataField(StringUtils.equals(periodAxis, X) && !StringUtils
                .equals(xHierarchy.getId(), "title") ?
                xHierarchy.getLabel() : xHierarchy.getId());
        columns.setAspectDataList(xHierarchy.getAspectDataList());
        columns.setAbstractNode(xHierarchy.isAbstractNode());
        columns.setChildAspectNodes(xHierarchy.getChildAspectNodes());
        columns.setHash(xHierarchy.getHash());

        columns.setDocumentation(xHierarchy.getDocumentation());
        columns.setAlgorithmControls(xHierarchy.getAlgorithmControls());
        columns.setFormatControls(xHierarchy.getFormatControls());

        columns.setSummaryControls(xHierarchy.getSummaryControls());
        columns.setSummaryControlsDTO(xHierarchy.getSummaryControlsDTO());


        // Leaves return here with an empty child list.
        if (CollectionUtils.isEmpty(axisMemberHierarchyChildList))
        {
            return columns;
        }

        for (AxisMemberHierarchy axisMemberHierarchy : axisMemberHierarchyChildList)
        {
            columns.getColumnList().add(buildColumnsFromHierarchy(axisMemberHierarchy, periodAxis));
        }
        return columns;
    }

    /**
     * Builds the header tree for export forms. Besides the copied nodes, it grows one shared
     * "aspectColumn" header whose children are per-level "Level_n" columns, records the dimension
     * hash seen at each level in levelAspectMap, relabels nodes, and sums colspans bottom-up.
     */
    public ColumnHeader buildColumnsFromHierarchyWithAspectColumn(AxisMemberHierarchy axisHierarchy, String periodAxis,
                                                                  ColumnHeader aspectColumnHeader, Map<Integer, Set<String>> levelAspectMap,
                                                                  int level, Function<AspectCellData, String> calcDimensionOpenHashByAspectCellData) throws UnsupportedAlternativeExportRoleException {


        ColumnHeader columnHeader = new ColumnHeader();
        if (axisHierarchy ==null) return columnHeader;
        columnHeader.setRcCode(axisHierarchy.getRcCode());

        // Only the outermost call passes null: it creates the shared aspect header and places it
        // as this header's first child. Recursive calls receive that same header, so every level
        // adds its column to one list.
        if (aspectColumnHeader == null) {
            aspectColumnHeader = new ColumnHeader();
            aspectColumnHeader.setHash("aspectColumn");
            aspectColumnHeader.setColspan(1);
            aspectColumnHeader.setDataField("aspectColumn");
            columnHeader.getColumnList().add(aspectColumnHeader);
        }
        List<AxisMemberHierarchy> axisMemberHierarchyChildList = axisHierarchy.getAxisMemberHierarchyList();
        columnHeader.setDataField(StringUtils.equals(periodAxis, X) && !StringUtils
                .equals(axisHierarchy.getId(), "title") ?
                axisHierarchy.getLabel() : axisHierarchy.getId());

        List<AspectData> aspectDataList =  axisHierarchy.getAspectDataList();
        AspectCellData aspectCellData =  new  AspectCellData(aspectDataList);

        NodeType nodeType = axisHierarchy.getNodeType();

        List<ColumnHeader> aspectColumnList = aspectColumnHeader.getColumnList();

        // A negative level skips the aspect-column bookkeeping for this node, while its children
        // are still processed at level + 1.
        if (level >= 0) {
            // ASPECT node: its label becomes the member value label, and the level is tied to the
            // dimension hash that the callback computes for the node's aspects.
            if (nodeType == NodeType.ASPECT) { //для aspect узлов создаем нужное кол-во колонок по уровню

                String dimensionOpenHash = calcDimensionOpenHashByAspectCellData.apply(aspectCellData);
                axisHierarchy.setLabel(LabelUtils.calcMemberValueLabel(axisHierarchy.getAspectDataList()));
                Set<String> axisMemberHierarchySet = levelAspectMap.get(level);
                // An empty set also arises when a non-aspect node registered this level first; the
                // aspect header then replaces that node's plain "Level_n" header through set.
                if (CollectionUtils.isEmpty(axisMemberHierarchySet)) {

                    levelAspectMap.put(level, new HashSet<>(Collections.singletonList(dimensionOpenHash)));
                    ColumnHeader aspectHeader = new ColumnHeader();
                    aspectHeader.setHash(axisHierarchy.getHash());
                    aspectHeader.setColspan(1);
                    aspectHeader.setDataField("Level_" + level);
                    aspectHeader.setCaption(LabelUtils.calcMemberLabel(axisHierarchy.getAspectDataList()));
                    // When the list is shorter than the level, no header is placed for this level.
                    if (aspectColumnList.size() == level) {
                        aspectColumnList.add(level, aspectHeader);
                    } else if (aspectColumnList.size() > level) {
                        aspectColumnList.set(level, aspectHeader);
                    }
                } else if (axisMemberHierarchySet.size() > 0 && !axisMemberHierarchySet
                        .contains(dimensionOpenHash)) {
                    log.error("На одном уровне иерархии оказалась более чем одна аспект нода. " +
                                    "Ось {}, уровень вложенности: {}. Очередное наименование аспект ноды: {}",
                            axisHierarchy.getAxis(), String.valueOf(level), axisHierarchy.getLabel());
                    //Экспорт в кастомную форму возможен только при наличии не более одной аспект-ноды на каждом из яруса.
                    throw new UnsupportedAlternativeExportRoleException();

                }
            } else { // узлы root и concept относятся к одному и тому же аспекту
                // Root and concept nodes register the level with an empty set, so a later aspect
                // node on that level can still claim it.
                levelAspectMap.putIfAbsent(level, new HashSet<>());
                axisHierarchy.setLabel(LabelUtils.calcLabel(axisHierarchy.getAspectDataList(), axisHierarchy.getLabel()));
                // A plain header is added only when the list has exactly as many entries as the
                // level, so a level that already has a column keeps it.
                if (CollectionUtils.isEmpty(aspectColumnList) || aspectColumnList.size() == level) {
                    ColumnHeader aspectHeader = new ColumnHeader();
                    aspectHeader.setColspan(1);
                    aspectHeader.setDataField("Level_" + level);
                    aspectColumnList.add(level, aspectHeader);
                }

            }
        }

        columnHeader.setAspectDataList(aspectDataList);
        columnHeader.setAbstractNode(axisHierarchy.isAbstractNode());
        columnHeader.setChildAspectNodes(axisHierarchy.getChildAspectNodes());
        columnHeader.setHash(axisHierarchy.getHash());
        columnHeader.setCaption(axisHierarchy.getLabel());
        // Leaves span one column.
        if (CollectionUtils.isEmpty(axisMemberHierarchyChildList)) {
            columnHeader.setColspan(1);
            return columnHeader;
        }


        // A node spans its children's columns plus one for itself when it is not abstract. For
        // example, a non-abstract node with two leaf children spans 3, and an abstract one spans
        // 2.
        int colspan = 0;
        for (AxisMemberHierarchy axisMemberHierarchy : axisMemberHierarchyChildList) {
            ColumnHeader childColumnHeader = buildColumnsFromHierarchyWithAspectColumn(axisMemberHierarchy, periodAxis, aspectColumnHeader, levelAspectMap, level+1, calcDimensionOpenHashByAspectCellData);
            columnHeader.getColumnList().add(childColumnHeader);
            colspan = colspan + childColumnHeader.getColspan();
        }
        if (!axisHierarchy.isAbstractNode()) {
            columnHeader.setAbstractNode(false);
            colspan++;
        } else {
            columnHeader.setAbstractNode(true);
        }
        columnHeader.setColspan(colspan);
        return columnHeader;
    }
    /**
     * Entry point that seeds the aspect-ancestor flag from the root node's own type.
     */
    private void flatten(AxisMemberHierarchy axis, List<AspectData> aspectDataList,
                         Map<String, List<AspectData>> result)
    {
        flatten(axis, aspectDataList, result, (axis.getNodeType() == NodeType.ASPECT));
    }

    /**
     * Walks the axis depth-first, passing down the aspect entries gathered from the ancestors plus
     * the node's own. It records qualifying node ids in insertion order; a repeated id replaces
     * the value but keeps its first position in the linked map.
     */
    private void flatten(AxisMemberHierarchy axis, List<AspectData> aspectDataList,
                         Map<String, List<AspectData>> result, boolean isAspectNodeInHierarchy)
    {
        ArrayList<AspectData> newList = new ArrayList<>(aspectDataList);
        if (!axis.getAspectDataList().isEmpty()) {
            newList.addAll(axis.getAspectDataList());
        }
        // Because && binds tighter than ||, a node is kept whenever its gathered aspect list is
        // non-empty. Otherwise it is kept only if it is a non-ASPECT leaf on the "x" axis, its id
        // contains "ruleNode", and no ASPECT node lies on its path.
        if (!CollectionUtils.isEmpty(newList) ||
                (!isAspectNodeInHierarchy && (axis.getAxisMemberHierarchyList().isEmpty()) && axis.getId().contains("ruleNode"))
            && axis.getNodeType()!= NodeType.ASPECT && X.equals(axis.getAxis()))
            result.put(axis.getId(), newList);
        // Children are flagged once this node or any ancestor is an ASPECT node.
        for (AxisMemberHierarchy child : axis.getAxisMemberHierarchyList()) {
            flatten(child, newList, result, axis.getNodeType() == NodeType.ASPECT || isAspectNodeInHierarchy);
        }
    }

}
