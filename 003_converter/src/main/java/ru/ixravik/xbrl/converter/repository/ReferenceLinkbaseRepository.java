/*
 * JPA repository for ReferenceLinkbase entities keyed by String, listing those whose linkrole
 * equals the given value.
 */
package ru.ixravik.xbrl.converter.repository;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

import ru.ixravik.xbrl.converter.model.reference_linkbase.ReferenceLinkbase;

@Repository
public interface ReferenceLinkbaseRepository extends JpaRepository<ReferenceLinkbase, String> {

    List<ReferenceLinkbase> findAllByLinkrole(String id);

}
