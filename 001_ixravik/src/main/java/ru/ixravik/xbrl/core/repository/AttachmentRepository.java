/*
 * Spring Data repository for Attachment; findByName gives an empty Optional when no attachment has
 * that name.
 */
package ru.ixravik.xbrl.core.repository;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

import ru.ixravik.xbrl.core.model.Attachment;

@Repository
public interface AttachmentRepository extends JpaRepository<Attachment, Long> {

    Optional<Attachment> findByName(String name);
}
