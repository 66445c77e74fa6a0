/*
 * Repository for RoleCell entities whose primary key is the composite RoleCellId; it offers the
 * inherited CRUD and JPA operations and declares no queries of its own.
 */
package ru.ixravik.xbrl.converter.repository;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

import ru.ixravik.xbrl.converter.model.xbrl_content.RoleCell;
import ru.ixravik.xbrl.converter.model.xbrl_content.RoleCellId;

@Repository
public interface RoleCellRepository extends CrudRepository<RoleCell, RoleCellId>, JpaRepository<RoleCell, RoleCellId> {

}
