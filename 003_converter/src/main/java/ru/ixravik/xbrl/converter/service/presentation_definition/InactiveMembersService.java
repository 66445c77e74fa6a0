/*
 * Keeps, per role and view type, the axis members hidden from filtering as rows in two
 * repositories: closed-axis rows are keyed by role, dimension and member, and open-axis rows by
 * role and open-axis value id. Single toggles flip one row. Bulk toggles hide a member for every
 * role, but first report which roles hold data for it and save nothing until the caller confirms.
 * Rows can be copied into an XbrlPackage's four per-view maps and written back from them, with
 * open values translated between ids and dimension/value pairs. It also builds the sorted list of
 * filter axes for the last package and caches two row counts.
 */
package ru.ixravik.xbrl.converter.service.presentation_definition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.BooleanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import ru.ixravik.xbrl.converter.model.XbrlDimension;
import ru.ixravik.xbrl.converter.model.XbrlReport;
import ru.ixravik.xbrl.converter.model.XbrlReportRole;
import ru.ixravik.xbrl.converter.model.enums.AxisType;
import ru.ixravik.xbrl.converter.model.filter.FilterViewType;
import ru.ixravik.xbrl.converter.model.filter.RoleClosedAxisInactiveMember;
import ru.ixravik.xbrl.converter.model.filter.RoleClosedAxisInactiveMember.RoleClosedAxisInactiveMemberId;
import ru.ixravik.xbrl.converter.model.filter.RoleOpenAxisInactiveMember;
import ru.ixravik.xbrl.converter.model.filter.RoleOpenAxisInactiveMember.RoleOpenAxisInactiveMemberId;
import ru.ixravik.xbrl.converter.model.pkg.XbrlPackage;
import ru.ixravik.xbrl.converter.model.tableLinkBase.AspectNodeMember;
import ru.ixravik.xbrl.converter.model.tableLinkBase.FilterAxis;
import ru.ixravik.xbrl.converter.model.tableLinkBase.FilterClosedAxis;
import ru.ixravik.xbrl.converter.model.tableLinkBase.FilterClosedAxisValue;
import ru.ixravik.xbrl.converter.model.tableLinkBase.FilterOpenAxisValue;
import ru.ixravik.xbrl.converter.model.tableLinkBase.XbrlRoleDimension;
import ru.ixravik.xbrl.converter.model.validation.Dimension;
import ru.ixravik.xbrl.converter.model.web.rest.ToggleDTO;
import ru.ixravik.xbrl.converter.repository.RoleClosedAxisInactiveMemberRepository;
import ru.ixravik.xbrl.converter.repository.RoleOpenAxisInactiveMemberRepository;
import ru.ixravik.xbrl.converter.service.XbrlDimensionService;
import ru.ixravik.xbrl.converter.service.XbrlPackageService;
import ru.ixravik.xbrl.converter.service.XbrlRoleService;
import ru.ixravik.xbrl.converter.service.internal.XbrlFilterOpenAxisMemberService;
import ru.ixravik.xbrl.converter.service.internal.XbrlFilterOpenAxisService;
import ru.ixravik.xbrl.converter.xbrl.import_export.enums.DimensionType;

@Service

public class InactiveMembersService {
    private final static Logger log = LoggerFactory.getLogger(InactiveMembersService.class);

    @Autowired
    private RoleOpenAxisInactiveMemberRepository roleOpenAxisInactiveMemberRepository;

    @Autowired
    private RoleClosedAxisInactiveMemberRepository roleClosedAxisInactiveMemberRepository;

    @Autowired
    private XbrlFilterOpenAxisService xbrlFilterOpenAxisService;

    @Autowired
    private XbrlFilterOpenAxisMemberService xbrlFilterOpenAxisMemberService;

    /**
     * Injected as a lazy proxy, so the presentation definition bean is resolved on its first call
     * rather than when this service is built.
     */
    @Lazy
    @Autowired
    private PresentationDefinitionService presentationDefinitionService;

    @Autowired
    private XbrlPackageService xbrlPackageService;

    @Autowired
    private XbrlDimensionService xbrlDimensionService;

    @Autowired
    private XbrlRoleService xbrlRoleService;

    /**
     * Cached row counts. They are -1 until calculateInactiveMemberCounters fills them and again
     * after resetInactiveMemberCounters. The getters return these cached values, not live counts,
     * so they go stale when rows change after the last calculation.
     */
    private Long countInactiveClosedMember = -1L;
    private Long countInactiveOpenMember = -1L;

    /**
     * A member is inactive exactly when a row with this composite id exists. The toggle therefore
     * deletes an existing row and otherwise inserts one, and calling it twice with the same
     * arguments leaves the state as it was.
     */
    public void toggleOpenMember(String roleSystemId, Long filterOpenAxisValueId, FilterViewType filterViewType) {
        RoleOpenAxisInactiveMemberId id = new RoleOpenAxisInactiveMemberId(roleSystemId, filterOpenAxisValueId, filterViewType);

        if (isInactiveOpenMember(roleSystemId, filterOpenAxisValueId, filterViewType)) {
            roleOpenAxisInactiveMemberRepository.delete(id);
        } else {
            RoleOpenAxisInactiveMember inactiveMember = new RoleOpenAxisInactiveMember();
            inactiveMember.setRoleOpenAxisInactiveMemberId(id);
            roleOpenAxisInactiveMemberRepository.save(inactiveMember);
        }
    }

    /**
     * No row for the id means the member is active for that role and view.
     */
    public boolean isInactiveOpenMember(String roleSystemId, Long filterOpenAxisValueId, FilterViewType filterViewType) {
        RoleOpenAxisInactiveMemberId id = new RoleOpenAxisInactiveMemberId(roleSystemId, filterOpenAxisValueId, filterViewType);
        return roleOpenAxisInactiveMemberRepository.exists(id);
    }

    /**
     * Counts every open-axis row across all roles and both view types, not the rows of one role.
     */
    public Long countInactiveOpenMember() {
        return roleOpenAxisInactiveMemberRepository.count();
    }


    /**
     * Same delete-or-insert flip as toggleOpenMember, but the closed-axis id holds the dimension
     * and member strings directly instead of a value id.
     */
    public void toggleClosedMember(String roleSystemId, String dimension, String member, FilterViewType filterViewType) {
        RoleClosedAxisInactiveMemberId id = new RoleClosedAxisInactiveMemberId(roleSystemId, dimension, member, filterViewType);

        if (isInactiveClosedMember(roleSystemId, dimension, member, filterViewType)) {
            roleClosedAxisInactiveMemberRepository.delete(id);
        } else {
            RoleClosedAxisInactiveMember inactiveMember = new RoleClosedAxisInactiveMember();
            inactiveMember.setRoleClosedAxisInactiveMemberId(id);
            roleClosedAxisInactiveMemberRepository.save(inactiveMember);
        }
    }

    public boolean isInactiveClosedMember(String roleSystemId, String dimension, String member, FilterViewType filterViewType) {
        RoleClosedAxisInactiveMemberId id = new RoleClosedAxisInactiveMemberId(roleSystemId, dimension, member, filterViewType);
        return roleClosedAxisInactiveMemberRepository.exists(id);
    }

    /**
     * Counts every closed-axis row across all roles and both view types.
     */
    public Long countInactiveClosedMember() {
        return roleClosedAxisInactiveMemberRepository.count();
    }


    /**
     * Appends the stored rows of each view type to the package's matching maps. The maps are not
     * cleared first, so entries already in them are kept alongside the added pairs.
     */
    public void saveInactiveMembers(XbrlPackage xbrlPackage) {
        saveClosedMembers(xbrlPackage.getPresentationDefinitionInactiveClosedAxisMembers(), FilterViewType.PRESENTATION_DEFINITION);
        saveOpenMembers(xbrlPackage.getPresentationDefinitionInactiveOpenAxisMembers(), FilterViewType.PRESENTATION_DEFINITION);

        saveClosedMembers(xbrlPackage.getTablelinkbaseInactiveClosedAxisMembers(), FilterViewType.TABLELINKBASE);
        saveOpenMembers(xbrlPackage.getTablelinkbaseInactiveOpenAxisMembers(), FilterViewType.TABLELINKBASE);
    }


    private void saveOpenMembers(Map<String, XbrlPackage.DimensionList> openMembers, FilterViewType filterViewType) {
        // Each role found in the rows gets a list even when its open value can no longer be
        // resolved, so a role may map to an empty list.
        roleOpenAxisInactiveMemberRepository.findByRoleOpenAxisInactiveMemberId_FilterViewType(filterViewType)
                .forEach(member -> {
                    String roleSystemId = member.getRoleOpenAxisInactiveMemberId().getRoleSystemId();
                    openMembers.putIfAbsent(roleSystemId, new XbrlPackage.DimensionList());
                    Long filterOpenAxisValueId = member.getRoleOpenAxisInactiveMemberId().getFilterOpenAxisValueId();
                    // Open rows store only a value id. Here it is resolved into the open axis
                    // system id plus the value text, so the package carries dimension/value pairs
                    // instead of ids. A null result skips the row.
                    FilterOpenAxisValue filterOpenAxisValue = xbrlFilterOpenAxisService.getFilterOpenAxisValue(filterOpenAxisValueId);
                    if (filterOpenAxisValue != null) {
                        String key = filterOpenAxisValue.getFilterOpenAxis().getSystemId();
                        String value = filterOpenAxisValue.getValue();
                        Dimension pair = new Dimension(key, value);
                        openMembers.get(roleSystemId).getDimensions().add(pair);
                    }
                });
    }


    private void saveClosedMembers(Map<String, XbrlPackage.DimensionList> closedMembers, FilterViewType filterViewType) {
        // Closed rows already hold dimension and member strings, so each becomes a pair with no
        // lookup.
        roleClosedAxisInactiveMemberRepository.findByRoleClosedAxisInactiveMemberId_FilterViewType(filterViewType)
                .forEach(member -> {
                    String roleSystemId = member.getRoleClosedAxisInactiveMemberId().getRoleSystemId();
                    closedMembers.putIfAbsent(roleSystemId, new XbrlPackage.DimensionList());
                    Dimension pair = new Dimension(
                            member.getRoleClosedAxisInactiveMemberId().getDimension(),
                            member.getRoleClosedAxisInactiveMemberId().getMember()
                    );
                    closedMembers.get(roleSystemId).getDimensions().add(pair);
                });
    }


    /**
     * Inverse of saveInactiveMembers: writes a row for every pair in the four maps, each tagged
     * with the view type its map belongs to. Rows already in the repositories are not removed
     * first.
     */
    public void restoreInactiveMembers(XbrlPackage xbrlPackage) {
        Map<String, XbrlPackage.DimensionList> openMembersPd = xbrlPackage.getPresentationDefinitionInactiveOpenAxisMembers();
        restoreOpenMembers(openMembersPd, FilterViewType.PRESENTATION_DEFINITION);
        Map<String, XbrlPackage.DimensionList> closedMembersPd = xbrlPackage.getPresentationDefinitionInactiveClosedAxisMembers();
        restoreClosedMembers(closedMembersPd, FilterViewType.PRESENTATION_DEFINITION);

        Map<String, XbrlPackage.DimensionList> openMembersTlb = xbrlPackage.getTablelinkbaseInactiveOpenAxisMembers();
        restoreOpenMembers(openMembersTlb, FilterViewType.TABLELINKBASE);

        Map<String, XbrlPackage.DimensionList> closedMembersTlb = xbrlPackage.getTablelinkbaseInactiveClosedAxisMembers();
        restoreClosedMembers(closedMembersTlb, FilterViewType.TABLELINKBASE);
    }

    private void restoreClosedMembers(Map<String, XbrlPackage.DimensionList> closedMembers, FilterViewType filterViewType) {
        closedMembers.forEach((roleSystemId, dimensionList) -> {
            dimensionList.getDimensions().forEach(dimension -> {
                // The role comes from the map key and the dimension and member from the pair, so
                // the id matches the one saveClosedMembers read the pair from.
                RoleClosedAxisInactiveMemberId id = new RoleClosedAxisInactiveMemberId(roleSystemId, dimension.getDimension(), dimension.getMember(), filterViewType);
                RoleClosedAxisInactiveMember inactiveMember = new RoleClosedAxisInactiveMember();
                inactiveMember.setRoleClosedAxisInactiveMemberId(id);
                roleClosedAxisInactiveMemberRepository.save(inactiveMember);
            });
        });
    }

    private void restoreOpenMembers(Map<String, XbrlPackage.DimensionList> openMembers, FilterViewType filterViewType) {
        openMembers.forEach((roleSystemId, dimensionList) -> {
            dimensionList.getDimensions().forEach(dimension -> {
                // Open pairs must be mapped back to a current value id. Pairs with no matching
                // value are dropped without notice, so a round trip through the package keeps only
                // values that can still be found.
                Optional<FilterOpenAxisValue> first = xbrlFilterOpenAxisMemberService.findFilterOpenAxisValueByDimensionAndValue(dimension);
                if (first.isPresent()) {
                    RoleOpenAxisInactiveMemberId id = new RoleOpenAxisInactiveMemberId(roleSystemId, first.get().getId(), filterViewType);
                    RoleOpenAxisInactiveMember inactiveMember = new RoleOpenAxisInactiveMember();
                    inactiveMember.setRoleOpenAxisInactiveMemberId(id);
                    roleOpenAxisInactiveMemberRepository.save(inactiveMember);
                }
            });
        });
    }

    /**
     * Unlike toggleOpenMember this always saves, so a bulk hide never flips an already hidden
     * member back to active.
     */
    private void toggleOpenMemberOn(String roleSystemId, Long filterOpenAxisValueId, FilterViewType filterViewType) {
        RoleOpenAxisInactiveMemberId id = new RoleOpenAxisInactiveMemberId(roleSystemId, filterOpenAxisValueId, filterViewType);
        RoleOpenAxisInactiveMember inactiveMember = new RoleOpenAxisInactiveMember();
        inactiveMember.setRoleOpenAxisInactiveMemberId(id);
        roleOpenAxisInactiveMemberRepository.save(inactiveMember);
    }

    /**
     * Always saves, like toggleOpenMemberOn, so a member already hidden for a role stays hidden.
     */
    private void toggleClosedMemberOn(String roleSystemId, String dimension, String member, FilterViewType filterViewType) {
        RoleClosedAxisInactiveMemberId id = new RoleClosedAxisInactiveMemberId(roleSystemId, dimension, member, filterViewType);
        RoleClosedAxisInactiveMember inactiveMember = new RoleClosedAxisInactiveMember();
        inactiveMember.setRoleClosedAxisInactiveMemberId(id);
        roleClosedAxisInactiveMemberRepository.save(inactiveMember);
    }

    /**
     * With a role id, flips one member for that role and returns an empty set. Without a role id
     * but with hide true, hides the member for all roles of the view and returns the roles that
     * block it. With hide false, deletes the member's rows for all roles. With neither a role id
     * nor hide set, nothing changes. getMemberType must be non-null whenever a change is made,
     * because equals is called on it.
     */
    @Transactional("cacheTransactionManager")
    public Set<String> toggle(ToggleDTO toggleDTO, FilterViewType filterViewType) {
        //Существует роль
        if (toggleDTO.getRoleSystemId() != null) {
            if (toggleDTO.getMemberType().equals(AxisType.OPEN))
                toggleOpenMember(toggleDTO.getRoleSystemId(), toggleDTO.getFilterOpenAxisValueId(), filterViewType);
            else
                toggleClosedMember(toggleDTO.getRoleSystemId(), toggleDTO.getDimension(), toggleDTO.getMember(), filterViewType);
        } else if (toggleDTO.getHide() != null) { //Гасим/включаем сразу
            if (toggleDTO.getHide()) { //Гасим для всех ролей
                if (filterViewType.equals(FilterViewType.TABLELINKBASE)) {
                    return toggleAllTlb(toggleDTO);
                }
                return toggleAllPd(toggleDTO);
            } else {
                deleteAllToggle(toggleDTO, filterViewType);
            }
        }
        return Collections.emptySet();
    }

    /**
     * Target roles are all roles of the last package's report, and rows use the TABLELINKBASE
     * view. A non-empty result means nothing was saved and the caller is expected to repeat the
     * call with confirm true.
     */
    private Set<String> toggleAllTlb(ToggleDTO toggleDTO) {
        Set<String> rolesWithData = new HashSet<>();
        XbrlReport xbrlReport = xbrlPackageService.findLastPackage().getXbrlReport();
        List<String> roles = xbrlReport.getXbrlReportRoles().stream().map(XbrlReportRole::getSystemId).collect(Collectors.toList());
        if (toggleDTO.getMemberType().equals(AxisType.OPEN)) {
            List<AspectNodeMember> aspectNodeMemberList = null;
            // When confirm is not true, this collects the roles whose aspect nodes use this open
            // value, that is, the roles holding data for it. An unknown value id yields an empty
            // list.
            if (toggleDTO.getConfirm() == null || !toggleDTO.getConfirm()) {
                aspectNodeMemberList = Optional.ofNullable(xbrlFilterOpenAxisService.getFilterOpenAxisValue(toggleDTO.getFilterOpenAxisValueId())).map(FilterOpenAxisValue::getAspectNodeMemberList).orElse(Collections.emptyList());
                aspectNodeMemberList.forEach(aspectNodeMember -> rolesWithData.add(aspectNodeMember.getXbrlReportRole().getSystemId()));
            }
            // Rows are saved when no such role exists or when confirm is true. In the confirmed
            // case the list stays null and no roles are collected. Example: value used by roles A
            // and B, confirm null, returns {A, B} and saves nothing. The repeat call with confirm
            // true saves a row for every report role and returns an empty set.
            if (aspectNodeMemberList == null || aspectNodeMemberList.isEmpty() || BooleanUtils.isTrue(toggleDTO.getConfirm())) {
                roles.forEach(role -> {
                    toggleOpenMemberOn(role, toggleDTO.getFilterOpenAxisValueId(), FilterViewType.TABLELINKBASE);
                });
            }
        } else {
            Set<String> rolesByDimension = new HashSet<>();
            // Closed members use the same confirm flow. Here the blocking roles come from
            // xbrlRoleService for the dimension and member, not from aspect nodes.
            if (toggleDTO.getConfirm() == null || !toggleDTO.getConfirm()) {
                rolesByDimension.addAll(xbrlRoleService.getFilledTlbRolesByDimensions(toggleDTO.getDimension(), toggleDTO.getMember()));
                rolesWithData.addAll(rolesByDimension);
            }
            // If confirm is true the set was never filled, so it is empty and the save goes ahead.
            // If confirm is unset and roles were found, nothing is saved.
            if (rolesByDimension.isEmpty() || BooleanUtils.isTrue(toggleDTO.getConfirm())) {
                roles.forEach(role -> {
                    toggleClosedMemberOn(role, toggleDTO.getDimension(), toggleDTO.getMember(), FilterViewType.TABLELINKBASE);
                });
            }

        }
        return rolesWithData;
    }

    /**
     * Same two-step confirm flow as toggleAllTlb, but the target roles are the presentation
     * definition roles, keyed by their code, and rows use the PRESENTATION_DEFINITION view. For
     * open members the blocking roles are still the aspect nodes' report role system ids.
     */
    private Set<String> toggleAllPd(ToggleDTO toggleDTO) {
        Set<String> rolesWithData = new HashSet<>();
        List<PresentationDefinitionRole> presentationDefinitionRoles = presentationDefinitionService.getPresentationDefinitionRoles();
        if (toggleDTO.getMemberType().equals(AxisType.OPEN)) {
            List<AspectNodeMember> aspectNodeMemberList = null;
            if (toggleDTO.getConfirm() == null || !toggleDTO.getConfirm()) {
                aspectNodeMemberList = Optional.ofNullable(xbrlFilterOpenAxisService.getFilterOpenAxisValue(toggleDTO.getFilterOpenAxisValueId())).map(FilterOpenAxisValue::getAspectNodeMemberList).orElse(Collections.emptyList());
                aspectNodeMemberList.forEach(aspectNodeMember -> rolesWithData.add(aspectNodeMember.getXbrlReportRole().getSystemId()));
            }
            if (aspectNodeMemberList == null || aspectNodeMemberList.isEmpty() || BooleanUtils.isTrue(toggleDTO.getConfirm())) {
                presentationDefinitionRoles.forEach(role -> {
                    toggleOpenMemberOn(role.getCode(), toggleDTO.getFilterOpenAxisValueId(), FilterViewType.PRESENTATION_DEFINITION);
                });
            }
        } else {
            Set<String> rolesByDimension = new HashSet<>();
            if (toggleDTO.getConfirm() == null || !toggleDTO.getConfirm()) {
                // Blocking roles for a closed member come from the presentation-definition lookup
                // of xbrlRoleService rather than the table linkbase one.
                rolesByDimension.addAll(xbrlRoleService.getFilledPdRolesByDimension(toggleDTO.getDimension(), toggleDTO.getMember()));
                rolesWithData.addAll(rolesByDimension);
            }
            if (rolesByDimension.isEmpty() || BooleanUtils.isTrue(toggleDTO.getConfirm())) {
                presentationDefinitionRoles.forEach(role -> {
                    toggleClosedMemberOn(role.getCode(), toggleDTO.getDimension(), toggleDTO.getMember(), FilterViewType.PRESENTATION_DEFINITION);
                });
            }

        }
        return rolesWithData;
    }

    /**
     * Called with no role, only the member and view, so it clears the member for every role of
     * that view in one repository call.
     */
    private void deleteAllToggle(ToggleDTO toggleDTO, FilterViewType filterViewType) {
        if (toggleDTO.getMemberType().equals(AxisType.OPEN)) {
            roleOpenAxisInactiveMemberRepository.deleteAll(toggleDTO.getFilterOpenAxisValueId(), filterViewType);
        } else {
            roleClosedAxisInactiveMemberRepository.deleteAll(toggleDTO.getDimension(), toggleDTO.getMember(), filterViewType);
        }
    }

    /**
     * Runs in a transaction so the lazily loaded lists reached from the last package's report can
     * be read. Open axes come straight from typed-member role dimensions. Closed axes are built
     * here from the dimension members found for a role.
     */
    @Transactional("cacheTransactionManager")
    public ArrayList<FilterAxis> getAllFilterAxis() {
        // The HashSet collapses an open axis reached through several roles into one entry,
        // according to the axis's own equality.
        Set<FilterAxis> filterAxisList = new HashSet<>();
        Set<FilterClosedAxis> filterClosedAxes = new HashSet<>();
        XbrlReport xbrlReport = xbrlPackageService.findLastPackage().getXbrlReport();
        for (XbrlReportRole xbrlReportRole : xbrlReport.getXbrlReportRoles()) {
            for (XbrlRoleDimension xbrlRoleDimension : xbrlReportRole.getXbrlRoleDimensionList()) {
                if (xbrlRoleDimension.getDimensionType() == DimensionType.TYPED_MEMBER) {
                    // loads the lazy member list inside the transaction
                    xbrlRoleDimension.getFilterOpenAxis().getAxisMemberList().size();
                    filterAxisList.add(xbrlRoleDimension.getFilterOpenAxis());
                } else {
                    // A closed axis is built only once per dimension system id. Its members come
                    // from the first role for which members of the dimension are found.
                    if (filterClosedAxes.stream().noneMatch(closedAxis -> closedAxis.getSystemId().equals(xbrlRoleDimension.getDimension()))) {
                        FilterClosedAxis filterClosedAxis = new FilterClosedAxis();
                        // Members are looked up for this role only. When none are found the
                        // dimension stays unbuilt, so a later role can still build it.
                        List<XbrlDimension> members = xbrlDimensionService.findMembers(xbrlReportRole.getSystemId(), xbrlRoleDimension.getDimension());
                        if (!members.isEmpty()) {
                            // The axis title is the dimension label of the first member found.
                            // Each member contributes its label as the display value and its
                            // member string as the key.
                            filterClosedAxis.setTitle(members.get(0).getDimIntLabel());
                            filterClosedAxis.setSystemId(xbrlRoleDimension.getDimension());
                            members.forEach(xbrlDimension -> {
                                FilterClosedAxisValue filterClosedAxisValue = new FilterClosedAxisValue();
                                filterClosedAxisValue.setValue(xbrlDimension.getMemIntLabel());
                                String memInt = xbrlDimension.getMemInt();
                                filterClosedAxisValue.setMember(memInt);
                                filterClosedAxis.getAxisMemberList().add(filterClosedAxisValue);
                            });
                            filterClosedAxes.add(filterClosedAxis);
                        }
                    }
                }
            }
        }
        ArrayList<FilterAxis> filterAxisList1 = new ArrayList<>();
        // Closed axes are merged into the same set, then copied into a list sorted by FilterAxis's
        // natural ordering, so open and closed axes are interleaved by that order.
        filterAxisList.addAll(filterClosedAxes);
        filterAxisList1.addAll(filterAxisList);
        Collections.sort(filterAxisList1);
        return filterAxisList1;
    }

    /**
     * Takes a snapshot of both live repository counts into the cached fields. It must run before
     * the getters return anything other than -1.
     */
    public void calculateInactiveMemberCounters() {
        countInactiveOpenMember = countInactiveOpenMember();
        countInactiveClosedMember = countInactiveClosedMember();
    }

    /**
     * -1 marks both counts as not computed until the next calculateInactiveMemberCounters.
     */
    public void resetInactiveMemberCounters() {
        countInactiveOpenMember = -1L;
        countInactiveClosedMember = -1L;
    }

    /**
     * Returns the cached value from the last calculation, or -1 if none has run since the last
     * reset.
     */
    public Long getCountInactiveClosedMember() {
        return countInactiveClosedMember;
    }

    /**
     * Returns the cached value from the last calculation, or -1 if none has run since the last
     * reset.
     */
    public Long getCountInactiveOpenMember() {
        return countInactiveOpenMember;
    }
}
