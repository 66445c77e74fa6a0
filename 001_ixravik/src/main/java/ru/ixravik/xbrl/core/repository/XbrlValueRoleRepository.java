/*
 * Spring Data repository for XbrlValueRole rows, which tie a role system id to a value guid.
 * Spring generates the method implementations at runtime. Derived methods find or delete roles by
 * role id, guid or report, and the JPQL queries join each role to XbrlValue by guid and that value
 * to XbrlContext by context id. These joins find which roles hold values in a given dimension or
 * period, or build flat value DTOs for one role.
 */
package ru.ixravik.xbrl.core.repository;

import java.util.Date;
import java.util.List;
import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

import ru.ixravik.xbrl.core.model.tableLinkBase.XbrlValueDTO;
import ru.ixravik.xbrl.core.model.xbrl_content.PeriodType;
import ru.ixravik.xbrl.core.model.xbrl_content.presentation_definition.XbrlValueRole;
import ru.ixravik.xbrl.core.model.xbrl_content.presentation_definition.XbrlValueRoleId;

@Repository
public interface XbrlValueRoleRepository extends PagingAndSortingRepository<XbrlValueRole,XbrlValueRoleId>,JpaRepository<XbrlValueRole,XbrlValueRoleId> {
    List<XbrlValueRole> findByRoleSystemId(String roleSystemId);
    /**
     * Returns null when no row matches, and Spring Data throws when more than one row matches.
     */
    XbrlValueRole findOneByRoleSystemIdAndGuid(String roleSystemId, String guid);
    /**
     * ?1 and ?2 bind to roleSystemId and guid in argument order, and the result is null when no
     * row matches.
     */
    @Query("SELECT r.id FROM XbrlValueRole r where r.roleSystemId = ?1 and r.guid = ?2 ")
    Long findIdByRoleSystemIdAndGuid(String roleSystemId, String guid);


    /**
     * Removes every role row with this guid, not only the first match.
     */
    void deleteAllByGuid(String guid);

    /**
     * The underscores split the property path xbrlValue.xbrlValueId.xbrlReportId, so this removes
     * the roles of every value in the given report.
     */
    void deleteAllByXbrlValue_XbrlValueId_XbrlReportId(Long xbrlReportId);

    List<XbrlValueRole> findAllByGuid(String guid);

    //Roles ids, sources from xbrlValue with the context link to the dimension
    @Query("SELECT r.roleSystemId FROM XbrlValueRole r, XbrlValue v, XbrlContext c where r.guid = v.guid and c.xbrlContextId.contextId = v.xbrlValueId.xbrlContextId and c.dimensions like CONCAT('%', :dimension, '%') group by r.roleSystemId")
    Set<String> findRolesByDimension(@Param("dimension") String dimension);

    //Roles ids, sources from xbrlValue with the context duration period
    @Query("SELECT r.roleSystemId FROM XbrlValueRole r, XbrlValue v, XbrlContext c where r.guid = v.guid and c.xbrlContextId.contextId = v.xbrlValueId.xbrlContextId and c.periodType = ?1 and c.startDate = ?2 and c.endDate = ?3")
    Set<String> findRolesByPeriodDuration(PeriodType periodType, Date startDate, Date endDate);

    //Roles ids, sources from xbrlValue with the context instant period
    @Query("SELECT r.roleSystemId FROM XbrlValueRole r, XbrlValue v, XbrlContext c where r.guid = v.guid and c.xbrlContextId.contextId = v.xbrlValueId.xbrlContextId and c.periodType = ?1 and c.instantDate = ?2")
    Set<String> findRolesByPeriodInstant(PeriodType periodType, Date instantDate);

    /**
     * The 13 selected columns are passed by position, so their order must match an XbrlValueDTO
     * constructor. A role whose value has no matching context yields no row.
     */
    @Query("SELECT new ru.ixravik.xbrl.core.model.tableLinkBase.XbrlValueDTO(r.roleSystemId, v.xbrlValueId.elementLabel, c.dimensions, c.periodType, c.instantDate, c.startDate, c.endDate, v.xbrlValueId.xbrlReportId, v.xbrlValueId.xbrlContextId, v.value, v.precision, v.decimals, v.xbrlUnit) FROM XbrlValueRole r, XbrlValue v, XbrlContext c where r.guid = v.guid and c.xbrlContextId.contextId = v.xbrlValueId.xbrlContextId and r.roleSystemId = ?1")
    List<XbrlValueDTO> findbyPresentationDefinitionRole(String roleSystemId);
}
