/*
 * Repository for parameters keyed by a String. It declares no queries of its own, so callers use
 * only the inherited CRUD, paging and batch operations.
 */
package ru.ixravik.xbrl.converter.repository;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

import ru.ixravik.xbrl.converter.model.XbrlParameter;

@Repository
public interface XbrlParameterRepository extends CrudRepository<XbrlParameter, String>, JpaRepository<XbrlParameter, String> {
}
