/*
 * Contract for FilterOpenAxis records: lookups by id, by system id and in full, saving one,
 * reading values by system id, fetching one value by id, and counting axes per system id.
 */
package ru.ixravik.xbrl.core.service.internal;

import java.util.List;

import ru.ixravik.xbrl.core.model.tableLinkBase.FilterOpenAxis;
import ru.ixravik.xbrl.core.model.tableLinkBase.FilterOpenAxisValue;

public interface XbrlFilterOpenAxisService {

    /**
     * Returns a list because several axes may share one system id; the member service uses only
     * the first.
     */
    List<FilterOpenAxis> findFilterOpenAxisBySystemId(String systemId);

    FilterOpenAxis update(FilterOpenAxis filterOpenAxis);

    FilterOpenAxis find(Long id);

    List<FilterOpenAxis> findAll();

    List<FilterOpenAxisValue> getFilterOpenAxisValues(String systemId);

    FilterOpenAxisValue getFilterOpenAxisValue(Long id);

    Long countAllBySystemId(String dimension);

}
