package ru.ixravik.xbrl.core.xbrl.import_export.xls;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import ru.ixravik.xbrl.core.model.tableLinkBase.EnumerateItem;
import ru.ixravik.xbrl.core.model.tableLinkBase.ui.PeriodLevel;
import ru.ixravik.xbrl.core.model.tableLinkBase.ui.TLBUiModel;
import ru.ixravik.xbrl.core.model.web.rest.ColumnHeader;

/**
 * Модель-основа листа .xlsx: размеры таблицы и модели верхних и левых заголовков.
 */
@Data
@EqualsAndHashCode
@ToString
public class SheetModel {

  private static final Logger log = LoggerFactory.getLogger(SheetModel.class);

  // количество пробелов в отступе
  public static final int INDENT_SIZE = 6;

  // высота лейблов сетка
  public static final int GRID_DIVIDER_HORIZONTAL = 1;

  // ширина сетка между
  public static final int GRID_DIVIDER_VERTICAL = 1;

  // сдвиг координат для таблиц внутри листа
  public static final int GRID_LABELS_OFFSET = 1;

  // сдвиг координат для отступа таблиц с фактами друг от друга по вертикали
  public static final int PERIODS_TOP_OFFSET = 4;


  // ширина колонок
  public static final int COLUMN_WIDTH_FIRST_HEADER = 12750;
  public static final int COLUMN_WIDTH_DEFAULT = 5100;

  // Высота верхнего колонтитула
  private final Integer topHeaderHeight;
  private final Integer tableWidth;

  private final Map<String, List<EnumerateItem>> enumerations;

  // Высота таблицы
  private Integer tableHeight;

  private TLBUiModel tlbUiModel;

  private TopHeaderModel topHeaderModel;

  private LeftHeaderModel leftHeaderModel;

  private boolean isXRcCodePresent;

  private boolean isYRcCodePresent;

  SheetModel(TLBUiModel tlbUiModel, boolean yLevelAsColumns) {
    this.isXRcCodePresent = tlbUiModel.isXRcCodePresent();
    this.isYRcCodePresent = tlbUiModel.isYRcCodePresent();
    this.tlbUiModel = tlbUiModel;
    this.enumerations = tlbUiModel.getEnumerations();
    int headersDepth = TableLinkViewUtils.calcHeadersDepth(tlbUiModel.getColumnList());
    if (yLevelAsColumns && headersDepth > 2) {
      // заголовки строк выводятся колонками - добавляем строку к верхнему заголовку
      this.topHeaderHeight = headersDepth + 1;
    } else if (this.isXRcCodePresent) {
      // отрисовываем заголовки с кодами
      this.topHeaderHeight = headersDepth + 1;
    } else {
      this.topHeaderHeight = headersDepth;
    }
    this.topHeaderModel = new TopHeaderModel(tlbUiModel, yLevelAsColumns);
    this.tableWidth = tlbUiModel.getColumnList()
            .stream()
            .map(ColumnHeader::getColspan)
            .reduce(0, Integer::sum);
    List<PeriodLevel> periods = tlbUiModel.getPeriodLevelList();
    boolean hasZAxis = periods.size() > 0 && periods.get(0).getZLevelList() != null
            && periods.get(0).getZLevelList().size() > 0;
    if (hasZAxis && !yLevelAsColumns) {
      // левый заголовок строится только по первой Z-оси первого периода
      this.leftHeaderModel = new LeftHeaderModel(tlbUiModel);
      int leftHeaderHeight = this.leftHeaderModel.getLeftHeaderHeight();
      // расчет высоты таблицы
      tableHeight = leftHeaderHeight + topHeaderHeight + GRID_DIVIDER_HORIZONTAL;
    }
  }

  int getPeriodBias(int periodIndex) {
    int tableHeight = getTableHeight() != null ? getTableHeight() : 0;
    int periodBias = PERIODS_TOP_OFFSET + (GRID_DIVIDER_HORIZONTAL + tableHeight) * periodIndex;
    return periodBias;
  }

  int getPeriodBiasNewFormat(int periodIndex, int tableHeight) {
    int periodBias = PERIODS_TOP_OFFSET + (GRID_DIVIDER_HORIZONTAL + tableHeight) * periodIndex;
    return periodBias;
  }
}
