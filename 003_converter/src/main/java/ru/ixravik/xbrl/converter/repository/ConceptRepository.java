/*
 * Repository for Concept entities keyed by String; findFirstByElement returns the first match on
 * element, or null when there is none.
 */
package ru.ixravik.xbrl.converter.repository;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

import ru.ixravik.xbrl.converter.model.Concept;

@Repository
public interface ConceptRepository extends CrudRepository<Concept, String>, JpaRepository<Concept, String> {
    Concept findFirstByElement(String element);
}
