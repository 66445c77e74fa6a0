/*
 * Holds every setting an Excel export run needs. These are the package to export, the target file
 * name and path, and the currency. There are also callbacks that build a sheet's table model per
 * report role, send notification events and decide which cells stay editable. Flags cover aspect
 * data, axis ids, multiple files, the Y-level layout and data-only export. All fields are final
 * and set once by the constructor, and the class exposes them only through getters, so a new
 * setting needs a field, a constructor parameter and a getter added together.
 */
package ru.ixravik.xbrl.core.xbrl.import_export.xls;

import java.util.function.Consumer;
import java.util.function.Function;

import ru.ixravik.xbrl.core.model.XbrlReportRole;
import ru.ixravik.xbrl.core.model.event.NotificationEvent;
import ru.ixravik.xbrl.core.model.pkg.XbrlPackage;
import ru.ixravik.xbrl.core.model.tableLinkBase.ui.TLBUiModel;

public class XlsxWriterConfiguration {
  /**
   * пакет, который необходимо выгрузить в Excel
   */
  private final XbrlPackage xbrlPackage;

  /**
   * имя XSLX файла
   */
  private final String xslxFileName;

  /**
   * искомая валюта
   */
  private final String currency;

  /**
   * функция, возвращающая табличную модель листа Excel для искомой роли {@link XbrlReportRole}
   */
  private final Function<XbrlReportRole, TLBUiModel> tlbUiModelFunction;

  /**
   * потребитель сообщений {@link NotificationEvent}
   */
  private final Consumer<NotificationEvent> notificationEventConsumer;

  /**
   * признак выгрузки свойств аспектов для тега
   */
  private final Boolean xlsxWriteAspectData;

  /**
   * признак выгрузки идентификатора оси
   */
  private final Boolean xlsxWriteAxisId;

  /**
   * признак Описания отчета в несколько Excel файлов
   */
  private final boolean multipleFiles;

  /**
   * путь к файлу отчета XLSX
   */
  private final String path;

  /**
   * функция, определяющая ячейки, которые будут разблокированы на листе Excel
   */
  private final XslxWriter.CellEditableCheckerFunction cellEditableCheckerFunction;

  /**
   * признак представления уровня Y (строки или столбцы)
   */
  private final boolean yLevelAsColumns;

  /**
   * Data-only export flag, taken from the constructor's isExportWithDataOnly parameter and read
   * back through isExportWithDataOnly(). As a primitive, unlike the two boxed flags, it always has
   * a value.
   */
  private final boolean exportWithDataOnly;

  /**
   * Takes twelve arguments and stores each in its field as given, with no null checks. Because the
   * arguments are positional, swapping two of the boolean parameters still compiles, for example
   * passing multipleFiles where yLevelAsColumns is expected, so keep the order in step with every
   * caller.
   */
  public XlsxWriterConfiguration(XbrlPackage xbrlPackage, String xslxFileName,
                                 String currency,
                                 Function<XbrlReportRole, TLBUiModel> tlbUiModelFunction,
                                 Consumer<NotificationEvent> notificationEventConsumer,
                                 Boolean xlsxWriteAspectData, Boolean xlsxWriteAxisId,
                                 boolean multipleFiles,
                                 String path,
                                 XslxWriter.CellEditableCheckerFunction cellEditableCheckerFunction,
                                 boolean yLevelAsColumns,
                                 boolean isExportWithDataOnly) {
    this.xbrlPackage = xbrlPackage;
    this.xslxFileName = xslxFileName;
    this.currency = currency;
    this.tlbUiModelFunction = tlbUiModelFunction;
    this.notificationEventConsumer = notificationEventConsumer;
    this.xlsxWriteAspectData = xlsxWriteAspectData;
    this.xlsxWriteAxisId = xlsxWriteAxisId;
    this.multipleFiles = multipleFiles;
    this.path = path;
    this.cellEditableCheckerFunction = cellEditableCheckerFunction;
    this.yLevelAsColumns = yLevelAsColumns;
    this.exportWithDataOnly = isExportWithDataOnly;
  }

  public XbrlPackage getXbrlPackage() {
    return xbrlPackage;
  }

  public String getXslxFileName() {
    return xslxFileName;
  }

  public String getCurrency() {
    return currency;
  }

  public Function<XbrlReportRole, TLBUiModel> getTlbUiModelFunction() {
    return tlbUiModelFunction;
  }

  public Consumer<NotificationEvent> getNotificationEventConsumer() {
    return notificationEventConsumer;
  }

  /**
   * Returns the boxed value as stored, so it may be null, and the same holds for
   * getXlsxWriteAxisId(). A caller that unboxes it into a boolean, as in an if condition, then
   * gets a NullPointerException.
   */
  public Boolean getXlsxWriteAspectData() {
    return xlsxWriteAspectData;
  }

  public Boolean getXlsxWriteAxisId() {
    return xlsxWriteAxisId;
  }

  public boolean isMultipleFiles() {
    return multipleFiles;
  }

  public String getPath() {
    return path;
  }

  public XslxWriter.CellEditableCheckerFunction getCellEditableCheckerFunction() {
    return cellEditableCheckerFunction;
  }

  /**
   * Callers use this exact getter name, so renaming it means changing every call site as well.
   */
  public boolean isyLevelAsColumns() {
    return yLevelAsColumns;
  }

  public boolean isExportWithDataOnly() {
    return exportWithDataOnly;
  }
}
