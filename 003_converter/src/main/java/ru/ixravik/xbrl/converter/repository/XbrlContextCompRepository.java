/*
 * CRUD-only repository for XbrlContextComp entities keyed by String, with no paging or custom
 * queries.
 */
package ru.ixravik.xbrl.converter.repository;

import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

import ru.ixravik.xbrl.converter.model.xbrl_content.comparing.XbrlContextComp;

@Repository
public interface XbrlContextCompRepository extends CrudRepository<XbrlContextComp, String> {
}
