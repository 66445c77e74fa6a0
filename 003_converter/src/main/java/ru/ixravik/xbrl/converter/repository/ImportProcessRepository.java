/*
 * JPA repository for ImportProcess entities with Long ids; its finder returns those in a given
 * status, sorted by ascending id.
 */
package ru.ixravik.xbrl.converter.repository;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

import ru.ixravik.xbrl.converter.model.interaction.ImportProcess;
import ru.ixravik.xbrl.converter.model.interaction.ImportProcessStatus;

public interface ImportProcessRepository extends JpaRepository<ImportProcess, Long> {

    List<ImportProcess> findByStatusOrderById(ImportProcessStatus status);

}
