/*
 * Spring Data repository for XbrlValueRole rows, which tie a value's guid to a role system id.
 * Simple lookups go by role or by guid. The JPQL queries join XbrlValueRole, XbrlValue and
 * XbrlContext through the guid and the context id. They find which roles use a dimension or
 * period, or load every value of one role as XbrlValueDTO objects.
 */
package ru.ixravik.xbrl.converter.repository;

import java.util.Date;
import java.util.List;
import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

import ru.ixravik.xbrl.converter.model.tableLinkBase.XbrlValueDTO;
import ru.ixravik.xbrl.converter.model.xbrl_content.PeriodType;
import ru.ixravik.xbrl.converter.model.xbrl_content.presentation_definition.XbrlValueRole;
import ru.ixravik.xbrl.converter.model.xbrl_content.presentation_definition.XbrlValueRoleId;

@Repository
public interface XbrlValueRoleRepository extends PagingAndSortingRepository<XbrlValueRole, XbrlValueRoleId>, JpaRepository<XbrlValueRole, XbrlValueRoleId> {

    List<XbrlValueRole> findByRoleSystemId(String roleSystemId);
    
    XbrlValueRole findOneByRoleSystemIdAndGuid(String roleSystemId, String guid);

    /**
     * Returns null when no row matches and throws when the role and guid pair matches more than
     * one row.
     */
    @Query(value = "SELECT r.id FROM XbrlValueRole r where r.roleSystemId = ?1 and r.guid = ?2 ")
    Long findIdByRoleSystemIdAndGuid(String roleSystemId, String guid);

    /**
     * This is a derived delete: Spring Data loads the matching rows and removes them one by one,
     * so it must run inside a transaction.
     */
    void deleteAllByGuid(String guid);

    List<XbrlValueRole> findAllByGuid(String guid);

    /**
     * Matches a substring of the dimensions text through LIKE, so a '%' or '_' inside the argument
     * also acts as a wildcard. GROUP BY and the Set each leave one entry per role.
     */
    @Query(value = "SELECT r.roleSystemId FROM XbrlValueRole r, XbrlValue v, XbrlContext c " +
                   "where r.guid = v.guid and c.xbrlContextId.contextId = v.xbrlValueId.xbrlContextId and c.dimensions like CONCAT('%', :dimension, '%') " +
                   "group by r.roleSystemId")
    Set<String> findRolesByDimension(@Param("dimension") String dimension);

    /**
     * There is no GROUP BY here; the Set alone collapses the repeated role ids that the join
     * yields per value.
     */
    @Query(value = "SELECT r.roleSystemId FROM XbrlValueRole r, XbrlValue v, XbrlContext c " +
                   "where r.guid = v.guid and c.xbrlContextId.contextId = v.xbrlValueId.xbrlContextId and c.periodType = ?1 and  c.startDate = ?2 and c.endDate = ?3")
    Set<String> findRolesByPeriodDuration(PeriodType periodType, Date startDate, Date endDate);

    @Query(value = "SELECT r.roleSystemId FROM XbrlValueRole r, XbrlValue v, XbrlContext c " +
            "where r.guid = v.guid and c.xbrlContextId.contextId = v.xbrlValueId.xbrlContextId and c.periodType = ?1 and  c.instantDate = ?2")
    Set<String> findRolesByPeriodInstant(PeriodType periodType, Date instantDate);

    /**
     * Builds one XbrlValueDTO for each matching role, value and context row of the role. The
     * columns are passed to the DTO constructor in exactly this order.
     */
    @Query(value = "SELECT new ru.ixravik.xbrl.converter.model.tableLinkBase.XbrlValueDTO(r.roleSystemId, v.xbrlValueId.elementLabel, c.dimensions, c.periodType, c.instantDate, c.startDate, c.endDate, v.xbrlValueId.xbrlReportId, v.xbrlValueId.xbrlContextId, v.value, v.precision, v.decimals, v.xbrlUnit) " +
                   "FROM XbrlValueRole r, XbrlValue v, XbrlContext c " +
                   "where r.guid = v.guid and c.xbrlContextId.contextId = v.xbrlValueId.xbrlContextId and r.roleSystemId = ?1" )
    List<XbrlValueDTO> findbyPresentationDefinitionRole(String roleSystemId);

}
