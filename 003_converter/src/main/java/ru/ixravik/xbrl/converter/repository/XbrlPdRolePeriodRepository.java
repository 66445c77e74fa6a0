/*
 * Repository for role-period links whose key is the composite XbrlPdRolePeriodId.
 */
package ru.ixravik.xbrl.converter.repository;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

import ru.ixravik.xbrl.converter.model.XbrlPdRolePeriod;

@Repository
public interface XbrlPdRolePeriodRepository extends JpaRepository<XbrlPdRolePeriod, XbrlPdRolePeriod.XbrlPdRolePeriodId> {
    /**
     * The underscore makes Spring read the path as the roleSystemId field inside the embedded key,
     * so this returns every link for one role.
     */
    List<XbrlPdRolePeriod> findByXbrlPdRolePeriodId_RoleSystemId(final String roleSystemId);
}
