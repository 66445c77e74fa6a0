/*
 * Spring Data repository for Concept keyed by String; findFirstByElement returns the first concept
 * with that element, or null when none matches.
 */
package ru.ixravik.xbrl.core.repository;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

import ru.ixravik.xbrl.core.model.Concept;

@Repository
public interface ConceptRepository extends CrudRepository<Concept, String>, JpaRepository<Concept, String> {

    public Concept findFirstByElement(String name);
}
