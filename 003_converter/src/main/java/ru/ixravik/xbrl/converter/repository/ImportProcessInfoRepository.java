/*
 * JPA repository for ImportProcessInfo entities with Long ids, adding no queries beyond the
 * inherited CRUD and paging ones.
 */
package ru.ixravik.xbrl.converter.repository;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

import ru.ixravik.xbrl.converter.model.interaction.ImportProcessInfo;

@Repository
public interface ImportProcessInfoRepository extends JpaRepository<ImportProcessInfo, Long> {

}
