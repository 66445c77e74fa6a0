/*
 * JPA repository for FilterOpenAxis entities that lists or counts those belonging to a given
 * system id.
 */
package ru.ixravik.xbrl.converter.repository;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

import ru.ixravik.xbrl.converter.model.tableLinkBase.FilterOpenAxis;

@Repository
public interface FilterOpenAxisRepository extends JpaRepository<FilterOpenAxis, Long> {
    List<FilterOpenAxis> findAllBySystemId(String id);
    /**
     * The count query returns a number without loading the entities.
     */
    Long countAllBySystemId(String id);
}
