/*
 * JPA repository for RoleOpenAxisInactiveMember rows whose embedded id pairs a filter open axis
 * value id with a filter view type. It lists rows by view type and bulk-deletes the row for one
 * value and view.
 */
package ru.ixravik.xbrl.converter.repository;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

import ru.ixravik.xbrl.converter.model.filter.FilterViewType;
import ru.ixravik.xbrl.converter.model.filter.RoleOpenAxisInactiveMember;

@Repository
public interface RoleOpenAxisInactiveMemberRepository extends JpaRepository<RoleOpenAxisInactiveMember, RoleOpenAxisInactiveMember.RoleOpenAxisInactiveMemberId> {
    /**
     * The underscore path resolves filterViewType inside the embedded id.
     */
    List<RoleOpenAxisInactiveMember> findByRoleOpenAxisInactiveMemberId_FilterViewType(FilterViewType filterViewType);
    
    /**
     * Parameters bind by position, the value id as ?1 and the view type as ?2; the bulk DELETE
     * skips the persistence context and entity callbacks.
     */
    @Transactional
    @Modifying
    @Query("DELETE FROM RoleOpenAxisInactiveMember r WHERE r.roleOpenAxisInactiveMemberId.filterOpenAxisValueId = ?1 and r.roleOpenAxisInactiveMemberId.filterViewType = ?2")
    void deleteAll(Long filterOpenAxisValueId, FilterViewType filterViewType);

}
