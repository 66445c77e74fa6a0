/*
 * Spring Data JPA repository for MetadataPack entities with Long ids, with finders and deletes
 * derived from the method names.
 */
package ru.ixravik.delta.pped.repository;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

import ru.ixravik.delta.pped.model.dto.MetadataPack;

@Repository
public interface MetadataPackRepository extends JpaRepository<MetadataPack, Long> {

    /**
     * Returns an empty Optional when no row matches; more than one match makes Spring Data throw
     * instead.
     */
    Optional<MetadataPack> findByFileName(String fileName);

    Optional<MetadataPack> findByDataIdAndFileType(Long dataId, String fileType);

    List<MetadataPack> findAllByOuidAndFileType(String ouid, String fileType);

    List<MetadataPack> findAllByMetadataVersion(String metadataVersion);

    void deleteByDataId(Long dataId);

    void deleteAllByMetadataVersion(String metadataVersion);
}
