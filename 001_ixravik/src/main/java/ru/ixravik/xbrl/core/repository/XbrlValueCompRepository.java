/*
 * Spring Data CRUD access to XbrlValueComp rows keyed by String, with no custom queries.
 */
package ru.ixravik.xbrl.core.repository;

import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

import ru.ixravik.xbrl.core.model.xbrl_content.comparing.XbrlValueComp;

@Repository
public interface XbrlValueCompRepository extends CrudRepository<XbrlValueComp, String> {

}
