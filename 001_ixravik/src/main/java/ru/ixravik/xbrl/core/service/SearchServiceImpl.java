/*
 * Searches label text for a term and reports which roles contain it and how many matches were
 * found in total. searchByLabelPresDef walks each presentation definition role and counts matches
 * in concept, dimension, member and period labels. searchByLabel parses each table role of the
 * last package's report, rebuilds its column headers and row nodes, and counts matches in their
 * captions and labels, skipping inactive members. Both keep a per-role found flag and a running
 * counter and pass them to foundActionWithCount on every positive match. searchByValue hands a
 * value query to the value service.
 */
package ru.ixravik.xbrl.core.service;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

import ru.ixravik.xbrl.core.model.XbrlDimension;
import ru.ixravik.xbrl.core.model.XbrlReport;
import ru.ixravik.xbrl.core.model.XbrlReportRole;
import ru.ixravik.xbrl.core.model.filter.FilterViewType;
import ru.ixravik.xbrl.core.model.tableLinkBase.AspectNodeMember;
import ru.ixravik.xbrl.core.model.tableLinkBase.AxisMemberHierarchy;
import ru.ixravik.xbrl.core.model.tableLinkBase.NodeType;
import ru.ixravik.xbrl.core.model.tableLinkBase.TableLinkBaseStructure;
import ru.ixravik.xbrl.core.model.tableLinkBase.XbrlValueDTO;
import ru.ixravik.xbrl.core.model.web.rest.AspectDataWrapper;
import ru.ixravik.xbrl.core.model.web.rest.ColumnHeader;
import ru.ixravik.xbrl.core.model.web.rest.SearchResult;
import ru.ixravik.xbrl.core.service.internal.xbrl.XbrlValueCrudService;
import ru.ixravik.xbrl.core.service.presentation_definition.InactiveMembersService;
import ru.ixravik.xbrl.core.service.presentation_definition.PresentationDefinitionRole;
import ru.ixravik.xbrl.core.service.presentation_definition.PresentationDefinitionRoleMember;
import ru.ixravik.xbrl.core.service.presentation_definition.PresentationDefinitionService;
import ru.ixravik.xbrl.core.service.tablelinkbase.AxisService;
import ru.ixravik.xbrl.core.utils.LabelUtils;
import ru.ixravik.xbrl.core.utils.LispStyleUtil;
import ru.ixravik.xbrl.core.utils.TextUtils;
import ru.ixravik.xbrl.core.xbrl.import_export.edit.AspectCellData;
import ru.ixravik.xbrl.core.xbrl.import_export.edit.AspectData;
import ru.ixravik.xbrl.core.xbrl.import_export.enums.AspectType;

@Service
@AllArgsConstructor
@Slf4j
public class SearchServiceImpl implements SearchService {

    /**
     * Joins a dimension label and a member label when searchByLabel builds labels for aspect
     * members, e.g. "Region" and "North" give "Region-North".
     */
    public static final String DELIMITER = "-";

    private final XbrlDimensionService xbrlDimensionService;
    private final ObjectMapper objectMapper;
    private final XbrlValueCrudService xbrlValueCrudService;

    private final PresentationDefinitionService presentationDefinitionService;

    private final XbrlPackageServiceImpl xbrlPackageService;

    private final TableLinkBaseDynamicStructureService tableLinkBaseDynamicStructureService;
    /**
     * Tells whether an open or closed member is switched off for a role; searchByLabel leaves
     * inactive members out of the search.
     */
    private final InactiveMembersService inactiveMembersService;
    private final AxisService axisService;

    /**
     * Поиск по меткам ячеек Схемы представления.
     */
    @Override
    @Transactional("cacheTransactionManager")
    public SearchResult searchByLabelPresDef(String term) {
        // The result gets the systemId of every role with at least one match in preDefRoles and
        // the summed match count in totalPreDef; the term is used as given, with no trimming or
        // blank check.
        SearchResult searchResult = new SearchResult();
        // The counter runs across all roles, while the flag is reset for each role; both are
        // passed by reference to foundActionWithCount.
        AtomicInteger i = new AtomicInteger();
        AtomicBoolean found = new AtomicBoolean();
        // получаем все роли
        List<PresentationDefinitionRole> presentationDefinitionRoleList = presentationDefinitionService.getPresentationDefinitionRoles();
        // для каждой из ролей
        for (PresentationDefinitionRole presDefRole : presentationDefinitionRoleList) {
            found.set(false);
            // получаем всю информацию о роли
            PresentationDefinitionRole presentationDefinitionRole = presentationDefinitionService.getPresentationDefinitionRole(presDefRole.getCode());
            // получаем структуру данных роли с параметрами ячеек
            List<AspectCellData> aspectCellDataList = presentationDefinitionService.getRoleListItems(presDefRole.getCode());
            // подготовка набора разрешённых элементов измерений
            HashMap<String, Set<String>> memberFilteredMap = new HashMap<>();
            // проход по ячейкам
            if (!CollectionUtils.isEmpty(aspectCellDataList)) {
                // Each cell contributes its concept label to the search and its dimension members
                // to the set of members in use.
                for (AspectCellData aspectCellData : aspectCellDataList) {
                    // проверяем концепт - ищем в лейбле концепта

                    AspectData conceptInfo = aspectCellData.getConcept();
                    // The cell's concept must be among the role's concepts, since get() on an
                    // empty Optional throws NoSuchElementException and aborts the whole search.
                    String conceptLabel = presentationDefinitionRole.getConcepts().stream()
                        .filter(conceptPair -> conceptPair.getKey().equals(conceptInfo.getAspectValue()))
                        .findAny().get().getValue();
                    Integer count = TextUtils.countMatchesIgnoreCase(conceptLabel, term);
                    // Only positive counts are added, so a role is flagged only when the term
                    // actually occurs.
                    if (count > 0) {
                        foundActionWithCount(i, found, count);
                    }
                    // проход по всем измерениям текущей ячейки
                    List<AspectData> dimensionAspectList = aspectCellData.getDimensions();
                    // Records which members each dimension uses in this role's cells, e.g. cells
                    // with (D1, M1) and (D1, M2) give D1 -> {M1, M2}; putIfAbsent keeps the set
                    // built from earlier cells.
                    dimensionAspectList.forEach(dimensionAspectData -> {
                        // добавляем элемент измерения в набор разрешённых
                        memberFilteredMap.putIfAbsent(dimensionAspectData.getAspect(), new HashSet<>());
                        memberFilteredMap.get(dimensionAspectData.getAspect()).add(dimensionAspectData.getAspectValue());
                    });
                }
            }
            // Смотрим по всем Измерениям из роли Сетки
            List<Pair<String, String>> dimensionList = presentationDefinitionRole.getDimensions();
            if (!CollectionUtils.isEmpty(dimensionList)) {
                // Проходимся по всем Измерениям
                for (Pair<String, String> dimensionInfo : dimensionList) {
                    String dimensionQName = dimensionInfo.getKey();
                    // Null when no cell of the role uses this dimension.
                    Set<String> allowedMembers = memberFilteredMap.get(dimensionQName);
                    Integer count;
                    // Ищем в лейбле Измерения
                    count = TextUtils.countMatchesIgnoreCase(dimensionInfo.getValue(), term);
                    if (count > 0) {
                        foundActionWithCount(i, found, count);
                    }
                    // The dimension's own label is still searched above, but its members are
                    // searched only when some cell uses the dimension.
                    if (CollectionUtils.isEmpty(allowedMembers)) {
                        continue;
                    }
                    List<Pair<String, PresentationDefinitionRoleMember>> membersInfoList = presentationDefinitionRole.getMembers().get(dimensionQName);
                    // Подготавливаемся искать по Элементам Сетки - если такие были
                    if (!CollectionUtils.isEmpty(membersInfoList)) {
                        for (Pair<String, PresentationDefinitionRoleMember> memberInfo : membersInfoList) {
                            // Пропускаем элементы, не встречающиеся в ячейках
                            String memberQname = memberInfo.getKey();
                            // Members that never occur in a cell are skipped, so their labels
                            // cannot make the role a match.
                            if (!allowedMembers.contains(memberQname)) {continue;}
                            // Ищем в лейбле Элементах измерения
                            count = TextUtils.countMatchesIgnoreCase(memberInfo.getValue().getValue(), term);
                            if (count > 0) {
                                foundActionWithCount(i, found, count);
                            }
                        }
                    }
                }
            }
            // Ищем в периодах/суффиксах
            List<Pair<String, String>> periodList = presentationDefinitionRole.getPeriods();
            if (!CollectionUtils.isEmpty(periodList)) {
                // Проходимся по всем периодам/суффиксам
                for (Pair<String, String> periodInfo : periodList) {
                    // Ищем в лейбле суффикса
                    Integer count = TextUtils.countMatchesIgnoreCase(periodInfo.getValue(), term);
                    if (count > 0) {
                        foundActionWithCount(i, found, count);
                    }
                }
            }
            // Ищем по Наименование показателя
            Integer count = TextUtils.countMatchesIgnoreCase("Наименование показателя", term);
            if (count > 0) {
                foundActionWithCount(i, found, count);
            }
            if (found.get()) {
                searchResult.getPreDefRoles().add(presDefRole.getSystemId());
            }
        }
        searchResult.setTotalPreDef(i.get());
        return searchResult;
    }


    /**
     * Поиск по меткам/label табличных ролей.
     */
    @Override
    @Transactional("cacheTransactionManager")
    public SearchResult searchByLabel(String term) {
        // The report comes from the package returned by findLastPackage; a blank term or a package
        // without a report yields null rather than an empty result.
        XbrlReport processedReport = xbrlPackageService.findLastPackage().getXbrlReport();
        if (StringUtils.isBlank(term) || processedReport == null) {
            return null;
        }
        // Only logs labels that differ for the same dimension or member qname; it does not change
        // the search.
        checkLabelsMismatches();

        AtomicInteger i = new AtomicInteger(0);
        // The trimmed term is both searched and echoed back in the result.
        String trimmedTerm = StringUtils.trim(term);

        SearchResult searchResult = new SearchResult();
        searchResult.setSearchMode(SearchResult.SearchMode.LABEL);
        searchResult.setTerm(trimmedTerm);

        // Fetched once so the per-member inactivity lookups below can be skipped entirely when no
        // member of that kind is inactive.
        Long countInactiveOpenMember = inactiveMembersService.countInactiveOpenMember();
        Long countInactiveClosedMember = inactiveMembersService.countInactiveClosedMember();

        for (XbrlReportRole xbrlReportRole : processedReport.getXbrlReportRoles()) {
            // The flag is per role, unlike the counter i, which sums matches over all roles into
            // totalTable.
            AtomicBoolean found = new AtomicBoolean(false);
            List<AspectNodeMember> aspectNodeMemberList = xbrlReportRole.getAspectNodeMembers();
            String staticStructureJson = xbrlReportRole.getStaticStructureJson();
            // Members are grouped by the hash of the node they belong to, so each ASPECT node of
            // the y axis finds its members with one map lookup.
            Map<String, List<AspectNodeMember>> aspNodeMembers = aspectNodeMemberList.stream().collect(Collectors.groupingBy(AspectNodeMember::getHash));

            try {
                TableLinkBaseStructure tableLinkBaseStructure = objectMapper.readValue(staticStructureJson, TableLinkBaseStructure.class);
                AtomicBoolean enablePeriod = new AtomicBoolean(true);


                if (StringUtils.isBlank(tableLinkBaseStructure.getPeriodAxis()) ||
                    StringUtils.equalsIgnoreCase(tableLinkBaseStructure.getPeriodAxis(), "z") ||
                    CollectionUtils.isEmpty(tableLinkBaseStructure.getPeriods())) {
                    enablePeriod.set(false);
                }

                // Expands the x axis with the role's members; car takes the first element of the
                // returned list, which replaces the x axis before dates are filled and column
                // headers are built.
                List xaxisCortege = tableLinkBaseDynamicStructureService.cortegeFilledAxis(xbrlReportRole.getSystemId(), aspNodeMembers, tableLinkBaseStructure.getXAxis(),
                    tableLinkBaseStructure.getXAxis(), new ArrayList(), true, 0);
                tableLinkBaseStructure.setXAxis(LispStyleUtil.car(xaxisCortege));

                axisService.fillDates(tableLinkBaseStructure, xbrlReportRole);

                ColumnHeader columnHeader = TableLinkBaseDataService.buildColumnsFromHierarchy(tableLinkBaseStructure.getXAxis(),
                    tableLinkBaseStructure.getPeriodAxis());
                // Column captions are searched recursively, so nested header levels count too.
                searchInColumnsHeader(columnHeader, trimmedTerm, i, found);


                tableLinkBaseStructure.iterateYAxisMemberHierarchy(axisMemberHierarchy -> {

                    // RULE nodes are searched by the label LabelUtils derives from their aspect
                    // data, with the node's own label passed in as well.
                    if (axisMemberHierarchy.getNodeType() == NodeType.RULE) {

                        String label = LabelUtils.calcLabel(axisMemberHierarchy.getAspectDataList(), axisMemberHierarchy.getLabel());

                        Integer count = TextUtils.countMatchesIgnoreCase(label, trimmedTerm);
                        if (count > 0) {
                            foundActionWithCount(i, found, count);
                        }


                    } else if (axisMemberHierarchy.getNodeType() == NodeType.ASPECT) {
                        // No members for this node's hash means the node adds nothing to the
                        // search.
                        List<AspectNodeMember> aspectNodeMembers = aspNodeMembers.get(axisMemberHierarchy.getHash());

                        if (aspectNodeMembers != null) {

                                for (AspectNodeMember aspectNodeMember: aspectNodeMembers) {
                                    // A member is used only if the node has aspect data for the
                                    // member's dimension; otherwise it is skipped.
                                    Optional<AspectData> target = axisMemberHierarchy.getAspectDataList().stream()
                                        .filter(it -> it.getAspect().equals(aspectNodeMember.getDimension()))
                                        .findFirst();
                                    if (target.isPresent()) {
                                        AspectData targetAspectData = target.get();

                                        // A separate node is built for each member; only its
                                        // computed label is searched below.
                                        AxisMemberHierarchy newAspectAxisMemberHierarchy = new AxisMemberHierarchy();
                                        newAspectAxisMemberHierarchy.setAxis(axisMemberHierarchy.getAxis());
                                        newAspectAxisMemberHierarchy.setId(aspectNodeMember.getCommonId());


                                        String label = null;
                                        String value = null;

                                        // A member with a filter open-axis value belongs to an
                                        // open axis and takes that value as both label and value;
                                        // otherwise the closed member's label and value are used.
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
                                        // The dimension label is prefixed with DELIMITER, and the
                                        // dimension type and domain are copied from the node's
                                        // aspect data.
                                        aspectData.setLabel(targetAspectData.getLabel() + DELIMITER + label );
                                        aspectData.setAspectValue(value);
                                        aspectData.setType(AspectType.DIMENSION);
                                        aspectData.setDimensionType(targetAspectData.getDimensionType());
                                        aspectData.setDomain(targetAspectData.getDomain());


                                        newAspectAxisMemberHierarchy.getAspectDataList().add(aspectData);

                                        // The label is then computed from the member aspect
                                        // followed by the node's concept aspects.
                                        newAspectAxisMemberHierarchy.getAspectDataList().addAll(
                                            axisMemberHierarchy.getAspectDataList().stream()
                                                .filter(it -> it.getType().equals(AspectType.CONCEPT)).collect(Collectors.toList()));

                                        newAspectAxisMemberHierarchy.setLabel(LabelUtils.calcLabel(newAspectAxisMemberHierarchy.getAspectDataList(), null));

                                        newAspectAxisMemberHierarchy.setChildAspectNodes(TableLinkBaseDynamicStructureService.calcChildAspectNodes(axisMemberHierarchy));
                                        newAspectAxisMemberHierarchy.setHash(aspectNodeMember.getCommonId());

                                        // Open members are checked by their filter value id,
                                        // closed members by dimension and member value; when the
                                        // matching inactive count is zero the lookup is skipped
                                        // and the member counts as active.
                                        boolean isActive = (isOpenAxis)?
                                            (countInactiveOpenMember == 0 || !inactiveMembersService.isInactiveOpenMember(xbrlReportRole.getSystemId(),
                                                aspectNodeMember.getFilterOpenAxisValue().getId(), FilterViewType.TABLELINKBASE)) :
                                            (countInactiveClosedMember == 0 || !inactiveMembersService.isInactiveClosedMember(xbrlReportRole.getSystemId(),
                                            aspectData.getAspect(), aspectData.getAspectValue(), FilterViewType.TABLELINKBASE));



                                        // Inactive members add nothing to the count and cannot set
                                        // the role's found flag.
                                        if (isActive) {
                                            Integer count = TextUtils.countMatchesIgnoreCase(newAspectAxisMemberHierarchy.getLabel(), trimmedTerm);
                                            if (count > 0) {
                                                foundActionWithCount(i, found, count);
                                            }

                                        }
                                }
                            }
                        }
                    }
                });

                if (found.get()) {
                    // The role's systemId is added once, however many matches it had.
                    searchResult.getTableRoles().add(xbrlReportRole.getSystemId());
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        searchResult.setTotalTable(i.get());
        return searchResult;
    }

    /**
     * Scans all dimension rows and logs any dimension or member qname seen with two different
     * non-blank labels; the maps exist only for this comparison and are discarded.
     */
    private void checkLabelsMismatches() {
        HashMap<String, String> dimensionQnameLabelMap = new HashMap<>();
        HashMap<String, String> dimensionMemberQnameLabelMap = new HashMap<>();

        List<XbrlDimension> xbrlDimensionList = xbrlDimensionService.findAll();

        for (XbrlDimension xbrlDimension: xbrlDimensionList) {
            String dimInt = xbrlDimension.getDimInt();
            String dimIntLabel = xbrlDimension.getDimIntLabel();

            String dimIntLabelMapValue = dimensionQnameLabelMap.get(dimInt);
            // Example: rows (D1, "A") then (D1, "B") log D1 with A and B; a blank label on either
            // side is not reported.
            if (!StringUtils.equals(dimIntLabelMapValue, dimIntLabel) && StringUtils.isNotBlank(dimIntLabelMapValue) && StringUtils.isNotBlank(dimIntLabel)) {
                log.info("несоответствие. dimInt: {}, dimIntLabel1 {}, dimIntLabel2: {}", dimInt, dimIntLabelMapValue, dimIntLabel);
            }
            // The latest label overwrites the earlier one, so each row is compared with the
            // previous row's label for the same qname.
            dimensionQnameLabelMap.put(dimInt, dimIntLabel);

            String memInt = xbrlDimension.getMemInt();
            String memIntLabel = xbrlDimension.getMemIntLabel();

            String memIntLabelMapValue = dimensionMemberQnameLabelMap.get(memInt);
            if (!StringUtils.equals(memIntLabelMapValue, memIntLabel) && StringUtils.isNotBlank(memIntLabelMapValue) && StringUtils.isNotBlank(memIntLabel)) {
                log.info("несоответствие. memint: {}, memLabel1 {}, memlabel2: {}", memInt, memIntLabelMapValue, memIntLabel);
            }
            dimensionMemberQnameLabelMap.put(memInt, memIntLabel);

        }

    }

    /**
     * Depth-first walk over the header tree: each caption's matches are added, then every child
     * column is visited with the same counter and flag.
     */
    private void searchInColumnsHeader(ColumnHeader columnHeader, String trimmedTerm, AtomicInteger i, AtomicBoolean found) {

        // Null arguments or a blank term end the walk quietly; getColumnList must not return null,
        // or the loop throws.
        if (columnHeader == null || StringUtils.isBlank(trimmedTerm) || i == null || found == null) {
            return;
        }

        Integer count = TextUtils.countMatchesIgnoreCase(columnHeader.getCaption(), trimmedTerm);
        if (count > 0) {
            foundActionWithCount(i, found, count);
        }

        for (ColumnHeader currentColumnHeader : columnHeader.getColumnList()) {
            searchInColumnsHeader(currentColumnHeader, trimmedTerm, i, found);
        }

    }

    private void foundAction(AtomicInteger i, AtomicBoolean found) {
        foundActionWithCount(i, found, 1);
    }

    /**
     * Marks the current role as found and adds countValue to the running total; callers pass only
     * positive counts.
     */
    private void foundActionWithCount(AtomicInteger i, AtomicBoolean found, Integer countValue) {
        found.set(true);
        i.set(i.get() + countValue);
    }


    @Override
    @Transactional("cacheTransactionManager")
    public List<AspectDataWrapper> searchByValue(String query) {
        // A blank query returns an empty list without querying the value service.
        if (StringUtils.isBlank(query)) {
            return Collections.emptyList();
        }
        // Values matched by the value service are converted into aspect data for the caller.
        List<XbrlValueDTO> xbrlValueDTOList = xbrlValueCrudService.findAllByValue(query);
        return xbrlValueCrudService.getAspectDataByXbrlValueDTO(xbrlValueDTOList);
    }
}
