/*
 * Spring Data access to XbrlRolePeriod links between periods and report roles, with a bulk delete
 * per role.
 */
package ru.ixravik.xbrl.core.repository;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

import ru.ixravik.xbrl.core.model.XbrlPeriod;
import ru.ixravik.xbrl.core.model.XbrlReportRole;
import ru.ixravik.xbrl.core.model.XbrlRolePeriod;

@Repository
public interface XbrlRolePeriodRepository extends CrudRepository<XbrlRolePeriod, Long>,
        JpaRepository<XbrlRolePeriod, Long> {

    /**
     * Matches by entity reference, so both arguments must be persisted entities with ids.
     */
    List<XbrlRolePeriod> findAllByXbrlPeriodAndXbrlReportRole(XbrlPeriod period, XbrlReportRole role);

    /**
     * Bulk JPQL delete: it needs a transaction, skips cascades and entity callbacks, and leaves
     * already loaded XbrlRolePeriod entities in the persistence context unchanged.
     */
    @Modifying
    @Query("Delete from XbrlRolePeriod rp where rp.xbrlReportRole = (?1)")
    void deleteAllByReportRole(XbrlReportRole reportRole);
}
