/*
 * Declares one conversion from a spreadsheet Row to a Word XWPFTableRow.
 */
package ru.ixravik.xbrl.core.xbrl.import_export.xls;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;

interface wordActions {
  XWPFTableRow rowProcessing(Row row);
}
