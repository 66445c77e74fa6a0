/*
 * JPA repository for Attachment entities with Long ids, adding a lookup by name that yields an
 * empty Optional when nothing matches.
 */
package ru.ixravik.xbrl.converter.repository;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

import ru.ixravik.xbrl.converter.model.Attachment;

@Repository
public interface AttachmentRepository extends JpaRepository<Attachment, Long> {

    Optional<Attachment> findByName(String name);

}
