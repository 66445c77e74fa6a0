/*
 * Spring Data repository for RoleCell, whose key is the composite RoleCellId; only the inherited
 * methods are used.
 */
package ru.ixravik.xbrl.core.repository;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

import ru.ixravik.xbrl.core.model.xbrl_content.RoleCell;
import ru.ixravik.xbrl.core.model.xbrl_content.RoleCellId;

@Repository
public interface RoleCellRepository extends CrudRepository<RoleCell, RoleCellId>, JpaRepository<RoleCell, RoleCellId> {

}
