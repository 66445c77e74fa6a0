/*
 * Spring Data repository for RoleOpenAxisInactiveMember records, whose composite id holds a
 * FilterOpenAxisValue id and a filter view type.
 */
package ru.ixravik.xbrl.core.repository;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

import ru.ixravik.xbrl.core.model.filter.FilterViewType;
import ru.ixravik.xbrl.core.model.filter.RoleOpenAxisInactiveMember;

@Repository
public interface RoleOpenAxisInactiveMemberRepository
        extends JpaRepository<RoleOpenAxisInactiveMember, RoleOpenAxisInactiveMember.RoleOpenAxisInactiveMemberId> {

    /**
     * The underscore path filters on the view type inside the embedded id.
     */
    List<RoleOpenAxisInactiveMember> findByRoleOpenAxisInactiveMemberId_FilterViewType(FilterViewType filterViewType);

    /**
     * Bulk JPQL delete of the records for one axis value id and view type. It does not update
     * entities that are already loaded in the persistence context.
     */
    @Modifying
    @Transactional
    @Query("DELETE FROM RoleOpenAxisInactiveMember r WHERE r.roleOpenAxisInactiveMemberId.filterOpenAxisValueId = ?1 and r.roleOpenAxisInactiveMemberId.filterViewType = ?2")
    void deleteAll(Long filterOpenAxisValueId, FilterViewType filterViewType);

}
