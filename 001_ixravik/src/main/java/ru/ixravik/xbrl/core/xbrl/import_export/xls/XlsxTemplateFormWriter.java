/*
 * Builds a filled-in report form from an XLSX template, then a DOCX copy of it. Each visible
 * template sheet is copied once per main Z-axis combination. Cells holding mapping codes are
 * replaced by fact values, labels, header values or the results of CASE and FRACTION expressions,
 * and open-axis rows are expanded into one row per member. The constructor runs prepare and then
 * exportDocExcel, which calls writeFormSheet and copyContentSheet for every sheet;
 * copyContentSheet drives copyRow and fillRowContent. Row placement is carried in a shared int[]
 * tableArgs, while border-clearing flags and the current sheet's merged regions live in fields
 * that are reset per row or per sheet.
 */
package ru.ixravik.xbrl.core.xbrl.import_export.xls;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.IteratorUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellRangeAddressBase;
import org.apache.poi.util.Units;
import org.apache.poi.wp.usermodel.HeaderFooterType;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xwpf.usermodel.ParagraphAlignment;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFFooter;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTBody;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTDocument1;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTHMerge;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTP;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPageSz;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSectPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSpacing;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTc;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTcBorders;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTTcPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTVMerge;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STBorder;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STHeightRule;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STLineSpacingRule;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STMerge;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

import ru.ixravik.delta.pped.config.PpedProperties;
import ru.ixravik.xbrl.core.exception.FileAlreadyExistsException;
import ru.ixravik.xbrl.core.exception.NotFoundException;
import ru.ixravik.xbrl.core.exception.RewritableFileOpenException;
import ru.ixravik.xbrl.core.exception.WriteFileException;
import ru.ixravik.xbrl.core.model.MappingData;
import ru.ixravik.xbrl.core.model.TemplateMapping;
import ru.ixravik.xbrl.core.model.XbrlReport;
import ru.ixravik.xbrl.core.model.XbrlReportRole;
import ru.ixravik.xbrl.core.model.event.NotificationEvent;
import ru.ixravik.xbrl.core.model.tableLinkBase.EnumerateItem;
import ru.ixravik.xbrl.core.model.xbrl_content.XbrlValue;
import ru.ixravik.xbrl.core.model_main.Template;
import ru.ixravik.xbrl.core.service.VisibilityControlsService;
import ru.ixravik.xbrl.core.service.import_export.EditXbrlService;
import ru.ixravik.xbrl.core.service.import_export.PeriodDates;
import ru.ixravik.xbrl.core.service.printtemplate.TemplateService;
import ru.ixravik.xbrl.core.utils.FileUtils;
import ru.ixravik.xbrl.core.utils.LabelUtils;
import ru.ixravik.xbrl.core.utils.LruCache;
import ru.ixravik.xbrl.core.utils.TemplateUtils;
import ru.ixravik.xbrl.core.xbrl.import_export.edit.AspectCellData;
import ru.ixravik.xbrl.core.xbrl.import_export.edit.AspectData;
import ru.ixravik.xbrl.core.xbrl.import_export.enums.AspectType;
import ru.ixravik.xbrl.core.xbrl.import_export.enums.DimensionType;

/**
 * Single-use writer: all the work happens inside the constructor, and the result is the written
 * files plus filePath. Its fields hold per-sheet and per-row state, so one instance must not be
 * reused or shared between threads.
 */
@Slf4j
@Transactional(value = "cacheTransactionManager", readOnly = true)
public class XlsxTemplateFormWriter {

    /**
     * Number of sheets in the template, hidden ones included. sendNotificationEvent uses it as the
     * denominator of the per-sheet progress fraction.
     */
    private int numberOfAxisSheets = 0;

    /**
     * Mapping types returned by getMappingType and getValueMappingType and dispatched in
     * fillRowContent's switch. A cell that matches none of them gets -1 and falls into the default
     * branch. The number is also written into each cell's entry of the row profile log.
     */
    private static final int SKIP = 1;
    private static final int MAIN_Z = 2;

    private static final int SECOND_Z = 3;
    private static final int FACT_CODE = 4;
    private static final int HEADER = 5;
    private static final int LABEL = 6;
    private static final int ROLE_CODE = 7;
    private static final int CASE_STATEMENT = 8;
    private static final int FRACTION_STATEMENT = 9;

    private static final int ERROR = 500;

    private final InputStream source;
    private final String destPath;
    private final boolean multipleFiles;
    /**
     * One list of AspectData per main Z combination. Each entry produces one pass over all
     * template sheets, and in multi-file mode one output file. Only the first element of each list
     * is used as the main Z dimension value.
     */
    private final List<List<AspectData>> mainZDimValues;
    private final String ogrn;
    private final Template template;
    private final TemplateMapping mapping;
    private final EditXbrlService editXbrlService;
    private final VisibilityControlsService visualControlsService;
    private final XbrlReport xbrlReport;
    private final TemplateService templateService;
    /**
     * Resolved dates keyed by period formula text. calculateCurrentDatesForAspectData uses it to
     * overwrite the values of period parameters in place.
     */
    private final Map<String, Date> periodParameterFormulaValueMap;
    /**
     * Enumeration items per role code and then per concept. fixEnumerations uses them to turn a
     * stored member into its documentation or label text.
     */
    private final Map<String, Map<String, List<EnumerateItem>>> enumerationsMap;
    /**
     * Precomputed header values keyed by mapping full code. A HEADER cell is spread across as many
     * columns as this list has entries.
     */
    private final Map<String, List<String>> headerCodeValues;
    private final Consumer<NotificationEvent> notificationEventConsumer;
    private final boolean allowOverwriteFile;
    private final PpedProperties ppedProperties;

    /**
     * Filled by prepare from templateService. It supplies the replacement text for template cells
     * of the form "#name".
     */
    private Map<String, String> parameterMap = new HashMap<>();
    private Map<String, String> defaultDimensions = new HashMap<>();
    /**
     * Role codes that visualControlsService reports as not visible for this report.
     * processRoleCode treats them like roles with no values.
     */
    private List<String> notVisibleRoles = new ArrayList<>();
    /**
     * True while the current source row is being copied with its top border (and bottom border,
     * when it has side borders) removed. It is copied from nextRowClearBorders at the start of
     * every source row in copyContentSheet.
     */
    private boolean rowClearBorders = false;
    /**
     * Set by processRoleCode when a role label cell is hidden, so the following row is also drawn
     * without separating borders. clearBordersTable resets it when it meets a cell that has no
     * left or right border.
     */
    private boolean nextRowClearBorders = false;

    /**
     * Path of the single-file XLSX under the XBRL storage directory. It is set even in multi-file
     * mode, where the files are actually written under destPath.
     */
    @Getter
    private String filePath;

    /**
     * Merged regions of the template sheet being copied, grouped by their first row.
     * exportDocExcel replaces it before every sheet, and pasteCellRanges and removeVerticalRanges
     * read it row by row.
     */
    private Map<Integer, List<CellRangeAddress>> currentRegionsByRowNumberMap = new HashMap<>();

    /**
     * Stores its inputs and runs the whole export at once. It throws if the target file can't be
     * written or opened, so a constructed instance always holds a finished export.
     */
    public XlsxTemplateFormWriter(
            InputStream source,
            String destPath,
            boolean multipleFiles,
            List<List<AspectData>> mainZDimValues,
            String ogrn,
            Template template,
            TemplateMapping mapping,
            EditXbrlService editXbrlService,
            VisibilityControlsService visualControlsService,
            PpedProperties ppedProperties,
            XbrlReport xbrlReport,
            TemplateService templateService,
            Map<String, Date> periodParameterFormulaValueMap,
            Map<String, Map<String, List<EnumerateItem>>> enumerationsMap,
            Map<String, List<String>> headerCodeValues,
            Consumer<NotificationEvent> notificationEventConsumer,
            boolean allowOverwriteFile
    ) throws IOException, FileAlreadyExistsException, WriteFileException, RewritableFileOpenException {
        this.source = source;
        this.destPath = destPath;
        this.multipleFiles = multipleFiles;
        this.mainZDimValues = mainZDimValues;
        this.ogrn = ogrn;
        this.template = template;
        this.mapping = mapping;
        this.editXbrlService = editXbrlService;
        this.visualControlsService = visualControlsService;
        this.xbrlReport = xbrlReport;
        this.templateService = templateService;
        this.periodParameterFormulaValueMap = periodParameterFormulaValueMap;
        this.enumerationsMap = enumerationsMap;
        this.headerCodeValues = headerCodeValues;
        this.notificationEventConsumer = notificationEventConsumer;
        this.allowOverwriteFile = allowOverwriteFile;
        this.ppedProperties = ppedProperties;

        // prepare must run first, because exportDocExcel reads defaultDimensions, parameterMap and
        // notVisibleRoles for every cell it fills.
        this.prepare();
        this.exportDocExcel();
    }

    /**
     * Loads the lookup data used during filling: default dimension members for context lookups,
     * template parameters for "#name" cells, and the roles hidden for this report.
     */
    private void prepare() {
        defaultDimensions = editXbrlService.getDimensionsDefault();
        parameterMap = templateService.prepareParameterMap();
        notVisibleRoles = visualControlsService.notVisibleRoles(xbrlReport);
    }

    /**
     * Reads the template once and, for each main Z combination, copies every visible sheet into
     * the form workbook. In single-file mode all combinations go into one workbook and one file.
     * In multi-file mode each combination gets a new workbook and its own file under destPath. The
     * workbook left in formWorkbook at the end (the only one, or the last combination's) is then
     * converted to DOCX.
     */
    private void exportDocExcel() throws IOException, FileAlreadyExistsException, WriteFileException, RewritableFileOpenException {

        String baseFilename = xbrlReport.getXbrlPackage().getName();

        // Replaced by a new workbook per combination in multi-file mode, which is why the DOCX
        // conversion after the loop only sees the last one there.
        Workbook formWorkbook = new XSSFWorkbook();

        var exportFileAbsolutePath = Paths.get(ppedProperties.getStorage().getXbrlStorage(),
                                               TemplateUtils.getPrintedFileNameFromPackageFileName(baseFilename, "xlsx")).toString();

        filePath = exportFileAbsolutePath;

        FileOutputStream out = null;

        // In single-file mode the target is checked and opened before any processing, so an
        // unwritable file fails fast. FileNotFoundException from an open or locked file becomes
        // RewritableFileOpenException.
        if (!multipleFiles) {
            FileUtils.checkFileWritable(exportFileAbsolutePath, allowOverwriteFile);
            try {
                out = new FileOutputStream(exportFileAbsolutePath);
            } catch (FileNotFoundException e) {
                throw new RewritableFileOpenException();
            }
        }

        Workbook templateWorkbook = null;

        try {
            templateWorkbook = new XSSFWorkbook(source);

            // Counted before filtering out hidden sheets, so the progress fraction treats hidden
            // sheets as steps too.
            numberOfAxisSheets = templateWorkbook.getNumberOfSheets();

            int axisNumber = 0;

            // Clones every template style into the form workbook in index order. fillRowContent
            // then finds a cell's target style by the source style's index, so this has to happen
            // before any sheet is copied and again for every new workbook.
            transferWorkbookStyles(templateWorkbook, formWorkbook);

            // Counts how often each truncated base filename has been used, so that two Z
            // combinations with the same title don't overwrite each other's file.
            Map<String, Long> usedFilename = new HashMap<>();

            // Lookup caches are opened for the whole loop and cleared in the finally block, even
            // when an exception ends the export.
            editXbrlService.initExistenceContextCache();
            templateService.clearClosedMemberCache();

            for (List<AspectData> mainZDimValue : mainZDimValues) {

                int sheetNumber = 0;

                axisNumber++;

                // The first event of each combination uses sheet number 0, which reports progress
                // as (axisNumber - 1) / total. For example, combination 3 of 4 starts at 0.5.
                sendNotificationEvent("Обработка Z осей: " + axisNumber + " из " + mainZDimValues.size(), axisNumber, sheetNumber);

                // The label of the Z combination has characters that Windows forbids in file names
                // removed, because it becomes part of a file name and of sheet names.
                String zAxisTitle = LabelUtils.calcLabel(mainZDimValue, null).replaceAll("[\\\\/:*?\"<>|]", "");

                if (multipleFiles) {
                    formWorkbook = new XSSFWorkbook();
                    transferWorkbookStyles(templateWorkbook, formWorkbook);
                    String filename = baseFilename + "_" + zAxisTitle;
                    // Limits the whole path to 218 characters: the directory plus separator and
                    // the 5 characters of ".xlsx" are subtracted. For example, a 100-character
                    // destPath gives 218 - 101 - 5 = 112 characters for the name. If the result is
                    // zero or less, the name is left as it is and only a warning is logged.
                    int maxFilenameLength = 218 - StringUtils.length(destPath + File.separator) - 5;
                    if (maxFilenameLength > 0) {
                        if (filename.length() > maxFilenameLength) {
                            filename = filename.substring(0, maxFilenameLength);
                        }
                    } else {
                        log.warn("Path to {} more than 218 characters - not supported Excel", filename);
                    }
                    // A repeated name gets "_n", with n the number of earlier uses. The base is
                    // shortened so that the suffix still fits. For example, with a limit of 10, a
                    // second "ABCDEFGHIJ" becomes "ABCDEFGH" + "_1". The cut is skipped when the
                    // limit itself is no longer than the suffix.
                    var number = usedFilename.computeIfAbsent(filename, k -> 0L);
                    usedFilename.put(filename, number + 1);
                    if (number > 0L) {
                        String countPrefix = "_" + number;
                        int netLength = filename.length() + countPrefix.length();
                        if (netLength > maxFilenameLength && maxFilenameLength > countPrefix.length()) {
                            filename = filename.substring(0, filename.length() - netLength + maxFilenameLength);
                        }
                        filename = filename + countPrefix;
                    }
                    // Each per-combination file is checked and opened before its sheets are built,
                    // which mirrors the single-file case.
                    FileUtils.checkFileWritable(destPath + File.separator + filename + ".xlsx", allowOverwriteFile);
                    try {
                        out = new FileOutputStream(destPath + File.separator + filename + ".xlsx");
                    } catch (FileNotFoundException e) {
                        throw new RewritableFileOpenException();
                    }
                }

                Iterator<Sheet> sheetIterator = templateWorkbook.sheetIterator();

                while (sheetIterator.hasNext()) {
                    Sheet sheet = sheetIterator.next();
                    int size = mainZDimValues.size();
                    sheetNumber++;
                    sendNotificationEvent("Обработка Z осей: " + axisNumber + " из " + size + ", лист " + sheetNumber, axisNumber, sheetNumber);
                    int sheetIndex = templateWorkbook.getSheetIndex(sheet);
                    // Hidden and very hidden template sheets are not copied, and neither is the
                    // sheet with the fixed parameters name.
                    if (!templateWorkbook.isSheetHidden(sheetIndex) && !templateWorkbook.isSheetVeryHidden(sheetIndex)) {
                        if (!StringUtils.equals(sheet.getSheetName(), "Глобальные параметры")) {
                            // Must be rebuilt before each writeFormSheet call, because
                            // pasteCellRanges and removeVerticalRanges look up regions by template
                            // row number of the current sheet only.
                            currentRegionsByRowNumberMap = sheet.getMergedRegions().stream()
                                    .collect(Collectors.groupingBy(CellRangeAddressBase::getFirstRow));
                            // Only the first dimension of the combination is used as the main Z
                            // value. An empty combination passes null, which disables MAIN_Z
                            // matching in getMappingType.
                            writeFormSheet(formWorkbook, sheet, mainZDimValue.size() > 0 ? mainZDimValue.get(0) : null,
                                           zAxisTitle);
                        }
                    }

                }

                // Each per-combination workbook is written and its stream closed as soon as its
                // sheets are done; out is reassigned on the next iteration.
                if (multipleFiles) {
                    formWorkbook.write(out);
                    out.close();
                }
            }
            // In single-file mode the workbook is written once, after every combination has added
            // its sheets.
            if (!multipleFiles) {
                formWorkbook.write(out);
                out.close();
            }
        } finally {
            // Closing out again here has no effect when it was already closed above. It matters
            // when an exception interrupts the loop while a file is still open.
            editXbrlService.clearExistenceContextCache();
            templateService.clearClosedMemberCache();
            if (out != null) {
                out.close();
            }
            if (templateWorkbook != null) {
                templateWorkbook.close();
            }
        }

        // The DOCX goes to the XBRL storage directory next to the single-file XLSX name, in both
        // modes.
        var exportDocFileAbsolutePath = Paths.get(ppedProperties.getStorage().getXbrlStorage(),
                                               TemplateUtils.getPrintedFileNameFromPackageFileName(baseFilename, "docx")).toString();

        convertExcelToDocx(formWorkbook, exportDocFileAbsolutePath);
    }

    /**
     * Converts every sheet of wb into one borderless Word table on a page sized 11900 by 16840
     * twentieths of a point (595 by 842 points, A4 portrait). Sheet row k becomes table row k, and
     * sheet column c becomes cell c of that row. Text, font, alignment and borders come from each
     * cell's style, merged regions become Word vertical and horizontal merges, and a centred
     * page-number field is added to the footer.
     */
    public void convertExcelToDocx(Workbook wb, String path) throws IOException {

        XWPFDocument doc = new XWPFDocument();
        CTDocument1 ctDoc = doc.getDocument();
        CTBody body = ctDoc.getBody();
        CTSectPr sectPr = !body.isSetSectPr() ? body.addNewSectPr() : body.getSectPr();
        CTPageSz pageSize = !sectPr.isSetPgSz() ? sectPr.addNewPgSz() : sectPr.getPgSz();
        // Word page sizes are given in twentieths of a point, so 11900 / 20 = 595 points wide and
        // 16840 / 20 = 842 points high.
        pageSize.setW(BigInteger.valueOf(11900));
        pageSize.setH(BigInteger.valueOf(16840));

        // Opened before the loop and closed together with the document in the finally block.
        FileOutputStream out = new FileOutputStream(new File(path));

        try {
            for (int i = 0; i < wb.getNumberOfSheets(); i++) {
                Sheet sheet = wb.getSheetAt(i);

                XWPFTable table = doc.createTable();

                // Table-level borders are switched off; the visible lines come only from
                // setBordersToWordCell, which copies each Excel cell's borders.
                table.getCTTbl().getTblPr().getTblBorders().getLeft().setVal(STBorder.NONE);
                table.getCTTbl().getTblPr().getTblBorders().getRight().setVal(STBorder.NONE);
                table.getCTTbl().getTblPr().getTblBorders().getTop().setVal(STBorder.NONE);
                table.getCTTbl().getTblPr().getTblBorders().getBottom().setVal(STBorder.NONE);
                table.getCTTbl().getTblPr().getTblBorders().getInsideH().setVal(STBorder.NONE);
                table.getCTTbl().getTblPr().getTblBorders().getInsideV().setVal(STBorder.NONE);

                // Drops the default first row, so table rows follow the sheet rows. Missing sheet
                // rows get empty table rows, so table row k matches sheet row k.
                if (table.getRow(0) != null)
                    table.removeRow(0);

                Iterator<Row> rowIterator = sheet.iterator();

                while (rowIterator.hasNext()) {
                    Row row = rowIterator.next();
                    // Pads the table with empty rows so that indexes match after skipped sheet
                    // rows. For example, if the sheet has rows 0 and 3, rows 1 and 2 are created
                    // before row 3, which mergeCell relies on when it addresses rows by sheet
                    // index.
                    while (table.getNumberOfRows() < row.getRowNum())
                        table.createRow();
                    XWPFTableRow tableRow = table.createRow();

                    Iterator<Cell> cellIterator = row.cellIterator();

                    // Excel row heights and Word row heights are both in twentieths of a point, so
                    // the value is copied as is.
                    tableRow.setHeight(row.getHeight());
                    // AT_LEAST lets Word grow a row whose text doesn't fit. The height element
                    // read here exists because setHeight just created it.
                    tableRow.getCtRow().getTrPr().getTrHeightArray(0).setHRule(STHeightRule.AT_LEAST);

                    while (cellIterator.hasNext()) {
                        Cell cell = cellIterator.next();

                        HorizontalAlignment hAlign = cell.getCellStyle().getAlignment();
                        VerticalAlignment vAlign = cell.getCellStyle().getVerticalAlignment();

                        int fontIdx = cell.getCellStyle().getFontIndexAsInt();
                        Font font = wb.getFontAt(fontIdx);

                        // Adds table cells until this column's index exists, so that Word cell c
                        // stays aligned with sheet column c even when cells before it are missing.
                        if ((cell.getColumnIndex() + 1) > tableRow.getTableCells().size()) {
                            while (tableRow.getCell(cell.getColumnIndex()) == null)
                                tableRow.addNewTableCell();
                        }

                        // A new table cell starts with one empty paragraph. It is removed so the
                        // cell holds only the paragraph added below.
                        if (tableRow.getCell(cell.getColumnIndex()).getParagraphArray(0) != null)
                            tableRow.getCell(cell.getColumnIndex()).removeParagraph(0);

                        CTTc ctTc = tableRow.getCell(cell.getColumnIndex()).getCTTc();

                        if (ctTc.getTcPr() == null) {
                            ctTc.addNewTcPr();
                        }

                        if (ctTc.getTcPr().getTcW() == null) {
                            ctTc.getTcPr().addNewTcW();
                        }

                        // Converts the column width from pixels to points (EMU per pixel divided
                        // by EMU per point), then to twentieths of a point. For example, 64 px
                        // gives 64 × 9525 × 20 / 12700 = 960.
                        ctTc.getTcPr().getTcW().setW(BigInteger.valueOf(Math.round(sheet.getColumnWidthInPixels(cell.getColumnIndex())
                                * Units.EMU_PER_PIXEL * 20 / Units.EMU_PER_POINT)));

                        XWPFParagraph paragraph = tableRow.getCell(cell.getColumnIndex()).addParagraph();

                        // A cell containing BREAK_PAGE becomes a page break. Its text, font,
                        // alignment and borders are not copied.
                        if (cell.getStringCellValue().contains("BREAK_PAGE")){
                            paragraph.setPageBreak(true);
                            continue;
                        }

                        // Multi-line cell text (such as a fraction built by getFructionFromValue)
                        // becomes one run with line breaks.
                        setRun(paragraph.createRun(), cell.getStringCellValue(), font.getFontName(), font.getFontHeightInPoints(), font.getBold(), font.getItalic(), false);

                        setCellAlign(paragraph, hAlign, tableRow.getCell(cell.getColumnIndex()), vAlign);

                        setLineSpacing(paragraph);
                        setBordersToWordCell(tableRow.getCell(cell.getColumnIndex()), cell.getCellStyle());
                    }
                }

                // Regions that end below the last sheet row are skipped, because mergeCell needs
                // every row of the region to exist in the table.
                for (int k = 0; k < sheet.getNumMergedRegions(); k++) {
                    CellRangeAddress mergedRegion = sheet.getMergedRegion(k);

                    if (mergedRegion.getLastRow() <= sheet.getLastRowNum()) {
                        mergeCell(table, mergedRegion.getFirstColumn(), mergedRegion.getLastColumn(), mergedRegion.getFirstRow(), mergedRegion.getLastRow());
                    }
                }
            }

            // The footer holds a single centred PAGE field, so every page shows its number.
            XWPFFooter footer = doc.createFooter(HeaderFooterType.DEFAULT);
            XWPFParagraph paragraph = footer.getParagraphArray(0);
            if (paragraph == null) {
                paragraph = footer.createParagraph();
            }
            paragraph.setAlignment(ParagraphAlignment.CENTER);
            paragraph.getCTP().addNewFldSimple().setInstr("PAGE \\* MERGEFORMAT");

            doc.write(out);
        } finally {
            out.close();
            doc.close();
        }
    }

    /**
     * Makes cell paragraphs compact: no space before or after, and an exact line height of 240
     * twentieths of a point (12 pt). Taller fonts can therefore be clipped in Word.
     */
    public static void setLineSpacing(XWPFParagraph para) {
        CTP ctP = para.getCTP();
        CTPPr ppr = ctP.isSetPPr() ? ctP.getPPr() : ctP.addNewPPr();
        CTSpacing spacing = ppr.isSetSpacing() ? ppr.getSpacing() : ppr.addNewSpacing();
        spacing.setAfter(BigInteger.valueOf(0));
        spacing.setBefore(BigInteger.valueOf(0));
        spacing.setLineRule(STLineSpacingRule.EXACT);
        spacing.setLine(BigInteger.valueOf(240));
    }

    /**
     * Copies only whether each side has a border: any Excel style other than NONE becomes a single
     * Word line, and thickness and colour are dropped. Missing Word border elements are created
     * first, so each side is set explicitly.
     */
    private static void setBordersToWordCell(XWPFTableCell cell, CellStyle cellStyle) {
        BorderStyle left = cellStyle.getBorderLeft();
        BorderStyle top = cellStyle.getBorderTop();
        BorderStyle right = cellStyle.getBorderRight();
        BorderStyle bottom = cellStyle.getBorderBottom();
        CTTc ctTc = cell.getCTTc();
        CTTcPr tcPr = ctTc.getTcPr();
        if (tcPr == null) {
            tcPr = ctTc.addNewTcPr();
        }
        CTTcBorders border = tcPr.getTcBorders();
        if (border == null) {
            border = tcPr.addNewTcBorders();
        }
        if (border.getLeft() == null) {
            border.addNewLeft();
        }
        border.getLeft().setVal(
                left != BorderStyle.NONE ? STBorder.SINGLE : STBorder.NONE);
        if (border.getTop() == null) {
            border.addNewTop();
        }
        border.getTop().setVal(
                top != BorderStyle.NONE ? STBorder.SINGLE : STBorder.NONE);
        if (border.getRight() == null) {
            border.addNewRight();
        }
        border.getRight().setVal(
                right != BorderStyle.NONE ? STBorder.SINGLE : STBorder.NONE);
        if (border.getBottom() == null) {
            border.addNewBottom();
        }
        border.getBottom().setVal(
                bottom != BorderStyle.NONE ? STBorder.SINGLE : STBorder.NONE);
    }

    /**
     * Maps Excel alignment to Word. LEFT and RIGHT are kept, and every other horizontal alignment
     * (GENERAL, JUSTIFY and so on) becomes CENTER. For vertical alignment, BOTTOM and CENTER are
     * kept and anything else becomes TOP.
     */
    public void setCellAlign(XWPFParagraph paragraph, HorizontalAlignment hAlign, XWPFTableCell cell, VerticalAlignment vAlign) {
        ParagraphAlignment align = ParagraphAlignment.CENTER;
        if (hAlign.equals(HorizontalAlignment.LEFT)) align = ParagraphAlignment.LEFT;
        else if (hAlign.equals(HorizontalAlignment.RIGHT)) align = ParagraphAlignment.RIGHT;
        else if (hAlign.equals(HorizontalAlignment.CENTER)) align = ParagraphAlignment.CENTER;

        paragraph.setAlignment(align);

        if (vAlign.equals(VerticalAlignment.BOTTOM))
            cell.setVerticalAlignment(XWPFTableCell.XWPFVertAlign.BOTTOM);
        else if (vAlign.equals(VerticalAlignment.CENTER))
            cell.setVerticalAlignment(XWPFTableCell.XWPFVertAlign.CENTER);
        else
            cell.setVerticalAlignment(XWPFTableCell.XWPFVertAlign.TOP);
    }

    /**
     * Puts text into one run. Line endings (CRLF, CR or LF) are turned into Word line breaks
     * between the pieces; for example, "a\nb" becomes "a", a break, then "b". String.split drops
     * trailing empty pieces, so a final newline produces no extra break.
     */
    private static void setRun(XWPFRun run, String text, String fontFamily, int fontSize, boolean bold, boolean italic, boolean addBreak) {
        if (!text.contains("\r") && !text.contains("\n")) {
            run.setText(text);
        } else {
            List<String> strings = Arrays.stream(text.split("\\r\\n|\\r|\\n")).collect(Collectors.toList());
            int i = 0;
            for (String s : strings) {
                run.setText(s);
                i++;
                if (i != strings.size()) {
                    run.addBreak();
                }
            }
        }

        run.setFontFamily(fontFamily);
        run.setFontSize(fontSize);
        run.setBold(bold);
        run.setItalic(italic);
        if (addBreak)
            run.addBreak();
    }

    /**
     * Merges a rectangle in two passes. The first gives each cell a vertical merge mark (RESTART
     * in the first row, CONTINUE below it), and the second gives each cell a horizontal mark
     * (RESTART in the first column, CONTINUE to its right). Every cell of the rectangle must
     * already exist in the table. The existing TcPr is reused so that width and borders set
     * earlier are kept.
     */
    static void mergeCell(XWPFTable table, int fromCol, int toCol, int fromRow, int toRow) {
        for (int colIndex = fromCol; colIndex <= toCol; colIndex++) {
            for (int rowIndex = fromRow; rowIndex <= toRow; rowIndex++) {
                XWPFTableCell cell = table.getRow(rowIndex).getCell(colIndex);
                CTVMerge vmerge = CTVMerge.Factory.newInstance();
                if (rowIndex == fromRow) {
                    // The first merged cell is set with RESTART merge value
                    vmerge.setVal(STMerge.RESTART);
                } else {
                    // Cells which join (merge) the first one, are set with CONTINUE
                    vmerge.setVal(STMerge.CONTINUE);
                }
                // Try getting the TcPr. Not simply setting an new one every time.
                CTTcPr tcPr = cell.getCTTc().getTcPr();
                if (tcPr == null) {
                    tcPr = cell.getCTTc().addNewTcPr();
                }
                tcPr.setVMerge(vmerge);
            }
        }
        for (int rowIndex = fromRow; rowIndex <= toRow; rowIndex++) {
            for (int colIndex = fromCol; colIndex <= toCol; colIndex++) {
                XWPFTableCell cell = table.getRow(rowIndex).getCell(colIndex);
                CTHMerge hMerge = CTHMerge.Factory.newInstance();
                if (colIndex == fromCol) {
                    // The first merged cell is set with RESTART merge value
                    hMerge.setVal(STMerge.RESTART);
                } else {
                    // Cells which join (merge) the first one, are set with CONTINUE
                    hMerge.setVal(STMerge.CONTINUE);
                }
                // Try getting the TcPr. Not simply setting an new one every time.
                CTTcPr tcPr = cell.getCTTc().getTcPr();
                if (tcPr == null) {
                    tcPr = cell.getCTTc().addNewTcPr();
                }
                tcPr.setHMerge(hMerge);
            }
        }
    }

    /**
     * Starts at index 1 because a new workbook already has the default style at index 0. Each
     * clone is appended, so source style i becomes target style i, which fillRowContent relies on.
     * Styles created later by the border-clearing helpers are added after these and don't shift
     * them.
     */
    private void transferWorkbookStyles(Workbook source, Workbook target) {
        for (int i = 1; i < source.getNumCellStyles(); i++) {
            CellStyle sourceStyle = source.getCellStyleAt(i);
            CellStyle targetStyle = target.createCellStyle();
            targetStyle.cloneStyleFrom(sourceStyle);
        }
    }

    /**
     * Creates the target sheet and fills it from the template sheet.
     */
    private void writeFormSheet(Workbook formWorkbook, Sheet xlsxSheet, AspectData mainZDimValue, String zAxisTitle) {
        Sheet formSheet = formWorkbook.createSheet(adjustSheetName(formWorkbook, xlsxSheet, zAxisTitle));
        copyContentSheet(xlsxSheet, formSheet, formWorkbook, mainZDimValue);
    }

    /**
     * Builds the target sheet name as the sheet's position (1-based), a space, then the first 14
     * characters of the template name (or all of it if it is shorter than 15) followed by the Z
     * title, with spaces removed from that part. For example, template "Balance sheet data", title
     * "Q1 2020", first sheet gives "1 BalancesheetQ12020".
     */
    @NotNull
    private String adjustSheetName(Workbook formWorkbook, Sheet xlsxSheet, String zAxisTitle) {
        String sheetName = (formWorkbook.getNumberOfSheets() + 1) + " "
                + (xlsxSheet.getSheetName().substring(0, xlsxSheet.getSheetName().length() >= 15 ? 14 : xlsxSheet.getSheetName().length()) + zAxisTitle)
                .replace(" ", "");
        return sheetName;
    }

    /**
     * Copies one template sheet row by row. When cell A1 holds "R_<first>_<last>", that block is a
     * range repeated once per second Z member. The block is copied normally the first time. When
     * the row just after it arrives, it is replayed for each remaining member with a one-row gap,
     * and copies with no fact data are removed. Finally, column widths are copied up to the widest
     * row written.
     */
    private void copyContentSheet(Sheet sourceSheet, Sheet targetSheet, Workbook targetWorkbook, AspectData mainZDimValue) {

        Iterator<Row> sourceRows = sourceSheet.rowIterator();

        int[] tableArgs = new int[3];
        /** items in array: 0-offset of current row in target sheet,
         * 1-max column index;
         * 2-flag that marks that range has not been ignored and should be returned (if no data in range - delete this one range)
         */

        CellRangeAddress range = null;

        // The range marker must sit in A1. For example, "R_A5_D8" becomes "A5:D8", which is rows
        // 4–7 and columns 0–3 (0-based).
        Row rangeRow = sourceSheet.getRow(0);
        if (rangeRow != null) {
            Cell rangeCell = rangeRow.getCell(0);
            if (rangeCell != null) {
                rangeCell.setCellType(CellType.STRING);
                String rangeString = rangeCell.getStringCellValue();
                if (rangeString.startsWith("R_")) {
                    range = CellRangeAddress.valueOf(rangeString.substring(2).replace("_", ":"));
                    // The replay is triggered when the row after the range is read, so that row is
                    // created if it is missing. The iterator is then recreated because the set of
                    // rows has changed.
                    if (sourceSheet.getRow(range.getLastRow() + 1) == null) {
                        sourceSheet.createRow(range.getLastRow() + 1);
                        sourceRows = sourceSheet.rowIterator();
                    }
                    // The marker row is skipped and the offset lowered by one, so the template row
                    // below the marker lands on target row 0.
                    sourceRows.next();
                    tableArgs[0]--;
                }
            }
        }

        // Template rows inside the range, collected on the first pass and replayed for every
        // further second Z member.
        List<Row> rangeRows = new ArrayList<>();
        // Starts empty and is filled by fillSecondZAxis the first time a fact code inside the
        // range is processed. Its first element is always the member currently being written.
        List<AspectData> secondZDimValues = new ArrayList<>();

        // Row offset at the start of the last range copy that was kept. It is used to compute how
        // many rows to drop and where to go back to when a copy turns out empty.
        int startRangeDeviation = 0;

        while (sourceRows.hasNext()) {
            Row sourceRow = sourceRows.next();

            // The flag set while the previous row was filled now applies to this row.
            rowClearBorders = nextRowClearBorders;

            // range checking
            if (range != null) {
                // Range rows are still copied normally below; they are only remembered here for
                // the replays.
                if (range.containsRow(sourceRow.getRowNum())) {
                    if (rangeRows.size() == 0) {
                        startRangeDeviation = tableArgs[0];
                    }
                    rangeRows.add(sourceRow);
                }
                // For example, with a 4-row range, no rows removed and offset 0: if the first copy
                // has data, the second copy starts at offset 5, so one empty row separates them.
                // If a copy has no data (tableArgs[2] still 0), its last 4 rows are removed and
                // the offset goes back so the next copy takes its place.
                if (sourceRow.getRowNum() == (range.getLastRow() + 1) && rangeRows.size() > 0) {
                    if (secondZDimValues.size() > 0) {
                        if (tableArgs[2] == 0) {
                            startRangeDeviation = startRangeDeviation - rangeRows.size() - 1;
                            removeRange(tableArgs[0] - startRangeDeviation - 1, targetSheet);
                            tableArgs[0] = startRangeDeviation;
                        }
                        // The member used by the first pass is dropped, so get(0) is the member of
                        // the copy being written during each replay.
                        secondZDimValues.remove(0);
                        while (secondZDimValues.size() > 0) {
                            tableArgs[0] = tableArgs[0] + rangeRows.size() + 1;
                            tableArgs[2] = 0;
                            for (Row sourceRangeRow : rangeRows) {
                                copyRow(sourceRangeRow, targetSheet, targetWorkbook, tableArgs, mainZDimValue, true, range, secondZDimValues);
                            }
                            secondZDimValues.remove(0);
                            if (tableArgs[2] == 0) {
                                removeRange(tableArgs[0] - startRangeDeviation - 1, targetSheet);
                                tableArgs[0] = startRangeDeviation;
                            } else {
                                startRangeDeviation = tableArgs[0];
                            }
                        }

                        // Leaves one empty row between the last copy and the rows that follow the
                        // range.
                        tableArgs[0]++;

                    } else {
                        log.error("Sheet " + targetSheet.getSheetName() + " has range but not have second Z dimension");
                    }
                }
            }

            Cell cell0 = sourceRow.getCell(0);
            String strCell0 = cell0 != null ? cell0.toString() : "";
            int i = 0;
            if (strCell0.contains("Цена размещения в рублях/"))
                i++;

            if (strCell0.contains("_CASE_ORGINFO_27:1:4_EQ_Иная организация_OR_SECINFO_27:1:2_NEQ_Акции"))
                i++;

            // Every template row is copied here, including range rows on the first pass and the
            // trigger row after the range.
            copyRow(sourceRow, targetSheet, targetWorkbook, tableArgs, mainZDimValue, false, range, secondZDimValues);
        }

        // tableArgs[1] is the largest last-cell number of any written row, so widths are copied
        // for every column that received content.
        for (int i = 0; i < tableArgs[1]; i++) {
            targetSheet.setColumnWidth(i, sourceSheet.getColumnWidth(i));
        }
    }

    /**
     * Removes the last rangeSize rows of the sheet, together with every merged region touching
     * them. For example, with last row 20 and size 3, rows 18–20 are removed. It relies on the
     * range copy being the most recently written block.
     */
    private void removeRange(int rangeSize, Sheet sheet) {
        int last = sheet.getLastRowNum() + 1;
        for (int i = last - rangeSize; i < last; i++) {
            Optional.ofNullable(sheet.getRow(i))
                    .ifPresent(row -> {
                        List<Integer> regions = new ArrayList<>();
                        for (int j = 0; j < sheet.getNumMergedRegions(); j++) {
                            if (sheet.getMergedRegion(j).containsRow(row.getRowNum())) {
                                regions.add(j);
                            }
                        }
                        sheet.removeMergedRegions(regions);
                        sheet.removeRow(row);
                    });
        }
    }

    /**
     * Writes one template row. For an open-axis row, each expanded member gets its own target row,
     * and the offset grows for every row that is kept. The final decrement accounts for the
     * template row itself. For example, at offset 0 with three kept rows, template row 10 fills
     * rows 10–12 and the offset ends at 2, so template row 11 goes to row 13. A row that is
     * removed lowers the offset by one.
     */
    private void copyRow(Row sourceRow, Sheet targetSheet, Workbook targetWorkbook, int[] tableArgs,
                         AspectData mainZDimValue, boolean isRangeCopying, CellRangeAddress range, List<AspectData> secondZDimValues) {

        Map<Integer, MappingData> mappingData = fillRowMappingData(sourceRow);

        List<AspectData> axisData = axisDataFromOpenAxisRow(sourceRow, mappingData, mainZDimValue, secondZDimValues);

        if (axisData != null) {
            List<List<AspectData>> expandedAxises = getExpandedAxes(new ArrayList<>(mappingData.values()), axisData);

            for (int i = 0; i < expandedAxises.size(); i++) {
                List<AspectData> axis = expandedAxises.get(i);
                Row targetRow = fillRowContent(targetWorkbook, targetSheet, sourceRow, mainZDimValue, axis, tableArgs, i == 0, isRangeCopying, range, secondZDimValues, mappingData);
                if (targetRow != null) {
                    tableArgs[0]++;
                }
            }

            tableArgs[0]--;
        } else {
            Row targetRow = fillRowContent(targetWorkbook, targetSheet, sourceRow, mainZDimValue, null, tableArgs, true, isRangeCopying, range, secondZDimValues, mappingData);
            if (targetRow == null) {
                tableArgs[0]--;
            }
        }
    }

    /**
     * Expands the row's open hierarchy into all member combinations, using the role of an
     * arbitrary mapping in the row (values of a HashMap). If some cell carries a member in
     * parentheses, only the first such cell counts. It keeps the combinations whose value for the
     * hierarchy's last dimension equals that member, or with a leading "-" drops them. For
     * example, "(M5)" keeps only rows for member M5.
     */
    private List<List<AspectData>> getExpandedAxes(ArrayList<MappingData> mappingDataList, List<AspectData> axisData) {

        List<List<AspectData>> expandedAxises = templateService.expandOpenAxis(axisData, mappingDataList.get(0).getRoleCode(), true);

        Optional<MappingData> memDataOptional = mappingDataList.stream().filter(data -> data.getSpecifiedMem() != null).findFirst();

        if (memDataOptional.isPresent()) {
            MappingData specifiedMemData = memDataOptional.get();
            Map<String, Map<String, List<AspectData>>> roleAspectData = mapping.getRolesAspectData().get(specifiedMemData.getRoleCode());

            List<AspectData> axisDataList = specifiedMemData.isTransposition() ?
                    roleAspectData.get("X").get(specifiedMemData.getXCode())
                    :
                    roleAspectData.get("Y").get(specifiedMemData.getYCode());

            AspectData checkableDim = axisDataList.get(axisDataList.size() - 1);

            String mem = specifiedMemData.getSpecifiedMem();

            expandedAxises = expandedAxises.stream().filter(axis -> {

                if (mem.startsWith("-"))
                    return axis.stream().noneMatch(aspectData -> aspectData.getAspect().equals(checkableDim.getAspect()) && aspectData.getAspectValue().equals(mem.substring(1)));
                else
                    return axis.stream().anyMatch(aspectData -> aspectData.getAspect().equals(checkableDim.getAspect()) && aspectData.getAspectValue().equals(mem));

            }).collect(Collectors.toList());
        }

        return expandedAxises;
    }

    /**
     * Applied only when the text length is unchanged. A run without its own font keeps the cell
     * style's font.
     */
    private void transferCellFormatting(XSSFRichTextString richSourceCellValue, XSSFRichTextString richTargetCellValue) {

        if (richSourceCellValue.length() == richTargetCellValue.length()) {
            for (int i = 0; i < richSourceCellValue.numFormattingRuns(); i++) {
                int start = richSourceCellValue.getIndexOfFormattingRun(i);
                int end = start + richSourceCellValue.getLengthOfFormattingRun(i);
                XSSFFont font = richSourceCellValue.getFontOfFormattingRun(i);
                if (font != null) {
                    richTargetCellValue.applyFont(start, end, font);
                }
            }
        }
    }

    /**
     * Creates the target row at template row + offset and fills it cell by cell according to each
     * cell's mapping type. FACT_CODE and HEADER cells can span several columns, which shifts later
     * cells right by columnDeviation. Afterwards the row is removed if it is an empty expanded row
     * or if all its filled cells are hidden; otherwise axis labels, merged regions and the height
     * are applied. It returns null when the row was removed, which tells copyRow not to advance
     * the offset.
     */
    private Row fillRowContent(
            Workbook targetWorkbook,
            Sheet targetSheet,
            Row sourceRow,
            AspectData mainZDimValue,
            List<AspectData> expandedAxisData,
            int[] tableArgs,
            boolean copyLabel,
            boolean isRangeCopying,
            CellRangeAddress range,
            List<AspectData> secondZDimValues,
            Map<Integer, MappingData> rowMappingData) {

        int rowNumSrc = sourceRow.getRowNum();

        Row targetRow = targetSheet.createRow(rowNumSrc + tableArgs[0]);

        Iterator<Cell> sourceCells = sourceRow.cellIterator();

        // Title cells are recorded here and filled only after the loop by pasteAxisLabels. Keys
        // include the column shift at the time, so they point at the right target column.
        Map<Integer, String> axisLabelCellNumMap = new HashMap<>();
        // Columns that received a Z member label. isEmptyRow ignores them, so a row with only Z
        // labels still counts as empty.
        List<Integer> zCodexIndexes = new ArrayList<>();

        // Stays null until a non-blank target cell is seen, then becomes true only while every
        // such cell is invisible. A row with no non-blank cells is treated as shown.
        Boolean isRowHidden = null;

        StringBuilder cellsRowProfile = new StringBuilder(targetRow.getRowNum() + 1 + " (template " + (rowNumSrc + 1) + "):");
        // Incremented once for each extra column a multi-value cell fills, so the template column
        // c maps to target column c + columnDeviation.
        int columnDeviation = 0;
        while (sourceCells.hasNext()) {
            Cell sourceCell = sourceCells.next();

            // During range replays only the range's columns are copied. The break works because
            // cells come in column order.
            if (isRangeCopying && range != null) {
                if (sourceCell.getColumnIndex() > range.getLastColumn())
                    break;
                if (sourceCell.getColumnIndex() < range.getFirstColumn())
                    continue;
            }

            MappingData mappingData = rowMappingData.get(sourceCell.getColumnIndex());

            String cellValue = sourceCell.getStringCellValue().trim();

            if (!cellValue.isEmpty()) {
                int i = 0;
            }

            if (cellValue.contains("_CASE_INCOME_KO_RUB_27:1:5_NEQ_Накопительный счет со специальным режимом_AND_INCOME_KO_CUR_27:1:10_NEQ_Корреспондентский счет в иностранной валюте со специальным режимом_AND_ORGINFO_27:1:4_EQ_Кредитная организация_THEN_Отсутствуют счета со специальным режимом_CASE_SECINFO_27:1:10-1_EQ_Нет_AND_SECINFO_27:1:10-2_EQ_Нет_THEN_Отсутствует информация по размещенным ценным бумагам_CASE_SECINFO_27:1:3_NEQ_Посредством подписки_AND_SECINFO_27:1:4_NEQ_Возмездное приобретение акций акционерного общества, создаваемого в результате преобразования, работниками реорганизуемой в форме преобразования коммерческой организации и иными лицами при преобразовании в акционерное общество работников (народное предприятие) THEN_Неприменимо для вышеуказанного способа размещения_CASE_ORGINFO_27:1:4_NEQ_Кредитная организация_THEN_Эмитент не является кредитной организацией_ELSE__HIDE_"))
            {
                String s1 = "7.3";
                int i = 0;
            }

            if (cellValue.contains("_CASE_SECINFO_27:1:2_EQ_Акции_AND_SECINFO_27:1:3_NEQ_Посредством подписки_AND_SECINFO_27:1:4_NEQ_Возмездное приобретение акций акционерного общества, создаваемого в результате преобразования, работниками реорганизуемой в форме преобразования коммерческой организации и иными лицами при преобразовании в акционерное общество работников (народное предприятие) _THEN_Неприменимо для вышеуказанного способа размещения_CASE_SECINFO_27:1:2_NEQ_Акции_THEN_Неприменимо для данного вида ценных бумаг_ELSE__HIDE_"))
            {
                String s1 = "5.2";
                int i = 0;
            }

            if (cellValue.contains("_L_SHAREHOLDERS_27_tab")) {
                String s1 = "7";
                int i = 0;
            }

            if (cellValue.contains("SHAREHOLDERS_27_tab::_S_")){
                String s1 = "9";
                int i = 0;
            }

            // Created before the switch so that every branch has a styled cell. FACT_CODE and
            // HEADER recreate it at the same column, which replaces it.
            Cell targetCell = targetRow.createCell(sourceCell.getColumnIndex() + columnDeviation);

            // Works only because transferWorkbookStyles gave each style the same index in both
            // workbooks.
            CellStyle targetCellStyle = targetWorkbook.getCellStyleAt(sourceCell.getCellStyle().getIndex());

            targetCell.setCellStyle(targetCellStyle);

            // True only for the first-pass rows of the range and for replayed rows, because both
            // still carry the template row and column indexes.
            boolean cellInRange = range != null
                    && range.containsRow(sourceCell.getRowIndex())
                    && range.containsColumn(sourceCell.getColumnIndex());

            Boolean isCellVisible = true;

            // The whole row inherits the border clearing flagged by a hidden role label in the row
            // above.
            if (rowClearBorders) {
                clearBordersTable(targetCell, targetWorkbook);
            }

            int mappingType = getMappingType(cellValue, isRangeCopying, sourceCell.getColumnIndex(), range, mainZDimValue, secondZDimValues, mappingData);

            Predicate<String> stringNotNullOrEmpty = s -> s != null && !s.isEmpty();

            switch (mappingType) {
                case SKIP:
                    targetCell.setCellValue("");
                    break;
                case MAIN_Z:
                    // The Z value is written on the first expanded row only, unless the code
                    // carries "M_", in which case it is written on every row. Typed members show
                    // their raw value, and explicit members show the label from templateService.
                    if (copyLabel || cellValue.contains("M_")) {
                        targetCell.setCellValue(mainZDimValue.getDimensionType().equals(DimensionType.TYPED_MEMBER) ?
                                mainZDimValue.getAspectValue() : templateService.getValueForExplicitDimension(mainZDimValue));
                        zCodexIndexes.add(targetCell.getColumnIndex());
                    }
                    break;
                case SECOND_Z:
                    // A second Z code outside the repeated range has no member to show, so it is
                    // blanked and reported.
                    if (cellInRange) {
                        if (copyLabel || cellValue.contains("M_")) {
                            targetCell.setCellValue(secondZDimValues.get(0).getDimensionType().equals(DimensionType.TYPED_MEMBER) ?
                                    secondZDimValues.get(0).getAspectValue() : templateService.getValueForExplicitDimension(secondZDimValues.get(0)));
                            zCodexIndexes.add(targetCell.getColumnIndex());
                        }
                    } else {
                        targetCell.setCellValue("");
                        log.error("Sheet " + targetSheet.getSheetName() + " contains second Z dimension code outside of preset range");
                    }
                    break;
                case FACT_CODE:
                    // Reads the role's Z axis. On the first fact inside the range this can also
                    // fill secondZDimValues.
                    List<AspectData> zAxisData = getZAxisAspectData(targetSheet, mainZDimValue, secondZDimValues, mappingData, cellInRange);
                    // The first entry is the cell's own code; further entries, one per member,
                    // appear when the code's column axis is open.
                    List<List<AspectData>> checkedDataList = getCheckedList(mappingData);

                    for (List<AspectData> checkedData : checkedDataList) {
                        targetCell = targetRow.createCell(sourceCell.getColumnIndex() + columnDeviation);
                        targetCell.setCellStyle(targetCellStyle);

                        // True when the fact lies in the range and its aspects include the second
                        // Z member being written. Only such facts mark the range copy as having
                        // data.
                        boolean codeInRangeIncludeSecondZ
                                = cellInRange && secondZDimValues.size() > 0 && templateService.isBelong(checkedData, secondZDimValues.get(0), false);

                        String factValue = findFactValueByDataList(codeInRangeIncludeSecondZ, checkedData, expandedAxisData, zAxisData, mainZDimValue, secondZDimValues);
                        isCellVisible = visualControlsService.isFactVisibleFromRoot(xbrlReport, checkedData, mappingData.getRoleCode());
                        factValue = fixEnumerations(mappingData.getRoleCode(), checkedData, factValue);

                        if (isCellVisible != null) {
                            if (isCellVisible) {
                                targetCell.setCellValue(!mappingData.isHidden() ? factValue : "");
                            } else {
                                targetCell.setCellValue("");
                            }

                            // "code_S_text" shows text when the fact value is empty. An empty
                            // substitute makes the cell invisible and removes all its borders.
                            if (cellValue.contains("_S_")) {
                                String[] factPart = cellValue.split("_S_");
                                String substituteFor = "";
                                if (factPart.length > 1) {
                                    substituteFor = factPart[1];
                                }
                                if (targetCell.getStringCellValue().length() == 0) {
                                    targetCell.setCellValue(substituteFor);

                                    isCellVisible = substituteFor.length() > 0;

                                    if (!isCellVisible) {
                                        clearBordersForcedNoConditions(targetCell, targetWorkbook);
                                    }

                                }
                            }
                        } else {
                            // A null visibility means the code isn't known to the visibility
                            // service, so the code is shown with a marker instead of a value.
                            targetCell.setCellValue("***UNKNOWN CODE*** " + sourceCell.getStringCellValue());
                            isCellVisible = true;
                        }

                        // Marks the current range copy as worth keeping once it holds a non-empty
                        // fact for the current second Z member.
                        if (tableArgs[2] == 0 && codeInRangeIncludeSecondZ && !factValue.equals(""))
                            tableArgs[2] = 1;

                        columnDeviation++;
                    }

                    // Each generated cell added one column, so the net shift is the number of
                    // extra columns. For example, three checked lists shift later cells by 2.
                    columnDeviation--;
                    break;
                case HEADER:
                    List<String> headerCellValues = headerCodeValues.get(mappingData.getFullCode());
                    if (!CollectionUtils.isEmpty(headerCellValues)) {

                        for (String headerValue : headerCellValues) {
                            targetCell = targetRow.createCell(sourceCell.getColumnIndex() + columnDeviation);

                            targetCell.setCellStyle(targetCellStyle);

                            targetCell.setCellValue(!mappingData.isHidden() ? headerValue : "");
                            columnDeviation++;
                        }

                    } else if (mappingData.getXCode().contains("D") || mappingData.getYCode().contains("D")) {
                        // Without precomputed values, a header whose X or Y code contains "D"
                        // shows a period label computed from the period parameters.
                        targetCell.setCellValue(mappingData.isHidden() ? "" : calculateDynamicAxisValue(mappingData.getFullCode().split(":")));
                        columnDeviation++;
                    }

                    // Balances the per-value increments, so k header values shift later cells by k
                    // - 1. If neither branch wrote anything, the net change is -1.
                    columnDeviation--;
                    break;
                // "text_L_code" shows the text before "_L_" only when the code's facts are
                // visible; an unknown code shows both parts around a marker.
                case LABEL:
                    String[] labelPart = cellValue.split("_L_");

                    List<AspectData> codeData = mapping.getCodesAspectData().get(mappingData.getFullCode());
                    isCellVisible = visualControlsService.isFactVisibleFromRoot(xbrlReport, codeData, mappingData.getRoleCode());
                    if (isCellVisible != null) {
                        if (isCellVisible) {
                            targetCell.setCellValue(!mappingData.isHidden() ? labelPart[0] : "");
                        } else {
                            targetCell.setCellValue("");
                        }
                    } else {
                        targetCell.setCellValue(labelPart[0] + "***UNKNOWN CODE*** " + labelPart[1]);
                        isCellVisible = true;
                    }
                    break;
                // Role-only codes ("role::") show text or a substitute depending on whether the
                // role has any values.
                case ROLE_CODE:
                    isCellVisible = processRoleCode(targetWorkbook, mappingData, cellValue, targetCell, isCellVisible);
                    break;
                // Syntax: "_CASE_<cond>_THEN_<value>…" with an optional "_ELSE_<value>" at the
                // very end. The pieces are reversed, so the piece holding ELSE is read first and
                // the cases are tried from the last written to the first. The first condition that
                // holds sets the cell. ELSE is used only after every case has failed.
                case CASE_STATEMENT:
                    List<String> cases = Arrays.stream(cellValue.split("_CASE_")).filter(stringNotNullOrEmpty).collect(Collectors.toList());
                    Collections.reverse(cases);
                    Iterator<String> caseIterator = cases.listIterator();
                    int i = 0;
                    String elseValue = null;

                    while (caseIterator.hasNext()) {
                        i++;
                        String caseStatement = caseIterator.next();
                        String thenValue = null;
                        String[] expressions = null;
                        String operator = null;

                        String caseResult = "";

                        // An ELSE found in any piece other than the last written one stops
                        // evaluation, and the cell stays empty.
                        if (caseStatement.contains("_ELSE_")) {
                            if (i != 1) {
                                log.error("ELSE - не последний оператор " + cellValue);
                                break;
                            }

                            var elseSplit = caseStatement.split("_ELSE_");
                            if (elseSplit.length != 2) {
                                log.error("Неверное количество ELSE " + caseStatement);
                                break;
                            }
                            elseValue = elseSplit[1].contains("_FRACTION_") ?
                                    getFructionFromValue(elseSplit[1], stringNotNullOrEmpty, expandedAxisData) : elseSplit[1];

                            caseStatement = elseSplit[0];
                        }

                        if (!caseStatement.contains("_THEN_")) {
                            log.error("Отсутствует THEN " + cellValue);
                            break;
                        }

                        String[] thenSplit = caseStatement.split("_THEN_");
                        // An empty THEN value ("cond_THEN_") splits into a single piece, so
                        // thenValue stays null; processValue turns that into an empty string.
                        if (thenSplit.length == 2) {
                            thenValue = thenSplit[1].contains("_FRACTION_") ?
                                    getFructionFromValue(thenSplit[1], stringNotNullOrEmpty, expandedAxisData) : thenSplit[1];
                            caseStatement = thenSplit[0];
                        }

                        // Mixing AND and OR in one case isn't evaluated, and the cell stays empty.
                        if (caseStatement.contains("_AND_") && caseStatement.contains("_OR_")) {
                            log.error("В выражении присутствуют OR и AND одновременно - не реализовано " + cellValue);
                            break;
                        }

                        operator = Arrays.stream(new String[]{
                                        "_AND_",
                                        "_OR_"})
                                .filter(caseStatement::contains).findAny().orElse(null);

                        // Each sub-expression is "left_EQ_right" or "left_NEQ_right". Both sides
                        // go through processValue, so a mapping code is replaced by its fact value
                        // and anything else is a literal. For example, "R1:1:2_EQ_Yes" holds when
                        // that fact equals "Yes", ignoring case.
                        expressions = caseStatement.split("_AND_|_OR_");

                        Boolean finalCaseRes = null;
                        try {
                            List<Boolean> results = new ArrayList<>();
                            for (String expression : expressions) {
                                String[] operands =
                                        {"_EQ_",
                                                "_NEQ_"};

                                String operand = Arrays.stream(operands)
                                        .filter(expression::contains).findAny().orElse(null);

                                // A sub-expression with "_S_" and no EQ/NEQ is judged as a
                                // role-only code. The THEN text is appended to it so that
                                // processRoleCode can use the part after "_S_".
                                boolean checkS = expression.contains("_S_");

                                if (!checkS) {

                                    if (operand == null) {
                                        log.error("В выражении отсутствует EQ или NEQ. Выражение: " + cellValue + "; фрагмент: " + expression);
                                        throw new NotFoundException();
                                    }

                                    String[] sides = expression.split(operand);

                                    // Empty sides, missing sides and "_NULL_" all become "", so
                                    // "code_EQ__NULL_" tests for a missing fact.
                                    boolean eq = StringUtils.equalsIgnoreCase(processValue(sides[0], expandedAxisData),
                                            processValue(sides[1], expandedAxisData));

                                    results.add(eq && StringUtils.equals("_EQ_", operand)
                                            || !eq && StringUtils.equals("_NEQ_", operand));
                                } else {
                                    if (operand == null) {
                                        results.add(processRoleCodeCandidate(targetWorkbook, expression + thenValue, targetCell, isCellVisible));
                                    }
                                }
                            }

                            // Results are folded with the case's single operator. A case without
                            // operator must have exactly one expression. A null result counts as
                            // false.
                            for (Boolean result : results) {
                                boolean res = result != null && result;
                                if (StringUtils.equalsIgnoreCase(operator, "_AND_")) {
                                    finalCaseRes = finalCaseRes == null ? res : finalCaseRes && res;
                                } else if (StringUtils.equalsIgnoreCase(operator, "_OR_")) {
                                    finalCaseRes = finalCaseRes == null ? res : finalCaseRes || res;
                                } else if (operator == null && expressions.length == 1) {
                                    finalCaseRes = res;
                                } else {
                                    log.error("Не удалось решить выражение (ошибка обработки AND/OR) " + caseStatement);
                                }
                            }
                        } catch (NotFoundException e) {
                            break;
                        }

                        // A case whose evaluation produced no result (no expressions) is skipped,
                        // and the next case is tried.
                        if (finalCaseRes != null) {
                            if (finalCaseRes) {
                                caseResult = processValue(thenValue, expandedAxisData).toString();
                                if (caseResult.equals("_HIDE_")) {
                                    caseResult = "";
                                    isCellVisible = false;
                                }
                                targetCell.setCellValue(caseResult);
                                break;
                            } else if (!finalCaseRes && elseValue != null && i == cases.size()) {
                                caseResult = processValue(elseValue, expandedAxisData).toString();
                                if (caseResult.equals("_HIDE_")) {
                                    caseResult = "";
                                    isCellVisible = false;
                                }
                                targetCell.setCellValue(caseResult);
                                break;
                            }

                            // With an empty caseResult, mappingFromCellValue returns null, so
                            // visibility stays unchanged and the next case is tried.
                            isCellVisible = processRoleCodeCandidate(targetWorkbook, caseResult, targetCell, isCellVisible);
                        }
                    }
                    break;
                // "_FRACTION_(a,b)" is shown as three lines: numerator, a rule, and denominator.
                case FRACTION_STATEMENT:
                    String fractionResult = getFructionFromValue(cellValue, stringNotNullOrEmpty, expandedAxisData);
                    targetCell.setCellValue(fractionResult);
                    break;
                default:
                    // Title cells get their text after the loop from the expanded axis member or a
                    // period label. Hidden titles ("H_") stay empty.
                    if (mappingData != null && mappingData.isTitle()) {
                        if (!mappingData.isHidden()) {
                            axisLabelCellNumMap.put(sourceCell.getColumnIndex() + columnDeviation, (mappingData.isTransposition() ? "T_" : "") + mappingData.getFullCode());
                        }
                    } else if (mappingData == null && cellValue.contains("Z:") && cellValue.indexOf("Z:") <= 2) {
                        targetCell.setCellValue("");
                        log.error("Sheet " + targetSheet.getSheetName() + " contains unknown Z dimension code");
                    } else {
                        // Plain text is copied only on the first expanded row, so an open-axis
                        // block carries static labels once.
                        if (copyLabel) {
                            // "#name" takes the parameter value, or empty text if the parameter is
                            // unknown.
                            if (StringUtils.startsWith(cellValue, "#")) {
                                String paramValue = parameterMap.get(cellValue.substring(1));
                                cellValue = paramValue == null ? "" : paramValue;
                            } else {
                                cellValue = sourceCell.getStringCellValue();
                            }

                            if (!StringUtils.isBlank(cellValue)) {

                                // The template's rich text formatting is reapplied;
                                // transferCellFormatting does this only when the text length is
                                // unchanged.
                                XSSFRichTextString richSourceCellValue = (XSSFRichTextString) sourceCell.getRichStringCellValue();
                                XSSFRichTextString richTargetCellValue = (XSSFRichTextString) targetCell.getRichStringCellValue();

                                richTargetCellValue.setString(StringUtils.isBlank(cellValue) ? null : cellValue);

                                transferCellFormatting(richSourceCellValue, richTargetCellValue);

                                targetCell.setCellValue(richTargetCellValue);

                            }
                        }
                    }
            }

            if (isCellVisible == null) {
                log.info("error (null visibility) at cell " + targetRow.getRowNum() + "," + sourceCell.getColumnIndex());
            }

            // A visibility the services couldn't decide is logged above and then treated as
            // visible.
            isCellVisible = isCellVisible == null || isCellVisible;

            // Blank cells don't count toward hiding the row, so one visible filled cell keeps it.
            if (targetCell.getCellType() != CellType.BLANK) {
                isRowHidden = isRowHidden == null ? !isCellVisible : isRowHidden && !isCellVisible;
            }

            // Log letters: V is visible, O is hidden but filled, and B is hidden and blank.
            cellsRowProfile.append(isCellVisible ? "V" : (targetCell.getCellType() != CellType.BLANK ? "O" : "B"));
            cellsRowProfile.append(mappingType);
            cellsRowProfile.append("|");
        }

        if (isRowHidden == null) {
            isRowHidden = false;
        }

        cellsRowProfile.append(!CollectionUtils.isEmpty(currentRegionsByRowNumberMap.get(rowNumSrc)) ? " ranges detected" : "");

        // Empty expanded rows and rows whose filled cells are all hidden are dropped. Merged
        // regions spanning into this row from above are dropped with them, so they don't cover the
        // rows written next.
        if (isEmptyRow(sourceRow, targetRow, expandedAxisData, axisLabelCellNumMap, zCodexIndexes) || isRowHidden) {
            targetSheet.removeRow(targetRow);
            removeVerticalRanges(rowNumSrc, tableArgs, targetSheet);
            cellsRowProfile.append(isRowHidden ?
                    " row hidden removed" :
                    " row shown removed");
            log.debug(cellsRowProfile.toString());
            return null;
        }

        cellsRowProfile.append(isRowHidden ?
                " row hidden" :
                " row shown");

        log.info(cellsRowProfile.toString());

        // Labels and merged regions are added only for kept rows, using the same offset as the row
        // itself.
        pasteAxisLabels(targetRow, expandedAxisData, axisLabelCellNumMap);
        pasteCellRanges(rowNumSrc, tableArgs, targetSheet);

        // getLastCellNum is one past the last column, so tableArgs[1] is a column count for the
        // width loop in copyContentSheet.
        if (targetRow.getLastCellNum() > tableArgs[1]) {
            tableArgs[1] = targetRow.getLastCellNum();
        }

        targetRow.setHeight(sourceRow.getHeight());

        return targetRow;
    }

    /**
     * Applies role-code handling only when the text parses as a role-only code ("role::");
     * otherwise it returns the visibility it was given.
     */
    private boolean processRoleCodeCandidate(Workbook targetWorkbook, String caseResult, Cell targetCell, Boolean isCellVisible) {
        MappingData mappingData = mappingFromCellValue(caseResult);
        Integer mappingType = getValueMappingType(caseResult, mappingData);

        if (mappingType != null && mappingType == ROLE_CODE) {
            return processRoleCode(targetWorkbook, mappingData, caseResult, targetCell, isCellVisible);
        } else {
            return isCellVisible;
        }
    }

    /**
     * For "text_S_role" (the role code after "_S_" is what mappingFromCellValue parses): if the
     * role is hidden or has no values, the text after "_S_" is shown; otherwise the cell is
     * emptied and hidden. For "text_L_role": a hidden or empty role blanks the cell, clears its
     * borders and flags the next row for clearing; otherwise the text before "_L_" is shown. An
     * unknown role writes a marker and leaves visibility unchanged.
     */
    private Boolean processRoleCode(Workbook targetWorkbook, MappingData mappingData, String cellValue, Cell targetCell, Boolean isCellVisible) {
        XbrlReportRole role = visualControlsService.roleFromId(xbrlReport, mappingData.getRoleCode());
        if (role == null) {
            targetCell.setCellValue("***ROLE NOT FOUND=" + mappingData.getRoleCode() + "***" + cellValue);
            return isCellVisible;
        }

        if (mappingData != null && cellValue.contains("_S_")) {
            if (notVisibleRoles.contains(mappingData.getRoleCode()) || editXbrlService.valuesByRoleCount(role.getSystemId()) == 0) {
                targetCell.setCellValue(cellValue.split("_S_")[1]);
                isCellVisible = true;
            } else {
                targetCell.setCellValue("");
                isCellVisible = false;
            }
        } else {
            if (mappingData != null && cellValue.contains("_L_")) {
                if (notVisibleRoles.contains(mappingData.getRoleCode()) || editXbrlService.valuesByRoleCount(role.getSystemId()) == 0) {
                    targetCell.setCellValue("");
                    clearBordersTable(targetCell, targetWorkbook);
                    nextRowClearBorders = true;
                    isCellVisible = false;
                } else {
                    targetCell.setCellValue(cellValue.split("_L_")[0]);
                }
            }
        }
        return isCellVisible;
    }

    /**
     * Finds the template merged regions that begin above this row and cover it. Target regions
     * equal to them shifted by the row offset are removed, and the first row of each gets the
     * default height back.
     */
    private void removeVerticalRanges(int rowNumSrc, int[] tableArgs, Sheet targetSheet) {
        List<Integer> rangesToRemove = new ArrayList<>();

        currentRegionsByRowNumberMap.entrySet()
                .stream()
                .forEach(rowRange -> rowRange.getValue()
                        .stream()
                        .forEach(cellAddress -> {
                            // For example, at offset 2, a template region on rows 3–5 that covers
                            // removed row 4 matches target region 5–7, which is then dropped.
                            if (cellAddress.getLastRow() >= rowNumSrc && cellAddress.getFirstRow() < rowNumSrc) {
                                for (int i = 0; i < targetSheet.getMergedRegions().size(); i++) {
                                    if (targetSheet.getMergedRegion(i).equals(new CellRangeAddress(
                                            cellAddress.getFirstRow() + tableArgs[0], cellAddress.getLastRow() + tableArgs[0],
                                            cellAddress.getFirstColumn(), cellAddress.getLastColumn()))) {
                                        rangesToRemove.add(i);
                                    }
                                }
                            }
                        })
                );

        // Heights are reset before removal, while the indexes still point at the regions that were
        // found.
        rangesToRemove.forEach(i -> targetSheet.getRow(targetSheet.getMergedRegion(i).getFirstRow()).setHeight(targetSheet.getDefaultRowHeight()));

        targetSheet.removeMergedRegions(rangesToRemove);
    }

    /**
     * Works on a new style cloned from the cell's own, so other cells that share the style aren't
     * affected. A cell without left or right border ends the carry of the clearing to the next
     * row. While the row is flagged, its top border is removed, and its bottom border too when the
     * cell has side borders.
     */
    private void clearBordersTable(Cell targetCell, Workbook targetWorkbook) {
        CellStyle style = targetWorkbook.createCellStyle();
        style.cloneStyleFrom(targetCell.getCellStyle());

        boolean sideBorders = !targetCell.getCellStyle().getBorderLeft().equals(BorderStyle.NONE)
                || !targetCell.getCellStyle().getBorderRight().equals(BorderStyle.NONE);

        if (!sideBorders) {
            nextRowClearBorders = false;
        }
        if (rowClearBorders) {
            if (sideBorders)
                style.setBorderBottom(BorderStyle.NONE);
            style.setBorderTop(BorderStyle.NONE);
            targetCell.setCellStyle(style);
        }
    }

    /**
     * Removes all four borders, used when an "_S_" cell has neither a value nor substitute text.
     */
    private void clearBordersForcedNoConditions(Cell targetCell, Workbook targetWorkbook) {
        CellStyle style = targetWorkbook.createCellStyle();
        style.cloneStyleFrom(targetCell.getCellStyle());

        style.setBorderBottom(BorderStyle.NONE);
        style.setBorderTop(BorderStyle.NONE);
        style.setBorderLeft(BorderStyle.NONE);
        style.setBorderRight(BorderStyle.NONE);

        targetCell.setCellStyle(style);
    }

    /**
     * The role's Z axis is stored under code "1" or "1N"; if neither exists the list is empty, so
     * no Z member is forced into the lookup. Two dimensions mean the role also has a second Z
     * dimension, which fillSecondZAxis sets up.
     */
    @NotNull
    private List<AspectData> getZAxisAspectData(Sheet targetSheet, AspectData mainZDimValue, List<AspectData> secondZDimValues, MappingData mappingData, boolean cellInRange) {
        Map<String, Map<String, List<AspectData>>> roleCodes = mapping.getRolesAspectData().get(mappingData.getRoleCode());

        Map<String, List<AspectData>> zData = roleCodes.get("Z");
        List<AspectData> zAxisData = zData.containsKey("1") ?
                zData.get("1") : zData.getOrDefault("1N", Collections.emptyList());

        if (zAxisData.size() == 2) {
            fillSecondZAxis(
                    cellInRange,
                    targetSheet.getSheetName(),
                    zAxisData,
                    mainZDimValue,
                    secondZDimValues);
        }

        return zAxisData;
    }

    /**
     * Copies the code's aspect list so that findFactValueByDataList can swap dimensions without
     * changing the shared mapping lists. Horizontal expansions are appended after the base code.
     */
    @NotNull
    private List<List<AspectData>> getCheckedList(MappingData mappingData) {
        List<List<AspectData>> checkedDataList = new ArrayList<>();

        if (mappingData == null)
            return checkedDataList;

        List<AspectData> codeData = mapping.getCodesAspectData().get(mappingData.getFullCode());

        checkedDataList.add(new ArrayList<>(codeData));

        expandCellHorizontal(checkedDataList, mappingData);
        return checkedDataList;
    }

    /**
     * Resolves one side of a CASE condition, a THEN/ELSE value or a fraction part. Null, empty or
     * "_NULL_" gives "". A fact code gives its fact value (the value for the last checked list
     * wins). Any other mapping code gives "", and other text is returned as it is. A fact code
     * ending in "N" has its dimensions replaced by the current expanded row's members first.
     */
    private CharSequence processValue(String side, List<AspectData> expandedAxisData) {
        if (side == null || side.isEmpty() || StringUtils.equalsIgnoreCase(side, "_NULL_")) {
            return "";
        }

        MappingData mappingData = mappingFromCellValue(side);
        Integer mappingType = getValueMappingType(side, mappingData);
        if (mappingData != null && (mappingType == null || mappingType == FACT_CODE)) {

            if (mappingType != null && mappingType == FACT_CODE) {

                List<List<AspectData>> checkedDataList = getCheckedList(mappingData);

                String factValue = "";

                for (List<AspectData> checkedData : checkedDataList) {

                    if (side.endsWith("N") && expandedAxisData != null) {
                        checkedData.removeAll(checkedData.stream()
                                .filter(aspectData -> expandedAxisData.stream().
                                        anyMatch(expandDim -> templateService.haveSameParams(expandDim, aspectData)))
                                .collect(Collectors.toList()));
                        checkedData.addAll(expandedAxisData);
                    }

                    calculateCurrentDatesForAspectData(checkedData);

                    factValue = findFactValue(checkedData);
                    factValue = fixEnumerations(mappingData.getRoleCode(), checkedData, factValue);
                }

                return factValue;
            }

            return "";
        }

        return side;
    }

    /**
     * Applies only to expanded open-axis rows. Such a row is empty when every target cell is empty
     * or a Z label, while the template row had some text other than a recorded title code. Rows
     * not built from an open axis are never dropped here.
     */
    private boolean isEmptyRow(Row sourceRow, Row targetRow, List<AspectData> expandedAxisData, Map<Integer, String> axisLabelCellNumMap, List<Integer> zCodexIndexes) {
        return expandedAxisData != null
                &&
                IteratorUtils.toList(targetRow.cellIterator()).stream()
                        .allMatch(
                                cell -> cell.getStringCellValue().equals("") || zCodexIndexes.contains(cell.getColumnIndex())
                        )
                &&
                IteratorUtils.toList(sourceRow.cellIterator()).stream().anyMatch(
                        cell -> !cell.getStringCellValue().equals("") && !axisLabelCellNumMap.containsValue(cell.getStringCellValue().trim())
                );
    }

    /**
     * On expanded rows, each title cell shows the row's member of the hierarchy's last dimension:
     * the label for an explicit member, the raw value for a typed one. Titles with no matching
     * member stay empty. On ordinary rows only dynamic codes (with "D" in the X or Y part) get a
     * period label.
     */
    private void pasteAxisLabels(Row targetRow, List<AspectData> expandedAxisData, Map<Integer, String> axisLabelCellNumMap) {
        for (Map.Entry<Integer, String> axisLabelCellNum : axisLabelCellNumMap.entrySet()) {
            Cell labelCell = targetRow.getCell(axisLabelCellNum.getKey());

            String[] codeParts = axisLabelCellNum.getValue().split(":");

            if (expandedAxisData != null) {

                AspectData lastDim = findLastDimByAxisCode(mapping.getRolesAspectData(), codeParts, expandedAxisData);

                if (lastDim == null)
                    continue;

                String lastDimLabel = lastDim.getDimensionType() == DimensionType.EXPLICIT_MEMBER ?
                        lastDim.getLabel() : lastDim.getAspectValue();

                labelCell.setCellValue(lastDimLabel);
            } else {
                if (StringUtils.contains(codeParts[1], "D") || StringUtils.contains(codeParts[2], "D")) {
                    labelCell.setCellValue(calculateDynamicAxisValue(codeParts));
                }
            }
        }
    }

    /**
     * Checked in this order: skip marker "<->" or a column left of the range during replays, then
     * main Z code, then second Z code, then the value-based types. -1 sends the cell to the
     * default branch.
     */
    private int getMappingType(String cellValue, boolean isRangeCopying, int columnIndex, CellRangeAddress range, AspectData mainZDimValue, List<AspectData> secondZDimValues, MappingData mappingData) {
        if (cellValue.equals("<->")
                || (isRangeCopying && columnIndex < range.getFirstColumn())) {
            return SKIP;
        }

        if (mainZDimValue != null && isValidZCode(cellValue, mainZDimValue)) {
            return MAIN_Z;
        }

        if (secondZDimValues.size() > 0 && isValidZCode(cellValue, secondZDimValues.get(0))) {
            return SECOND_Z;
        }


        Integer valueMappingType = getValueMappingType(cellValue, mappingData);
        if (valueMappingType != null)
            return valueMappingType;

        return -1;
    }

    /**
     * Classifies a cell by text prefix and parsed code. CASE and FRACTION are recognised by
     * prefix. An empty X and Y with a role means ROLE_CODE. A code present in the mapping is LABEL
     * if it contains "_L_" and FACT_CODE otherwise. A header code is recognised by the value "0"
     * in the row-side part (Y normally, X when transposed).
     */
    @Nullable
    private Integer getValueMappingType(String cellValue, MappingData mappingData) {

        if (cellValue.startsWith("_CASE_")) {
            return CASE_STATEMENT;
        }

        if (cellValue.startsWith("_FRACTION_")) {
            return FRACTION_STATEMENT;
        }

        if (mappingData != null) {
            if (mappingData.getXCode().length() == 0 && mappingData.getYCode().length() == 0 && mappingData.getRoleCode().length() > 0) {
                return ROLE_CODE;
            }

            String fullCode = mappingData.getFullCode();
            if (mapping.getCodesAspectData().containsKey(fullCode)) {
                if (cellValue != null && StringUtils.containsIgnoreCase(cellValue, "_L_")) {
                    return LABEL;
                } else {
                    return FACT_CODE;
                }
            } else {
                boolean transposition = mappingData.isTransposition();
                if (headerCodeValues.containsKey(fullCode)
                        && (((!transposition && mappingData.getYCode().equals("0")) || (transposition && mappingData.getXCode().equals("0"))))) {
                    return HEADER;
                }
            }
        }
        return null;
    }

    /**
     * The first fact inside the range fills the second Z members: the main Z dimension is removed
     * from the role's Z axis, and the remaining dimension is expanded into all members in cortege
     * order. Later facts only check that they use the same second Z dimension, and mismatches are
     * just logged.
     */
    private void fillSecondZAxis(boolean cellInRange, String sheetName, List<AspectData> zAxisData, AspectData mainZDimValue, List<AspectData> secondZDimValues) {
        if (!cellInRange) {
            log.error("Sheet " + sheetName + " contains mapping code outside of preset range");
        } else {
            if (secondZDimValues.size() == 0) {
                if (templateService.isBelong(zAxisData, mainZDimValue, false)) {
                    List<AspectData> secondZDim = new ArrayList<>(zAxisData);
                    secondZDim.removeIf(dim -> templateService.haveSameParams(dim, mainZDimValue));
                    List<List<AspectData>> expandedSecondZDim
                            = templateService.buildZAxisDataCortege(templateService.fillDimensionValues(secondZDim));
                    expandedSecondZDim.forEach(axisElement -> secondZDimValues.add(axisElement.get(0)));
                } else {
                    log.error("Sheet " + sheetName + " contains mapping codes with many Z dims, but without main Z dim");
                }
            } else {
                if (!templateService.isBelong(zAxisData, secondZDimValues.get(0), false)) {
                    log.error("Sheet " + sheetName + " contains mapping codes with different second Z dimension");
                }
            }
        }
    }

    /**
     * Adds one checked list per member when the code's column-side axis (X normally, Y when
     * transposed) is open. Combinations lacking the axis's last dimension are dropped. Each list
     * is the code's aspects with dimensions replaced by the member's values. For example, an open
     * column with three members turns one cell into four checked lists, base code included.
     */
    private void expandCellHorizontal(List<List<AspectData>> checkedDataList, MappingData mappingData) {

        Map<String, Map<String, List<AspectData>>> roleCodes = mapping.getRolesAspectData().get(mappingData.getRoleCode());

        List<AspectData> codeData = mapping.getCodesAspectData().get(mappingData.getFullCode());

        if (!mappingData.isTransposition() && mappingData.getXCode().contains("N") || mappingData.isTransposition() && mappingData.getYCode().contains("N")) {

            List<AspectData> data = !mappingData.isTransposition()
                    ? roleCodes.get("X").get(mappingData.getXCode())
                    : roleCodes.get("Y").get(mappingData.getYCode());

            List<List<AspectData>> expandedColumnAxisData = templateService.expandOpenAxis(data, mappingData.getRoleCode(), false);

            expandedColumnAxisData.removeIf(axis -> !templateService.isBelong(axis, data.get(data.size() - 1), false));

            for (List<AspectData> expandedXAxis : expandedColumnAxisData) {
                List<AspectData> xAxisData = new ArrayList<>(codeData);
                xAxisData.removeAll(xAxisData.stream()
                        .filter(aspectData -> expandedXAxis.stream().
                                anyMatch(expandDim -> templateService.haveSameParams(expandDim, aspectData)))
                        .collect(Collectors.toList()));
                xAxisData.addAll(expandedXAxis);
                checkedDataList.add(xAxisData);
            }
        }
    }

    /**
     * Replaces dimensions of the checked aspects with the row's expanded members. A role without a
     * Z axis is looked up directly. Otherwise the lookup happens only when the main Z member
     * belongs to the role's Z axis, with the second Z member also substituted inside the range; if
     * not, the result is "".
     */
    private String findFactValueByDataList(boolean codeInRangeIncludeSecondZ, List<AspectData> checkedData, List<AspectData> expandedAxisData, List<AspectData> zAxisData, AspectData mainZDimValue, List<AspectData> secondZDimValues) {
        String factValue = "";
        if (expandedAxisData != null) {
            checkedData.removeAll(checkedData.stream()
                    .filter(aspectData -> expandedAxisData.stream().
                            anyMatch(expandDim -> templateService.haveSameParams(expandDim, aspectData)))
                    .collect(Collectors.toList()));
            checkedData.addAll(expandedAxisData);
        }

        if (zAxisData.size() == 0) {
            calculateCurrentDatesForAspectData(checkedData);
            factValue = findFactValue(checkedData);

        } else {
            if (templateService.isBelong(zAxisData, mainZDimValue, false)) {
                checkedData.removeAll(checkedData.stream().filter(aspectData -> templateService.haveSameParams(mainZDimValue, aspectData)).collect(Collectors.toList()));
                checkedData.add(mainZDimValue);
                if (codeInRangeIncludeSecondZ) {
                    checkedData.removeAll(checkedData.stream().filter(aspectData -> templateService.haveSameParams(secondZDimValues.get(0), aspectData)).collect(Collectors.toList()));
                    checkedData.add(secondZDimValues.get(0));
                }

                calculateCurrentDatesForAspectData(checkedData);
                factValue = findFactValue(checkedData);
            }
        }

        return factValue;
    }

    /**
     * For a concept with enumerations in this role, a stored member is replaced by the item's
     * documentation, or its label when the documentation is empty. Any other value is returned
     * unchanged.
     */
    private String fixEnumerations(String roleCode, List<AspectData> checkedData, String factValue) {
        Map<String, List<EnumerateItem>> enumerations = enumerationsMap.get(roleCode);

        AspectData concept = new AspectCellData(checkedData).getConcept();

        if (concept != null) {
            String conceptStr = concept.getAspectValue();

            if (enumerations != null && enumerations.containsKey(conceptStr)) {
                Optional<EnumerateItem> item = XslxSheet.getEnumeratedFactValueByMember(enumerations, factValue, conceptStr);
                if (item.isPresent()) {
                    factValue = StringUtils.isEmpty(item.get().getDocumentation()) ?
                            item.get().getLabel() :
                            item.get().getDocumentation();
                }
            }
        }
        return factValue;
    }

    /**
     * Recreates the template's merged regions that start at this row, shifted by the current
     * offset and keeping their height. For example, a template region on rows 5–6, columns 0–2, at
     * offset 3 becomes rows 8–9. A region that overlaps an existing one is skipped and logged.
     */
    private void pasteCellRanges(int rowNumSrc, int[] tableArgs, Sheet targetSheet) {
        List<CellRangeAddress> cellRangeAddresses = currentRegionsByRowNumberMap.get(rowNumSrc);

        if (CollectionUtils.isEmpty(cellRangeAddresses)) {
            return;
        }

        cellRangeAddresses.forEach(cellRangeAddress -> {
            try {
                int firstRow = cellRangeAddress.getFirstRow();
                int lastRow = cellRangeAddress.getLastRow();

                CellRangeAddress createdCellRangeAddress = new CellRangeAddress(
                        rowNumSrc + tableArgs[0],
                        rowNumSrc + tableArgs[0] + (lastRow - firstRow),
                        cellRangeAddress.getFirstColumn(),
                        cellRangeAddress.getLastColumn()
                );

                targetSheet.addMergedRegion(createdCellRangeAddress);

            } catch (IllegalStateException ex) {
                log.error("Merged region exist or intersect");
            }
        });
    }

    /**
     * Parses a title code such as "T_role:x:y". Transposed codes look up the X hierarchy by the
     * second part, others the Y hierarchy by the third. It returns the expanded member with the
     * same type and aspect as that hierarchy's last dimension. A hidden code returns an empty
     * AspectData, and a malformed or unknown code returns null.
     */
    private AspectData findLastDimByAxisCode(Map<String, Map<String, Map<String, List<AspectData>>>> rolesAspectData, String[] codeParts, List<AspectData> expandedAxisData) {
        if (CollectionUtils.isEmpty(rolesAspectData) || codeParts == null || codeParts.length != 3) {
            return null;
        }

        if (codeParts[0].contains("H_")) {
            return new AspectData();
        }

        boolean transposition = StringUtils.contains(codeParts[0], "T_");

        String axisCode;
        String axis;

        if (transposition) {
            codeParts[0] = StringUtils.replaceFirst(codeParts[0], "T_", "");
            axisCode = codeParts[1];
            axis = "X";
        } else {
            axisCode = codeParts[2];
            axis = "Y";
        }

        // The title prefix is stripped after "T_", so the remaining text is the role code used as
        // the map key.
        codeParts[0] = StringUtils.replaceFirst(codeParts[0], "C_", "");

        Map<String, Map<String, List<AspectData>>> roleAxisMap = rolesAspectData.get(codeParts[0]);
        if (CollectionUtils.isEmpty(roleAxisMap)) {
            return null;
        }

        Map<String, List<AspectData>> roleAxisCodeMap = roleAxisMap.get(axis);
        if (CollectionUtils.isEmpty(roleAxisCodeMap)) {
            return null;
        }

        List<AspectData> aspectData = roleAxisCodeMap.get(axisCode);
        if (CollectionUtils.isEmpty(aspectData)) {
            return null;
        }

        AspectData lastDimension = AspectCellData.getLastDimensionByStream(aspectData.stream());

        Optional<AspectData> any = expandedAxisData.stream()
                .filter(expandedAspectData -> expandedAspectData.getType() == lastDimension.getType()
                        &&
                        StringUtils.equals(expandedAspectData.getAspect(), lastDimension.getAspect())
                )
                .findAny();

        return any.orElse(null);
    }

    /**
     * Builds a label from the period parameters of a code's X and Y aspects after resolving their
     * formulas to dates. The first two characters of the role part are dropped before the role
     * lookup.
     */
    private String calculateDynamicAxisValue(String[] codeParts) {
        Map<String, Map<String, List<AspectData>>> roleAspectData = mapping.getRolesAspectData().get(codeParts[0].substring(2));
        List<AspectData> codeData = new ArrayList<>();
        List<AspectData> xAspectData = roleAspectData.get("X").get(codeParts[1]);
        if (!CollectionUtils.isEmpty(xAspectData)) {
            codeData.addAll(xAspectData);
        }
        List<AspectData> yAspectData = roleAspectData.get("Y").get(codeParts[2]);
        if (!CollectionUtils.isEmpty(yAspectData)) {
            codeData.addAll(yAspectData);
        }
        calculateCurrentDatesForAspectData(codeData);
        return LabelUtils.calcLabel(codeData.stream()
                .filter(aspectData -> aspectData.getType() == AspectType.PARAMS_PERIOD)
                .collect(Collectors.toList()), null);
    }

    /**
     * A Z code is any text ending in "Z:" followed by the dimension's aspect, so a prefix such as
     * "M_" is still recognised.
     */
    private boolean isValidZCode(String string, AspectData zDimData) {
        return string.endsWith("Z:" + zDimData.getAspect());
    }

    /**
     * Parses every template cell of the row into MappingData keyed by column. Cells that are not
     * codes are left out. Every cell is first switched to string type, which also changes the
     * template cells.
     */
    private Map<Integer, MappingData> fillRowMappingData(Row row) {

        Map<Integer, MappingData> mappingDataMap = new HashMap<>();

        List<Cell> cells = IteratorUtils.toList(row.cellIterator());

        cells.forEach(cell -> cell.setCellType(CellType.STRING));

        for (Cell cell : cells) {
            if (cell != null) {
                String cellValue = cell.getStringCellValue().trim();

                MappingData mappingData = mappingFromCellValue(cellValue);

                if (mappingData != null) {
                    mappingDataMap.put(cell.getColumnIndex(), mappingData);
                }
            }
        }

        return mappingDataMap;
    }

    /**
     * Grammar: either "text_L_code", or "code(member)" with an optional "_S_substitute" suffix.
     * The code must be exactly "role:x:y" with a known role; empty parts are kept, so "role::" is
     * a role-only code. Role prefixes are stripped in the order C_ (title), T_ (transposed), H_
     * (hidden). For example, "C_T_R1:2N:3" is a transposed title for role R1, X "2N", Y "3".
     */
    private MappingData mappingFromCellValue(String cellValue){
        if (cellValue == null || cellValue.isEmpty()){
            return null;
        }

        MappingData mappingData = new MappingData();


        if (cellValue.startsWith("_CASE_")) {
            return null;
        }

        if (cellValue.startsWith("_FRACTION_")) {
            return null;
        }

        if (cellValue.contains("_L_")) {
            cellValue = cellValue.split("_L_")[1];
        } else {
            int startMem = cellValue.indexOf("(");
            int endMem = cellValue.indexOf(")");

            // Only the first pair of parentheses is read, and everything from "(" on is dropped
            // from the code.
            if (startMem != -1 && endMem != -1 && startMem < endMem) {
                mappingData.setSpecifiedMem(cellValue.substring(cellValue.indexOf("(") + 1, cellValue.indexOf(")")));
                cellValue = cellValue.substring(0, cellValue.indexOf("("));
            }

            if (cellValue.contains("_S_")) {
                cellValue = cellValue.split("_S_")[0];
            }
        }

        String[] codeParts = cellValue.split(":", -1);

        if (codeParts.length != 3) {
            return null;
        }

        if (codeParts[0].startsWith("C_")) {
            codeParts[0] = codeParts[0].replaceFirst("C_", "");
            mappingData.setTitle(true);
        }

        if (codeParts[0].startsWith("T_")) {
            codeParts[0] = codeParts[0].replaceFirst("T_", "");
            mappingData.setTransposition(true);
        }

        if (codeParts[0].startsWith("H_")) { // hidden label not need to show
            codeParts[0] = codeParts[0].replaceFirst("H_", "");
            mappingData.setHidden(true);
        }

        if (mapping.getRolesAspectData().keySet().contains(codeParts[0])) {
            mappingData.setRoleCode(codeParts[0]);
            mappingData.setXCode(codeParts[1]);
            mappingData.setYCode(codeParts[2]);
        } else {
            return null;
        }

        return mappingData;
    }

    /**
     * Returns the open hierarchy's aspects when the row is an open-axis row, else null. All codes
     * must agree on transposition. Data cells must share one open ("N") hierarchy code. If the row
     * has only title cells, the deepest title (most "-" parts, ties going to the later cell)
     * defines the hierarchy, and every title must lie on it.
     */
    private List<AspectData> axisDataFromOpenAxisRow(Row row, Map<Integer, MappingData> mappingDataMap, AspectData mainZDimValue, List<AspectData> secondZDimValues) {

        if (mappingDataMap.size() == 0) {
            return null;
        }

        // Only columns between the first and last mapped cell are scanned.
        int startIndex = mappingDataMap.keySet().stream().min(Integer::compareTo).orElse(0);
        int endIndex = mappingDataMap.keySet().stream().max(Integer::compareTo).orElse(0);

        int columnIndex = startIndex;

        boolean transposition = false;

        if (mappingDataMap.values().stream().anyMatch(MappingData::isTransposition)) {
            if (!mappingDataMap.values().stream().allMatch(MappingData::isTransposition)) {
                return null;
            } else {
                transposition = true;
            }
        }

        String hierarchyEndCode = null;
        List<AspectData> hierarchyEndCodeData = null;
        List<Cell> titleCells = new ArrayList<>();

        for (int i = startIndex; i <= endIndex; i++) {
            Cell currentCell = row.getCell(i);
            if (currentCell == null) {
                columnIndex++;
            } else {
                String cellValue = currentCell.getStringCellValue().trim();

                // Blanks, skip markers and Z codes are passed over without breaking the run.
                if (cellValue.equals("<->") || cellValue.equals("")
                        || (mainZDimValue != null && isValidZCode(cellValue, mainZDimValue))
                        || (secondZDimValues.size() > 0 && isValidZCode(cellValue, secondZDimValues.get(0)))) {
                    columnIndex++;
                    continue;
                }

                MappingData mappingData = mappingDataMap.get(currentCell.getColumnIndex());

                Integer mappingType = getValueMappingType(cellValue, mappingData);

                // columnIndex moves only for cells that are counted or passed over. A cell skipped
                // here stops it, so every later cell fails the column check and is ignored: only
                // the contiguous run from the first mapped column decides the row.
                if (mappingData == null || (mappingType != null && mappingType != FACT_CODE) || currentCell.getColumnIndex() != columnIndex) {
                    continue;
                }

                if (mappingData.isTitle()) {
                    titleCells.add(currentCell);
                    columnIndex++;
                } else {
                    String hierarchyCode = transposition ? mappingData.getXCode() : mappingData.getYCode();

                    // A data cell on a closed hierarchy means the row isn't an open-axis row.
                    if (!hierarchyCode.contains("N")) {
                        return null; // current cell is not open
                    }

                    Map<String, Map<String, List<AspectData>>> roleAspectData = mapping.getRolesAspectData().get(mappingData.getRoleCode());
                    List<AspectData> hierarchyCodeData = transposition ?
                            roleAspectData.get("X").get(mappingData.getXCode())
                            : roleAspectData.get("Y").get(mappingData.getYCode());

                    if (hierarchyEndCodeData == null) {
                        hierarchyEndCode = hierarchyCode;
                        hierarchyEndCodeData = hierarchyCodeData;
                        columnIndex++;
                    } else {
                        if (hierarchyCode.equals(hierarchyEndCode)
                                && hierarchyEndCodeData.size() == hierarchyCodeData.size()
                                && templateService.isBelong(hierarchyEndCodeData, hierarchyCodeData, false)) {
                            columnIndex++;
                        } else {
                            return null; // not same open hierarchies in row - multiple open axis
                        }
                    }
                }
            }
        }

        // With no data cells, the deepest title picks the hierarchy. For example, "1-2-3" has
        // depth 3 and wins over "1-2".
        if (hierarchyEndCode == null || hierarchyEndCodeData == null) {
            if (titleCells.size() == 0) {
                return null;
            }

            int codeDepth = -1;
            String roleCode = null;

            for (Cell titleCell : titleCells) {
                MappingData mappingData = mappingDataMap.get(titleCell.getColumnIndex());
                String hierarchyCode = transposition ? mappingData.getXCode() : mappingData.getYCode();
                int currentCodeDepth = hierarchyCode.split("-").length;

                if (currentCodeDepth >= codeDepth) {
                    codeDepth = currentCodeDepth;
                    hierarchyEndCode = hierarchyCode;
                    roleCode = mappingData.getRoleCode();
                }
            }

            if (hierarchyEndCode == null || roleCode == null) {
                return null;
            }

            Map<String, Map<String, List<AspectData>>> roleAspectData = mapping.getRolesAspectData().get(roleCode);
            hierarchyEndCodeData = transposition ? roleAspectData.get("X").get(hierarchyEndCode) : roleAspectData.get("Y").get(hierarchyEndCode);

            if (hierarchyEndCodeData == null) {
                return null; // role hierarchy code does not exist
            }
        }

        // Every title must name part of the chosen hierarchy, both as text and by its aspect data;
        // otherwise the row is treated as an ordinary row.
        for (Cell titleCell : titleCells) {
            MappingData mappingData = mappingDataMap.get(titleCell.getColumnIndex());
            Map<String, Map<String, List<AspectData>>> roleAspectData = mapping.getRolesAspectData().get(mappingData.getRoleCode());
            String hierarchyCode = transposition ? mappingData.getXCode() : mappingData.getYCode();
            List<AspectData> hierarchyCodeData = transposition ? roleAspectData.get("X").get(hierarchyCode) : roleAspectData.get("Y").get(hierarchyCode);

            if (!(hierarchyEndCode.contains(hierarchyCode) && templateService.isBelong(hierarchyEndCodeData, hierarchyCodeData, false))) {
                return null;
            }
        }

        return hierarchyEndCodeData;
    }

    /**
     * Overwrites the value of each period parameter whose formula has a resolved date, in place on
     * the given objects. Parameters with blank or unknown formulas keep their value.
     */
    private void calculateCurrentDatesForAspectData(List<AspectData> aspectDataList) {
        if (CollectionUtils.isEmpty(aspectDataList)) {
            return;
        }

        for (AspectData aspectData : aspectDataList) {
            if (aspectData != null && aspectData.getType() == AspectType.PARAMS_PERIOD) {
                String periodFormula = aspectData.getPeriodFormula();
                if (StringUtils.isBlank(periodFormula))
                    continue;

                Date date = periodParameterFormulaValueMap.get(periodFormula);
                if (date != null)
                    aspectData.setAspectValue(PeriodDates.formatDate(date));
            }
        }
    }

    /**
     * Finds the context matching the aspects, using a new 100-entry cache per call, then reads the
     * concept's value in it. No value gives "". Date concepts are shown as dd.MM.yyyy.
     */
    private String findFactValue(List<AspectData> codeAspectData) {
        AspectCellData aspectCellData = new AspectCellData(codeAspectData);
        String contextId = editXbrlService.findContext(xbrlReport, aspectCellData, defaultDimensions, new LruCache<>(100), true);
        AspectData concept = aspectCellData.getConcept();
        XbrlValue xbrlValue = editXbrlService.findValue(concept.getAspectValue(), xbrlReport, contextId);
        String val = "";

        if (xbrlValue != null) {
            val = xbrlValue.getValue();
            if (concept.getXsdType().equalsIgnoreCase("date")) {
                val = convertDateFormat(xbrlValue.getValue());
            }
        }
        return val;
    }

    /**
     * For example, "2020-03-31" becomes "31.03.2020". A value that can't be parsed is returned as
     * it is.
     */
    private String convertDateFormat(String value) {
        try {
            SimpleDateFormat fmtFrom = new SimpleDateFormat("yyyy-MM-dd");
            SimpleDateFormat fmtTo = new SimpleDateFormat("dd.MM.yyyy");
            return fmtTo.format(fmtFrom.parse(value));
        } catch (Exception e) {
            return value;
        }
    }

    /**
     * Progress counts finished combinations plus the fraction of sheets done in the current one.
     * For example, with 4 combinations and 5 template sheets, sheet 3 of combination 2 gives (1 +
     * 3/5) / 4 = 0.4.
     */
    private void sendNotificationEvent(String title, int currentStage, int sheetNumber) {
        int totalStages = mainZDimValues.size();

        NotificationEvent notificationEvent = new NotificationEvent();
        notificationEvent.setTitle(title);
        notificationEvent.setTotalNumberOfStages(totalStages);
        notificationEvent.setCurrentStage(currentStage);

        float progress;

        if (sheetNumber <= numberOfAxisSheets) {
            progress = ((float) (currentStage - 1) + (float) sheetNumber / numberOfAxisSheets) / totalStages;
        } else {
            progress = currentStage / totalStages;
        }

        notificationEvent.setProgress(progress);

        notificationEventConsumer.accept(notificationEvent);
    }

    /**
     * Returns a rule of box-drawing horizontal lines (U+2500) as long as the longer of the two
     * texts. For example, "150" over "7" gives three line characters.
     */
    private String addFractionalLine(String numerator, String denominator) {
        String fractionalLine = "";

        if (numerator.length() > denominator.length()) {
            for (int i = 0; i < numerator.length(); i++) {
                fractionalLine += (new String(Character.toChars(0x2500)));
            }
        } else {
            for (int i = 0; i < denominator.length(); i++) {
                fractionalLine += (new String(Character.toChars(0x2500)));
            }
        }

        return fractionalLine;
    }

    /**
     * Parses "_FRACTION_(a,b)": the text is split on the marker, then on parentheses and commas.
     * Only the last fragment's parts are kept, and there must be exactly two. Each part is
     * resolved through processValue. For example, facts 150 and 7 give "150", a three-character
     * rule and "7" on separate lines. Bad syntax returns null.
     */
    private String getFructionFromValue(String cellValue, Predicate<String> stringNotNullOrEmpty, List<AspectData> expandedAxisData) {
        String fractionResult = "";

        List<String> fraction = Arrays.stream(cellValue.split("_FRACTION_"))
                .filter(stringNotNullOrEmpty).collect(Collectors.toList());

        List<String> fractionElements = new ArrayList<>();
        for (String parameter : fraction) {
            fractionElements = Arrays.stream(parameter.split("[\\(\\)\\,]")).filter(stringNotNullOrEmpty).collect(Collectors.toList());
        }

        if (fractionElements.size() != 2) {
            log.error("Неверная запись для отображения дроби" + cellValue);
            return null;
        }

        String Chislitel = processValue(fractionElements.get(0), expandedAxisData).toString();
        String Znamenatel = processValue(fractionElements.get(1), expandedAxisData).toString();

        fractionResult = Chislitel + System.lineSeparator() +
                addFractionalLine(Chislitel, Znamenatel) + System.lineSeparator() +
                Znamenatel;

        return fractionResult;
    }
}
