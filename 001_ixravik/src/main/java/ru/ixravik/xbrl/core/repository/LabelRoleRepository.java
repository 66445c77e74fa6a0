/*
 * Spring Data repository for LabelRole keyed by String, with no methods beyond the inherited ones.
 */
package ru.ixravik.xbrl.core.repository;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

import ru.ixravik.xbrl.core.model.label_linkbase.LabelRole;

@Repository
public interface LabelRoleRepository extends CrudRepository<LabelRole, String>, JpaRepository<LabelRole, String> {

}
