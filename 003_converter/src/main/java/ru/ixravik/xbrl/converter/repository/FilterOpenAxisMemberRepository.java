/*
 * JPA repository for FilterOpenAxisValue entities with Long ids; the finder returns the value of a
 * given axis by its text, or null when it is absent.
 */
package ru.ixravik.xbrl.converter.repository;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

import ru.ixravik.xbrl.converter.model.tableLinkBase.FilterOpenAxis;
import ru.ixravik.xbrl.converter.model.tableLinkBase.FilterOpenAxisValue;

@Repository
public interface FilterOpenAxisMemberRepository extends JpaRepository<FilterOpenAxisValue, Long> {

    FilterOpenAxisValue findOneByFilterOpenAxisAndValue(FilterOpenAxis filterOpenAxis, String value);

}
