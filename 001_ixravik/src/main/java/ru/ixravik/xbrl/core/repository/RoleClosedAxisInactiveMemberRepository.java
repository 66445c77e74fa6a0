/*
 * Spring Data repository for RoleClosedAxisInactiveMember records, keyed by a composite id that
 * holds dimension, member and filter view type.
 */
package ru.ixravik.xbrl.core.repository;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

import ru.ixravik.xbrl.core.model.filter.FilterViewType;
import ru.ixravik.xbrl.core.model.filter.RoleClosedAxisInactiveMember;

@Repository
public interface RoleClosedAxisInactiveMemberRepository
        extends JpaRepository<RoleClosedAxisInactiveMember, RoleClosedAxisInactiveMember.RoleClosedAxisInactiveMemberId> {

    /**
     * The underscore makes Spring Data descend into the embedded id to filter by its view type.
     */
    List<RoleClosedAxisInactiveMember> findByRoleClosedAxisInactiveMemberId_FilterViewType(FilterViewType filterViewType);

    /**
     * JPQL bulk delete with ?1 to ?3 bound in argument order. It bypasses the persistence context,
     * so entities that are already loaded are not updated.
     */
    @Modifying
    @Transactional
    @Query("DELETE FROM RoleClosedAxisInactiveMember r WHERE r.roleClosedAxisInactiveMemberId.dimension = ?1 and r.roleClosedAxisInactiveMemberId.member = ?2 and r.roleClosedAxisInactiveMemberId.filterViewType = ?3")
    void deleteAll(String dimension, String member, FilterViewType filterViewType);
}
