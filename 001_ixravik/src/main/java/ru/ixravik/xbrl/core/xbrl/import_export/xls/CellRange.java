/*
 * Lombok data holder for a cell's value, colspan, concept name and editable flag.
 */
package ru.ixravik.xbrl.core.xbrl.import_export.xls;

import lombok.Data;

@Data
public class CellRange {
    private String value;
    private int colspan;
    private String conceptName;
    private boolean isEditable;
}
