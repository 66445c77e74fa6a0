/*
 * Base for sheet parsers: it tests whether a cell lies inside a cell range, and a null cell counts
 * as outside.
 */
package ru.ixravik.xbrl.core.xbrl.import_export.xls;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.util.CellRangeAddress;

public class XlsxParserBase {
  protected boolean isRegionContainsCell(CellRangeAddress region, Cell cell) {
    return cell != null &&
        region.containsColumn(cell.getColumnIndex()) &&
        region.containsRow(cell.getRowIndex());
  }
}
