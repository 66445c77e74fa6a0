/*
 * Declares operations on FilterOpenAxis records keyed by a string system id (list, count, and
 * fetch their FilterOpenAxisValue entries), plus update, lookup by id, listing all axes and value
 * lookup by id.
 */
package ru.ixravik.xbrl.converter.service.internal;

import java.util.List;

import ru.ixravik.xbrl.converter.model.tableLinkBase.FilterOpenAxis;
import ru.ixravik.xbrl.converter.model.tableLinkBase.FilterOpenAxisValue;

public interface XbrlFilterOpenAxisService {
    List<FilterOpenAxis> findFilterOpenAxisBySystemId(String systemId);
    FilterOpenAxis update(FilterOpenAxis filterOpenAxis);
    FilterOpenAxis find(Long id);
    List<FilterOpenAxis> findAll();
    List<FilterOpenAxisValue> getFilterOpenAxisValues(String systemId);
    FilterOpenAxisValue getFilterOpenAxisValue(Long id);
    Long countAllBySystemId(String systemId);
}
