/*
 * Spring Data CRUD repository for XbrlContextComp keyed by String, with inherited methods only.
 */
package ru.ixravik.xbrl.core.repository;

import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

import ru.ixravik.xbrl.core.model.xbrl_content.comparing.XbrlContextComp;

@Repository
public interface XbrlContextCompRepository extends CrudRepository<XbrlContextComp, String> {

}
