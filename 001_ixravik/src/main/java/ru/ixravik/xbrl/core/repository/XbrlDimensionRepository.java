/*
 * Spring Data access to XbrlDimension rows keyed by String, looked up by dimInt alone or together
 * with role system id and header cell id.
 */
package ru.ixravik.xbrl.core.repository;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

import ru.ixravik.xbrl.core.model.XbrlDimension;

@Repository
public interface XbrlDimensionRepository extends CrudRepository<XbrlDimension, String>,
        JpaRepository<XbrlDimension, String> {

    List<XbrlDimension> findAllByDimInt(String dimInt);

    /**
     * Derived queries bind arguments by position, so roleId fills roleSystemId.
     */
    List<XbrlDimension> findAllByRoleSystemIdAndDimInt(String roleId, String dimInt);

    List<XbrlDimension> findAllByRoleSystemIdAndDimIntAndHeaderCellId(String roleSystemId, String dimInt, String headerCellId);

    boolean existsByDimInt(String dimInt);

    /**
     * Without an ordering, which row counts as first among several with the same dimInt is not
     * fixed.
     */
    XbrlDimension findFirstByDimInt(String dimInt);
}
