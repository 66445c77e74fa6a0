/*
 * Keeps per-role lists of hidden filter values for two views, presentation definition and table
 * linkbase, in two repositories: one keyed by role, open-axis value id and view, the other by
 * role, dimension, member and view. A row existing means the value is hidden for that role, so
 * toggling it adds or deletes a row. Requests come through toggle, which either flips one role's
 * value or, with no role given, hides a value for all roles after a data check, or unhides it
 * everywhere. saveInactiveMembers and restoreInactiveMembers copy the rows into and out of a
 * package's four maps, and getAllFilterAxis builds the filter axes for the latest package. Two
 * cached counters hold repository counts between calculate and reset calls.
 */
package ru.ixravik.xbrl.core.service.presentation_definition;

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

import ru.ixravik.xbrl.core.model.XbrlDimension;
import ru.ixravik.xbrl.core.model.XbrlReport;
import ru.ixravik.xbrl.core.model.XbrlReportRole;
import ru.ixravik.xbrl.core.model.enums.AxisType;
import ru.ixravik.xbrl.core.model.filter.FilterViewType;
import ru.ixravik.xbrl.core.model.filter.RoleClosedAxisInactiveMember;
import ru.ixravik.xbrl.core.model.filter.RoleOpenAxisInactiveMember;
import ru.ixravik.xbrl.core.model.pkg.XbrlPackage;
import ru.ixravik.xbrl.core.model.tableLinkBase.AspectNodeMember;
import ru.ixravik.xbrl.core.model.tableLinkBase.FilterAxis;
import ru.ixravik.xbrl.core.model.tableLinkBase.FilterClosedAxis;
import ru.ixravik.xbrl.core.model.tableLinkBase.FilterClosedAxisValue;
import ru.ixravik.xbrl.core.model.tableLinkBase.FilterOpenAxisValue;
import ru.ixravik.xbrl.core.model.tableLinkBase.XbrlRoleDimension;
import ru.ixravik.xbrl.core.model.validation.Dimension;
import ru.ixravik.xbrl.core.model.web.rest.ToggleDTO;
import ru.ixravik.xbrl.core.repository.RoleClosedAxisInactiveMemberRepository;
import ru.ixravik.xbrl.core.repository.RoleOpenAxisInactiveMemberRepository;
import ru.ixravik.xbrl.core.service.XbrlDimensionService;
import ru.ixravik.xbrl.core.service.XbrlPackageService;
import ru.ixravik.xbrl.core.service.XbrlRoleService;
import ru.ixravik.xbrl.core.service.internal.XbrlFilterOpenAxisMemberService;
import ru.ixravik.xbrl.core.service.internal.XbrlFilterOpenAxisService;
import ru.ixravik.xbrl.core.xbrl.import_export.enums.DimensionType;

// управление неактивными элементами
@Service
public class InactiveMembersService {
	private static final Logger log = LoggerFactory.getLogger(InactiveMembersService.class);

	@Autowired
	private RoleOpenAxisInactiveMemberRepository roleOpenAxisInactiveMemberRepository;
	@Autowired
	private RoleClosedAxisInactiveMemberRepository roleClosedAxisInactiveMemberRepository;
	@Autowired
	private XbrlFilterOpenAxisService xbrlFilterOpenAxisService;
	@Autowired
	private XbrlFilterOpenAxisMemberService xbrlFilterOpenAxisMemberService;
	/**
	 * Injected as a Spring lazy-resolution proxy, so the presentation definition service is only
	 * looked up on its first use, which happens in toggleAllPd.
	 */
	@Autowired
	@Lazy
	private PresentationDefinitionService presentationDefinitionService;
	@Autowired
	private XbrlPackageService xbrlPackageService;
	@Autowired
	private XbrlDimensionService xbrlDimensionService;
	@Autowired
	private XbrlRoleService xbrlRoleService;

	/**
	 * Cached snapshots of the repository counts, where -1 means not calculated;
	 * calculateInactiveMemberCounters fills them and resetInactiveMemberCounters puts the -1 back.
	 */
	private Long countInactiveClosedMember = -1L;
	private Long countInactiveOpenMember = -1L;

//	открыть / закрыть дату для роли
	public void toggleOpenMember(String roleSystemId, Long filterOpenAxisValueId, FilterViewType filterViewType ) {
		// The same three-part key is used for both the existence check and the delete or save, so
		// one call always flips the state: a hidden value becomes visible and a visible one
		// becomes hidden.
		RoleOpenAxisInactiveMember.RoleOpenAxisInactiveMemberId id = new RoleOpenAxisInactiveMember.RoleOpenAxisInactiveMemberId(roleSystemId, filterOpenAxisValueId, filterViewType);
		if ( isInactiveOpenMember(roleSystemId, filterOpenAxisValueId, filterViewType)) {
			// разрешаю роли вывод для этой даты - удаляю запись
			roleOpenAxisInactiveMemberRepository.deleteById(id);
		} else {
//		запрещаю вывод для этой даты
			RoleOpenAxisInactiveMember inactiveMember = new RoleOpenAxisInactiveMember();
			inactiveMember.setRoleOpenAxisInactiveMemberId(id);
			roleOpenAxisInactiveMemberRepository.save(inactiveMember);
		}
	}

//	проверяю - заблокировано ли для этой роли дата?
	public boolean isInactiveOpenMember ( String roleSystemId, Long filterOpenAxisValueId, FilterViewType filterViewType ) {
		RoleOpenAxisInactiveMember.RoleOpenAxisInactiveMemberId id = new RoleOpenAxisInactiveMember.RoleOpenAxisInactiveMemberId(roleSystemId, filterOpenAxisValueId, filterViewType);
		// A date counts as hidden only for the exact role and view given; hiding it in the table
		// linkbase view leaves the presentation definition view untouched.
		return roleOpenAxisInactiveMemberRepository.existsById(id);
	}

//	количество неактивных дат
	public Long countInactiveOpenMember() {
		// Counts rows across all roles and both views, not for one role.
		return roleOpenAxisInactiveMemberRepository.count();
	}

//	аналогичное - для закрытых измерений
	public void toggleClosedMember(String roleSystemId, String dimension, String member, FilterViewType filterViewType) {
		// The key has four parts, so the same member of the same dimension can be hidden for one
		// role and view and shown for another.
		RoleClosedAxisInactiveMember.RoleClosedAxisInactiveMemberId id = new RoleClosedAxisInactiveMember.RoleClosedAxisInactiveMemberId(roleSystemId, dimension, member, filterViewType);
		if (isInactiveClosedMember( roleSystemId, dimension, member, filterViewType )) {
			roleClosedAxisInactiveMemberRepository.deleteById(id);
		} else {
			RoleClosedAxisInactiveMember inactiveMember = new RoleClosedAxisInactiveMember();
			inactiveMember.setRoleClosedAxisInactiveMemberId(id);
			roleClosedAxisInactiveMemberRepository.save(inactiveMember);
		}
	}

	public boolean isInactiveClosedMember (String roleSystemId, String dimension, String member, FilterViewType filterViewType) {
		RoleClosedAxisInactiveMember.RoleClosedAxisInactiveMemberId id = new RoleClosedAxisInactiveMember.RoleClosedAxisInactiveMemberId(roleSystemId, dimension, member, filterViewType);
		return roleClosedAxisInactiveMemberRepository.existsById(id);
	}

	public Long countInactiveClosedMember() {
		return roleClosedAxisInactiveMemberRepository.count();
	}

	/**
	 * Appends the repository rows to the package's own maps rather than building new ones, so the
	 * maps must already exist; both views go to separate maps and are read back in
	 * restoreInactiveMembers.
	 */
	public void saveInactiveMembers (XbrlPackage xbrlPackage) {
//		presentation definition
		saveClosedMembers(xbrlPackage.getPresentationDefinitionInactiveClosedAxisMembers(), FilterViewType.PRESENTATION_DEFINITION );
		saveOpenMembers(xbrlPackage.getPresentationDefinitionInactiveOpenAxisMembers(), FilterViewType.PRESENTATION_DEFINITION );
//		таблицы
		saveClosedMembers(xbrlPackage.getTablelinkbaseInactiveClosedAxisMembers(), FilterViewType.TABLELINKBASE);
		saveOpenMembers(xbrlPackage.getTablelinkbaseInactiveOpenAxisMembers(), FilterViewType.TABLELINKBASE);
	}

	private void saveOpenMembers(Map<String, XbrlPackage.DimensionList> openMembers, FilterViewType filterViewType) {
		// Only rows of the given view are read, so presentation definition and table linkbase rows
		// never mix in one map.
		roleOpenAxisInactiveMemberRepository.findByRoleOpenAxisInactiveMemberId_FilterViewType(filterViewType).forEach(member -> {
			String roleSystemId = member.getRoleOpenAxisInactiveMemberId().getRoleSystemId();
			// The role entry is created before the value lookup, so a role whose only rows point
			// to missing values still ends up with an empty list.
			openMembers.putIfAbsent(roleSystemId, new XbrlPackage.DimensionList());
			Long filterOpenAxisValueId = member.getRoleOpenAxisInactiveMemberId().getFilterOpenAxisValueId();
			// Open rows store only a numeric value id, which is resolved here to the axis system
			// id and the value text so that the package holds a form that can be matched again
			// later.
			FilterOpenAxisValue filterOpenAxisValue = xbrlFilterOpenAxisService.getFilterOpenAxisValue(filterOpenAxisValueId);
			// A row whose value id no longer resolves is left out of the package.
			if ( filterOpenAxisValue != null) {
				String key = filterOpenAxisValue.getFilterOpenAxis().getSystemId();
				String value = filterOpenAxisValue.getValue();
				Dimension pair = new Dimension(key, value);
				openMembers.get(roleSystemId).getDimensions().add(pair);
			}
		});
	}

	private void saveClosedMembers(Map<String, XbrlPackage.DimensionList> closedMembers, FilterViewType filterViewType) {
		roleClosedAxisInactiveMemberRepository.findByRoleClosedAxisInactiveMemberId_FilterViewType(filterViewType).forEach(member -> {
			String roleSystemId = member.getRoleClosedAxisInactiveMemberId().getRoleSystemId();
			closedMembers.putIfAbsent(roleSystemId, new XbrlPackage.DimensionList());
			// Closed rows already hold readable dimension and member strings, so they are copied
			// directly with no lookup.
			Dimension pair = new Dimension(member.getRoleClosedAxisInactiveMemberId().getDimension(), member.getRoleClosedAxisInactiveMemberId().getMember());
			closedMembers.get(roleSystemId).getDimensions().add(pair);
		});
	}

	/**
	 * Writes each package entry back as a hidden row; the package maps are read but not changed,
	 * and rows already in the repositories are not removed first.
	 */
	public void restoreInactiveMembers(XbrlPackage xbrlPackage) {
//		presentation definition
		Map<String, XbrlPackage.DimensionList> openMembersPd = xbrlPackage.getPresentationDefinitionInactiveOpenAxisMembers();
		restoreOpenMembers(openMembersPd, FilterViewType.PRESENTATION_DEFINITION );
		Map<String, XbrlPackage.DimensionList> closedMembersPd = xbrlPackage.getPresentationDefinitionInactiveClosedAxisMembers();
		restoreClosedMembers(closedMembersPd, FilterViewType.PRESENTATION_DEFINITION );
//		таблицы
		Map<String, XbrlPackage.DimensionList> openMembersTlb = xbrlPackage.getTablelinkbaseInactiveOpenAxisMembers();
		restoreOpenMembers(openMembersTlb, FilterViewType.TABLELINKBASE );
		Map<String, XbrlPackage.DimensionList> closedMembersTlb = xbrlPackage.getTablelinkbaseInactiveClosedAxisMembers();
		restoreClosedMembers(closedMembersTlb, FilterViewType.TABLELINKBASE );
	}

	private void restoreClosedMembers(Map<String, XbrlPackage.DimensionList> closedMembers, FilterViewType filterViewType) {
		closedMembers.forEach((roleSystemId, dimensionList)->{
			dimensionList.getDimensions().forEach(dimension -> {
				// Each (role, dimension, member) from the package becomes a row for the given
				// view; two equal entries produce the same key and so target the same row.
				RoleClosedAxisInactiveMember.RoleClosedAxisInactiveMemberId id = new RoleClosedAxisInactiveMember.RoleClosedAxisInactiveMemberId(roleSystemId, dimension.getDimension(), dimension.getMember(), filterViewType);
				RoleClosedAxisInactiveMember inactiveMember = new RoleClosedAxisInactiveMember();
				inactiveMember.setRoleClosedAxisInactiveMemberId(id);
				roleClosedAxisInactiveMemberRepository.save(inactiveMember);
			});
		} );
	}

	private void restoreOpenMembers(Map<String, XbrlPackage.DimensionList> openMembers, FilterViewType filterViewType) {
		openMembers.forEach((roleSystemId, dimensionList)->{
			dimensionList.getDimensions().forEach(dimension -> {
				// The stored axis id and value text are matched to a value in the current data; if
				// nothing matches, that entry is skipped silently, so hidden dates that no longer
				// exist do not come back.
				Optional<FilterOpenAxisValue> first = xbrlFilterOpenAxisMemberService.findFilterOpenAxisValueByDimensionAndValue(dimension);
				if ( first.isPresent() ) {
					RoleOpenAxisInactiveMember.RoleOpenAxisInactiveMemberId id = new RoleOpenAxisInactiveMember.RoleOpenAxisInactiveMemberId(roleSystemId, first.get().getId(), filterViewType);
					RoleOpenAxisInactiveMember inactiveMember = new RoleOpenAxisInactiveMember();
					inactiveMember.setRoleOpenAxisInactiveMemberId(id);
					roleOpenAxisInactiveMemberRepository.save(inactiveMember);
				}
			});
		} );
	}

	/**
	 * Unlike toggleOpenMember this only ever hides, so a bulk hide does not make a role's already
	 * hidden value visible again.
	 */
	private void toggleOpenMemberOn(String roleSystemId, Long filterOpenAxisValueId, FilterViewType filterViewType) {
		RoleOpenAxisInactiveMember.RoleOpenAxisInactiveMemberId id = new RoleOpenAxisInactiveMember.RoleOpenAxisInactiveMemberId(roleSystemId, filterOpenAxisValueId, filterViewType);
		RoleOpenAxisInactiveMember inactiveMember = new RoleOpenAxisInactiveMember();
		inactiveMember.setRoleOpenAxisInactiveMemberId(id);
		roleOpenAxisInactiveMemberRepository.save(inactiveMember);
	}

	/**
	 * Only-hide counterpart for closed members, used by the bulk hide paths for the same reason.
	 */
	private void toggleClosedMemberOn(String roleSystemId, String dimension, String member, FilterViewType filterViewType) {
		RoleClosedAxisInactiveMember.RoleClosedAxisInactiveMemberId id = new RoleClosedAxisInactiveMember.RoleClosedAxisInactiveMemberId(roleSystemId, dimension, member, filterViewType);
		RoleClosedAxisInactiveMember inactiveMember = new RoleClosedAxisInactiveMember();
		inactiveMember.setRoleClosedAxisInactiveMemberId(id);
		roleClosedAxisInactiveMemberRepository.save(inactiveMember);
	}

	/**
	 * Returns the roles that already hold data for the value only when a bulk hide is held back
	 * for confirmation; every other path returns an empty set.
	 */
	@Transactional("cacheTransactionManager")
	public Set<String> toggle(ToggleDTO toggleDTO, FilterViewType filterViewType) {
//		переключаю одну дату или точку аналитики для одной роли
		if (toggleDTO.getRoleSystemId() != null) {
			// Any member type other than OPEN is treated as a closed-dimension member.
			if (toggleDTO.getMemberType().equals(AxisType.OPEN)) {
//			переключаю даты
				toggleOpenMember(toggleDTO.getRoleSystemId(), toggleDTO.getFilterOpenAxisValueId(), filterViewType);
			} else {
//			переключаю точки аналитики
				toggleClosedMember(toggleDTO.getRoleSystemId(), toggleDTO.getDimension(), toggleDTO.getMember(), filterViewType);
			}
		} else {
			// With no role and no hide flag nothing is changed and an empty set is returned.
			if  ( toggleDTO.getHide() != null ) {
				if ( toggleDTO.getHide() ) {
					// The view decides which role list a bulk hide covers: table linkbase uses the
					// latest package's report roles, and any other view uses the presentation
					// definition roles.
					if ( filterViewType.equals(FilterViewType.TABLELINKBASE) )
						return toggleAllTlb( toggleDTO );
					else
						return toggleAllPd ( toggleDTO );
				} else {
//					удаляю все записи
					deleteAllToggle(toggleDTO, filterViewType);
				}
			}
		}
		return Collections.emptySet();
	}

	private Set<String> toggleAllTlb(ToggleDTO toggleDTO) {
		Set<String> rolesWithData = new HashSet<>();
		// The roles come from the most recent package's report, so a bulk hide covers the roles of
		// that report only.
		XbrlReport xbrlReport = xbrlPackageService.findLastPackage().getXbrlReport();
		List<String> roles = xbrlReport.getXbrlReportRoles().stream().map(XbrlReportRole::getSystemId).collect(Collectors.toList());
		if ( toggleDTO.getMemberType().equals(AxisType.OPEN) ) {
			List<AspectNodeMember> aspectNodeMemberList = null;
			// First pass (confirm null or false): collect every role whose aspect nodes use this
			// value. The null check comes first so that the Boolean is not unboxed when it is
			// null.
			if ( toggleDTO.getConfirm() == null || toggleDTO.getConfirm() == false ) {
				// An unknown value id gives an empty list rather than null, which then lets the
				// hide go ahead with no roles reported.
				aspectNodeMemberList = Optional.ofNullable(xbrlFilterOpenAxisService.getFilterOpenAxisValue(toggleDTO.getFilterOpenAxisValueId())).map(FilterOpenAxisValue::getAspectNodeMemberList).orElse(Collections.emptyList());
				aspectNodeMemberList.forEach(aspectNodeMember -> rolesWithData.add(aspectNodeMember.getXbrlReportRole().getSystemId()));
			}
			// Example: confirm null and the value is used by roles A and B, so the set {A, B} is
			// returned and nothing is saved; sent again with confirm true, the check is skipped,
			// the list stays null and the value is hidden for every role.
			if (aspectNodeMemberList == null || aspectNodeMemberList.isEmpty() || BooleanUtils.isTrue(toggleDTO.getConfirm()) ) {
				roles.forEach(role -> toggleOpenMemberOn( role, toggleDTO.getFilterOpenAxisValueId(), FilterViewType.TABLELINKBASE) );
			}
		} else {
			Set<String> rolesByDimension = new HashSet<>();
			if ( toggleDTO.getConfirm() == null || toggleDTO.getConfirm() == false ) {
				// Roles that hold filled table data for this dimension and member; if there are
				// any, the hide waits for a confirmed second call, just as in the open branch.
				rolesByDimension.addAll(xbrlRoleService.getFilledTlbRolesByDimensions(toggleDTO.getDimension(), toggleDTO.getMember()));
				rolesWithData.addAll(rolesByDimension);
			}
			if (rolesByDimension.isEmpty() || BooleanUtils.isTrue(toggleDTO.getConfirm()) ) {
				roles.forEach(role -> toggleClosedMemberOn(role, toggleDTO.getDimension(), toggleDTO.getMember(), FilterViewType.TABLELINKBASE));
			}
		}
		return rolesWithData;
	}

	private Set<String> toggleAllPd(ToggleDTO toggleDTO) {
		Set<String> rolesWithData = new HashSet<>();
		// Presentation definition roles are identified by their code, while the roles reported
		// back still come from report role system ids or the role service.
		List<PresentationDefinitionRole> presentationDefinitionRoles = presentationDefinitionService.getPresentationDefinitionRoles();
		if ( toggleDTO.getMemberType().equals(AxisType.OPEN) ) {
			List<AspectNodeMember> aspectNodeMemberList = null;
			if (toggleDTO.getConfirm() == null || toggleDTO.getConfirm() == false) {
				aspectNodeMemberList = Optional.ofNullable(xbrlFilterOpenAxisService.getFilterOpenAxisValue(toggleDTO.getFilterOpenAxisValueId())).map(FilterOpenAxisValue::getAspectNodeMemberList).orElse(Collections.emptyList());
				aspectNodeMemberList.forEach(aspectNodeMember -> rolesWithData.add(aspectNodeMember.getXbrlReportRole().getSystemId()));
			}
			// Same two-pass rule as toggleAllTlb: hide for all roles only when no role uses the
			// value or the caller has confirmed.
			if (aspectNodeMemberList == null || aspectNodeMemberList.isEmpty() || BooleanUtils.isTrue(toggleDTO.getConfirm()) )
				presentationDefinitionRoles.forEach(role -> toggleOpenMemberOn( role.getCode(), toggleDTO.getFilterOpenAxisValueId(), FilterViewType.PRESENTATION_DEFINITION) );
		} else {
			Set<String> rolesByDimension = new HashSet<>();
			if (toggleDTO.getConfirm() == null || toggleDTO.getConfirm() == false) {
				// Uses the presentation definition variant of the filled-roles query, so the data
				// check matches the view being changed.
				rolesByDimension.addAll(xbrlRoleService.getFilledPdRolesByDimension(toggleDTO.getDimension(), toggleDTO.getMember()));
				rolesWithData.addAll(rolesByDimension);
			}
			if (rolesByDimension.isEmpty() || BooleanUtils.isTrue(toggleDTO.getConfirm()) ) {
				presentationDefinitionRoles.forEach(role -> toggleClosedMemberOn(role.getCode(), toggleDTO.getDimension(), toggleDTO.getMember(), FilterViewType.PRESENTATION_DEFINITION));
			}
		}
		return rolesWithData;
	}

	/**
	 * Unhides a value in every role at once by deleting all of its rows for this view; the other
	 * view's rows stay.
	 */
	private void deleteAllToggle(ToggleDTO toggleDTO, FilterViewType filterViewType) {
		if ( toggleDTO.getMemberType().equals(AxisType.OPEN) ) {
			// удаляю все точки с одним id
			roleOpenAxisInactiveMemberRepository.deleteAll(toggleDTO.getFilterOpenAxisValueId(), filterViewType);
		} else {
			//	удаляю все точки одного закрытого измерения
			roleClosedAxisInactiveMemberRepository.deleteAll(toggleDTO.getDimension(), toggleDTO.getMember(), filterViewType);
		}
	}

//	выдаю все фильтры
	@Transactional("cacheTransactionManager")
	public Set<FilterAxis> getAllFilterAxis() {
		Set<FilterAxis> filterAxisList = new HashSet<>();
		Set<FilterClosedAxis> filterClosedAxes = new HashSet<>();
		// Filters are built from the latest package only; both loops walk every dimension of every
		// role in its report.
		XbrlReport xbrlReport = xbrlPackageService.findLastPackage().getXbrlReport();
		for (XbrlReportRole xbrlReportRole : xbrlReport.getXbrlReportRoles()) {
			for (XbrlRoleDimension xbrlRoleDimension : xbrlReportRole.getXbrlRoleDimensionList()) {
				if (xbrlRoleDimension.getDimensionType() == DimensionType.TYPED_MEMBER) {
					//					добавляю ось по открытому измерению
					xbrlRoleDimension.getFilterOpenAxis().getAxisMemberList().size();
					// форсирую
					filterAxisList.add(xbrlRoleDimension.getFilterOpenAxis());
				} else {
					//					фильтр по закрытому измерению
					boolean needCreate = true;
					// A new FilterClosedAxis is built per dimension, so duplicates are found by
					// comparing system ids rather than relying on the set. The first role whose
					// members of a dimension are found supplies them, and later roles reuse that axis.
					for (FilterClosedAxis closedAxis : filterClosedAxes) {
						if (closedAxis.getSystemId().equals(xbrlRoleDimension.getDimension())) {
							needCreate = false;
							break;
						}
					}
					//					добавляю новый фильтр
					// проверяю не фильтр ли это уже, а потом выдаю список его значений
					if (needCreate) {
						FilterClosedAxis filterClosedAxis = new FilterClosedAxis();
						// Members are looked up for the current role; the first member's dimension
						// label becomes the axis title, and each member gives its label as the
						// display value and its code as the key.
						List<XbrlDimension> members = xbrlDimensionService.findMembers(xbrlReportRole.getSystemId(), xbrlRoleDimension.getDimension());
						// A dimension with no members for this role adds no axis, and because no
						// axis with its id was stored, the next role with the same dimension tries
						// the lookup again.
						if (!members.isEmpty()) {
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
		// Closed axes are added last, after the deduplication above has left at most one per
		// dimension system id.
		filterAxisList.addAll(filterClosedAxes);
		return filterAxisList;
	}

	public void calculateInactiveMemberCounters() {
		// Takes a snapshot of both counts; the getters return this snapshot until the next
		// calculate or reset, so they are not live counts.
		countInactiveOpenMember = countInactiveOpenMember();
		countInactiveClosedMember = countInactiveClosedMember();
	}

	/**
	 * Puts the not-calculated marker back so that callers can tell stale counts from real ones,
	 * including a real count of zero.
	 */
	public void resetInactiveMemberCounters() {
		countInactiveOpenMember = -1L;
		countInactiveClosedMember = -1L;
	}

	/**
	 * Returns -1 if the counters were never calculated or have been reset since.
	 */
	public Long getCountInactiveClosedMember() {
		return countInactiveClosedMember;
	}

	public Long getCountInactiveOpenMember() {
		return countInactiveOpenMember;
	}

}
