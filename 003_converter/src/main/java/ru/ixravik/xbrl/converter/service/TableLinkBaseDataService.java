/*
 * Builds a TLBUiModel for an XBRL report role and writes it back into the role as JSON. The static
 * structure JSON is parsed and given its dynamic members. Then, for each period and each Z-axis
 * member, the Y-axis tree is walked, and each Y row is combined with every flattened X column to
 * form a cell's aspect list. From that list a concept, a dimension hash and period dates are
 * derived, and the stored values fetched by concept are matched against them to fill the row's
 * facts. generateUIModel is synchronized on the service instance; it resets the cachedConcepts
 * map, which fillYRow then reads and fills during the same call. The public column builders turn
 * an axis hierarchy into ColumnHeader trees; one variant also computes colspans and fills a single
 * aspect column with one header per nesting level.
 */
package ru.ixravik.xbrl.converter.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

import ru.ixravik.xbrl.converter.config.ConfigProperties;
import ru.ixravik.xbrl.converter.exception.NotFoundException;
import ru.ixravik.xbrl.converter.exception.UnsupportedAlternativeExportRoleException;
import ru.ixravik.xbrl.converter.model.XbrlReportRole;
import ru.ixravik.xbrl.converter.model.tableLinkBase.AxisMemberHierarchy;
import ru.ixravik.xbrl.converter.model.tableLinkBase.FilterAxis;
import ru.ixravik.xbrl.converter.model.tableLinkBase.HeaderCell;
import ru.ixravik.xbrl.converter.model.tableLinkBase.NodeType;
import ru.ixravik.xbrl.converter.model.tableLinkBase.TableLinkBaseStructure;
import ru.ixravik.xbrl.converter.model.tableLinkBase.XbrlFootnoteDTO;
import ru.ixravik.xbrl.converter.model.tableLinkBase.ui.Fact;
import ru.ixravik.xbrl.converter.model.tableLinkBase.ui.PeriodLevel;
import ru.ixravik.xbrl.converter.model.tableLinkBase.ui.TLBUiModel;
import ru.ixravik.xbrl.converter.model.tableLinkBase.ui.YLevel;
import ru.ixravik.xbrl.converter.model.tableLinkBase.ui.ZLevel;
import ru.ixravik.xbrl.converter.model.web.rest.ColumnHeader;
import ru.ixravik.xbrl.converter.model.xbrl_content.PeriodType;
import ru.ixravik.xbrl.converter.model.xbrl_content.RoleCell;
import ru.ixravik.xbrl.converter.model.xbrl_content.XbrlContextDimension;
import ru.ixravik.xbrl.converter.model.xbrl_content.XbrlValueId;
import ru.ixravik.xbrl.converter.repository.XbrlValueRepository;
import ru.ixravik.xbrl.converter.service.import_export.PeriodDates;
import ru.ixravik.xbrl.converter.service.internal.xbrl.XbrlFootnoteCrudService;
import ru.ixravik.xbrl.converter.service.presentation_definition.PresentationDefinitionService;
import ru.ixravik.xbrl.converter.service.tablelinkbase.AxisService;
import ru.ixravik.xbrl.converter.utils.AspectUtils;
import ru.ixravik.xbrl.converter.utils.LabelUtils;
import ru.ixravik.xbrl.converter.xbrl.import_export.edit.AspectCellData;
import ru.ixravik.xbrl.converter.xbrl.import_export.edit.AspectData;
import ru.ixravik.xbrl.converter.xbrl.import_export.enums.AspectType;
import ru.ixravik.xbrl.converter.xbrl.import_export.enums.DimensionType;

@Service
@Slf4j
@RequiredArgsConstructor
public class TableLinkBaseDataService {
    /**
     * The only final field, so the Lombok-generated constructor takes just this; every other
     * collaborator below is field-injected by Spring.
     */
    private final ConfigProperties configProperties;

    /**
     * Period label meaning "no period": when a period equals it, no period aspect is added to the
     * PeriodLevel, and fillYRow leaves it out of every cell's aspect list.
     */
    private static final String GENERATED = "EMPTY_AXIS";
    /**
     * Axis code compared against the period axis in the column builders and against a node's axis
     * in flatten.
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

    /**
     * Stored values per concept aspect value, filled lazily by fillYRow. It is replaced with a
     * fresh map at each generateUIModel call, so data fetched in one call is never reused by the
     * next.
     */
    private Map<String, List<XbrlContectValueDTO>> cachedConcepts = new HashMap<>();


    @Autowired
    private CellEditableCheckerService cellEditableCheckerService;

    @Autowired
    private AxisService axisService;

    @Autowired
    private TableLinkBaseConverterService tableLinkBaseConverterService;

    /**
     * Заполнение JSON-представления структуры таблицы и списка осей-фильтров роли.
     *
     * @param xbrlReportRole - роль из базы
     * @param isTree         - если false, дополнительно строятся уровни X/Y
     * @throws NotFoundException - не удалось найти данные в БД
     */
    @Transactional("cacheTransactionManager")
    public void updateTableLinkBaseUI(XbrlReportRole xbrlReportRole, boolean isTree) throws NotFoundException {
        // IOException here can only come from writing the model as JSON; it is logged and
        // swallowed, leaving the role's JSON and filter axes unchanged.
        try {
            long t1 = System.currentTimeMillis();
            ObjectMapper mapper = new ObjectMapper();
            // modelForUI is true here, so when the xlsxWriteAxisId setting is on, the Y rows of
            // every ZLevel are left empty.
            TLBUiModel tableLinkBaseUI = getTableLinkBaseUIFrom(xbrlReportRole, true, isTree);
            // Null means the role's JSON could not be read; the role is then left untouched.
            if (tableLinkBaseUI == null) {
                return;
            }
            xbrlReportRole.setJson(mapper.writeValueAsString(tableLinkBaseUI));
            // Filter axes are computed only after the model JSON has been stored on the role.
            List<FilterAxis> filterAxisList = axisService.fillFilterAxisList(xbrlReportRole.getSystemId(), xbrlReportRole.getXbrlRoleDimensionList());
            xbrlReportRole.setFilterAxisList(filterAxisList);
            log.info("end role read: " + (System.currentTimeMillis() - t1));
        } catch (IOException e) {
            log.error(e.getLocalizedMessage(), e);
        }
    }

    /**
     * Построение модели TLBUiModel по роли в виде дерева.
     *
     * @param xbrlReportRole - роль из базы
     * @throws NotFoundException - не удалось найти данные в БД
     */
    @Transactional("cacheTransactionManager")
    public TLBUiModel getTableLinkBaseUIFrom(XbrlReportRole xbrlReportRole) throws NotFoundException {
        // Tree model that is not for the UI: Y rows are filled regardless of configuration, and
        // X/Y levels are not built.
        return getTableLinkBaseUIFrom(xbrlReportRole, false, true);
    }

    /**
     * Заполнение JSON-представления структуры таблицы TLBUiModel
     *
     * @param xbrlReportRole - роль из базы
     * @throws NotFoundException - не удалось найти данные в БД
     */
    @Transactional("cacheTransactionManager")
    public TLBUiModel getTableLinkBaseUIFrom(XbrlReportRole xbrlReportRole, boolean modelForUI, boolean isTree) throws NotFoundException {
        try {
            ObjectMapper mapper = new ObjectMapper();

            // The parsed structure is mutated by fillDynamicMembers before any model is generated,
            // so dynamic members take part in the axis walks below.
            TableLinkBaseStructure structure = mapper.readValue(xbrlReportRole.getStaticStructureJson(), TableLinkBaseStructure.class);

            tableLinkBaseDynamicStructureService.fillDynamicMembers(structure, xbrlReportRole);

            List<RoleCell> roleCells = null;
            if (xbrlReportRole.getRoleCellsJson() != null) {
                roleCells = mapper.readValue(xbrlReportRole.getRoleCellsJson(), new TypeReference<List<RoleCell>>() {
                });
            }

            // dimensionsDefault is passed down so that default dimension members are removed
            // before dimension hashes are compared with stored values.
            TLBUiModel tlbUiModel = generateUIModel(structure, structure.getDimensionsDefault(), modelForUI);

            tlbUiModel.setDimensionsDefault(structure.getDimensionsDefault());
            tlbUiModel.setEnumerations(structure.getEnumerations());
            tlbUiModel.setDimensionPattens(structure.getDimensionPattens());
            tlbUiModel.setRoleId(xbrlReportRole.getId());

            // Передать StaticStructure во FrontEnd
            tlbUiModel.setStaticStructure(structure);

            // X/Y levels are derived from the already filled model, so this must run after
            // generateUIModel.
            if (!isTree) {
                tableLinkBaseConverterService.createXYLevels(tlbUiModel);
            }
            return tlbUiModel;
        } catch (IOException e) {
            // JSON read errors produce null rather than an exception; callers must handle a null
            // model.
            log.error(e.getLocalizedMessage(), e);
            return null;
        }
    }

    /**
     * Функция построения TLBUiModel по роли; при NotFoundException возвращает null
     *
     * @return Function FROM XbrlReportRole TO TLBUiModel
     */
    public Function<XbrlReportRole, TLBUiModel> getTableLinkBaseUIFromFunction() {
        // The checked NotFoundException is turned into a null result, so the function can be used
        // in streams; null is also returned when the role's JSON cannot be read.
        return xbrlReportRole -> {
            try {
                return getTableLinkBaseUIFrom(xbrlReportRole);
            } catch (NotFoundException e) {
                return null;
            }
        };
    }

    /**
     * Построение JSON-структуры иерархии аспектов на основе иерархии осей
     *
     * @param dimensionsDefault - значения по умолчанию для осей
     * @return TLBUiModel
     */
    public TLBUiModel generateUIModel(TableLinkBaseStructure tableLinkBaseStructure, Map<String, String> dimensionsDefault) {
        // Defaults modelForUI to false, so Y rows are always filled.
        return generateUIModel(tableLinkBaseStructure, dimensionsDefault, false);
    }

    /**
     * Построение JSON-структуры иерархии аспектов на основе иерархии осей
     *
     * @param dimensionsDefault - значения по умолчанию для осей
     * @return TLBUiModel
     */
    public synchronized TLBUiModel generateUIModel(TableLinkBaseStructure tableLinkBaseStructure, Map<String, String> dimensionsDefault, boolean modelForUI) {
        final TLBUiModel tlbUiModel = new TLBUiModel();

        tlbUiModel.setName(tableLinkBaseStructure.getName());
        tlbUiModel.setLabel(tableLinkBaseStructure.getLabel());

        tlbUiModel.setPeriodSet(tableLinkBaseStructure.getPeriods());

        final AxisMemberHierarchy xRootAxis = tableLinkBaseStructure.getXAxis();
        final AxisMemberHierarchy yRootAxis = tableLinkBaseStructure.getYAxis();


        // Only the children of the built header tree's root are kept as the column list; the root
        // header itself is discarded.
        tlbUiModel.setColumnList(buildColumnsFromHierarchy(xRootAxis, tableLinkBaseStructure.getPeriodAxis()).getColumnList());


        // Set when any Z member carries aspect data whose dimension type is not an explicit
        // member; all Z labels are then grouped into one list in ZGroupLists.
        boolean isDynamic = false;

        // Собираем метки оси Z и проверяем наличие нетипизированных (динамических) аспектов
        for (AxisMemberHierarchy axisMemberHierarchy : tableLinkBaseStructure.getZAxis().getAxisMemberHierarchyList()) {

            // Every Z label is collected, including blank ones, even though blank ones get no
            // ZLevel below.
            tlbUiModel.getZSet().add(axisMemberHierarchy.getLabel());

            if (axisMemberHierarchy.getAspectDataList().size() > 0) {
                for (AspectData d : axisMemberHierarchy.getAspectDataList()) {
                    if (d.getDimensionType() != DimensionType.EXPLICIT_MEMBER) {
                        isDynamic = true;
                        // Break leaves only the inner loop; the outer loop continues so that every
                        // Z label is still collected.
                        break;
                    }
                }
            }
        }

        if (isDynamic) {
            ArrayList<String> zList = new ArrayList<>();
            zList.addAll(tlbUiModel.getZSet());
            tlbUiModel.getZGroupLists().add(zList);
        }

        tlbUiModel.setXRootAspectNodes(xRootAxis.getChildAspectNodes());
        tlbUiModel.setYRootAspectNodes(yRootAxis.getChildAspectNodes());

        tlbUiModel.setXRootHash(xRootAxis.getHash());
        tlbUiModel.setYRootHash(yRootAxis.getHash());

        // rcCode is held as text; only "true", in any letter case, sets the flag.
        tlbUiModel.setXRcCodePresent(StringUtils.equalsIgnoreCase(xRootAxis.getRcCode(), "true"));
        tlbUiModel.setYRcCodePresent(StringUtils.equalsIgnoreCase(yRootAxis.getRcCode(), "true"));

        // Reset before any fillYRow call, so each model is built from current repository data.
        this.cachedConcepts = new HashMap<>();

        // Footnote counts for all stored values, keyed by element label, report id and context.
        // Null rows are skipped, and values absent from the map later count as 0.
        List<XbrlFootnoteDTO> footnoteCountList = xbrlValueRepository.findFootnoteCountByXbrlValueId();
        Map<XbrlValueId, Integer> footnoteCountMap = new HashMap<>();
        for (XbrlFootnoteDTO xbrlFootnoteDTO : footnoteCountList) {
            if (xbrlFootnoteDTO == null) {
                continue;
            }
            footnoteCountMap.put(new XbrlValueId(
                    xbrlFootnoteDTO.getElementLabel(),
                    xbrlFootnoteDTO.getXbrlReportId(),
                    xbrlFootnoteDTO.getContext()
            ), xbrlFootnoteDTO.getCount());
        }

        // Fallback period for cells whose own period cannot be derived from their aspects.
        PeriodDates reportedPeriod = PeriodDates.from(xbrlPeriodService.getDefaultPeriod());

        // One PeriodLevel per non-blank period label, in the order given by the structure.
        for (String period : tableLinkBaseStructure.getPeriods()) {

            if (StringUtils.isBlank(period)) {
                continue;
            }

            PeriodLevel periodLevel = new PeriodLevel();
            periodLevel.setLabel(period);

            // The period aspect is built for every period, including GENERATED. It is only omitted
            // from the level's list here and from the cell lists in fillYRow.
            AspectData globalPeriodAspectData = new AspectData();
            globalPeriodAspectData.setAspect(AspectType.PERIOD.toValue());
            globalPeriodAspectData.setType(AspectType.PERIOD);
            globalPeriodAspectData.setAspectValue(period);

            if (!period.equals(TableLinkBaseDataService.GENERATED)) {
                periodLevel.getAspectDataList().add(globalPeriodAspectData);
            }

            // Each Z member with a non-blank label becomes a ZLevel holding the Y rows for this
            // period.
            for (AxisMemberHierarchy zAxisMemberHierarchy : tableLinkBaseStructure.getZAxis().getAxisMemberHierarchyList()) {

                if (StringUtils.isBlank(zAxisMemberHierarchy.getLabel())) continue;

                ZLevel zLevel = new ZLevel();
                zLevel.setTitle(zAxisMemberHierarchy.getLabel());
                zLevel.setLabelId(zAxisMemberHierarchy.getLabelId());
                zLevel.setAspectDataList(zAxisMemberHierarchy.getAspectDataList());

                // The LinkedHashMaps keep tree order; the keys of flatX become the keys of each
                // row's fact map.
                Map<String, List<AspectData>> flatY = new LinkedHashMap<>();
                Map<String, List<AspectData>> flatX = new LinkedHashMap<>();

                flatten(yRootAxis, new ArrayList<>(), flatY);
                flatten(xRootAxis, new ArrayList<>(), flatX);

                long time = System.currentTimeMillis();
                // строки оси Y заполняются, если не включена запись идентификаторов осей
                // или модель строится не для UI
                if (!configProperties.getXlsxWriteAxisId() || !modelForUI) {
                    for (AxisMemberHierarchy yItem : yRootAxis.getAxisMemberHierarchyList()) {
                        List<AxisMemberHierarchy> parents = new ArrayList<>();
                        // Рекурсивно опускаемся в дерево оси Y
                        YLevel ylevel = fillYRow(yItem, flatX, flatY, zLevel.getAspectDataList(), globalPeriodAspectData, dimensionsDefault, reportedPeriod, footnoteCountMap, parents);

                        // Top-level rows with a null title are dropped, together with the children
                        // already built beneath them.
                        if (ylevel.getTitle() == null) continue;

                        zLevel.getYLevelList().add(ylevel);
                    }
                }

                periodLevel.getZLevelList().add(zLevel);

                log.info("generateUIModel start5:" + (System.currentTimeMillis() - time));
            }


            // When no ZLevel was built (no Z members, or only blank labels), a placeholder level
            // is added. Any empty Z group list in the structure also gets a placeholder header
            // cell. Because those lists are then non-empty, later periods add no second
            // placeholder cell.
            if (periodLevel.getZLevelList().isEmpty()) {
                ZLevel zLevel = generateEmptyZAxis();
                periodLevel.getZLevelList().add(zLevel);
                tlbUiModel.getZSet().add("<Отсутствуют элементы>");
                for (List<HeaderCell> zList : tableLinkBaseStructure.getZGroupLists()) {
                    if (zList.size() == 0) {
                        HeaderCell emptyAspectData = new HeaderCell();
                        emptyAspectData.setLabLabel("<Отсутствуют элементы>");
                        zList.add(emptyAspectData);
                    }
                }
            }
            tlbUiModel.getPeriodLevelList().add(periodLevel);
        }

        return tlbUiModel;
    }

    /**
     * The placeholder ZLevel has only a title: no aspect data and no Y rows.
     */
    private ZLevel generateEmptyZAxis() {
        ZLevel zLevel = new ZLevel();
        zLevel.setTitle("<Отсутствуют элементы>");
        return zLevel;
    }

    /**
     * Заполнение значений в строке, рекурсивно по дочерним узлам
     * надо в данном случае корректно выбирать контекст, ищем в контекстном списке по условию
     *
     * @param yItem - текущий узел аспектного дерева оси y
     * @return YLevel
     */
    private YLevel fillYRow(AxisMemberHierarchy yItem, Map<String, List<AspectData>> flatX, Map<String, List<AspectData>> flatY,
                            List<AspectData> zAspectData, AspectData periodAspectData, Map<String, String> dimensionsDefault,
                            PeriodDates reportedPeriod, Map<XbrlValueId, Integer> footnoteCountMap, List<AxisMemberHierarchy> parents) {

        // Builds one Y row and, recursively, its children. For every X column the cell's aspects
        // are gathered in this order: X column aspects, the aspects of every ancestor row, this
        // row's aspects, the Z aspects, and the period aspect unless it is GENERATED. The concept,
        // dimensions and period are read from that list, and the fact for the column is chosen
        // from the stored values cached for the concept.
        YLevel yLevel = new YLevel();
        yLevel.setTitle(yItem.getLabel());
        yLevel.setRcCode(yItem.getRcCode());
        yLevel.setChildAspectNodes(yItem.getChildAspectNodes());
        yLevel.setHash(yItem.getHash());
        yLevel.setNodeType(yItem.getNodeType());
        yLevel.setAspectDataList(yItem.getAspectDataList());
        yLevel.setAbstractNode(yItem.isAbstractNode());

        AspectData concept = null;
        AspectData tagSelectorAspectData = null;

        // concept and tagSelectorAspectData are reassigned for each column, so after the loop they
        // hold the last column's values.
        for (String xKey : flatX.keySet()) {

            List<AspectData> all = new ArrayList<>();

            List<AspectData> xAspectData = flatX.get(xKey);
            if (xAspectData != null) all.addAll(xAspectData);

            List<AspectData> yAspectData = new ArrayList<>();
            // Ancestor aspects are added before the node's own aspects, so a child cell inherits
            // every aspect from its path in the Y tree.
            parents.forEach(parent -> yAspectData.addAll(parent.getAspectDataList()));
            yAspectData.addAll(yItem.getAspectDataList());

            if (yAspectData != null) all.addAll(yAspectData);

            if (!zAspectData.isEmpty()) all.addAll(zAspectData);

            if (!TableLinkBaseDataService.GENERATED.equals(periodAspectData.getAspectValue())) {
                all.add(periodAspectData);
            }

            AspectCellData aspectCellData = new AspectCellData();
            aspectCellData.setAspectDataList(all);

            // With a non-empty tag selector the concept is picked by that tag, and a TAG_LABEL
            // aspect is prepared; after the children are built, it is appended to the row's
            // aspects unless one with the same selector is already there.
            if (yItem.getNodeTagSelector() != null && !yItem.getNodeTagSelector().equals("")) {
                concept = aspectCellData.getConceptByTag(yItem.getNodeTagSelector());
                tagSelectorAspectData = new AspectData();
                tagSelectorAspectData.setType(AspectType.TAG_LABEL);
                tagSelectorAspectData.setTagSelector(yItem.getNodeTagSelector());
            } else {
                concept = aspectCellData.getConcept();
            }

            PeriodDates defaultPeriodDates = AspectUtils.getDefaultPeriodDates(aspectCellData);
            List<AspectData> dimensions = aspectCellData.getDimensions();
            // Dimensions that match their defaults are removed, so a cell on a default member
            // compares equal to a stored context that omits that dimension.
            List<AspectData> dimensionsWithoutDefaults = XbrlContextDimension.removeDefaultDimensions(dimensions, dimensionsDefault);

            // A cell without a concept gets an empty fact with the flag set to true, and no
            // repository lookup is done.
            if (concept == null) {
                yLevel.getFactMap().put(xKey, new Fact("", true, null, null, null, 0));
                continue;
            }

            // Each concept is queried at most once per generateUIModel call; later rows and
            // columns reuse the cached list.
            List<XbrlContectValueDTO> byElementName = cachedConcepts.get(concept.getAspectValue());
            if (byElementName == null) {
                byElementName = xbrlValueRepository.findByXbrlValueIdElementLabel(concept.getAspectValue());
                cachedConcepts.put(concept.getAspectValue(), byElementName);
            }

            // Abstract rows or concepts get no fact entry at all for this column, although the
            // concept's values were still fetched into the cache.
            if (yItem.isAbstractNode() || concept.isAbstractNode()) continue;

            // Typed members carry their domain as well as their value; explicit members carry only
            // the value. The list is hashed so it can be compared with each stored value's
            // dimensionsHash string.
            List<XbrlContextDimension> xbrlContextDimensions = dimensionsWithoutDefaults.stream()
                    .map(d -> {
                        if (d.getDimensionType() == DimensionType.TYPED_MEMBER){
                            return new XbrlContextDimension(d.getAspect(), d.getDomain(), d.getAspectValue());
                        } else {
                            return new XbrlContextDimension(d.getAspect(), d.getAspectValue());
                        }
                    }).collect(Collectors.toList());
            String dimensionsHash = XbrlContextDimension.dimensionToHash(xbrlContextDimensions);

            PeriodDates periodDates = AspectUtils.getPeriodDatesForConceptOrDefault1(
                    aspectCellData.getAspectDataList(),
                    concept,
                    defaultPeriodDates,
                    yItem.getNodeTagSelector());
            // When the aspects give no period, the default reported period is used, so periodDates
            // is never null below.
            if (periodDates == null) {
                periodDates = reportedPeriod;
            }

            // Cells the checker reports as not editable get no fact entry. Other cells first get
            // an empty fact, so the column exists even when no stored value matches.
            Boolean isNotEditableNew = cellEditableCheckerService.checkNotEditable(aspectCellData);

            if ( isNotEditableNew ) {
                continue;
            } else {
                yLevel.getFactMap().put(xKey, new Fact("", false, null, null, null,0));
            }

            // Only stored values with exactly the same dimension hash are considered. A later
            // match overwrites an earlier one under the same column key, so the last matching
            // value wins.
            for (XbrlContectValueDTO xbrlContectValueDTO : byElementName) {

                if (xbrlContectValueDTO == null) continue;
                if (!dimensionsHash.equals(xbrlContectValueDTO.getDimensionsHash())) continue;

                XbrlValueId xbrlValueId = new XbrlValueId(
                        xbrlContectValueDTO.getElementLabel(),
                        xbrlContectValueDTO.getXbrlReportId(),
                        xbrlContectValueDTO.getXbrlContextId()
                );
                Integer footnoteCount = footnoteCountMap.getOrDefault(xbrlValueId, 0);

                String value = xbrlContectValueDTO.getValue();

                // An instant cell matches a stored value dated on the same calendar day; a null
                // date on either side never matches.
                if (periodDates.getPeriodType() == PeriodType.INSTANT && TableLinkBaseDataService.isSameDaySafe(periodDates.getInstantDate(), xbrlContectValueDTO.getInstantDate())) {
                    yLevel.getFactMap().put(xKey, new Fact(value, false, xbrlContectValueDTO.getDecimals(), xbrlContectValueDTO.getPrecision(), xbrlContectValueDTO.getUnitId(), footnoteCount));
                }

                // A duration cell needs both the start and the end date on the same calendar days
                // as the stored value.
                if (periodDates.getPeriodType() == PeriodType.DURATION && TableLinkBaseDataService.isSameDaySafe(periodDates.getStartDate(), xbrlContectValueDTO.getStartDate()) && TableLinkBaseDataService.isSameDaySafe(periodDates.getEndDate(), xbrlContectValueDTO.getEndDate())) {
                    yLevel.getFactMap().put(xKey, new Fact(value, false, xbrlContectValueDTO.getDecimals(), xbrlContectValueDTO.getPrecision(), xbrlContectValueDTO.getUnitId(), footnoteCount));
                }

                // A concept without a period type is logged and skips only the fallback check
                // below; the matches above have already been applied.
                if (concept.getConceptPeriodType() == null) {
                    log.info("" + concept);
                    continue;
                }

                // A duration cell showing an instant concept takes the value dated on the cell's
                // end date: for a cell from S to E, a stored instant value at E is used.
                if (periodDates.getPeriodType().equals(PeriodType.DURATION) && concept.getConceptPeriodType().equals(PeriodType.INSTANT)) {
                    if (TableLinkBaseDataService.isSameDaySafe(xbrlContectValueDTO.getInstantDate(), periodDates.getEndDate())) {
                        yLevel.getFactMap().put(xKey, new Fact(value, false, xbrlContectValueDTO.getDecimals(), xbrlContectValueDTO.getPrecision(), xbrlContectValueDTO.getUnitId(), footnoteCount));
                    }
                }
            }

        }

        // Each child receives a fresh copy of the ancestor list extended with this node, so
        // sibling branches never share or extend each other's path.
        for (AxisMemberHierarchy axisMemberHierarchy : yItem.getAxisMemberHierarchyList()) {
            List<AxisMemberHierarchy> newParents = new ArrayList<>();
            newParents.addAll(parents);
            newParents.add(yItem);
            yLevel.getYLevelList().add(fillYRow(axisMemberHierarchy, flatX, flatY, zAspectData, periodAspectData, dimensionsDefault, reportedPeriod, footnoteCountMap, newParents));
        }

        if (tagSelectorAspectData != null) {
            String tagSelector = tagSelectorAspectData.getTagSelector();
            Optional<AspectData> el = yLevel.getAspectDataList().stream().filter(a -> a.getTagSelector() != null).filter(a -> a.getTagSelector().equals(tagSelector)).findFirst();
            if (!el.isPresent()) {
                yLevel.getAspectDataList().add(tagSelectorAspectData);
            }
        }

        return yLevel;
    }

    /**
     * Any null date gives false, so a value with missing dates never matches a cell; otherwise the
     * comparison is by calendar day only, ignoring time.
     */
    private static boolean isSameDaySafe(Date date1, Date date2) {

        if (date1 == null || date2 == null) {
            return false;
        } else {
            return DateUtils.isSameDay(date1, date2);
        }
    }

    /**
     * метод строит дерево заголовков колонок по иерархии оси Х
     *
     * @param xHierarchy - иерархия оси Х
     * @param periodAxis - ось периодов
     * @return дерево заголовков колонок
     */
    public static ColumnHeader buildColumnsFromHierarchy(AxisMemberHierarchy xHierarchy, String periodAxis) {

        // Copies the node's fields into a header and recurses into its children in order. When
        // periodAxis is "x" and the id is not "title", the label is used as dataField instead of
        // the id: for id "n1" with label "L", dataField becomes "L". A null hierarchy yields an
        // empty header, and a leaf returns without children.
        final ColumnHeader columns = new ColumnHeader();

        if (xHierarchy == null) return columns;

        final List<AxisMemberHierarchy> axisMemberHierarchyChildList = xHierarchy.getAxisMemberHierarchyList();

        columns.setCaption(xHierarchy.getLabel());
        columns.setRcCode(xHierarchy.getRcCode());
        columns.setDataField(StringUtils.equals(periodAxis, X) && !StringUtils.equals(xHierarchy.getId(), "title")
                ? xHierarchy.getLabel()
                : xHierarchy.getId());
        columns.setAspectDataList(xHierarchy.getAspectDataList());
        columns.setAbstractNode(xHierarchy.isAbstractNode());
        columns.setChildAspectNodes(xHierarchy.getChildAspectNodes());
        columns.setHash(xHierarchy.getHash());

        if (CollectionUtils.isEmpty(axisMemberHierarchyChildList)) return columns;

        for (AxisMemberHierarchy axisMemberHierarchy : axisMemberHierarchyChildList) {
            columns.getColumnList()
                    .add(buildColumnsFromHierarchy(axisMemberHierarchy, periodAxis));
        }

        return columns;
    }

    /**
     * метод строит дерево заголовков колонок с расчетом colspan родительских нод и выносит
     * аспект-ноды каждого уровня в отдельную колонку аспектов
     *
     * @param axisHierarchy                         - иерархия оси
     * @param periodAxis                            - ось периодов
     * @param aspectColumnHeader                    - колонка, в которую будут добавлены заголовки аспектов
     * @param levelAspectMap                        - список аспект-нод на уровне
     * @param level                                 - уровень иерархии
     * @param calcDimensionOpenHashByAspectCellData - расчет хэша открытого измерения по данным ячейки
     * @return дерево заголовков колонок
     */
    public ColumnHeader buildColumnsFromHierarchyWithAspectColumn(
            final AxisMemberHierarchy axisHierarchy,
            final String periodAxis,
            ColumnHeader aspectColumnHeader, // Одна единственная колонка, названная колонка аспектов
            Map<Integer, Set<String>> levelAspectMap,
            int level,
            final Function<AspectCellData, String> calcDimensionOpenHashByAspectCellData
    ) throws UnsupportedAlternativeExportRoleException {

        // Recursive builder in which all levels share one aspect column and one levelAspectMap.
        // Each level may hold aspect nodes for only one open-dimension hash.
        final ColumnHeader columnHeader = new ColumnHeader();
        if (axisHierarchy == null) {
            return columnHeader;
        }
        columnHeader.setRcCode(axisHierarchy.getRcCode());

        // Only the top call passes null. That call creates the shared aspect column with dataField
        // "aspectColumn" and puts it first under the root header; recursion then passes the same
        // instance down, so every level writes into one list.
        if (aspectColumnHeader == null) {
            aspectColumnHeader = new ColumnHeader();
            aspectColumnHeader.setHash("aspectColumn");
            aspectColumnHeader.setColspan(1);
            aspectColumnHeader.setDataField("aspectColumn");
            columnHeader.getColumnList().add(aspectColumnHeader);
        }

        final List<AxisMemberHierarchy> axisMemberHierarchyChildList = axisHierarchy.getAxisMemberHierarchyList();
        columnHeader.setDataField(
                StringUtils.equals(periodAxis, X) && !StringUtils.equals(axisHierarchy.getId(), "title")
                        ? axisHierarchy.getLabel()
                        : axisHierarchy.getId()
        );

        List<AspectData> aspectDataList = axisHierarchy.getAspectDataList();
        AspectCellData aspectCellData = new AspectCellData(aspectDataList);

        final NodeType nodeType = axisHierarchy.getNodeType();

        List<ColumnHeader> aspectColumnList = aspectColumnHeader.getColumnList();
        // Negative levels skip the aspect-column bookkeeping and the label recalculation; only the
        // header fields below are filled.
        if (level >= 0) {
            // Aspect nodes have their label rewritten from the member values, which mutates the
            // hierarchy node itself. The open-dimension hash comes from the supplied function.
            if (nodeType == NodeType.ASPECT) {
                String dimensionOpenHash = calcDimensionOpenHashByAspectCellData.apply(aspectCellData);
                axisHierarchy.setLabel(LabelUtils.calcMemberValueLabel(axisHierarchy.getAspectDataList()));
                Set<String> axisMemberHierarchySet = levelAspectMap.get(level);

                // The first aspect node seen on a level, or one after only non-aspect nodes,
                // registers its hash and puts a "Level_n" header captioned with the member label
                // at index level. The header is appended when the list size equals level, replaces
                // the entry when the list is longer, and is not added when the list is shorter.
                if (CollectionUtils.isEmpty(axisMemberHierarchySet)) {
                    levelAspectMap.put(level, new HashSet<>(Collections.singletonList(dimensionOpenHash)));
                    ColumnHeader aspectHeader = new ColumnHeader();
                    aspectHeader.setHash(axisHierarchy.getHash());
                    aspectHeader.setColspan(1);
                    aspectHeader.setDataField("Level_" + level);
                    aspectHeader.setCaption(LabelUtils.calcMemberLabel(axisHierarchy.getAspectDataList()));

                    if (aspectColumnList.size() == level)
                        aspectColumnList.add(level, aspectHeader);
                    else if(aspectColumnList.size() > level){
                        aspectColumnList.set(level, aspectHeader);
                    }
                } else if (axisMemberHierarchySet.size() > 0 && !axisMemberHierarchySet.contains(dimensionOpenHash)) {
                    // Выгрузка альтернативного ракурса не поддерживает несколько аспект-нод на одном уровне оси
                    log.error("На одном уровне иерархии оказалась более чем одна аспект нода. Ось {}, уровень вложенности: {}. Очередное наименование аспект ноды: {}", axisHierarchy.getAxis(), String.valueOf(level), axisHierarchy.getLabel());
                    throw new UnsupportedAlternativeExportRoleException();
                }

            } else {
                // Non-aspect nodes reserve an empty hash set for the level and get a recalculated
                // label. A blank "Level_n" header is added only when the aspect list's size equals
                // the level, or when the list is empty.
                levelAspectMap.putIfAbsent(level, new HashSet<>());
                axisHierarchy.setLabel(LabelUtils.calcLabel(axisHierarchy.getAspectDataList(), axisHierarchy.getLabel()));
                if(CollectionUtils.isEmpty(aspectColumnList) || aspectColumnList.size() == level) {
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

        // A leaf spans one column.
        if (CollectionUtils.isEmpty(axisMemberHierarchyChildList)) {
            columnHeader.setColspan(1);
            return columnHeader;
        }

        // A parent spans the sum of its children's colspans, plus one for itself if it is not
        // abstract. Two leaf children give colspan 3 for a non-abstract parent and 2 for an
        // abstract one.
        int colspan = 0;
        for (AxisMemberHierarchy axisMemberHierarchy : axisMemberHierarchyChildList) {
            ColumnHeader childColumnHeader = buildColumnsFromHierarchyWithAspectColumn(
                    axisMemberHierarchy,
                    periodAxis,
                    aspectColumnHeader,
                    levelAspectMap,
                    level + 1,
                    calcDimensionOpenHashByAspectCellData
            );
            columnHeader.getColumnList()
                    .add(childColumnHeader);
            colspan += childColumnHeader.getColspan();
        }
        if (!axisHierarchy.isAbstractNode()) {
            columnHeader.setAbstractNode(false);
            columnHeader.setColspan(++colspan);
        } else {
            columnHeader.setAbstractNode(true);
            columnHeader.setColspan(colspan);
        }
        return columnHeader;
    }

    /**
     * метод строит заголовки колонок по иерархии оси Х: первый уровень потомков с их дочерними деревьями
     *
     * @param xHierarchy - иерархия оси
     * @param periodAxis - ось периодов
     * @return дерево заголовков колонок
     */
    public static ColumnHeader buildColumnsFromHierarchy1(AxisMemberHierarchy xHierarchy, String periodAxis) {

        // Builds two explicit levels: a header for the root and one per first-level child. Each
        // child's own subtree is built by buildColumnsFromHierarchy. Unlike that method, these
        // headers get no rcCode or abstract flag, and first-level headers are not given their own
        // recursion.
        final ColumnHeader columns = new ColumnHeader();

        if (xHierarchy == null) return columns;

        final List<AxisMemberHierarchy> axisMemberHierarchyChildList = xHierarchy.getAxisMemberHierarchyList();
        // A root without children is returned as a single header with its own caption, dataField
        // and aspects.
        if (CollectionUtils.isEmpty(axisMemberHierarchyChildList)) {
            columns.setCaption(xHierarchy.getLabel());
            columns.setDataField(StringUtils.equals(periodAxis, X) && !StringUtils.equals(xHierarchy.getId(), "title")
                    ? xHierarchy.getLabel()
                    : xHierarchy.getId());
            columns.setAspectDataList(xHierarchy.getAspectDataList());
            return columns;
        }

        // A root with a blank id keeps an empty caption and dataField and acts only as a container
        // for its children.
        if (StringUtils.isNotBlank(xHierarchy.getId())) {
            columns.setCaption(xHierarchy.getLabel());
            columns.setDataField(StringUtils.equals(periodAxis, X) && !StringUtils.equals(xHierarchy.getId(), "title")
                    ? xHierarchy.getLabel()
                    : xHierarchy.getId());
            columns.setAspectDataList(xHierarchy.getAspectDataList());
        }

        for (AxisMemberHierarchy axisMemberHierarchy : axisMemberHierarchyChildList) {
            final ColumnHeader columnHeader = new ColumnHeader();

            columnHeader.setCaption(axisMemberHierarchy.getLabel());
            columnHeader.setDataField(StringUtils.equals(periodAxis, X) && !StringUtils.equals(axisMemberHierarchy.getId(), "title")
                    ? axisMemberHierarchy.getLabel()
                    : axisMemberHierarchy.getId());
            columnHeader.setAspectDataList(axisMemberHierarchy.getAspectDataList());
            columnHeader.setChildAspectNodes(axisMemberHierarchy.getChildAspectNodes());
            columnHeader.setHash(axisMemberHierarchy.getHash());

            final List<AxisMemberHierarchy> axisMemberHierarchyList = axisMemberHierarchy.getAxisMemberHierarchyList();
            if (!CollectionUtils.isEmpty(axisMemberHierarchyList)) {
                for (AxisMemberHierarchy memberHierarchy : axisMemberHierarchyList) {
                    columnHeader.getColumnList()
                            .add(buildColumnsFromHierarchy(memberHierarchy, periodAxis));
                }
            }

            columns.getColumnList().add(columnHeader);
        }
        return columns;
    }

    /**
     * The initial flag records whether the starting node itself is an aspect node.
     */
    private void flatten(AxisMemberHierarchy axis, List<AspectData> aspectDataList, Map<String, List<AspectData>> result) {

        flatten(axis, aspectDataList, result, axis.getNodeType() == NodeType.ASPECT);
    }

    /**
     * Walks the tree depth-first, recording each node id with the aspects accumulated from the
     * root down to that node. Ids without accumulated aspects are kept only for a leaf rule node
     * on the X axis that has no aspect node above it. Such a node maps to an empty list, so it
     * still gets a fact column. A repeated id overwrites the earlier entry.
     */
    private void flatten(AxisMemberHierarchy axis, List<AspectData> aspectDataList, Map<String, List<AspectData>> result, boolean isAspectNodeInHierarchy) {

        // A copy is used so that siblings never see each other's aspects in the accumulated list.
        ArrayList<AspectData> newList = new ArrayList<>(aspectDataList);

        if (!axis.getAspectDataList().isEmpty()) {
            newList.addAll(axis.getAspectDataList());
        }

        if (!CollectionUtils.isEmpty(newList) ||
                (
                        !isAspectNodeInHierarchy && //если в иерархии ранее уже был элемент с аспект-нодой, то такие строки с правилами нам не нужны
                                axis.getAxisMemberHierarchyList().isEmpty() && //самый нижний неаспектный элемент
                                axis.getId().contains("ruleNode") && //это правило
                                axis.getNodeType() != NodeType.ASPECT && //но не аспект-нода
                                X.equals(axis.getAxis()) //для оси X
                )
        ) {
            result.put(axis.getId(), newList);
        }

        for (AxisMemberHierarchy child : axis.getAxisMemberHierarchyList()) {
            // The flag becomes true for all descendants once this node or any ancestor is an
            // aspect node.
            flatten(child, newList, result, axis.getNodeType() == NodeType.ASPECT || isAspectNodeInHierarchy);
        }
    }
}
