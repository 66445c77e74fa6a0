/*
 * Closed filter axis holding a title and its values, with its type fixed to CLOSED; axes compare
 * by title alone.
 */
package ru.ixravik.xbrl.converter.model.tableLinkBase;

import java.util.LinkedList;
import java.util.List;

import lombok.Data;

import ru.ixravik.xbrl.converter.model.enums.AxisType;

@Data
public class FilterClosedAxis implements FilterAxis {
    private String systemId;
    private String title;
    private List<FilterClosedAxisValue> axisMemberList = new LinkedList<>();
    private final AxisType axisType = AxisType.CLOSED;

    @Override
    public int compareTo(Object o) {
        if (o instanceof FilterAxis) {
            return title.compareTo(((FilterAxis) o).getTitle());
        }
        // Any object that is not a filter axis always yields -1.
        return -1;
    }
}
