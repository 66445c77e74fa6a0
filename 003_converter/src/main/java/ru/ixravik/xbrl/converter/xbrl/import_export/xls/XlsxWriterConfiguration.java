/*
 * Holds the settings for one XLSX export of an XBRL package, set once in the constructor and read
 * through getters. XslxWriter copies every value into its own fields when it is built. The
 * settings cover the output target (one file name, or a directory for per-role files), a callback
 * that builds each role's table model, a progress-event consumer, and flags that change how sheets
 * are laid out and which roles are kept.
 */
package ru.ixravik.xbrl.converter.xbrl.import_export.xls;

import java.util.function.Consumer;
import java.util.function.Function;

import ru.ixravik.xbrl.converter.model.XbrlReportRole;
import ru.ixravik.xbrl.converter.model.event.NotificationEvent;
import ru.ixravik.xbrl.converter.model.pkg.XbrlPackage;
import ru.ixravik.xbrl.converter.model.tableLinkBase.ui.TLBUiModel;

public class XlsxWriterConfiguration {

    private final XbrlPackage xbrlPackage;
    /**
     * In single-workbook mode every role is written to this file, and XslxWriter also passes this
     * name to its enumeration sheet in both modes.
     */
    private final String xslxFileName;
    private final String currency;
    /**
     * XslxWriter calls this once per report role to get the table model that is drawn into that
     * role's sheet.
     */
    private final Function<XbrlReportRole, TLBUiModel> tlbUiModelFunction;
    private final Consumer<NotificationEvent> notificationEventConsumer;
    /**
     * These two flags are boxed Booleans, so null passes through the constructor and getters
     * unchanged and reaches each XslxSheet as is.
     */
    private final Boolean xlsxWriteAspectData;
    private final Boolean xlsxWriteAxisId;
    private final boolean multipleFiles;
    /**
     * Directory for per-role files, read only when multipleFiles is true.
     */
    private final String path;
    private final XslxWriter.CellEditableCheckerFunction cellEditableCheckerFunction;
    private final boolean yLevelAsColumns;
    /**
     * When true, any role whose drawing reports no data loses its sheet, and in multiple-files
     * mode its file.
     */
    private final boolean exportWithDataOnly;

    /**
     * Stores each argument as given with no checks; the parameter isExportWithDataOnly fills the
     * exportWithDataOnly field.
     */
    public XlsxWriterConfiguration(
            XbrlPackage xbrlPackage, String xslxFileName,
            String currency,
            Function<XbrlReportRole, TLBUiModel> tlbUiModelFunction,
            Consumer<NotificationEvent> notificationEventConsumer,
            Boolean xlsxWriteAspectData,
            Boolean xlsxWriteAxisId,
            boolean multipleFiles,
            String path, XslxWriter.CellEditableCheckerFunction cellEditableCheckerFunction,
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

    public boolean isyLevelAsColumns() {
        return yLevelAsColumns;
    }

    public boolean isExportWithDataOnly() {
        return exportWithDataOnly;
    }
}
