/*
 * Spring Data repository for XbrlDimension entities keyed by a String id, with derived lookups by
 * dimInt, member, role system id and header cell.
 */
package ru.ixravik.xbrl.converter.repository;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

import ru.ixravik.xbrl.converter.model.XbrlDimension;

@Repository
public interface XbrlDimensionRepository extends CrudRepository<XbrlDimension, String>, JpaRepository<XbrlDimension, String> {

    List<XbrlDimension> findAllByDimInt(String dimInt);

    List<XbrlDimension> findAllByDimIntAndMemInt(String dimInt, String memberId);

    List<XbrlDimension> findAllByRoleSystemIdAndDimInt(String roleSystemId, String dimInt);

    List<XbrlDimension> findAllByRoleSystemIdAndDimIntAndHeaderCellId(String roleSystemId, String dimInt, String headerCellId);

    boolean existsByDimInt(String dimInt);

    /**
     * Returns null when no row has this dimInt. When several do, an unspecified one of them is
     * returned, because no ordering is given.
     */
    XbrlDimension findFirstByDimInt(String dimInt);
    
}
