/*
 * Spring Data CRUD access to XbrlParameter rows keyed by String, with no custom queries.
 */
package ru.ixravik.xbrl.core.repository;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

import ru.ixravik.xbrl.core.model.XbrlParameter;

@Repository
public interface XbrlParameterRepository extends CrudRepository<XbrlParameter, String>,
        JpaRepository<XbrlParameter, String> {

}
