/*
 * Spring Data repository for ReferenceLinkbase keyed by String, listing all entries that share one
 * linkrole.
 */
package ru.ixravik.xbrl.core.repository;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

import ru.ixravik.xbrl.core.model.reference_linkbase.ReferenceLinkbase;

@Repository
public interface ReferenceLinkbaseRepository extends JpaRepository<ReferenceLinkbase, String> {

    List<ReferenceLinkbase> findAllByLinkrole(String linkrole);
}
