/*
 * Spring Data access to XbrlPdRolePeriod rows keyed by their embedded composite id.
 */
package ru.ixravik.xbrl.core.repository;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

import ru.ixravik.xbrl.core.model.XbrlPdRolePeriod;

@Repository
public interface XbrlPdRolePeriodRepository extends JpaRepository<XbrlPdRolePeriod, XbrlPdRolePeriod.XbrlPdRolePeriodId> {

    /**
     * The underscore walks into the embedded id and filters on its roleSystemId part.
     */
    List<XbrlPdRolePeriod> findByXbrlPdRolePeriodId_RoleSystemId(String roleSystemId);
}
