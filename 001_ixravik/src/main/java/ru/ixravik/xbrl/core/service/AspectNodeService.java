/*
 * Records which dimension member sits under which table node of a report role: each
 * AspectNodeMember ties a role, a dimension, a parent hash and either an explicit (closed) member
 * or an open-axis typed value. Explicit dimensions are looked up through XbrlDimensionRepository,
 * first for the role's system id and then with a null id across the whole report; only when that
 * finds nothing is the dimension treated as an open axis, whose values are validated and reused or
 * created as FilterOpenAxisValue rows. Members are added one at a time (saveMember), in batches
 * (saveMembers), or from a semicolon-separated cp1251 CSV (importMembers). The import builds one
 * XbrlReportRoleDimensionCache and passes it to saveMemberForRole for every cell. Each new
 * member's commonId becomes the hash of the member in the next column, which builds a chain of
 * nested nodes.
 */
package ru.ixravik.xbrl.core.service;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import lombok.Data;
import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

import ru.ixravik.xbrl.core.exception.ExcessRoleCountException;
import ru.ixravik.xbrl.core.exception.IncompatibleCsvFilterFileEncodingException;
import ru.ixravik.xbrl.core.exception.NotFoundException;
import ru.ixravik.xbrl.core.exception.ReadFileException;
import ru.ixravik.xbrl.core.exception.WrongFilepathException;
import ru.ixravik.xbrl.core.model.OpenAxisValidationRule;
import ru.ixravik.xbrl.core.model.XbrlDimension;
import ru.ixravik.xbrl.core.model.XbrlReportRole;
import ru.ixravik.xbrl.core.model.tableLinkBase.AspectNodeMember;
import ru.ixravik.xbrl.core.model.tableLinkBase.AxisMemberHierarchy;
import ru.ixravik.xbrl.core.model.tableLinkBase.DimensionDTO;
import ru.ixravik.xbrl.core.model.tableLinkBase.FilterOpenAxis;
import ru.ixravik.xbrl.core.model.tableLinkBase.FilterOpenAxisValue;
import ru.ixravik.xbrl.core.model.tableLinkBase.MemberDTO;
import ru.ixravik.xbrl.core.model.tableLinkBase.NodeType;
import ru.ixravik.xbrl.core.model.tableLinkBase.TableLinkBaseStructure;
import ru.ixravik.xbrl.core.model.xbrl_content.XbrlContextDimension;
import ru.ixravik.xbrl.core.repository.AspectNodeMemberRepository;
import ru.ixravik.xbrl.core.repository.XbrlDimensionRepository;
import ru.ixravik.xbrl.core.service.internal.XbrlFilterOpenAxisMemberService;
import ru.ixravik.xbrl.core.service.internal.XbrlFilterOpenAxisService;
import ru.ixravik.xbrl.core.service.internal.XbrlReportCrudService;
import ru.ixravik.xbrl.core.service.internal.xbrl.XbrlValueCrudService;
import ru.ixravik.xbrl.core.xbrl.import_export.edit.AspectCellData;
import ru.ixravik.xbrl.core.xbrl.import_export.edit.AspectData;
import ru.ixravik.xbrl.core.xbrl.import_export.enums.AspectType;
import ru.ixravik.xbrl.core.xbrl.import_export.enums.DimensionType;

@Service
public class AspectNodeService {
    private static final Logger log = LoggerFactory.getLogger(AspectNodeService.class);

    /**
     * Header name of an optional CSV column. When it is present, its cell is read from the
     * position just past the dimension columns, so it must be the last column of each row. That
     * value becomes the axisId of the last member created in the row.
     */
    public final static String AXIS_ID_TECHNICAL_COLUMN_NAME = "AXIS_ID_TC";

    /**
     * Both CSV readers decode the file with this Windows Cyrillic code page.
     */
    private final static String CHARSET = "cp1251";
    private final XbrlFilterOpenAxisService filterOpenAxisService;
    private final XbrlReportCrudService xbrlReportCrudService;
    private final XbrlReportService xbrlReportService;
    private final XbrlFilterOpenAxisMemberService xbrlFilterOpenAxisMemberService;
    private final XbrlDimensionRepository xbrlDimensionRepository;
    private final AspectNodeMemberRepository aspectNodeMemberRepository;
    private final OpenAxisValidationRulesService openAxisValidationRulesService;

    /**
     * Field-injected, unlike the constructor-injected collaborators; read only when the hashing
     * function from calcDimensionOpenHashByAspectCellData is applied.
     */
    @Autowired
    private ConceptInMemoryService conceptInMemoryService;

    /**
     * Bound to the same "cachePU" unit that cacheTransactionManager manages. saveMemberForRole
     * flushes it so that inserts made for one CSV row are written to the database before queries
     * run for later rows in the same transaction.
     */
    @PersistenceContext(unitName = "cachePU")
    private EntityManager entityManager;

    /**
     * Shared parser for a role's static structure JSON in getRootNodeHashByDim; importMembers
     * creates its own mapper instead.
     */
    private ObjectMapper objectMapper = new ObjectMapper();

    @Autowired
    private XbrlValueCrudService xbrlValueCrudService;

    /**
     * Searches with a null role system id, so explicit members of any role in the report match.
     * For explicit rows, each member's label is shown and memInt is the value, and the dimension
     * title is taken from the first row. For an open axis, each stored typed value serves as both
     * label and value. When neither is found, an empty EXPLICIT_MEMBER DTO with an empty title is
     * returned, so callers never receive null.
     */
    @Transactional(value = "cacheTransactionManager", readOnly = true)
    public DimensionDTO getMembersForDimension(String dim) {
        //Поиск по всему репорту, а не только по роли
        List<XbrlDimension> allByDimInt = xbrlDimensionRepository.findAllByRoleSystemIdAndDimInt(null, dim);
        if (!allByDimInt.isEmpty()) {
            List<MemberDTO> members = allByDimInt.stream()
                    .map(it -> new MemberDTO(it.getMemIntLabel(), it.getMemInt()))
                    .collect(Collectors.toList());
            return new DimensionDTO(allByDimInt.get(0).getDimIntLabel(), DimensionType.EXPLICIT_MEMBER, members);
        } else {
            // If several open axes share the system id, only the first one returned is used.
            List<FilterOpenAxis> filterOpenAxisList = filterOpenAxisService.findFilterOpenAxisBySystemId(dim);
            if (filterOpenAxisList != null && !filterOpenAxisList.isEmpty()) {
                FilterOpenAxis filterOpenAxis = filterOpenAxisList.get(0);
                List<MemberDTO> members = filterOpenAxis.getAxisMemberList().stream()
                        .map(it -> new MemberDTO(it.getValue(), it.getValue()))
                        .collect(Collectors.toList());
                filterOpenAxis.getAxisMemberList().size();
                return new DimensionDTO(filterOpenAxis.getTitle(), DimensionType.TYPED_MEMBER, members);
            }
        }
        return new DimensionDTO("", DimensionType.EXPLICIT_MEMBER, new ArrayList<>());
    }


    /**
     * Narrows the explicit lookup to the role's own system id first. findReportRole throws
     * NotFoundException for an unknown roleId. If the role has no rows for the dimension,
     * getMembersForDimension repeats the lookup report-wide and then tries the open axes.
     */
    @Transactional(value = "cacheTransactionManager", readOnly = true)
    public DimensionDTO getMembersForNodeDimension(String dim, Long roleId, String hash) throws NotFoundException {
        XbrlReportRole reportRole = xbrlReportService.findReportRole(roleId);
        List<XbrlDimension> allByDimInt = xbrlDimensionRepository.findAllByRoleSystemIdAndDimInt(reportRole.getSystemId(), dim);
        if (!allByDimInt.isEmpty()) {
            List<MemberDTO> members = allByDimInt.stream()
                    .map(it -> new MemberDTO(it.getMemIntLabel(), it.getMemInt()))
                    .collect(Collectors.toList());
            return new DimensionDTO(allByDimInt.get(0).getDimIntLabel(), DimensionType.EXPLICIT_MEMBER, members);
        } else {
            return getMembersForDimension(dim);
        }

    }

    /**
     * Parses the role's static structure and chooses an axis: "rootx" in any letter case selects
     * the X axis, and any other hash selects the Y axis. It returns the id of the first top-level
     * hierarchy node whose aspect list holds a DIMENSION aspect equal to dim. For example, with
     * hash "ROOTX" and dim "d1", the X axis children are scanned for a "d1" dimension aspect. If
     * no node matches, the given hash comes back unchanged.
     */
    private String getRootNodeHashByDim(String dim, String hash, XbrlReportRole reportRole) throws IOException {

        TableLinkBaseStructure tableLinkBaseStructure = objectMapper.readValue(reportRole.getStaticStructureJson(), TableLinkBaseStructure.class);

        AxisMemberHierarchy target;

        if (StringUtils.equalsIgnoreCase(hash, "rootx")) {
            target = tableLinkBaseStructure.getXAxis();
        } else {
            target = tableLinkBaseStructure.getYAxis();
        }

        List<AxisMemberHierarchy> axisMemberHierarchyList = target.getAxisMemberHierarchyList();
        for (AxisMemberHierarchy axisMemberHierarchy : axisMemberHierarchyList) {
            // Null entries in the child list are skipped rather than dereferenced.
            if (axisMemberHierarchy == null) continue;

            List<AspectData> aspectDataList = axisMemberHierarchy.getAspectDataList();
            for (AspectData aspectData : aspectDataList) {
                if (aspectData.getType() == AspectType.DIMENSION && StringUtils.equals(aspectData.getAspect(), dim)) {
                    return axisMemberHierarchy.getId();
                }
            }
        }

        return hash;
    }

    /**
     * Gives the new member a random UUID string as its commonId. That id is what later members use
     * as their parent hash, and what deleteMember matches on.
     */
    @Transactional(value = "cacheTransactionManager")
    public AspectNodeMember saveMember(Long reportRoleId, String dimension, String member, String hash, String axisId) throws NotFoundException {
        return saveMember(reportRoleId, dimension, member, hash, axisId, UUID.randomUUID().toString());
    }


    /**
     * Returns null, not an exception, when an explicit dimension exists but no member matches the
     * value. NotFoundException is thrown only when the dimension is neither explicit nor a known
     * open axis. In both branches an existing member with the same dimension, hash and value is
     * returned as is, so repeated calls do not add duplicates. A new member is added to the role's
     * collection and stored by updating the whole role; externalId and axisId are copied onto it
     * unchanged.
     */
    @Transactional(value = "cacheTransactionManager")
    public AspectNodeMember saveMember(Long reportRoleId, String dimension, String member, String hash, String axisId, String externalId) throws NotFoundException {
        // The value is trimmed once here and used in every comparison below; a null member stays
        // null.
        final String value = member == null ? null : member.trim();
        XbrlReportRole reportRole = xbrlReportService.findReportRole(reportRoleId);
        List<XbrlDimension> allByDimInt = xbrlDimensionRepository.findAllByRoleSystemIdAndDimInt(reportRole.getSystemId(), dimension);
        // Falls back to report-wide rows only when the role itself has none for this dimension.
        if (CollectionUtils.isEmpty(allByDimInt)) {
            allByDimInt = xbrlDimensionRepository.findAllByRoleSystemIdAndDimInt(null, dimension);
        }
        if (!allByDimInt.isEmpty()) {
            // A row matches on its exact memInt or on its label after trimming both sides. For
            // example, input " Moscow " becomes "Moscow" and matches a row labelled "Moscow " even
            // though its memInt differs.
            Optional<XbrlDimension> first = allByDimInt.stream().filter(it -> it.getMemInt().equals(value) || StringUtils.trim(it.getMemIntLabel()).equals(StringUtils.trim(value)))
                    .findFirst();
            if (!first.isPresent()) return null;

            XbrlDimension target = first.get();

            // Reuses a member already attached to this role under the same node hash for the same
            // dimension and memInt, so the same selection is stored only once.
            Optional<AspectNodeMember> existingAspectNodeMember = reportRole.getAspectNodeMembers().stream()
                                                                            .filter(a -> a.getDimension().equals(dimension) && a.getHash().equals(hash) && a.getClosedMemberValue().equals(target.getMemInt()))
                                                                            .findAny();
            if (existingAspectNodeMember.isPresent()) {
                return existingAspectNodeMember.get();
            }

            AspectNodeMember aspectNodeMember = new AspectNodeMember();
            aspectNodeMember.setXbrlReportRole(reportRole);
            aspectNodeMember.setClosedMemberValue(target.getMemInt());
            aspectNodeMember.setClosedMemberLabel(target.getMemIntLabel());
            aspectNodeMember.setDimension(dimension);
            aspectNodeMember.setHash(hash);

            aspectNodeMember.setCommonId(externalId);
            aspectNodeMember.setAxisId(axisId);

            //TODO позаботиться о всех полях
            reportRole.getAspectNodeMembers().add(aspectNodeMember);
            // The new member is not saved through aspectNodeMemberRepository; it reaches storage
            // through the role update.
            xbrlReportCrudService.updateXbrlReportRole(reportRole);
            return aspectNodeMember;
        } else {
            //TODO по идее нужно бы искать только в текущей роли
            List<FilterOpenAxis> filterOpenAxisList = filterOpenAxisService.findFilterOpenAxisBySystemId(dimension);
            // Reached only when no explicit rows exist even report-wide, so an unknown dimension
            // ends here.
            if (filterOpenAxisList.isEmpty()) {
                log.error("Dimension not found: {}", dimension);
                throw new NotFoundException();
            }

            FilterOpenAxis filterOpenAxis = filterOpenAxisList.get(0);
            // Validation runs before any FilterOpenAxisValue is looked up or created, so a value
            // rejected here leaves no new value row behind.
            openAxisValidationRulesService.validate(dimension, value);
            List<FilterOpenAxisValue> filterOpenAxisValues = xbrlFilterOpenAxisMemberService.getFilterOpenAxisValuesByFilterOpenAxisAndValue(filterOpenAxis, value);
            FilterOpenAxisValue target;
            // The first stored value for this axis is reused. Otherwise a new one is created and
            // saved, and the instance returned by update is the one attached to the node member.
            Optional<FilterOpenAxisValue> first = filterOpenAxisValues.stream().findFirst();
            if (first.isPresent()) {
                target = first.get();
            } else {
                target = new FilterOpenAxisValue();
                target.setFilterOpenAxis(filterOpenAxis);
                target.setValue(value);
                target = xbrlFilterOpenAxisMemberService.update(target);
            }

            // Duplicate check for open axes compares the typed value text instead of a closed
            // memInt.
            Optional<AspectNodeMember> existingAspectNodeMember = reportRole.getAspectNodeMembers().stream()
                                                                            .filter(a -> a.getDimension().equals(dimension) && a.getHash().equals(hash) && a.getFilterOpenAxisValue().getValue().equals(value))
                                                                            .findAny();

            if (existingAspectNodeMember.isPresent()) {
                return existingAspectNodeMember.get();
            }

            // The value is added to the axis's member list and the axis is saved before the node
            // member is built.
            filterOpenAxis.getAxisMemberList().add(target);
            filterOpenAxisService.update(filterOpenAxis);

            AspectNodeMember aspectNodeMember = new AspectNodeMember();
            aspectNodeMember.setXbrlReportRole(reportRole);
            aspectNodeMember.setFilterOpenAxisValue(target);
            aspectNodeMember.setDimension(dimension);
            aspectNodeMember.setHash(hash);

            aspectNodeMember.setCommonId(externalId);
            aspectNodeMember.setAxisId(axisId);

            reportRole.getAspectNodeMembers().add(aspectNodeMember);
            xbrlReportCrudService.updateXbrlReportRole(reportRole);
            return aspectNodeMember;
        }
    }

    /**
     * Memoizes the explicit-row lookup per dimension for one saveMembers call. On the first sight
     * of a dimension it queries the role's rows, then report-wide rows, and stores the result even
     * when it is empty. That way open-axis dimensions are not queried again: an empty list, not
     * null, comes back from the map on later calls. The validation rule is loaded only on this
     * first miss and is kept only when one exists. For example, 100 rows for "d1" cost at most two
     * repository queries and one rule lookup.
     */
    private List<XbrlDimension> initAllByDimInt(HashMap<String, List<XbrlDimension>> mapDims, XbrlReportRole reportRole, String dimension, HashMap<String, OpenAxisValidationRule> mapDimRules) {
        List<XbrlDimension> allByDimInt = mapDims.get(dimension);
        if (allByDimInt == null) {
            allByDimInt = xbrlDimensionRepository.findAllByRoleSystemIdAndDimInt(reportRole.getSystemId(), dimension);
            if (allByDimInt.size() > 0)
                log.info("dimension:" + dimension + ":" + allByDimInt.size());
            if (CollectionUtils.isEmpty(allByDimInt)) {
                allByDimInt = xbrlDimensionRepository.findAllByRoleSystemIdAndDimInt(null, dimension);
                if (allByDimInt.size() > 0)
                    log.info(">dimension:" + dimension + ":" + allByDimInt.size());
            }
            // The map was just found to have no entry for this key, so putIfAbsent behaves like
            // put here.
            mapDims.putIfAbsent(dimension, allByDimInt);
            OpenAxisValidationRule rule = openAxisValidationRulesService.findByDimension(dimension);
            if (rule != null) mapDimRules.put(dimension, rule);
        }
        return allByDimInt;
    }


    /**
     * Batch counterpart of saveMember. Each input item supplies the dimension, hash and commonId,
     * and its closed member label is used as the raw value for both explicit and open dimensions.
     * Unmatched explicit values and duplicates are skipped with continue instead of ending the
     * call. The three maps last only for this call and spare repeated queries for the same
     * dimension or axis. New members are collected on the role, and the role is stored once after
     * the loop.
     */
    @Transactional(value = "cacheTransactionManager")
    public void saveMembers(XbrlReportRole reportRole, List<AspectNodeMember> aspectNodeMemberList) throws NotFoundException {
        HashMap<String, List<XbrlDimension>> mapDims = new HashMap<String, List<XbrlDimension>>();
        HashMap<String, OpenAxisValidationRule> mapDimRules = new HashMap<String, OpenAxisValidationRule>();
        HashMap<String, FilterOpenAxis> filterOpenAxisMap = new HashMap<String, FilterOpenAxis>();

        for (AspectNodeMember aspectNodeMember1 : aspectNodeMemberList) {
            String member = aspectNodeMember1.getClosedMemberLabel();
            String dimension = aspectNodeMember1.getDimension();
            String hash = aspectNodeMember1.getHash();
            // Members created by this batch path never carry an axis id.
            String axisId = null;
            String externalId = aspectNodeMember1.getCommonId();
            final String value = member == null ? null : member.trim();

            List<XbrlDimension> allByDimInt = initAllByDimInt(mapDims, reportRole, dimension, mapDimRules);
            if (!allByDimInt.isEmpty()) {
                Optional<XbrlDimension> first = allByDimInt.stream().filter(it -> it.getMemInt().equals(value) || StringUtils.trim(it.getMemIntLabel()).equals(StringUtils.trim(value)))
                        .findFirst();
                // An unmatched explicit value drops this item only; the rest of the batch
                // continues.
                if (!first.isPresent()) continue;

                XbrlDimension target = first.get();

                Optional<AspectNodeMember> existingAspectNodeMember = reportRole.getAspectNodeMembers().stream()
                                                                                .filter(a -> a.getDimension().equals(dimension) && a.getHash().equals(hash) && a.getClosedMemberValue().equals(target.getMemInt()))
                                                                                .findAny();
                if (existingAspectNodeMember.isPresent()) {
                    continue;
                }

                AspectNodeMember aspectNodeMember = new AspectNodeMember();
                aspectNodeMember.setXbrlReportRole(reportRole);
                aspectNodeMember.setClosedMemberValue(target.getMemInt());
                aspectNodeMember.setClosedMemberLabel(target.getMemIntLabel());
                aspectNodeMember.setDimension(dimension);
                aspectNodeMember.setHash(hash);

                aspectNodeMember.setCommonId(externalId);
                aspectNodeMember.setAxisId(axisId);

                //TODO позаботиться о всех полях
                reportRole.getAspectNodeMembers().add(aspectNodeMember);
            } else {
                //TODO по идее нужно бы искать только в текущей роли
                FilterOpenAxis filterOpenAxis = filterOpenAxisMap.get(dimension);
                // The first time an open dimension is seen, its axis is fetched and cached. A
                // missing axis throws NotFoundException out of the loop before the final role
                // update.
                if (filterOpenAxis == null) {
                    List<FilterOpenAxis> filterOpenAxisList = filterOpenAxisService.findFilterOpenAxisBySystemId(dimension);
                    if (filterOpenAxisList.isEmpty()) {
                        log.error("Dimension not found: {}", dimension);
                        throw new NotFoundException();
                    }
                    filterOpenAxis = filterOpenAxisList.get(0);
                    filterOpenAxisMap.putIfAbsent(dimension, filterOpenAxis);
                }

                // A rule is checked only if initAllByDimInt found one for this dimension. It is
                // passed directly to validateValue instead of being looked up again per row.
                if (mapDimRules.get(dimension) != null) {
                    log.info("rule:" + dimension);
                    openAxisValidationRulesService.validateValue(mapDimRules.get(dimension), value);
                }
                FilterOpenAxisValue target;
                // Looks the value up on the cached axis object rather than querying
                // xbrlFilterOpenAxisMemberService for every row.
                Optional<FilterOpenAxisValue> first = filterOpenAxis.findValue(value);
                if (first.isPresent()) {
                    target = first.get();
                } else {
                    target = new FilterOpenAxisValue();
                    target.setFilterOpenAxis(filterOpenAxis);
                    target.setValue(value);
                    target = xbrlFilterOpenAxisMemberService.update(target);
                }

                // Skips the item when the role already has a member with this dimension, hash and
                // typed value.
                Optional<AspectNodeMember> existingAspectNodeMember = reportRole.getAspectNodeMembers().stream()
                                                                                .filter(a -> a.getDimension().equals(dimension) && a.getHash().equals(hash) && a.getFilterOpenAxisValue().getValue().equals(value))
                                                                                .findAny();
                if (existingAspectNodeMember.isPresent()) {
                    continue;
                }

                filterOpenAxis.getAxisMemberList().add(target);
                // The instance returned by update replaces the cached axis, so later rows for the
                // same dimension work on it.
                filterOpenAxis = filterOpenAxisService.update(filterOpenAxis);
                filterOpenAxisMap.put(dimension, filterOpenAxis);

                AspectNodeMember aspectNodeMember = new AspectNodeMember();
                aspectNodeMember.setXbrlReportRole(reportRole);
                aspectNodeMember.setFilterOpenAxisValue(target);
                aspectNodeMember.setDimension(dimension);
                aspectNodeMember.setHash(hash);

                aspectNodeMember.setCommonId(externalId);
                aspectNodeMember.setAxisId(axisId);


                reportRole.getAspectNodeMembers().add(aspectNodeMember);

            }
        }
        // Single write of the role and every member added during the loop.
        xbrlReportCrudService.updateXbrlReportRole(reportRole);
    }


    /**
     * Import-time variant that consults the caller's cache instead of scanning the role's member
     * list for every cell, and gives each new member a fresh UUID commonId. The explicit branch
     * runs only if the role has an EXPLICIT_MEMBER dimension. If that branch finds no rows for
     * dimint, control falls through to the open branch, which runs only if the role has a
     * TYPED_MEMBER dimension. An explicit dimension with no matching member returns null. When
     * neither branch returns, NotFoundException is thrown.
     */
    @Transactional(value = "cacheTransactionManager")
    public AspectNodeMember saveMemberForRole(XbrlReportRole xbrlReportRole, String dimint, String member, String hash, String axisId, XbrlReportRoleDimensionCache xbrlReportRoleDimensionCache) throws NotFoundException {
        final String value = member == null ? null : member.trim();
        final String externalId = UUID.randomUUID().toString();


        if (xbrlReportRoleDimensionCache.isExplicitAxisPresent) {
            List<XbrlDimension> allByDimInt;
            allByDimInt = xbrlDimensionRepository.findAllByRoleSystemIdAndDimInt(xbrlReportRole.getSystemId(), dimint);
            if (CollectionUtils.isEmpty(allByDimInt)) {
                allByDimInt = xbrlDimensionRepository.findAllByRoleSystemIdAndDimInt(null, dimint);
            }
            if (!allByDimInt.isEmpty()) {
                Optional<XbrlDimension> first = allByDimInt.stream().filter(it -> it.getMemInt().equals(value) || StringUtils.trim(it.getMemIntLabel()).equals(StringUtils.trim(value)))
                        .findFirst();
                if (!first.isPresent()) return null;
                XbrlDimension target = first.get();

                // The cache is indexed by node hash and then by member value. computeIfAbsent
                // creates empty buckets so that the new member can be recorded at the end.
                // Dimension is still compared because one hash and value can belong to different
                // dimensions.
                Map<String, Map<String, List<AspectNodeMember>>> aspectNodeMemberByHashMap = xbrlReportRoleDimensionCache.getAspectNodeMemberByHashMap();
                Map<String, List<AspectNodeMember>> aspectNodeMemberValueMap = aspectNodeMemberByHashMap.computeIfAbsent(hash, k -> new HashMap<>());
                List<AspectNodeMember> aspectNodeMemberList = aspectNodeMemberValueMap.computeIfAbsent(target.getMemInt(), k -> new ArrayList<>());

                Optional<AspectNodeMember> existingAspectNodeMember = aspectNodeMemberList.stream()
                                                                                          .filter(a -> a.getDimension().equals(dimint) && a.getHash().equals(hash) && a.getClosedMemberValue().equals(target.getMemInt()))
                                                                                          .findAny();
                if (existingAspectNodeMember.isPresent()) {
                    return existingAspectNodeMember.get();
                }

                AspectNodeMember aspectNodeMember = new AspectNodeMember();
                aspectNodeMember.setXbrlReportRole(xbrlReportRole);
                aspectNodeMember.setClosedMemberValue(target.getMemInt());
                aspectNodeMember.setClosedMemberLabel(target.getMemIntLabel());
                aspectNodeMember.setDimension(dimint);
                aspectNodeMember.setHash(hash);

                aspectNodeMember.setCommonId(externalId);
                aspectNodeMember.setAxisId(axisId);

                xbrlReportRole.getAspectNodeMembers().add(aspectNodeMember);
                // Stored through the role; the cache bucket is updated afterwards so later rows of
                // the same import see this member.
                xbrlReportCrudService.updateXbrlReportRole(xbrlReportRole);

                aspectNodeMemberList.add(aspectNodeMember);
                return aspectNodeMember;
            }
        }

        // Also reached when the explicit branch was skipped or found no rows for dimint.
        if (xbrlReportRoleDimensionCache.isOpenAxisPresent) {
            Map<String, FilterOpenAxis> filterOpenAxisMap = xbrlReportRoleDimensionCache.getFilterOpenAxisMap();
            // The open axis is fetched once per dimension for the whole import and then served
            // from the cache.
            FilterOpenAxis filterOpenAxis = filterOpenAxisMap.get(dimint);
            FilterOpenAxisValue target;

            if (filterOpenAxis == null) {
                List<FilterOpenAxis> filterOpenAxisList = filterOpenAxisService.findFilterOpenAxisBySystemId(dimint);
                if (filterOpenAxisList.isEmpty()) {
                    log.error("Dimension not found: {}", dimint);
                    throw new NotFoundException();
                }
                filterOpenAxis = filterOpenAxisList.get(0);
                filterOpenAxisMap.put(dimint, filterOpenAxis);
            }

            // The map holds every rule, filled by initXbrlReportRoleDimensionCache, and the rule
            // mapped to dimint is handed to validateValue before the value is stored.
            Map<String, OpenAxisValidationRule> validateMap = xbrlReportRoleDimensionCache.getValidateMap();
            if (validateMap != null) {
                OpenAxisValidationRule openAxisValidationRule = validateMap.get(dimint);
                openAxisValidationRulesService.validateValue(openAxisValidationRule, value);
            }
            // Existing values are found by id, which is then loaded. A new value is flushed at
            // once so that a later row with the same text, queried in this transaction, finds it
            // instead of creating another.
            Long existingId = xbrlFilterOpenAxisMemberService.getFilterOpenAxisValueId(filterOpenAxis, value);
            if (existingId != null) {
                target = xbrlFilterOpenAxisMemberService.find(existingId);
            } else {
                target = new FilterOpenAxisValue();
                target.setFilterOpenAxis(filterOpenAxis);
                target.setValue(value);
                target = xbrlFilterOpenAxisMemberService.update(target);
                entityManager.flush();

            }

            Map<String, Map<String, List<AspectNodeMember>>> aspectNodeMemberByHashMap = xbrlReportRoleDimensionCache.getAspectNodeMemberByHashMap();
            Map<String, List<AspectNodeMember>> aspectNodeMemberValueMap = aspectNodeMemberByHashMap.computeIfAbsent(hash, k -> new HashMap<>());
            // Open members are bucketed under the trimmed typed value, matching how the cache was
            // first filled from getFilterOpenAxisValue().getValue().
            List<AspectNodeMember> aspectNodeMemberList = aspectNodeMemberValueMap.computeIfAbsent(value, k -> new ArrayList<>());

            Optional<AspectNodeMember> existingAspectNodeMember = aspectNodeMemberList.stream()
                                                                                      .filter(a -> a.getDimension().equals(dimint) && a.getHash().equals(hash) && a.getFilterOpenAxisValue().getValue().equals(value))
                                                                                      .findAny();
            if (existingAspectNodeMember.isPresent()) {
                return existingAspectNodeMember.get();
            }

            filterOpenAxis.getAxisMemberList().add(target);
            filterOpenAxisService.update(filterOpenAxis);

            AspectNodeMember aspectNodeMember = new AspectNodeMember();
            aspectNodeMember.setXbrlReportRole(xbrlReportRole);
            aspectNodeMember.setFilterOpenAxisValue(target);
            aspectNodeMember.setDimension(dimint);
            aspectNodeMember.setHash(hash);

            aspectNodeMember.setCommonId(externalId);
            aspectNodeMember.setAxisId(axisId);

            xbrlReportRole.getAspectNodeMembers().add(aspectNodeMember);
            // Unlike the explicit branch, the member is saved directly through its repository and
            // flushed, not through a role update.
            aspectNodeMemberRepository.save(aspectNodeMember);
            entityManager.flush();

            aspectNodeMemberList.add(aspectNodeMember);
            return aspectNodeMember;
        }

        // Neither branch applied, for example a role with only explicit dimensions whose lookup
        // returned no rows for dimint.
        log.error("Dimension not found: {}", dimint);
        throw new NotFoundException();
    }


    /**
     * Checks the path first, so a wrong path fails before any database work. It parses the role
     * structure and picks the axis named by rootAxisType. From there it builds the dimension chain
     * by taking an ASPECT node and following first children. CSV column i is saved for dimension
     * i, and each saved member's commonId becomes the hash for the next column. For example, with
     * chain d1→d2, row "A;B" saves A under rootHash, returning commonId u1, then B under u1. JSON
     * and role errors become ReadFileException.
     */
    @Transactional(value = "cacheTransactionManager")
    public void importMembers(Long reportRoleId, String rootDimension, String rootHash, String fileName, String rootAxisType) throws ReadFileException, IncompatibleCsvFilterFileEncodingException, WrongFilepathException {
        checkFilepathCorrectness(fileName);
        try {
            XbrlReportRole xbrlReportRole = xbrlReportService.findReportRole(reportRoleId);
            ObjectMapper mapper = new ObjectMapper();
            TableLinkBaseStructure tableLinkBaseStructure = mapper.readValue(xbrlReportRole.getStaticStructureJson(), TableLinkBaseStructure.class);

            XbrlReportRoleDimensionCache xbrlReportRoleDimensionCache = initXbrlReportRoleDimensionCache(xbrlReportRole);

            //получение root hash
            AxisMemberHierarchy axisMemberHierarchy = tableLinkBaseStructure.findAxis(TableLinkBaseStructure.TableAxis.search(rootAxisType));
            String parentHash = rootHash;

            // получение списка dimension для импорта
            AxisMemberHierarchy aspectNodeHierarchy = axisMemberHierarchy.getAxisMemberHierarchyList().stream().filter(a -> a.getNodeType().equals(NodeType.ASPECT))
                                                                         .findAny().orElse(null);
            AxisMemberHierarchy current = aspectNodeHierarchy;
            List<String> dimensions = new ArrayList<>();
            // Only the first aspect of each node names the dimension for its column.
            dimensions.add(current.getAspectDataList().get(0).getAspect());

            // Descends by the first child only, so the chain is one path deep and sibling branches
            // are ignored.
            while (!current.getAxisMemberHierarchyList().isEmpty()) {
                current = current.getAxisMemberHierarchyList().get(0);
                dimensions.add(current.getAspectDataList().get(0).getAspect());
            }

            // Opens the file once just to read the header; readMembersFromCsv then opens it again
            // to read the rows.
            boolean hasAxisIdTechnicalColumn = hasAxisIdTechnicalColumn(fileName);

            // построчное добавление окружение и измерений (значений)
            readMembersFromCsv(fileName, row -> {
                // A row with any blank cell, the technical column included, is skipped entirely.
                boolean hasBlankMembers = row.stream().anyMatch(StringUtils::isBlank);
                if (!hasBlankMembers) {
                    String currentHash = parentHash;
                    // The technical column is excluded from the columns mapped to dimensions.
                    int size = hasAxisIdTechnicalColumn ? row.size() - 1 : row.size();
                    for (int colIndex = 0; colIndex < size; colIndex++) {
                        String axisId = null;
                        // Only the last dimension column receives an axis id. For example, with a
                        // header containing AXIS_ID_TC and row "A;B;X1", size is 2, so column 1
                        // gets row.get(2), which is "X1".
                        if (colIndex == (size - 1) && hasAxisIdTechnicalColumn) {
                            axisId = row.get(colIndex + 1);
                        }

                        String dimint;
                        try {
                            // More data columns than dimensions in the chain is reported as
                            // ExcessRoleCountException and stops the import.
                            dimint = dimensions.get(colIndex);
                        } catch (IndexOutOfBoundsException e) {
                            throw new ExcessRoleCountException();
                        }
                        try {
                            AspectNodeMember newMember = saveMemberForRole(xbrlReportRole, dimint, row.get(colIndex), currentHash, axisId, xbrlReportRoleDimensionCache);
                            if (newMember == null) {
                                log.error("Member not found: {} for dimension {}", row.get(colIndex), dimint);
                                // An unknown member stops this row; members already saved for its
                                // earlier columns stay in place.
                                break;
                            }
                            // Makes the next column's member a child of the one just saved.
                            currentHash = newMember.getCommonId();
                        } catch (NotFoundException e) {
                            e.printStackTrace();
                            break;
                        }
                    }
                }
            });
        } catch (NotFoundException | JsonParseException | JsonMappingException e) {
            log.error("Role not found or role structure is invalid: {}", reportRoleId, e);
            throw new ReadFileException();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the per-import cache. The two flags record whether the role has any typed or any
     * explicit dimension, and saveMemberForRole uses them to choose its branches. Existing members
     * are indexed by hash and then by value, preferring the closed memInt over the open value.
     * Members with neither value are left out, so they never count as duplicates. The validation
     * map receives every stored rule keyed by dimension.
     */
    private XbrlReportRoleDimensionCache initXbrlReportRoleDimensionCache(XbrlReportRole xbrlReportRole) {
        XbrlReportRoleDimensionCache xbrlReportRoleDimensionCache = new XbrlReportRoleDimensionCache();
        xbrlReportRoleDimensionCache.setOpenAxisPresent(xbrlReportRole.getXbrlRoleDimensionList().stream()
                                                                      .anyMatch(xbrlRoleDimension -> xbrlRoleDimension.getDimensionType() == DimensionType.TYPED_MEMBER));
        xbrlReportRoleDimensionCache.setExplicitAxisPresent(xbrlReportRole.getXbrlRoleDimensionList().stream()
                                                                          .anyMatch(xbrlRoleDimension -> xbrlRoleDimension.getDimensionType() == DimensionType.EXPLICIT_MEMBER));

        List<AspectNodeMember> aspectNodeMembers = xbrlReportRole.getAspectNodeMembers();
        if (!CollectionUtils.isEmpty(aspectNodeMembers)) {
            for (AspectNodeMember aspectNodeMember : aspectNodeMembers) {
                String hash = aspectNodeMember.getHash();
                String value = null;
                // A closed memInt takes priority; the open value is used only when memInt is
                // blank.
                if (StringUtils.isNotBlank(aspectNodeMember.getClosedMemberValue())) {
                    value = aspectNodeMember.getClosedMemberValue();
                } else if (aspectNodeMember.getFilterOpenAxisValue() != null && StringUtils
                        .isNotBlank(aspectNodeMember.getFilterOpenAxisValue().getValue())) {
                    value = aspectNodeMember.getFilterOpenAxisValue().getValue();
                }
                if (StringUtils.isBlank(value)) continue;
                Map<String, Map<String, List<AspectNodeMember>>> aspectNodeMemberByHashMap = xbrlReportRoleDimensionCache.getAspectNodeMemberByHashMap();
                Map<String, List<AspectNodeMember>> aspectNodeMemberByValueMap = aspectNodeMemberByHashMap.computeIfAbsent(hash, k -> new HashMap<>());
                List<AspectNodeMember> aspectNodeMemberList = aspectNodeMemberByValueMap.computeIfAbsent(value, k -> new ArrayList<>());
                aspectNodeMemberList.add(aspectNodeMember);
            }
        }
        // Collectors.toMap throws IllegalStateException if two rules share a dimension.
        xbrlReportRoleDimensionCache.setValidateMap(openAxisValidationRulesService.findAll().stream()
                                                                                 .collect(
                                                                                         Collectors.toMap(OpenAxisValidationRule::getDimension,
                                                                                                          Function.identity())));
        return xbrlReportRoleDimensionCache;
    }


    /**
     * Closed members are those whose open-axis value is null, found by the repository query that
     * filters on that null.
     */
    @Transactional(value = "cacheTransactionManager")
    public List<AspectNodeMember> getClosedAspectNodeMembersByDimension(String dimension) {
        return aspectNodeMemberRepository.findAllByDimensionAndFilterOpenAxisValue(dimension, null);
    }

    /**
     * Parses only as far as the header row, with the same EXCEL format and ';' delimiter used for
     * reading rows. The name is matched exactly, including letter case. Any IOException, a missing
     * file included, becomes ReadFileException, and the reader is closed by the try block.
     */
    private boolean hasAxisIdTechnicalColumn(String csvFile) throws ReadFileException {
        try (
                Reader in = new InputStreamReader(new FileInputStream(csvFile), Charset.forName(CHARSET))
        ) {
            CSVParser parse = CSVFormat.EXCEL.withFirstRecordAsHeader().withDelimiter(';').parse(in);
            Map<String, Integer> headerMap = parse.getHeaderMap();
            return headerMap.keySet().contains(AXIS_ID_TECHNICAL_COLUMN_NAME);
        } catch (IOException e) {
            throw new ReadFileException();
        }
    }


    /**
     * Returns a function instead of a value, so the same defaults map applies to many cells. Each
     * call passes the cell's dimensions through removeDefaultDimensions with that map, converts
     * them to context dimensions and hashes them with dimensionsOpenToHash. The explicit aspect
     * node set is fetched from conceptInMemoryService on every call, not when the function is
     * built.
     */
    public Function<AspectCellData, String> calcDimensionOpenHashByAspectCellData(Map<String, String> dimensionsDefault) {
        return aspectCellData -> {
            List<AspectData> dimensionList = aspectCellData.getDimensions();
            dimensionList = XbrlContextDimension.removeDefaultDimensions(dimensionList, dimensionsDefault);
            List<XbrlContextDimension> xbrlContextDimensionList = XbrlContextDimension
                    .buildFromAspectDataList(dimensionList);
            return XbrlContextDimension
                    .dimensionsOpenToHash(xbrlContextDimensionList, conceptInMemoryService.getExplicitAspectNodeSet());
        };
    }

    /**
     * The first record is treated as the header and never reaches the consumer. Each later record
     * is copied into a list of cell strings in column order. A NullPointerException thrown by the
     * consumer is turned into IncompatibleCsvFilterFileEncodingException, and other runtime
     * exceptions pass through. When importMembers calls this method from inside the class, it runs
     * within importMembers' transaction.
     */
    @Transactional(value = "cacheTransactionManager")
    public void readMembersFromCsv(String csvFile, Consumer<List<String>> rowConsumer) throws ReadFileException, IncompatibleCsvFilterFileEncodingException {
        try (Reader in = new InputStreamReader(new FileInputStream(csvFile), Charset.forName(CHARSET))) {
            Iterable<CSVRecord> records = CSVFormat.EXCEL.withFirstRecordAsHeader().withDelimiter(';').parse(in);
            for (CSVRecord record : records) {
                List<String> row = new ArrayList<>();
                for (int i = 0; i < record.size(); i++) {
                    row.add(record.get(i));
                }
                try {
                    rowConsumer.accept(row);
                } catch (NullPointerException e) {
                    log.error("Импорт показателя осей из .csv файла. Некорректные данные или кодировка.", e);
                    throw new IncompatibleCsvFilterFileEncodingException();
                }
            }
        } catch (FileNotFoundException e) {
            throw new ReadFileException();
        } catch (IOException e) {
            throw new ReadFileException();
        }
    }

    /**
     * Accepts only a path that exists and is not a directory; everything else raises
     * WrongFilepathException.
     */
    private void checkFilepathCorrectness(String fileName) throws WrongFilepathException {
        File f = new File(fileName);
        if (f.exists() && !f.isDirectory()) {
            return;
        }
        throw new WrongFilepathException();
    }

    /**
     * The hash argument is matched against commonId, not the node hash. The first matching member
     * is removed from the role's list, and its role back-reference is cleared. If it holds an open
     * value, it is also removed from that value's member list and that link is cleared. The role
     * is then updated. An unknown id does nothing, and any exception is logged and swallowed, so
     * callers never see a failure.
     */
    @Transactional(value = "cacheTransactionManager")
    public void deleteMember(Long reportRoleId, String hash) {
        try {
            System.out.println("try to delete:" + reportRoleId + " hash:" + hash);
            XbrlReportRole reportRole = xbrlReportService.findReportRole(reportRoleId);
            Optional<AspectNodeMember> existingAspectNodeMember = reportRole.getAspectNodeMembers().stream().filter(a -> a.getCommonId().equals(hash))
                                                                            .findAny();
            if (existingAspectNodeMember.isPresent()) {
                AspectNodeMember memberForDelete = existingAspectNodeMember.get();
                log.info("нашел:" + memberForDelete.getCommonId());
                int s = reportRole.getAspectNodeMembers().size();
                log.info("size:" + s);
                // The loop breaks right after remove(i), so shifted indexes after the removal are
                // never read.
                for (int i = 0; i < s; i++) {
                    if (reportRole.getAspectNodeMembers().get(i).getCommonId().equals(hash)) {
                        reportRole.getAspectNodeMembers().remove(i);
                        memberForDelete.setXbrlReportRole(null);
                        break;
                    }
                }
                FilterOpenAxisValue openAxisValue = memberForDelete.getFilterOpenAxisValue();
                if (openAxisValue != null) {
                    for (int i = 0; i < openAxisValue.getAspectNodeMemberList().size(); i++) {
                        if (openAxisValue.getAspectNodeMemberList().get(i).getCommonId().equals(hash)) {
                            openAxisValue.getAspectNodeMemberList().remove(i);
                            memberForDelete.setFilterOpenAxisValue(null);
                            break;
                        }
                    }
                }
                xbrlReportCrudService.updateXbrlReportRole(reportRole);
            }
        } catch (Exception e) {
            log.error("Ошибка удаления аспекта ", e);
        }
    }

    @Data
    private class XbrlReportRoleDimensionCache {
        private boolean isOpenAxisPresent;
        private boolean isExplicitAxisPresent;
        /**
         * Node hash, then member value (closed memInt or typed value), then the members stored
         * there.
         */
        private Map<String, Map<String, List<AspectNodeMember>>> aspectNodeMemberByHashMap = new HashMap<>();
        /**
         * Open axis per dimension system id, filled lazily by saveMemberForRole.
         */
        private Map<String, FilterOpenAxis> filterOpenAxisMap = new HashMap<>();
        /**
         * Validation rule per dimension, filled once from all stored rules.
         */
        private Map<String, OpenAxisValidationRule> validateMap = new HashMap<>();
    }

    /**
     * Constructor injection for the final collaborators; the remaining dependencies are injected
     * into fields.
     */
    public AspectNodeService(final XbrlFilterOpenAxisService filterOpenAxisService,
                             final XbrlReportCrudService xbrlReportCrudService, final XbrlReportService xbrlReportService,
                             final XbrlFilterOpenAxisMemberService xbrlFilterOpenAxisMemberService,
                             final XbrlDimensionRepository xbrlDimensionRepository,
                             final AspectNodeMemberRepository aspectNodeMemberRepository,
                             final OpenAxisValidationRulesService openAxisValidationRulesService) {
        this.filterOpenAxisService = filterOpenAxisService;
        this.xbrlReportCrudService = xbrlReportCrudService;
        this.xbrlReportService = xbrlReportService;
        this.xbrlFilterOpenAxisMemberService = xbrlFilterOpenAxisMemberService;
        this.xbrlDimensionRepository = xbrlDimensionRepository;
        this.aspectNodeMemberRepository = aspectNodeMemberRepository;
        this.openAxisValidationRulesService = openAxisValidationRulesService;
    }
}
