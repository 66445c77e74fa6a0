/*
 * Describes a header cell: its text, column span, concept name and editability.
 */
package ru.ixravik.xbrl.converter.xbrl.import_export.xls;

import lombok.Data;

@Data
public class CellRange {
   private String value;
   private int colspan;
   private String conceptName;
   private boolean isEditable;
}
