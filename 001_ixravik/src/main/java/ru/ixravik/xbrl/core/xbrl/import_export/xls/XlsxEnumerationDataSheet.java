package ru.ixravik.xbrl.core.xbrl.import_export.xls;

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

import ru.ixravik.xbrl.core.model.tableLinkBase.EnumerateItem;

/**
 * Заполняет специальный скрытый лист с наименованиями доступных значений в выпадающем списке
 */
@Data
public class XlsxEnumerationDataSheet {

  /**
   * вспомогательный класс, хранящий информацию о размещении массива значений в Excel листе
   */
  @Data
  public class EnumPageItem {

    /**
     * исходное значение
     */
    private List<EnumerateItem> enumerateItems = new ArrayList<>();

    /**
     * наименование концепта
     */
    private String conceptName;

    /**
     * строка куда размещены значения
     */
    private Integer row;

    /**
     * Длина массива значений
     */
    private Integer length;

    /**
     * Ссылка на массив значений
     */
    private String reference;
  }

  public static final String DROP_DOWN_SHEET_NAME = "_dropDownSheet";

  /**
   * хранилище <имя концепта> - размещение массива значений
   */
  private Map<String, EnumPageItem> enumPageItemsMap = new HashMap<>();

  /**
   * хранилище размещений массивов значений
   */
  private List<EnumPageItem> enumPageItems = new ArrayList<>();

  /**
   * имя XLSX файла
   */
  private String xslxFileName;

  public XlsxEnumerationDataSheet(String xslxFileName) {
    this.xslxFileName = xslxFileName;
  }

  /**
   * добавляет значения перечисления для заданного концепта
   *
   * @param concept         концепт
   * @param enumerateItems  значения перечисления
   */
  public void add(String concept, List<EnumerateItem> enumerateItems) {
    // Only the first list registered for a concept is kept. Later calls with the same concept are
    // ignored, so its row and reference never change.
    if (!enumPageItemsMap.containsKey(concept)) {

      // Заполняем описание перечисления
      EnumPageItem enumPageItem = new EnumPageItem();
      enumPageItem.setEnumerateItems(enumerateItems);
      // The row is the number of concepts already added, so each concept gets its own 0-based row
      // in insertion order. drawEnumerationsPage writes enumPageItems by list index, which must
      // stay equal to this row.
      Integer row = enumPageItems.size();
      enumPageItem.setRow(row);
      enumPageItem.setLength(enumerateItems.size());
      enumPageItem.setConceptName(concept);

      // заполняем ссылку на массив значений перечислений
      CellReference
          firstCR =
          new CellReference(row, 0, true, true);
      // The last column is the list size minus one. For example, three items at row 2 give the
      // absolute area "$A$3:$C$3".
      CellReference
          lastCR =
          new CellReference(row, enumerateItems.size() - 1, true, true);
      AreaReference ref = new AreaReference(firstCR, lastCR, SpreadsheetVersion.EXCEL2007);
      String reference = ref.formatAsString();
      enumPageItem.setReference(reference);

      // сохраняем ссылку на массив значений
      enumPageItemsMap.put(concept, enumPageItem);
      enumPageItems.add(enumPageItem);
    }
  }

  /**
   * возвращает ссылку на массив значений перечисления
   *
   * @param conceptName     концепт
   * @return                ссылка на массив значений перечисления или null
   */
  public String getEnumReference(String conceptName) {
    EnumPageItem enumPageItem = enumPageItemsMap.get(conceptName);
    if (enumPageItem != null) {
      // Produces a sheet-qualified area such as "_dropDownSheet!$A$3:$C$3". An unregistered
      // concept yields null.
      return String.format("%s!%s", DROP_DOWN_SHEET_NAME, enumPageItem.reference);
    }
    return null;
  }

  /**
   * рисует все перечисления для всех концептов
   *
   * @param workbook      выходной Excel файл
   * @throws IOException  исключение
   */
  public void drawEnumerationsPage(XSSFWorkbook workbook) throws IOException {
    // Opening the stream creates or truncates the file before any sheet work is done.
    try (FileOutputStream out = new FileOutputStream(xslxFileName)) {

      // создаем новый скрытый лист для хранения данных значений перечисления
      XSSFSheet sheet = workbook.createSheet(DROP_DOWN_SHEET_NAME);
      int sheetIndex = workbook.getSheetIndex(DROP_DOWN_SHEET_NAME);
      workbook.setSheetHidden(sheetIndex, true);

      // пробежимся, сохраним все массивы значений на Excel листе
      for (int rowIndex = 0; rowIndex < enumPageItems.size(); rowIndex++) {
        // создаем новую строку
        EnumPageItem enumPageItem = enumPageItems.get(rowIndex);
        // Row index equals the row recorded in add, so stored references point at these cells.
        XSSFRow row = sheet.createRow(rowIndex);

        // создаем ячейки, складываем в них значения перечисления
        String conceptName = enumPageItem.getConceptName();
        // The map entry is the same object as enumPageItem, because both collections are filled
        // together in add.
        List<EnumerateItem> enumList = enumPageItemsMap.get(conceptName).getEnumerateItems();
        for (int colIndex = 0; colIndex < enumList.size(); colIndex++) {
          XSSFCell cell = row.createCell(colIndex);
          cell.setCellValue(enumList.get(colIndex).getLabel());
        }
      }

      // сохраняем лист с данными по использумым значениям перечисления
      workbook.write(out);
      out.close();
    }
  }
}
