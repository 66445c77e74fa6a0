/*
 * Spring Data repository for ImportProcessInfo keyed by Long, using only the inherited
 * JpaRepository methods.
 */
package ru.ixravik.xbrl.core.repository;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

import ru.ixravik.xbrl.core.model.interaction.ImportProcessInfo;

@Repository
public interface ImportProcessInfoRepository extends JpaRepository<ImportProcessInfo, Long> {
}
