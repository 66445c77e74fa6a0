/*
 * Spring Data repository over FilterOpenAxisValue; findOne returns null when nothing matches and
 * throws if more than one value matches both the axis and the value.
 */
package ru.ixravik.xbrl.core.repository;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

import ru.ixravik.xbrl.core.model.tableLinkBase.FilterOpenAxis;
import ru.ixravik.xbrl.core.model.tableLinkBase.FilterOpenAxisValue;

@Repository
public interface FilterOpenAxisMemberRepository extends JpaRepository<FilterOpenAxisValue, Long> {

    FilterOpenAxisValue findOneByFilterOpenAxisAndValue(FilterOpenAxis filterOpenAxis, String value);
}
