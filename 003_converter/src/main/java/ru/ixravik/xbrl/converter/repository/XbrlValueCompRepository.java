/*
 * CRUD repository for value comparison rows keyed by a String, with no queries of its own.
 */
package ru.ixravik.xbrl.converter.repository;

import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

import ru.ixravik.xbrl.converter.model.xbrl_content.comparing.XbrlValueComp;

@Repository
public interface XbrlValueCompRepository extends CrudRepository<XbrlValueComp, String> {
}
