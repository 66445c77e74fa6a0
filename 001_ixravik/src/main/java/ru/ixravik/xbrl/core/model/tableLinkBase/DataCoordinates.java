package ru.ixravik.xbrl.core.model.tableLinkBase;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Key of one table row in DataCells: period, z and y coordinates and the axis holding the period.
 */
@Data
@AllArgsConstructor
public class DataCoordinates {
    private String period;
    private String z;
    private String y;
    private String periodAxis;
}
