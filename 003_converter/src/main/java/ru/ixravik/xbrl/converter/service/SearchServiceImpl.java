/*
 * Counts how often a search term appears in the labels of reporting forms and returns the matching
 * form ids with a total match count, or looks up aspect data by a stored value.
 * searchByLabelPresDef scans presentation-definition roles: concept, dimension, member and period
 * labels, plus one fixed caption. searchByLabel scans each role of the last loaded package: it
 * parses the role's static table structure, expands its X axis, then checks column header captions
 * and Y axis row labels. Both methods send every match through foundActionWithCount, which adds to
 * one running total and sets a per-role flag that decides whether the role id is recorded.
 * searchByValue hands the query to XbrlValueCrudService in two steps.
 */
package ru.ixravik.xbrl.converter.service;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.beans.ConstructorProperties;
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

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

import ru.ixravik.xbrl.converter.model.XbrlDimension;
import ru.ixravik.xbrl.converter.model.XbrlReport;
import ru.ixravik.xbrl.converter.model.XbrlReportRole;
import ru.ixravik.xbrl.converter.model.filter.FilterViewType;
import ru.ixravik.xbrl.converter.model.tableLinkBase.AspectNodeMember;
import ru.ixravik.xbrl.converter.model.tableLinkBase.AxisMemberHierarchy;
import ru.ixravik.xbrl.converter.model.tableLinkBase.NodeType;
import ru.ixravik.xbrl.converter.model.tableLinkBase.TableLinkBaseStructure;
import ru.ixravik.xbrl.converter.model.tableLinkBase.XbrlValueDTO;
import ru.ixravik.xbrl.converter.model.web.rest.AspectDataWrapper;
import ru.ixravik.xbrl.converter.model.web.rest.ColumnHeader;
import ru.ixravik.xbrl.converter.model.web.rest.SearchResult;
import ru.ixravik.xbrl.converter.service.internal.xbrl.XbrlValueCrudService;
import ru.ixravik.xbrl.converter.service.presentation_definition.InactiveMembersService;
import ru.ixravik.xbrl.converter.service.presentation_definition.PresentationDefinitionRole;
import ru.ixravik.xbrl.converter.service.presentation_definition.PresentationDefinitionRoleMember;
import ru.ixravik.xbrl.converter.service.presentation_definition.PresentationDefinitionService;
import ru.ixravik.xbrl.converter.service.tablelinkbase.AxisService;
import ru.ixravik.xbrl.converter.utils.LabelUtils;
import ru.ixravik.xbrl.converter.utils.LispStyleUtil;
import ru.ixravik.xbrl.converter.utils.TextUtils;
import ru.ixravik.xbrl.converter.xbrl.import_export.edit.AspectCellData;
import ru.ixravik.xbrl.converter.xbrl.import_export.edit.AspectData;
import ru.ixravik.xbrl.converter.xbrl.import_export.enums.AspectType;

/**
 * Lombok builds the constructor from the final fields without initialisers, in declaration order;
 * the eight names in ConstructorProperties must follow that same order, because ignoreLabel has a
 * value and is not a parameter.
 */
@Service
@RequiredArgsConstructor(onConstructor = @__(@ConstructorProperties({"xbrlDimensionService", "objectMapper",
        "xbrlValueCrudService", "presentationDefinitionService", "xbrlPackageService",
        "tableLinkBaseDynamicStructureService", "inactiveMembersService", "axisService"})))
@Slf4j
public class SearchServiceImpl implements SearchService {
    // Joins a dimension label to a member label when row labels are built for aspect nodes, e.g.
    // "Region" and "North" give "Region-North".
    public static final String DELIMITER = "-";
    private final XbrlDimensionService xbrlDimensionService;
    private final ObjectMapper objectMapper;
    private final XbrlValueCrudService xbrlValueCrudService;
    private final PresentationDefinitionService presentationDefinitionService;
    private final XbrlPackageServiceImpl xbrlPackageService;
    private final TableLinkBaseDynamicStructureService tableLinkBaseDynamicStructureService;
    private final InactiveMembersService inactiveMembersService;
    private final AxisService axisService;
    // Fixed caption of the indicator-name column. searchByLabelPresDef counts matches in it once
    // for every role; searchInColumnsHeader ignores a header with exactly this caption when
    // isTable is true.
    private final String ignoreLabel = "Наименование показателя";

    @Transactional("cacheTransactionManager")
    @Override
    public SearchResult searchByLabelPresDef(String term) {
        SearchResult searchResult = new SearchResult();
        // counter is the total across all roles, while found is cleared for each role, so one
        // shared total and per-role flags come out of the same calls.
        AtomicInteger counter = new AtomicInteger();
        AtomicBoolean found = new AtomicBoolean();
        List<PresentationDefinitionRole> presentationDefinitionRoleList = presentationDefinitionService.getPresentationDefinitionRoles();

        for (PresentationDefinitionRole presDefRole : presentationDefinitionRoleList) {
            found.set(false);
            // The role from the list supplies only its code and systemId; the full role with
            // concepts, dimensions, members and periods is fetched again by code.
            PresentationDefinitionRole presentationDefinitionRole = presentationDefinitionService.getPresentationDefinitionRole(presDefRole.getCode());
            List<AspectCellData> aspectCellDataList = presentationDefinitionService.getRoleListItems(presDefRole.getCode());
            // для каждого измерения собираем список доступных значений
            HashMap<String, Set<String>> memberFilteredMap = new HashMap<>();
            //проверяем совпадение с термом label-а
            if (!CollectionUtils.isEmpty(aspectCellDataList)) {
                for (AspectCellData aspectCellData : aspectCellDataList) {
                    AspectData conceptInfo = aspectCellData.getConcept();
                    // Each concept in the role's items must appear in the role's concepts list,
                    // because get() on an empty Optional throws NoSuchElementException and ends
                    // the whole search.
                    String conceptLabel = presentationDefinitionRole.getConcepts().stream().filter(conceptPair -> conceptPair.getKey().equals(conceptInfo.getAspectValue())).findAny().get().getValue();
                    Integer count = TextUtils.countMatchesIgnoreCase(conceptLabel, term);
                    if (count > 0) {
                        foundActionWithCount(counter, found, count);
                    }
                    //dimensions
                    List<AspectData> dimensionAspectList = aspectCellData.getDimensions();
                    // Collects, per dimension QName, the member values that the role's items
                    // actually use; putIfAbsent followed by get adds to the same set, so repeated
                    // members count once.
                    dimensionAspectList.forEach(dimensionAspectData -> {
                        memberFilteredMap.putIfAbsent(dimensionAspectData.getAspect(), new HashSet<>());
                        memberFilteredMap.get(dimensionAspectData.getAspect()).add(dimensionAspectData.getAspectValue());
                    });
                }
            }

            List<Pair<String, String>> dimensionList = presentationDefinitionRole.getDimensions();
            if (!CollectionUtils.isEmpty(dimensionList)) {
                for (Pair<String, String> dimensionInfo : dimensionList) {
                    String dimensionQName = dimensionInfo.getKey();
                    // allowedMembers is null for a dimension that no item uses; the dimension
                    // label is still counted, but its members are then skipped below.
                    Set<String> allowedMembers = memberFilteredMap.get(dimensionQName);
                    Integer count = TextUtils.countMatchesIgnoreCase(dimensionInfo.getValue(), term);
                    if (count > 0) {
                        foundActionWithCount(counter, found, count);
                    }
                    //Члены
                    if (CollectionUtils.isEmpty(allowedMembers)) {
                        continue;
                    }

                    // Member labels are counted only for members found in allowedMembers, so
                    // members that the role declares but no item uses never add to the total.
                    List<Pair<String, PresentationDefinitionRoleMember>> membersInfoList = presentationDefinitionRole.getMembers().get(dimensionQName);
                    if (!CollectionUtils.isEmpty(membersInfoList)) {
                        for (Pair<String, PresentationDefinitionRoleMember> memberInfo : membersInfoList) {
                            String memberQname = memberInfo.getKey();
                            if (!allowedMembers.contains(memberQname)) {
                                continue;
                            }
                            count = TextUtils.countMatchesIgnoreCase(memberInfo.getValue().getValue(), term);
                            if (count > 0) {
                                foundActionWithCount(counter, found, count);
                            }
                        }
                    }
                }
            }

            List<Pair<String, String>> periodList = presentationDefinitionRole.getPeriods();
            if (!CollectionUtils.isEmpty(periodList)) {
                for (Pair<String, String> periodInfo : periodList) {
                    Integer count = TextUtils.countMatchesIgnoreCase(periodInfo.getValue(), term);
                    if (count > 0) {
                        foundActionWithCount(counter, found, count);
                    }
                }
            }

            // Checked once per role, so a term that matches this fixed caption marks every role as
            // found and adds its count once for each role.
            Integer count = TextUtils.countMatchesIgnoreCase(ignoreLabel, term);
            if (count > 0) {
                foundActionWithCount(counter, found, count);
            }
            if (found.get()) {
                // The result stores the role's systemId, not the code used to load it.
                searchResult.getPreDefRoles().add(presDefRole.getSystemId());
            }
        }
        searchResult.setTotalPreDef(counter.get());
        return searchResult;
    }

    @Override
    @Transactional("cacheTransactionManager")
    public SearchResult searchByLabel(String term, boolean isTable) {
        // The package is loaded before the term is checked. A blank term or a package without a
        // report gives null, not an empty result.
        XbrlReport processedReport = xbrlPackageService.findLastPackage().getXbrlReport();
        if (StringUtils.isBlank(term) || processedReport == null) {
            return null;
        }
        // Only logs label conflicts between dimension records; the search results do not depend on
        // it.
        checkLabelsMismatches();
        AtomicInteger i = new AtomicInteger(0);
        String trimmedTerm = StringUtils.trim(term);
        SearchResult searchResult = new SearchResult();
        searchResult.setSearchMode(SearchResult.SearchMode.LABEL);
        searchResult.setTerm(trimmedTerm);
        // Both inactive counts are read once per call; a zero count lets the loop below skip the
        // per-member inactive lookups.
        Long countInactiveOpenMember = inactiveMembersService.countInactiveOpenMember();
        Long countInactiveClosedMember = inactiveMembersService.countInactiveClosedMember();

        for (XbrlReportRole xbrlReportRole : processedReport.getXbrlReportRoles()) {
            AtomicBoolean found = new AtomicBoolean(false);

            List<AspectNodeMember> aspectNodeMemberList = xbrlReportRole.getAspectNodeMembers();
            String staticStructureJson = xbrlReportRole.getStaticStructureJson();
            // Groups the role's aspect node members by hash so each ASPECT node on the Y axis can
            // find its members by its own hash.
            Map<String, List<AspectNodeMember>> aspNodeMembers = aspectNodeMemberList.stream().collect(
                    Collectors.groupingBy(AspectNodeMember::getHash)
            );
            try {
                // The structure is parsed from JSON for each role, and this parsed object is what
                // the X axis expansion and date filling below change.
                TableLinkBaseStructure tableLinkBaseStructure = objectMapper.readValue(staticStructureJson, TableLinkBaseStructure.class);
                AtomicBoolean enablePeriod = new AtomicBoolean(true);
                //проверить что есть ось, нет констант, есть периоды
                if (StringUtils.isBlank(tableLinkBaseStructure.getPeriodAxis()) ||
                        StringUtils.equalsIgnoreCase(tableLinkBaseStructure.getPeriodAxis(), "z") ||
                        CollectionUtils.isEmpty(tableLinkBaseStructure.getPeriods())
                ) {
                    enablePeriod.set(false);
                }
                // Replaces the static X axis with the axis expanded from this role's aspect node
                // members, so column headers show the dynamic columns too.
                tableLinkBaseStructure.setXAxis(LispStyleUtil.car(
                        tableLinkBaseDynamicStructureService.cortegeFilledAxis(xbrlReportRole.getSystemId(),
                                aspNodeMembers, tableLinkBaseStructure.getXAxis(), tableLinkBaseStructure.getXAxis(),
                                new ArrayList<>(), true, 0)));
                // Dates are filled in before the header tree is built, because the tree is built
                // from the X axis and the period axis.
                axisService.fillDates(tableLinkBaseStructure, xbrlReportRole);
                //ищем пользовательский label в заголовке
                ColumnHeader columnHeader = TableLinkBaseDataService.buildColumnsFromHierarchy(tableLinkBaseStructure.getXAxis(), tableLinkBaseStructure.getPeriodAxis());
                // Header matches and row matches add to the same total i and the same found flag
                // for this role.
                searchInColumnsHeader(columnHeader, trimmedTerm, i, found, isTable);
                //ищем пользовательский label в строке
                tableLinkBaseStructure.iterateYAxisMemberHierarchy(axisMemberHierarchy -> {
                    if (axisMemberHierarchy.getNodeType() == NodeType.RULE) {
                        // RULE rows are counted once, using the label computed from their aspect
                        // data and their own label.
                        String label = LabelUtils.calcLabel(axisMemberHierarchy.getAspectDataList(), axisMemberHierarchy.getLabel());
                        Integer count = TextUtils.countMatchesIgnoreCase(label, trimmedTerm);
                        if (count > 0) {
                            foundActionWithCount(i, found, count);
                        }
                    } else if (axisMemberHierarchy.getNodeType() == NodeType.ASPECT) {
                        // An ASPECT row has no text of its own to count; each member that shares
                        // its hash becomes one row, and a node with no members adds nothing.
                        List<AspectNodeMember> aspectNodeMembers = aspNodeMembers.get(axisMemberHierarchy.getHash());
                        if (aspectNodeMembers == null) {
                            return;
                        }
                        for (AspectNodeMember aspectNodeMember : aspectNodeMembers) {
                            // A member is used only if its dimension is among the node's aspects;
                            // if it is not, the member is skipped.
                            Optional<AspectData> target = axisMemberHierarchy.getAspectDataList().stream().
                                    filter(it -> it.getAspect().equals(aspectNodeMember.getDimension())).findFirst();
                            if (target.isPresent()) {
                                AspectData targetAspectData = target.get();
                                AxisMemberHierarchy newAspectAxisMemberHierarchy = new AxisMemberHierarchy();
                                newAspectAxisMemberHierarchy.setAxis(axisMemberHierarchy.getAxis());
                                newAspectAxisMemberHierarchy.setId(aspectNodeMember.getCommonId());
                                String label, value;
                                // A member with an open-axis value uses that value for both label
                                // and value; otherwise the closed member's label and value are
                                // used.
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
                                // The row label is the dimension label, the delimiter and the
                                // member label, e.g. "Currency" and "USD" give "Currency-USD".
                                aspectData.setLabel(targetAspectData.getLabel() + DELIMITER + label);
                                aspectData.setAspectValue(value);
                                aspectData.setType(AspectType.DIMENSION);
                                aspectData.setDimensionType(targetAspectData.getDimensionType());
                                aspectData.setDomain(targetAspectData.getDomain());
                                newAspectAxisMemberHierarchy.getAspectDataList().add(aspectData);
                                // Concept aspects from the node are kept so the computed label
                                // covers the concept as well as the member.
                                newAspectAxisMemberHierarchy.getAspectDataList().addAll(axisMemberHierarchy.getAspectDataList().stream().filter(it -> it.getType().equals(AspectType.CONCEPT)).collect(Collectors.toList()));
                                newAspectAxisMemberHierarchy.setLabel(LabelUtils.calcLabel(newAspectAxisMemberHierarchy.getAspectDataList(), null));
                                newAspectAxisMemberHierarchy.setChildAspectNodes(TableLinkBaseDynamicStructureService.calcChildAspectNodes(axisMemberHierarchy));
                                newAspectAxisMemberHierarchy.setHash(aspectNodeMember.getCommonId());

                                // Open members are checked by filter value id, closed members by
                                // dimension and member value; a zero inactive count stands for
                                // active without a lookup.
                                boolean isActive = isOpenAxis ?
                                        ((countInactiveOpenMember == 0) ||
                                                !inactiveMembersService.isInactiveOpenMember(xbrlReportRole.getSystemId(), aspectNodeMember.getFilterOpenAxisValue().getId(), FilterViewType.TABLELINKBASE))
                                        : ((countInactiveClosedMember == 0) ||
                                        !inactiveMembersService.isInactiveClosedMember(xbrlReportRole.getSystemId(), aspectData.getAspect(), aspectData.getAspectValue(), FilterViewType.TABLELINKBASE));

                                if (!isActive) {
                                    // Members hidden for this role are not counted, so matches in
                                    // rows the user has turned off do not add to the total.
                                    continue;
                                }
                                Integer count = TextUtils.countMatchesIgnoreCase(newAspectAxisMemberHierarchy.getLabel(), trimmedTerm);
                                if (count > 0) {
                                    foundActionWithCount(i, found, count);
                                }
                            }
                        }
                    }
                });
                // The role is recorded only if a header or a row matched.
                if (found.get()) {
                    searchResult.getTableRoles().add(xbrlReportRole.getSystemId());
                }
            } catch (IOException e) {
                // If the structure JSON cannot be read, the exception is printed and the loop
                // moves on to the next role, so one bad role does not stop the search.
                e.printStackTrace();
            }
        }

        // Only the table total is set in this mode; the result for the presentation-definition
        // search is filled by searchByLabelPresDef instead.
        searchResult.setTotalTable(i.get());
        return searchResult;
    }

    // Logs when the same dimension or member QName has two different non-blank labels across
    // dimension records. The map keeps the latest label, so each record is compared with the one
    // before it, e.g. dimInt A with labels "X" then "Y" logs X and Y once.
    private void checkLabelsMismatches() {
        HashMap<String, String> dimensionQnameLabelMap = new HashMap<>();
        HashMap<String, String> dimensionMemberQnameLabelMap = new HashMap<>();
        List<XbrlDimension> xbrlDimensionList = xbrlDimensionService.findAll();
        for (XbrlDimension xbrlDimension : xbrlDimensionList) {
            String dimInt = xbrlDimension.getDimInt();
            String dimIntLabel = xbrlDimension.getDimIntLabel();
            String dimIntLabelMapValue = dimensionQnameLabelMap.get(dimInt);
            // Only real conflicts are logged: a blank label on either side, or equal labels, pass
            // silently.
            if (!StringUtils.equals(dimIntLabelMapValue, dimIntLabel) && StringUtils.isNotBlank(dimIntLabelMapValue) && StringUtils.isNotBlank(dimIntLabel)) {
                log.info("несоответствие. dimInt: {}, dimIntLabel1 {}, dimIntLabel2: {}", dimInt, dimIntLabelMapValue, dimIntLabel);
            }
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

    // Walks the header tree depth first and counts matches in each caption; a null header, blank
    // term or null counters end the walk.
    private void searchInColumnsHeader(ColumnHeader columnHeader, String trimmedTerm, AtomicInteger i, AtomicBoolean found, boolean isTable) {
        if (columnHeader == null || StringUtils.isBlank(trimmedTerm) || i == null || found == null) {
            return;
        }
        Integer count = TextUtils.countMatchesIgnoreCase(columnHeader.getCaption(), trimmedTerm);
        if (count > 0) {
            //ищем в столбцах страницы табличной формы без учета столбца названия показателя
            if (!isTable || !ignoreLabel.equals(columnHeader.getCaption())) {
                foundActionWithCount(i, found, count);
            }
        }
        // Children are visited whether or not the parent matched, so captions at every level of
        // the header tree add to the count.
        for (ColumnHeader currentColumnHeader : columnHeader.getColumnList()) {
            searchInColumnsHeader(currentColumnHeader, trimmedTerm, i, found, isTable);
        }
    }

    // Records a single match.
    private void foundAction(AtomicInteger i, AtomicBoolean found) {
        foundActionWithCount(i, found, 1);
    }

    // Marks the current role as found and adds countValue to the running total, e.g. total 3 and
    // count 2 give 5; get and set are separate calls.
    private void foundActionWithCount(AtomicInteger i, AtomicBoolean found, Integer countValue) {
        found.set(true);
        i.set(i.get() + countValue);
    }

    @Override
    @Transactional("cacheTransactionManager")
    public List<AspectDataWrapper> searchByValue(String query) {
        // A blank query gives an empty list, while searchByLabel gives null for a blank term.
        if (StringUtils.isBlank(query)) {
            return Collections.emptyList();
        }
        // Finds the stored values that match the query, then turns those value records into aspect
        // data wrappers for the caller.
        List<XbrlValueDTO> xbrlValueDTOList = xbrlValueCrudService.findAllByValue(query);
        return xbrlValueCrudService.getAspectDataByXbrlValueDTO(xbrlValueDTOList);
    }
}
