/*
 * JPA repository for RoleClosedAxisInactiveMember rows keyed by an embedded id of dimension,
 * member and filter view type. It lists the rows for one view type and deletes one exact row with
 * a JPQL bulk statement.
 */
package ru.ixravik.xbrl.converter.repository;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

import ru.ixravik.xbrl.converter.model.filter.FilterViewType;
import ru.ixravik.xbrl.converter.model.filter.RoleClosedAxisInactiveMember;

@Repository
public interface RoleClosedAxisInactiveMemberRepository extends JpaRepository<RoleClosedAxisInactiveMember, RoleClosedAxisInactiveMember.RoleClosedAxisInactiveMemberId> {
    /**
     * The underscore makes Spring Data look for filterViewType inside the embedded id, not on the
     * entity itself.
     */
    List<RoleClosedAxisInactiveMember> findByRoleClosedAxisInactiveMemberId_FilterViewType(FilterViewType filterViewType);
    
    /**
     * Transactional and Modifying are both required for this JPQL DELETE to run as an update; as a
     * bulk statement it bypasses the persistence context, so entities already loaded are not
     * updated.
     */
    @Transactional
    @Modifying
    @Query("DELETE FROM RoleClosedAxisInactiveMember r WHERE r.roleClosedAxisInactiveMemberId.dimension = ?1 and r.roleClosedAxisInactiveMemberId.member = ?2 and r.roleClosedAxisInactiveMemberId.filterViewType = ?3")
    void deleteAll(String dimension, String member, FilterViewType filterViewType);
}
