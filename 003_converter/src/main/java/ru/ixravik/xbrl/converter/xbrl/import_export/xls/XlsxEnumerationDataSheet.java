/*
 * Collects the enumeration labels for each concept and lays them out on a hidden sheet, one row
 * per concept, with the labels spread across the columns. add registers a concept once and records
 * its row and its absolute area reference; later calls for the same concept are ignored.
 * getEnumReference turns that area into a sheet-qualified reference for use elsewhere in the
 * workbook. drawEnumerationsPage creates the hidden sheet from the registered items, and its
 * one-argument form also writes the whole workbook to the file name given at construction.
 */
package ru.ixravik.xbrl.converter.xbrl.import_export.xls;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;

import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.util.AreaReference;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import ru.ixravik.xbrl.converter.model.tableLinkBase.EnumerateItem;

@Data
public class XlsxEnumerationDataSheet {

    /**
     * The fixed name is used both to create the sheet and as the prefix of returned references; it
     * has no spaces, so references need no quotes.
     */
    public static final String DROP_DOWN_SHEET_NAME = "_dropDownSheet";

    /**
     * Lookup by concept name; it holds the same items as enumPageItems.
     */
    private Map<String, EnumPageItem> enumPageItemsMap = new HashMap<>();

    /**
     * Insertion order; an item's position here is also its row on the hidden sheet.
     */
    private List<EnumPageItem> enumPageItems = new ArrayList<>();

    private String xslxFileName;

    public XlsxEnumerationDataSheet(String xslxFileName) {
        this.xslxFileName = xslxFileName;
    }

    public void add(String concept, List<EnumerateItem> enumerateItems) {
        if (! enumPageItemsMap.containsKey(concept)) {
            EnumPageItem enumPageItem = new EnumPageItem();
            enumPageItem.setEnumerateItems(enumerateItems);
            // The next free row equals the number of concepts already registered: the first
            // concept gets row 0, the second row 1.
            Integer row = enumPageItems.size();
            enumPageItem.setRow(row);
            enumPageItem.setLength(enumerateItems.size());
            enumPageItem.setConceptName(concept);

            // Each concept occupies one row of the hidden sheet; its values span the columns
            CellReference firstCR = new CellReference(row, 0, true, true);
            // Three items on row 0 give the absolute area $A$1:$C$1.
            CellReference lastCR = new CellReference(row, enumerateItems.size() - 1, true, true);
            AreaReference ref = new AreaReference(firstCR, lastCR, SpreadsheetVersion.EXCEL2007);
            String reference = ref.formatAsString();
            enumPageItem.setReference(reference);

            enumPageItemsMap.put(concept, enumPageItem);
            enumPageItems.add(enumPageItem);
        }
    }

    public String getEnumReference(String conceptName) {
        EnumPageItem enumPageItem = enumPageItemsMap.get(conceptName);
        if (enumPageItem != null) {
            // For example _dropDownSheet!$A$1:$C$1; unregistered concepts give null.
            return String.format("%s!%s", DROP_DOWN_SHEET_NAME, enumPageItem.reference);
        }
        return null;
    }

    public void drawEnumerationsPage(XSSFWorkbook workbook, FileOutputStream out) throws IOException {
        XSSFSheet sheet = workbook.createSheet(DROP_DOWN_SHEET_NAME);
        int sheetIndex = workbook.getSheetIndex(DROP_DOWN_SHEET_NAME);
        // A hidden sheet stays in the workbook, so its cells can still be addressed by references.
        workbook.setSheetHidden(sheetIndex, true);

        for (int rowIndex = 0; rowIndex < enumPageItems.size(); rowIndex++) {
            EnumPageItem enumPageItem = enumPageItems.get(rowIndex);
            XSSFRow row = sheet.createRow(rowIndex);
            String conceptName = enumPageItem.getConceptName();
            // The labels are written, not any other field of the items, so the referenced cells
            // hold display text.
            List<EnumerateItem> enumList = enumPageItemsMap.get(conceptName).getEnumerateItems();
            for (int colIndex = 0; colIndex < enumList.size(); colIndex++) {
                XSSFCell cell = row.createCell(colIndex);
                cell.setCellValue(enumList.get(colIndex).getLabel());
            }
        }
    }

    /**
     * Opens the target file, which is overwritten, and fills the hidden sheet. It then writes the
     * whole workbook, so every other sheet must be finished before this call. The stream is closed
     * even if writing fails. Since the sheet name is fixed, only one of the two variants can run
     * per workbook.
     */
    public void drawEnumerationsPage(XSSFWorkbook workbook) throws IOException {
        FileOutputStream out = new FileOutputStream(xslxFileName);
        try {

        XSSFSheet sheet = workbook.createSheet(DROP_DOWN_SHEET_NAME);
        int sheetIndex = workbook.getSheetIndex(DROP_DOWN_SHEET_NAME);
        workbook.setSheetHidden(sheetIndex, true);

        for (int rowIndex = 0; rowIndex < enumPageItems.size(); rowIndex++) {
            EnumPageItem enumPageItem = enumPageItems.get(rowIndex);
            XSSFRow row = sheet.createRow(rowIndex);
            String conceptName = enumPageItem.getConceptName();
            List<EnumerateItem> enumList = enumPageItemsMap.get(conceptName).getEnumerateItems();
            for (int colIndex = 0; colIndex < enumList.size(); colIndex++) {
                XSSFCell cell = row.createCell(colIndex);
                cell.setCellValue(enumList.get(colIndex).getLabel());
            }
        }

        workbook.write(out);
        } finally {
            out.close();
        }
    }

    /**
     * Per-concept record: its labels, the row it occupies, the label count, and the absolute area
     * those cells span.
     */
    @Data
    public class EnumPageItem {

        private List<EnumerateItem> enumerateItems = new ArrayList<>();

        private String conceptName;

        private Integer row;

        private Integer length;

        private String reference;

    }
}
