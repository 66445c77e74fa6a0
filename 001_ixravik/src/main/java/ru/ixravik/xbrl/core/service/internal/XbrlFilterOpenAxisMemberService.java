/*
 * Contract for reading and editing FilterOpenAxisValue entries, the values attached to a
 * FilterOpenAxis. Entries can be found by id, by axis and value string, or through a Dimension
 * whose axis system id and member select them. Id-only and Optional-returning variants let callers
 * test for a value without getting null.
 */
package ru.ixravik.xbrl.core.service.internal;

import java.util.List;
import java.util.Optional;

import ru.ixravik.xbrl.core.model.tableLinkBase.FilterOpenAxis;
import ru.ixravik.xbrl.core.model.tableLinkBase.FilterOpenAxisValue;
import ru.ixravik.xbrl.core.model.validation.Dimension;

public interface XbrlFilterOpenAxisMemberService {
    FilterOpenAxisValue update(FilterOpenAxisValue filterOpenAxisValue);

    FilterOpenAxisValue find(Long id);

    List<FilterOpenAxisValue> findAll();

    FilterOpenAxisValue findByFilterOpenAxisAndMember(FilterOpenAxis filterOpenAxis,
                                                      FilterOpenAxisValue filterOpenAxisMember);

    void delete(Long memberId);

    FilterOpenAxisValue updateValues(Long memberId, FilterOpenAxisValue newOpenAxisValue);

    List<FilterOpenAxisValue> getFilterOpenAxisValuesByFilterOpenAxisAndValue(FilterOpenAxis filterOpenAxis,
                                                                              String value);

    /**
     * Takes no separate value: the Dimension's member string serves as the value to match.
     */
    Optional<FilterOpenAxisValue> findFilterOpenAxisValueByDimensionAndValue(Dimension dimension);

    Optional<FilterOpenAxisValue> getFirstFilterOpenAxisValue(FilterOpenAxis filterOpenAxis, String value);

    Long getFilterOpenAxisValueId(FilterOpenAxis filterOpenAxis, String value);
}
