/*
 * Spring Data repository for FilterOpenAxis that lists or counts the axes belonging to one system
 * id.
 */
package ru.ixravik.xbrl.core.repository;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

import ru.ixravik.xbrl.core.model.tableLinkBase.FilterOpenAxis;

@Repository
public interface FilterOpenAxisRepository extends JpaRepository<FilterOpenAxis, Long> {

    List<FilterOpenAxis> findAllBySystemId(String dsrs_system_id);

    Long countAllBySystemId(String systemId);
}
