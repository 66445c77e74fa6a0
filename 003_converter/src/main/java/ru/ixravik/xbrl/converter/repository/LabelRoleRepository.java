/*
 * Repository for LabelRole entities keyed by String; it extends both CrudRepository and
 * JpaRepository and declares nothing of its own.
 */
package ru.ixravik.xbrl.converter.repository;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

import ru.ixravik.xbrl.converter.model.label_linkbase.LabelRole;

@Repository
public interface LabelRoleRepository extends CrudRepository<LabelRole, String>, JpaRepository<LabelRole, String> {

}
