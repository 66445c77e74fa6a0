/*
 * Spring Data repository for ImportProcess that lists the processes in one status, ordered by
 * ascending id.
 */
package ru.ixravik.xbrl.core.repository;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

import ru.ixravik.xbrl.core.model.interaction.ImportProcess;
import ru.ixravik.xbrl.core.model.interaction.ImportProcessStatus;

public interface ImportProcessRepository extends JpaRepository<ImportProcess, Long> {

    List<ImportProcess> findByStatusOrderById(ImportProcessStatus status);
}
