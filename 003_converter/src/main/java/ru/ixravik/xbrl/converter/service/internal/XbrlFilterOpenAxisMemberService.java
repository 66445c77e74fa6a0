/*
 * Declares operations over FilterOpenAxisValue records: update, lookup by id, listing all, delete
 * by member id, and lookup by owning FilterOpenAxis together with a member. Lookups by axis and
 * string value come in three forms: a list, an Optional first match and a bare Long id.
 */
package ru.ixravik.xbrl.converter.service.internal;

import java.util.List;
import java.util.Optional;

import ru.ixravik.xbrl.converter.model.tableLinkBase.FilterOpenAxis;
import ru.ixravik.xbrl.converter.model.tableLinkBase.FilterOpenAxisValue;
import ru.ixravik.xbrl.converter.model.validation.Dimension;

public interface XbrlFilterOpenAxisMemberService {
    FilterOpenAxisValue update(FilterOpenAxisValue filterOpenAxisValue);
    FilterOpenAxisValue find(Long id);
    List<FilterOpenAxisValue> findAll();
    FilterOpenAxisValue findByFilterOpenAxisAndMember(FilterOpenAxis filterOpenAxis, FilterOpenAxisValue filterOpenAxisValue);
    void delete(Long memberId);
    FilterOpenAxisValue updateValues(Long memberId, FilterOpenAxisValue filterOpenAxisValue);

    List<FilterOpenAxisValue> getFilterOpenAxisValuesByFilterOpenAxisAndValue(FilterOpenAxis filterOpenAxis, String value);
    /**
     * Takes only a Dimension and returns Optional, so a caller handles a missing match without a
     * null check.
     */
    Optional<FilterOpenAxisValue> findFilterOpenAxisValueByDimensionAndValue(Dimension dimension);
    Optional<FilterOpenAxisValue> getFirstFilterOpenAxisValue(FilterOpenAxis filterOpenAxis, String value);

    Long getFilterOpenAxisValueId(FilterOpenAxis filterOpenAxis, String value);
}
