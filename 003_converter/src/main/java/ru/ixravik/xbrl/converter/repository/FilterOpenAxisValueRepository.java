/*
 * Spring Data JPA repository for FilterOpenAxisValue entities. Its derived query returns every
 * value row of the given FilterOpenAxis whose value equals the given string exactly.
 */
package ru.ixravik.xbrl.converter.repository;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

import ru.ixravik.xbrl.converter.model.tableLinkBase.FilterOpenAxis;
import ru.ixravik.xbrl.converter.model.tableLinkBase.FilterOpenAxisValue;

@Repository
public interface FilterOpenAxisValueRepository extends JpaRepository<FilterOpenAxisValue, Long> {
    
    List<FilterOpenAxisValue> findByFilterOpenAxisAndValue(FilterOpenAxis filterOpenAxis, String value);    
}
