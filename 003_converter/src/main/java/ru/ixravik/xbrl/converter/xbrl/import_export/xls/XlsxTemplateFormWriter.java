/*
 * Builds an Excel form from an XLSX template and fills it with fact values from an XBRL report,
 * doing all the work while the object is constructed. export loads the template and copies its
 * cell styles into the output workbook. For each main Z-axis value it then walks the template
 * sheets, except hidden ones and one with a fixed name, and writes one output sheet per template
 * sheet, either into a single file or into one file per Z value. copyContentSheet drives the row
 * copy: fillRowMappingData parses the mapping codes in cells, isValidOpenAxisRow and
 * TemplateService expand open-axis rows into several rows, expandCellHorizontal expands open
 * columns into several cells, and findFactValue looks each fact up through EditXbrlService. Row
 * and column shifts caused by these expansions, and by a range repeated per second-Z value, are
 * carried in the shared tableArgs array, and merged regions are re-added at the shifted rows.
 */
package ru.ixravik.xbrl.converter.xbrl.import_export.xls;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.collections4.IteratorUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellRangeAddressBase;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

import ru.ixravik.xbrl.converter.exception.FileAlreadyExistsException;
import ru.ixravik.xbrl.converter.exception.RewritableFileOpenException;
import ru.ixravik.xbrl.converter.exception.WriteFileException;
import ru.ixravik.xbrl.converter.model.MappingData;
import ru.ixravik.xbrl.converter.model.TemplateMapping;
import ru.ixravik.xbrl.converter.model.XbrlReport;
import ru.ixravik.xbrl.converter.model.event.NotificationEvent;
import ru.ixravik.xbrl.converter.model.tableLinkBase.EnumerateItem;
import ru.ixravik.xbrl.converter.model.xbrl_content.XbrlValue;
import ru.ixravik.xbrl.converter.model_main.Template;
import ru.ixravik.xbrl.converter.service.TemplateService;
import ru.ixravik.xbrl.converter.service.import_export.EditXbrlService;
import ru.ixravik.xbrl.converter.service.import_export.PeriodDates;
import ru.ixravik.xbrl.converter.utils.FileUtils;
import ru.ixravik.xbrl.converter.utils.LabelUtils;
import ru.ixravik.xbrl.converter.utils.LruCache;
import ru.ixravik.xbrl.converter.xbrl.import_export.edit.AspectCellData;
import ru.ixravik.xbrl.converter.xbrl.import_export.edit.AspectData;
import ru.ixravik.xbrl.converter.xbrl.import_export.enums.AspectType;
import ru.ixravik.xbrl.converter.xbrl.import_export.enums.DimensionType;

@Transactional(value = "cacheTransactionManager", readOnly = true)
public class XlsxTemplateFormWriter {
    private static final Logger log = LoggerFactory.getLogger(XlsxTemplateFormWriter.class);
    /**
     * Sheet count of the template, set in export and used as the denominator of per-sheet
     * progress; it is static, so one value is shared by every instance and the latest export to
     * load a template overwrites it.
     */
    private static int numberOfAxisSheets = 0;

    /**
     * Cell kinds returned by getMappingType and switched on in fillRowContent; any other cell gets
     * -1 and falls into the default branch. SKIP blanks the cell, MAIN_Z and SECOND_Z write a Z
     * member, FACT_CODE writes fact values and HEADER writes header values.
     */
    private static final int SKIP = 1;
    private static final int MAIN_Z = 2;
    private static final int SECOND_Z = 3;
    private static final int FACT_CODE = 4;
    private static final int HEADER = 5;

    /**
     * Template workbook content, read once when export opens it.
     */
    private final InputStream source;
    /**
     * Output directory; file names are joined to it with the platform separator, and its length
     * limits the file name length when multipleFiles is set.
     */
    private final String destPath;
    /**
     * When true, each main Z value is written to its own file; when false, all of them go as
     * further sheets into one file.
     */
    private final boolean multipleFiles;
    /**
     * One entry per main Z combination; each drives a full pass over the template sheets, and only
     * the first AspectData of an entry is used as the main Z value, or null when the entry is
     * empty.
     */
    private final List<List<AspectData>> mainZDimValues;
    /**
     * Put into the output file name after the base name of the template entry point.
     */
    private final String ogrn;
    private final Template template;
    private final TemplateMapping mapping;
    private final EditXbrlService editXbrlService;
    private final XbrlReport xbrlReport;
    private final TemplateService templateService;
    /**
     * Maps a period formula to its date; calculateCurrentDatesForAspectData uses it to set the
     * values of period-parameter aspects before lookups and labels.
     */
    private final Map<String, Date> periodParameterFormulaValueMap;
    /**
     * Role code, then concept, then enumeration items; used to turn an enumerated fact value into
     * its label.
     */
    private final Map<String, Map<String, List<EnumerateItem>>> enumerationsMap;
    /**
     * Full mapping code to the values written by a HEADER cell, one output cell per value.
     */
    private final Map<String, List<String>> headerCodeValues;
    /**
     * Receives every progress event built by sendNotificationEvent.
     */
    private final Consumer<NotificationEvent> notificationEventConsumer;
    /**
     * Passed to FileUtils.checkFileWritable for each output file before it is opened.
     */
    private final boolean allowOverwriteFile;
    /**
     * Parameter name to date, filled by prepare; a template label "#name" is replaced by the
     * formatted date stored under name.
     */
    private Map<String, Date> periodParameterMap = new HashMap<>();
    /**
     * Default dimensions filled by prepare and passed to every context search in findFactValue.
     */
    private Map<String, String> defaultDimensions = new HashMap<>();
    /**
     * Merged regions of the template sheet being copied, keyed by their first row; export replaces
     * the map before each sheet and pasteCellRanges reads it.
     */
    private Map<Integer, List<CellRangeAddress>> currentRegionsByRowNumberMap = new HashMap<>();


    /**
     * Stores the inputs and then does all the work: prepare loads the lookup maps and export
     * writes the output files. The object is finished once construction returns, and any I/O
     * failure or file check failure propagates out of the constructor.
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
            XbrlReport xbrlReport, TemplateService templateService,
            Map<String, Date> periodParameterFormulaValueMap, Map<String, Map<String, List<EnumerateItem>>> enumerationsMap,
            Map<String, List<String>> headerCodeValues, Consumer<NotificationEvent> notificationEventConsumer, boolean allowOverwriteFile) throws IOException, FileAlreadyExistsException, WriteFileException, RewritableFileOpenException {
        this.source = source;
        this.destPath = destPath;
        this.multipleFiles = multipleFiles;
        this.mainZDimValues = mainZDimValues;
        this.ogrn = ogrn;
        this.template = template;
        this.mapping = mapping;
        this.editXbrlService = editXbrlService;
        this.xbrlReport = xbrlReport;
        this.templateService = templateService;
        this.periodParameterFormulaValueMap = periodParameterFormulaValueMap;
        this.enumerationsMap = enumerationsMap;
        this.headerCodeValues = headerCodeValues;
        this.notificationEventConsumer = notificationEventConsumer;
        this.allowOverwriteFile = allowOverwriteFile;
        // prepare must run first, because export reads defaultDimensions and periodParameterMap
        // through findFactValue and fillRowContent.
        prepare();
        export();
    }

    /**
     * Loads the default dimensions and the period parameter dates once; they replace the empty
     * maps set by the field initialisers.
     */
    private void prepare() {
        this.defaultDimensions = editXbrlService.getDimensionsDefault();
        this.periodParameterMap = templateService.prepareParameterPeriodMap();
    }

    /**
     * The base name is Form_, then the base name of the entry point, ogrn and today's date in ISO
     * yyyy-MM-dd form. In single-file mode the file is checked and opened before the template is
     * read, so a destination that cannot be written fails before any work is done. A
     * FileNotFoundException from opening the stream is turned into RewritableFileOpenException.
     */
    private void export() throws IOException, FileAlreadyExistsException, WriteFileException, RewritableFileOpenException {
        String baseFilename = "Form_" + FilenameUtils.getBaseName(template.getEntryPoint()) + "_" + ogrn + "_" + LocalDate.now().toString();
        Workbook formWorkbook = new XSSFWorkbook();
        String exportFileAbsolutePath = destPath + File.separator + baseFilename + ".xlsx";
        FileOutputStream out = null;
        if (!multipleFiles) {
            FileUtils.checkFileWritable(exportFileAbsolutePath, allowOverwriteFile);
            try {
                out = new FileOutputStream(exportFileAbsolutePath);
            } catch (FileNotFoundException e) {
                throw new RewritableFileOpenException();
            }
        }
        // Declared outside the try so the finally block can close the template workbook if it was
        // opened.
        Workbook templateWorkbook = null;
        try {
        templateWorkbook = new XSSFWorkbook(source);
        // Must be set before the first notification, which divides by it.
        numberOfAxisSheets = templateWorkbook.getNumberOfSheets();
        int axisNumber = 0;
        // Styles are copied before any cell is written, because fillRowContent picks each target
        // style by the index of the source style.
        transferWorkbookStyles(templateWorkbook, formWorkbook);
        // Counts how often each truncated file name has been produced, so that repeats get a _n
        // suffix.
        Map<String, Long> usedFilename = new HashMap<>();
        // The existence-context cache and the closed-member cache are reset here and cleared again
        // in finally, so they live only for this export.
        editXbrlService.initExistenceContextCache();
        templateService.clearClosedMemberCache();

        for(List<AspectData> mainZDimValue : mainZDimValues) {
            int sheetNumber = 0;
            // axisNumber is incremented inside the message, so stages count from 1; sheetNumber 0
            // puts the progress at the start of this stage.
            sendNotificationEvent("Обработка Z осей: " + ++axisNumber + " из " + mainZDimValues.size(), axisNumber, sheetNumber);
            // The Z label has the characters that Windows forbids in file names removed; it is
            // used in both file and sheet names.
            String zAxisTitle = LabelUtils.calcLabel(mainZDimValue, null).replaceAll("[\\\\/:*?\"<>|]", "");
            if(multipleFiles) {
                // Each file gets a fresh workbook, so the styles are copied again to keep the
                // indexes aligned.
                formWorkbook = new XSSFWorkbook();
                transferWorkbookStyles(templateWorkbook, formWorkbook);
                String filename = baseFilename + "_" + zAxisTitle;
                // Longest allowed file name without extension: 218 minus the length of the
                // directory plus separator, minus 5 for ".xlsx". For example, a 20-character
                // directory gives 218 - 21 - 5 = 192. If the directory alone leaves no room, the
                // name is kept whole and only a warning is logged.
                int maxFilenameLength = 218 - StringUtils.length(destPath + File.separator) - 5;
                if(maxFilenameLength > 0) {
                    if(filename.length() > maxFilenameLength){
                        filename = filename.substring(0, maxFilenameLength);
                    }
                } else {
                    log.warn("Path to {} more than 218 characters - not supported Excel", filename);
                }
                // A name already produced gets the suffix _1, _2 and so on, counted by the
                // unsuffixed name. If name plus suffix would exceed the limit, the name is cut so
                // the total equals the limit. For example, with limit 192, a 192-character name
                // and suffix _1 give netLength 194, so the name is cut to 190 and is 192 long with
                // the suffix.
                Long number = usedFilename.computeIfAbsent(filename, k -> 0L);
                usedFilename.put(filename, number + 1);
                if(number > 0L) {
                    String countPrefix = "_" + number;
                    int netLength = filename.length() + countPrefix.length();
                    if(netLength > maxFilenameLength && maxFilenameLength > countPrefix.length()) {
                        filename = filename.substring(0, filename.length() - netLength + maxFilenameLength);
                    }
                    filename = filename + countPrefix;
                }
                // Each per-Z file is checked and opened only now, once its name is known.
                FileUtils.checkFileWritable(destPath + File.separator + filename + ".xlsx", allowOverwriteFile);
                try {
                    out = new FileOutputStream(destPath + File.separator + filename + ".xlsx");
                } catch (FileNotFoundException e) {
                    throw new RewritableFileOpenException();
                }
            }

            // Sheets are visited in template order; sheetNumber counts hidden sheets too, so the
            // progress steps line up with numberOfAxisSheets.
            Iterator<Sheet> sheetIterator = templateWorkbook.sheetIterator();
            while(sheetIterator.hasNext()){
                Sheet sheet = sheetIterator.next();
                sendNotificationEvent("Обработка Z осей: " + axisNumber + " из " + mainZDimValues.size() + ", лист " + ++sheetNumber, axisNumber, sheetNumber);
                int sheetIndex = templateWorkbook.getSheetIndex(sheet);
                // Hidden sheets, very hidden sheets and the sheet with this fixed name produce no
                // output sheet.
                if(!templateWorkbook.isSheetHidden(sheetIndex) && !templateWorkbook.isSheetVeryHidden(sheetIndex)
                        && !StringUtils.equals(sheet.getSheetName(), "Глобальные параметры")) {
                    // Regions are grouped by first row so that pasteCellRanges can re-add each one
                    // when its first row is written.
                    currentRegionsByRowNumberMap = sheet.getMergedRegions().stream()
                            .collect(Collectors.groupingBy(CellRangeAddressBase::getFirstRow));
                    // An empty Z entry passes null as the main Z value, so no cell is classed as
                    // MAIN_Z on that pass.
                    writeFormSheet(formWorkbook, sheet, mainZDimValue.size() > 0 ? mainZDimValue.get(0) : null, zAxisTitle);
                }

            }
            // In per-file mode the workbook is written and its stream closed after each Z value;
            // otherwise this happens once after the loop.
            if(multipleFiles){
                formWorkbook.write(out);
                out.close();
            }
        }
        if(!multipleFiles){
            formWorkbook.write(out);
            out.close();
        }
        } finally {
            // Runs on every path, including an exception before the write; closing a
            // FileOutputStream that is already closed has no effect.
            if (out != null) {
                out.close();
            }
            editXbrlService.clearExistenceContextCache();
            templateService.clearClosedMemberCache();
            if (templateWorkbook != null) {
                templateWorkbook.close();
            }
        }
    }

    /**
     * Clones every source style after index 0 into the target, in order. A new XSSFWorkbook
     * already holds the default style at index 0, so the style created for source index i lands at
     * target index i, which fillRowContent relies on when it looks styles up by the source index.
     */
    private void transferWorkbookStyles(Workbook source, Workbook target){
        for (int i = 1; i < source.getNumCellStyles(); i++) {
            CellStyle sourceStyle = source.getCellStyleAt(i);
            CellStyle targetStyle = target.createCellStyle();
            targetStyle.cloneStyleFrom(sourceStyle);
        }
    }

    /**
     * Names the sheet with its 1-based position, a space, then up to 14 characters of the template
     * sheet name and the Z title, with spaces removed from that last part only. For example, with
     * 2 sheets present, template "Balance sheet items" and title "Q1" give "3 BalancesheetQ1".
     */
    private void writeFormSheet(Workbook formWorkbook, Sheet xlsxSheet, AspectData mainZDimValue, String zAxisTitle){
        String sheetName = formWorkbook.getNumberOfSheets() + 1 + " " + (xlsxSheet.getSheetName().substring(0,
                xlsxSheet.getSheetName().length() >= 15 ? 14 : xlsxSheet.getSheetName().length()) + zAxisTitle).replace(" ", "");
        Sheet formSheet = formWorkbook.createSheet(sheetName);
        copyContentSheet(xlsxSheet, formSheet, formWorkbook, mainZDimValue);
    }

    /**
     * tableArgs is shared with copyRow and fillRowContent: [0] is the offset added to a source row
     * number to get its target row, [1] is the widest target row seen, and [2] records whether the
     * current copy of the range produced any fact value. A range marked in cell A1 is copied once
     * in the normal pass and then again for each further second-Z value.
     */
    private void copyContentSheet(Sheet sourceSheet, Sheet targetSheet, Workbook targetWorkbook, AspectData mainZDimValue) {
        Iterator<Row> sourceRows = sourceSheet.rowIterator();
        int[] tableArgs = new int[3]; // 0 - deviation, 1 - last column, 2 - range has facts flag
        CellRangeAddress range = null;
        // Cell A1 may hold a range marker such as R_B3_F9, which marks the block B3:F9 to be
        // repeated per second-Z value.
        Row rangeRow = sourceSheet.getRow(0);
        if (rangeRow != null) {
            Cell rangeCell = rangeRow.getCell(0);
            if (rangeCell != null) {
                // Forced to string type so that a numeric A1 can be read as text.
                rangeCell.setCellType(CellType.STRING);
                String rangeString = rangeCell.getStringCellValue();
                if (rangeString.startsWith("R_")) {
                    range = CellRangeAddress.valueOf(rangeString.substring(2).replace("_", ":"));
                    // The repeat is triggered on the row after the range, so that row is created
                    // if it is missing and the iterator is restarted to include it.
                    if(sourceSheet.getRow(range.getLastRow() + 1) == null){
                        sourceSheet.createRow(range.getLastRow() + 1);
                        sourceRows = sourceSheet.rowIterator();
                    }
                    // The marker row itself is not copied; the offset drops to -1 so that source
                    // row 1 lands on target row 0.
                    sourceRows.next();
                    tableArgs[0]--;
                }
            }
        }

        // rangeRows collects the existing source rows of the range. secondZDimValues is filled by
        // fillSecondZAxis during the first pass and used up one value per copy.
        // startRangeDeviation holds the offset before the current copy began.
        List<Row> rangeRows = new ArrayList<>();
        List<AspectData> secondZDimValues = new ArrayList<>();
        int startRangeDeviation = 0;
        while (sourceRows.hasNext()) {
            Row sourceRow = sourceRows.next();
            if (range != null) {
                if (range.containsRow(sourceRow.getRowNum())) {
                    // Records the offset at which the first pass over the range began.
                    if (rangeRows.size() == 0) {
                        startRangeDeviation = tableArgs[0];
                    }
                    rangeRows.add(sourceRow);
                }
                // On the row after the range the first pass is complete, so the extra copies are
                // made before this row itself is copied.
                if (sourceRow.getRowNum() == range.getLastRow() + 1 && rangeRows.size() > 0) {
                    if (secondZDimValues.size() > 0) {
                        // If the first pass found no facts, its rows are removed and the offset is
                        // set back by the range length plus one, which the loop adds back, so the
                        // next copy starts where the first one did. For example, a first pass at
                        // offset 0 over 4 rows without expansion: 4 rows are removed, the offset
                        // becomes -5, and the next copy gets -5 + 5 = 0.
                        if (tableArgs[2] == 0) {
                            startRangeDeviation = startRangeDeviation - rangeRows.size() - 1;
                            removeRange(tableArgs[0] - startRangeDeviation - 1, targetSheet);
                            tableArgs[0] = startRangeDeviation;
                        }
                        // The first value was already used by the normal pass.
                        secondZDimValues.remove(0);
                        while (secondZDimValues.size() > 0) {
                            // Each further copy is placed after the previous one with one empty
                            // row between them, only the columns of the range are copied, and
                            // tableArgs[2] is reset to detect facts in this copy.
                            tableArgs[0] = tableArgs[0] + rangeRows.size() + 1;
                            tableArgs[2] = 0;
                            for (Row sourceRangeRow : rangeRows) {
                                copyRow(sourceRangeRow, targetSheet, targetWorkbook, tableArgs, mainZDimValue, true, range, secondZDimValues);
                            }
                            secondZDimValues.remove(0);
                            // A copy without facts is removed again and the offset restored; a
                            // copy with facts is kept and becomes the base for the next one.
                            if(tableArgs[2] == 0) {
                                removeRange(tableArgs[0] - startRangeDeviation - 1, targetSheet);
                                tableArgs[0] = startRangeDeviation;
                            } else {
                                startRangeDeviation = tableArgs[0];
                            }
                        }
                        // Shifts the row after the range, and everything below it, down by one
                        // more row.
                        tableArgs[0]++;
                    } else {
                        // Without second-Z values the range stays as copied once by the normal
                        // pass.
                        log.error("Sheet " + targetSheet.getSheetName() + " has range but not have second Z dimension");
                    }
                }
            }
            // Every source row, including the range rows and the row after the range, is copied in
            // the normal pass with range copying off, so all of its columns are written.
            copyRow(sourceRow, targetSheet, targetWorkbook, tableArgs, mainZDimValue, false, range, secondZDimValues);
        }
        // Column widths are copied by index for as many columns as the widest target row; columns
        // added by horizontal expansion take the width of the source column at the same index.
        for (int i = 0; i < tableArgs[1]; i++) {
            targetSheet.setColumnWidth(i, sourceSheet.getColumnWidth(i));
        }
    }

    /**
     * Removes the last rangeSize rows of the target sheet, which are the rows written most
     * recently since rows are created in increasing order. Merged regions touching each row are
     * removed first: they are stored apart from the rows, and if left they would overlap the rows
     * of the next copy and make addMergedRegion in pasteCellRanges fail. Indexes are collected and
     * removed together, because removing regions one at a time shifts the indexes of the rest.
     */
    private void removeRange(int rangeSize, Sheet sheet) {
        int last = sheet.getLastRowNum() + 1;
        for (int i = last - rangeSize; i < last; i++) {
            Optional.ofNullable(sheet.getRow(i)).ifPresent(row -> {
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
     * Writes one source row, expanding it when it is an open-axis row. isValidOpenAxisRow returns
     * the axis data of such a row, expandOpenAxis turns it into one member list per output row,
     * and a member given in parentheses in a mapping cell narrows the list. Each written expansion
     * moves the offset down by one, and the final decrement accounts for the source row's own
     * slot. For example, 3 written rows raise the offset by 2, while 0 rows lower it by 1 so the
     * next source row takes this row's place.
     */
    private void copyRow(Row sourceRow, Sheet targetSheet,
                         Workbook targetWorkbook, int[] tableArgs, AspectData mainZDimValue,
                         boolean isRangeCopying, CellRangeAddress range,
                         List<AspectData> secondZDimValues) {
        Map<Integer, MappingData> mappingData = fillRowMappingData(sourceRow);
        List<AspectData> axisData = isValidOpenAxisRow(sourceRow, mappingData, mainZDimValue, secondZDimValues);
        if (axisData != null) {
            ArrayList<MappingData> mappingDataList = new ArrayList<>(mappingData.values());
            // Uses the role of the first parsed mapping cell in the map's iteration order.
            List<List<AspectData>> expandedAxises = templateService.expandOpenAxis(axisData, mappingDataList.get(0).getRoleCode(), true);
            Optional<MappingData> memDataOptional = mappingDataList.stream()
                    .filter(data -> data.getSpecifiedMem() != null)
                    .findFirst();
            // A specified member filters the expansions on the last dimension of that cell's axis
            // data, which is X when transposed and Y otherwise: "-m" drops every expansion holding
            // member m for that dimension, and a plain "m" keeps only those holding it.
            if(memDataOptional.isPresent()){
                MappingData specifiedMemData = memDataOptional.get();
                Map<String, Map<String, List<AspectData>>> roleAspectData = mapping.getRolesAspectData().get(specifiedMemData.getRoleCode());
                List<AspectData> axisDataList = specifiedMemData.isTransposition() ? roleAspectData.get("X").get(specifiedMemData.getXCode())
                        : roleAspectData.get("Y").get(specifiedMemData.getYCode());
                AspectData checkableDim = axisDataList.get(axisDataList.size() - 1);
                String mem = specifiedMemData.getSpecifiedMem();
                expandedAxises = expandedAxises.stream()
                        .filter(expandedAxis -> {
                            if(mem.startsWith("-")) {
                                return expandedAxis.stream().noneMatch(aspectData ->
                                        aspectData.getAspect().equals(checkableDim.getAspect()) &&
                                                aspectData.getAspectValue().equals(mem.substring(1)));
                            } else {
                                return expandedAxis.stream().anyMatch(aspectData ->
                                        aspectData.getAspect().equals(checkableDim.getAspect()) &&
                                                aspectData.getAspectValue().equals(mem));
                            }
                        })
                        .collect(Collectors.toList());
            }

            for (int i = 0; i < expandedAxises.size(); i++) {
                List<AspectData> axis = expandedAxises.get(i);
                // Only the first expanded row copies plain labels and Z codes without M_, so the
                // later rows hold only facts, marked Z codes and axis labels.
                Row targetRow = fillRowContent(targetWorkbook, targetSheet, sourceRow, mainZDimValue, axis, tableArgs, i == 0, isRangeCopying, range, secondZDimValues, mappingData);
                if (targetRow != null) {
                    tableArgs[0]++;
                }
            }
            tableArgs[0]--;
        } else {
            // A plain row is written once, at its offset position, with its labels.
            Row targetRow = fillRowContent(targetWorkbook, targetSheet, sourceRow, mainZDimValue, null, tableArgs, true, isRangeCopying, range, secondZDimValues, mappingData);
            if (targetRow == null) {
                tableArgs[0]--;
            }
        }
    }

    /**
     * Copies font runs only when both texts have the same length, because run positions are
     * character offsets and would not fit a text of another length, such as a substituted date.
     */
    private void transferCellFormatting(XSSFRichTextString richSourceCellValue, XSSFRichTextString richTargetCellValue){
        if(richSourceCellValue.length() == richTargetCellValue.length()) {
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
     * Builds the target row at source row plus offset and fills it cell by cell, classifying each
     * source cell with getMappingType. columnDeviation shifts later cells right when one source
     * cell becomes several (open columns, header lists) and left when it becomes none. After the
     * cells, an expanded row without content is removed and null is returned; otherwise axis
     * labels and merged regions are added, the widest row is recorded and the row is returned.
     */
    private Row fillRowContent(Workbook targetWorkbook, Sheet targetSheet,
                                     Row sourceRow, AspectData mainZDimValue,
                               List<AspectData> expandedAxisData, int[] tableArgs, boolean copyLabel,
                               boolean isRangeCopying, CellRangeAddress range,
                               List<AspectData> secondZDimValues, Map<Integer, MappingData> rowMappingData) {
        int rowNumSrc = sourceRow.getRowNum();
        Row targetRow = targetSheet.createRow(rowNumSrc + tableArgs[0]);
        Iterator<Cell> sourceCells = sourceRow.cellIterator();
        Map<Integer, String> axisLabelCellNumMap = new HashMap<>();
        List<Integer> zCodexIndexes = new ArrayList<>();
        int columnDeviation = 0;
        while (sourceCells.hasNext()) {
            Cell sourceCell = sourceCells.next();
            // For extra range copies only the columns of the range are written; cells come in
            // column order, so the first cell past the range ends the row.
            if(isRangeCopying && range != null) {
                if (sourceCell.getColumnIndex() > range.getLastColumn()){
                    break;
                }
                if (sourceCell.getColumnIndex() < range.getFirstColumn()){
                    continue;
                }
            }
            MappingData mappingData = rowMappingData.get(sourceCell.getColumnIndex());
            String cellValue = sourceCell.getStringCellValue().trim();
            Cell targetCell = targetRow.createCell(sourceCell.getColumnIndex() + columnDeviation);
            // Relies on transferWorkbookStyles having created the styles at the same indexes as in
            // the template.
            CellStyle targetCellStyle = targetWorkbook.getCellStyleAt(sourceCell.getCellStyle().getIndex());
            targetCell.setCellStyle(targetCellStyle);
            // True when the source cell lies inside the range; second-Z values are written only
            // there.
            boolean cellInRange = range != null && range.containsRow(sourceCell.getRowIndex()) && range.containsColumn(sourceCell.getColumnIndex());
            switch (getMappingType(cellValue, isRangeCopying, sourceCell, range, mainZDimValue, secondZDimValues, mappingData)) {
                case SKIP -> targetCell.setCellValue("");
                case MAIN_Z -> {
                    // On later expanded rows only Z codes marked M_ are repeated; the skipped cell
                    // stays styled and empty.
                    if (!copyLabel && !cellValue.contains("M_")) {
                        continue;
                    }
                    // A typed member shows its own value and an explicit member the text from
                    // getValueForExplicitDimension. The column is recorded so that isEmptyRow does
                    // not count it as content.
                    targetCell.setCellValue(mainZDimValue.getDimensionType().equals(DimensionType.TYPED_MEMBER) ? mainZDimValue.getAspectValue() : templateService.getValueForExplicitDimension(mainZDimValue));
                    zCodexIndexes.add(targetCell.getColumnIndex());
                }
                case SECOND_Z -> {
                    if (cellInRange) {
                        if (!copyLabel && !cellValue.contains("M_")) {
                            continue;
                        }
                        targetCell.setCellValue(secondZDimValues.get(0).getDimensionType().equals(DimensionType.TYPED_MEMBER) ?
                                secondZDimValues.get(0).getAspectValue() : templateService.getValueForExplicitDimension(secondZDimValues.get(0)));
                        zCodexIndexes.add(targetCell.getColumnIndex());
                    } else {
                        targetCell.setCellValue("");
                        log.error("Sheet " + targetSheet.getSheetName() + " contains second Z dimension code outside of preset range");
                    }
                }
                case FACT_CODE -> {
                    List<AspectData> codeData = mapping.getCodesAspectData().get(mappingData.getFullCode());
                    Map<String, Map<String, List<AspectData>>> roleCodes = mapping.getRolesAspectData().get(mappingData.getRoleCode());
                    Map<String, List<AspectData>> zData = roleCodes.get("Z");
                    // The role's Z axis is read under key 1, or else 1N; an empty list means the
                    // role has no Z axis.
                    List<AspectData> zAxisData = zData.containsKey("1") ? zData.get("1") : zData.getOrDefault("1N", Collections.emptyList());
                    // A two-dimension Z axis is the main Z plus a second Z, and it feeds the
                    // second-Z list.
                    if (zAxisData.size() == 2) {
                        fillSecondZAxis(cellInRange, targetSheet.getSheetName(), zAxisData, mainZDimValue, secondZDimValues);
                    }
                    List<List<AspectData>> checkedDataList = new ArrayList<>();
                    // When the column axis is open (N in X, or in Y when transposed), the cell
                    // expands to one fact per column member. Otherwise one fact uses a copy of the
                    // code data, because findFactValueByDataList changes the list it is given.
                    if(!mappingData.isTransposition() && mappingData.getXCode().contains("N") || (
                            mappingData.isTransposition() && mappingData.getYCode().contains("N"))) {
                        expandCellHorizontal(checkedDataList, mappingData, roleCodes, codeData);
                    } else {
                        checkedDataList.add(new ArrayList<>(codeData));
                    }
                    // Each fact gets its own cell one column further right, and the final
                    // decrement lets the first fact reuse the source column. For example, 3 facts
                    // from column 4 with no prior shift fill columns 4, 5 and 6 and leave a shift
                    // of 2.
                    for (List<AspectData> checkedData : checkedDataList) {
                        targetCell = targetRow.createCell(sourceCell.getColumnIndex() + columnDeviation);
                        targetCell.setCellStyle(targetCellStyle);

                        // The second-Z value is applied only inside the range, and only when the
                        // fact's dimensions include it.
                        boolean codeInRangeIncludeSecondZ = cellInRange && secondZDimValues.size() > 0
                                && templateService.isBelong(checkedData, secondZDimValues.get(0), false);
                        String factValue = !mappingData.isHidden() ? findFactValueByDataList(codeInRangeIncludeSecondZ,
                                mappingData, checkedData, expandedAxisData, zAxisData, mainZDimValue, secondZDimValues) : "";
                        targetCell.setCellValue(factValue);
                        // Marks that this pass over the range found a fact, so copyContentSheet
                        // keeps the pass.
                        if (tableArgs[2] == 0 && codeInRangeIncludeSecondZ && !factValue.equals("")) {
                            tableArgs[2] = 1;
                        }
                        columnDeviation++;
                    }
                    columnDeviation--;
                }
                case HEADER -> {
                    // A header code with listed values writes one cell per value, and a dynamic
                    // code (D in X or Y) writes one period label; either way the decrement keeps
                    // the net shift at count minus one. With neither, the shift drops by one and
                    // the next cell moves into this column.
                    List<String> headerCellValues = headerCodeValues.get(mappingData.getFullCode());
                    if (!CollectionUtils.isEmpty(headerCellValues)) {
                        for (String headerValue : headerCellValues) {
                            targetCell = targetRow.createCell(sourceCell.getColumnIndex() + columnDeviation);
                            targetCell.setCellStyle(targetCellStyle);
                            targetCell.setCellValue(!mappingData.isHidden() ? headerValue : "");
                            columnDeviation++;
                        }
                    } else if (mappingData.getXCode().contains("D") ||
                            mappingData.getYCode().contains("D")) {
                        targetCell.setCellValue(mappingData.isHidden() ? "" :
                                calculateDynamicAxisValue(mappingData.getFullCode().split(":")));
                        columnDeviation++;
                    }
                    columnDeviation--;
                }
                default -> {
                    // Title cells are left empty here and filled by pasteAxisLabels; the T_ prefix
                    // is put back so that findLastDimByAxisCode knows to read the X axis.
                    if (mappingData != null && mappingData.isTitle()) {
                        if(!mappingData.isHidden()) {
                            axisLabelCellNumMap.put(sourceCell.getColumnIndex() + columnDeviation,
                                    (mappingData.isTransposition() ? "T_" : "") + mappingData.getFullCode());
                        }
                    } else if (mappingData == null && cellValue.contains("Z:") && (cellValue.indexOf("Z:") <= 2)) {
                        targetCell.setCellValue("");
                        log.error("Sheet " + targetSheet.getSheetName() + " contains unknown Z dimension code");
                    } else if (copyLabel) {
                        if (StringUtils.startsWith(cellValue, "#")){
                            Date date = periodParameterMap.get(cellValue.substring(1));
                            cellValue = date == null ? "" : PeriodDates.formatDate(date);
                        } else {
                            cellValue = sourceCell.getStringCellValue();
                        }
                        if(!StringUtils.isBlank(cellValue)){
                            XSSFRichTextString richSourceCellValue = (XSSFRichTextString) sourceCell.getRichStringCellValue();
                            XSSFRichTextString richTargetCellValue = (XSSFRichTextString) targetCell.getRichStringCellValue();
                            richTargetCellValue.setString(StringUtils.isBlank(cellValue) ? 
                                    null : cellValue);
                            transferCellFormatting(richSourceCellValue, richTargetCellValue);
                            targetCell.setCellValue(richTargetCellValue);
                        }
                    }
                }
            }
        }
        // Checked before the labels are pasted, so title cells still count as empty here.
        if (isEmptyRow(sourceRow, targetRow, expandedAxisData, axisLabelCellNumMap, zCodexIndexes)) {
            targetSheet.removeRow(targetRow);
            return null;
        }
        pasteAxisLabels(targetRow, expandedAxisData, axisLabelCellNumMap);
        // Merged regions that start on this source row are re-added at the current offset.
        pasteCellRanges(rowNumSrc, tableArgs, targetSheet);
        if (targetRow.getLastCellNum() > tableArgs[1]) {
            tableArgs[1] = targetRow.getLastCellNum();
        }
        // A height of -1 resets the row to the default height instead of the template's height.
        targetRow.setHeight((short) -1);
        return targetRow;
    }

    /**
     * True only for an expanded row whose target cells are all empty or Z codes while its source
     * row had some non-empty text other than a recorded title code, that is, a row whose codes
     * produced no values. Plain rows, which have null expansion data, are never reported empty.
     */
    private boolean isEmptyRow(Row sourceRow, Row targetRow, List<AspectData> expandedAxisData,
                               Map<Integer, String> axisLabelCellNumMap, List<Integer> zCodexIndexes) {
        return expandedAxisData != null && IteratorUtils.toList(targetRow.cellIterator()).stream()
                .allMatch(cell -> cell.getStringCellValue().equals("") || zCodexIndexes.contains(cell.getColumnIndex())) &&
        IteratorUtils.toList(sourceRow.cellIterator()).stream()
                .anyMatch(cell -> !cell.getStringCellValue().equals("") &&
                        !axisLabelCellNumMap.containsValue(cell.getStringCellValue().trim()));
    }

    /**
     * Fills the title cells recorded by fillRowContent. On an expanded row the label is this
     * expansion's member for the last dimension of the title's axis code: the label for explicit
     * members and the value for typed ones; if no member is found the cell stays empty. On a plain
     * row only dynamic codes (D in the X or Y part) get a computed period label.
     */
    private void pasteAxisLabels(Row targetRow, List<AspectData> expandedAxisData, Map<Integer, String> axisLabelCellNumMap) {
        for (Map.Entry<Integer, String> axisLabelCellNum : axisLabelCellNumMap.entrySet()) {
            Cell labelCell = targetRow.getCell(axisLabelCellNum.getKey());
            String[] codeParts = axisLabelCellNum.getValue().split(":");
            if (expandedAxisData != null) {
                AspectData lastDim = findLastDimByAxisCode(mapping.getRolesAspectData(), codeParts, expandedAxisData);
                if (lastDim == null) {
                    continue;
                }
                String lastDimLabel = lastDim.getDimensionType() == DimensionType.EXPLICIT_MEMBER
                        ? lastDim.getLabel() : lastDim.getAspectValue();
                labelCell.setCellValue(lastDimLabel);
            } else if (StringUtils.contains(codeParts[1], "D") || StringUtils.contains(codeParts[2], "D")) {
                labelCell.setCellValue(calculateDynamicAxisValue(codeParts));
            }
        }
    }

    /**
     * Classifies a trimmed source cell, and the order of checks matters. "<->" and cells left of
     * the range during range copying are skipped first. Then a Z code is matched against the main
     * Z before the second Z. A parsed mapping is a fact code if its full code has aspect data, or
     * a header if it has header values and its row-axis code (Y, or X when transposed) is 0.
     * Anything else returns -1.
     */
    private int getMappingType(String cellValue, boolean isRangeCopying, Cell sourceCell, CellRangeAddress range,
                               AspectData mainZDimValue, List<AspectData> secondZDimValues, MappingData mappingData) {
        if (cellValue.equals("<->") || (isRangeCopying && sourceCell.getColumnIndex() < range.getFirstColumn())) {
            return SKIP;
        } else {
            if (mainZDimValue != null && isValidZCode(cellValue, mainZDimValue)) {
                return MAIN_Z;
            } else if (secondZDimValues.size() > 0 && isValidZCode(cellValue, secondZDimValues.get(0))) {
                return SECOND_Z;
            } else if (mappingData != null) {
                String fullCode = mappingData.getFullCode();
                if (mapping.getCodesAspectData().containsKey(fullCode)) {
                    return FACT_CODE;
                }
                boolean transposition = mappingData.isTransposition();
                if (headerCodeValues.containsKey(fullCode) &&
                        ((!transposition && mappingData.getYCode().equals("0")) || (transposition && mappingData.getXCode().equals("0")))) {
                    return HEADER;
                }
            }
            return -1;
        }
    }

    /**
     * Fills secondZDimValues the first time a fact inside the range has a two-dimension Z axis:
     * the dimension matching the main Z is removed, the values of the other dimension are
     * expanded, and the first member of each combination is added. Later calls only log when a
     * fact belongs to a different second Z. Facts outside the range, and Z axes without the main
     * Z, are only logged.
     */
    private void fillSecondZAxis(boolean cellInRange, String sheetName, List<AspectData> zAxisData, AspectData mainZDimValue, List<AspectData> secondZDimValues) {
        if (!cellInRange) {
            log.error("Sheet " + sheetName + " contains mapping code outside of preset range");
        } else if (secondZDimValues.size() == 0) {
            if (templateService.isBelong(zAxisData, mainZDimValue, false)) {
                List<AspectData> secondZDim = new ArrayList<>(zAxisData);
                secondZDim.removeIf(dim -> templateService.haveSameParams(dim, mainZDimValue));
                List<List<AspectData>> expandedSecondZDim = templateService.buildZAxisDataCortege(templateService.fillDimensionValues(secondZDim));
                expandedSecondZDim.forEach(axisElement -> secondZDimValues.add(axisElement.get(0)));
            } else {
                log.error("Sheet " + sheetName + " contains mapping codes with many Z dims, but without main Z dim");
            }
        } else if (!templateService.isBelong(zAxisData, secondZDimValues.get(0), false)) {
            log.error("Sheet " + sheetName + " contains mapping codes with different second Z dimension");
        }
    }

    /**
     * Expands an open column axis (X, or Y when transposed) into one dimension list per member
     * combination, keeping only combinations that belong to the last dimension of the axis. For
     * each one, dimensions of the cell's code data that share parameters with an expanded
     * dimension are replaced by it, and the result is appended to checkedDataList.
     */
    private void expandCellHorizontal(List<List<AspectData>> checkedDataList,
                                      MappingData mappingData, Map<String, Map<String, List<AspectData>>> roleCodes,
                                      List<AspectData> codeData) {
        List<AspectData> data = !mappingData.isTransposition() ? roleCodes.get("X").get(mappingData.getXCode()) : roleCodes.get("Y").get(mappingData.getYCode());
        List<List<AspectData>> expandedColumnAxisData = templateService.expandOpenAxis(data, mappingData.getRoleCode(), false);
        expandedColumnAxisData.removeIf(axis -> !templateService.isBelong(axis, data.get(data.size() - 1), false));
        for (List<AspectData> expandedXAxis : expandedColumnAxisData) {
            List<AspectData> xAxisData = new ArrayList<>(codeData);
            xAxisData.removeAll(xAxisData.stream()
                    .filter(aspectData -> expandedXAxis.stream()
                            .anyMatch(expandDim -> templateService.haveSameParams(expandDim, aspectData)))
                    .collect(Collectors.toList()));
            xAxisData.addAll(expandedXAxis);
            checkedDataList.add(xAxisData);
        }
    }

    /**
     * Completes a fact's dimensions and looks up its value. The members of the row expansion first
     * replace the matching dimensions. Without a Z axis the lookup runs as is. With a Z axis, the
     * main Z value must belong to it and replaces its matching dimension, and the second Z value
     * does the same when allowed; if the Z axis lacks the main Z, the value stays empty. Period
     * parameters are resolved before the lookup, and an enumerated concept's member value is
     * replaced by its label.
     */
    private String findFactValueByDataList(boolean codeInRangeIncludeSecondZ, MappingData mappingData, List<AspectData> checkedData,
                                           List<AspectData> expandedAxisData, List<AspectData> zAxisData,
                                           AspectData mainZDimValue, List<AspectData> secondZDimValues) {
        String factValue = "";
        if (expandedAxisData != null) {
            checkedData.removeAll(checkedData.stream()
                    .filter(aspectData -> expandedAxisData.stream()
                            .anyMatch(expandDim -> templateService.haveSameParams(expandDim, aspectData)))
                    .collect(Collectors.toList()));
            checkedData.addAll(expandedAxisData);
        }
        if (zAxisData.size() == 0) {
            calculateCurrentDatesForAspectData(checkedData);
            factValue = findFactValue(checkedData);
        } else if (templateService.isBelong(zAxisData, mainZDimValue, false)) {
            checkedData.removeAll(checkedData.stream()
                    .filter(aspectData -> templateService.haveSameParams(mainZDimValue, aspectData))
                    .collect(Collectors.toList()));
            checkedData.add(mainZDimValue);
            if(codeInRangeIncludeSecondZ){
                checkedData.removeAll(checkedData.stream()
                        .filter(aspectData -> templateService.haveSameParams(secondZDimValues.get(0), aspectData))
                        .collect(Collectors.toList()));
                checkedData.add(secondZDimValues.get(0));
            }
            calculateCurrentDatesForAspectData(checkedData);
            factValue = findFactValue(checkedData);
        }
        // Enumeration lookup uses the role of the cell and the concept found among the completed
        // dimensions; without either, the raw value is returned.
        Map<String, List<EnumerateItem>> enumerations = enumerationsMap.get(mappingData.getRoleCode());
        AspectData concept = new AspectCellData(checkedData).getConcept();
        if (concept != null) {
            String conceptStr = concept.getAspectValue();
            if (enumerations != null && enumerations.containsKey(conceptStr)) {
                Optional<EnumerateItem> item = XslxSheet.getEnumeratedFactValueByMember(enumerations, factValue, conceptStr);
                if (item.isPresent()) {
                    factValue = item.get().getLabel();
                }
            }
        }

        return factValue;
    }

    /**
     * Re-adds the template's merged regions that start on this source row, moved down by the
     * current offset with their height and columns unchanged. For example, a region on rows 10 to
     * 11, columns 2 to 4, with offset 3 becomes rows 13 to 14, columns 2 to 4. A region
     * overlapping one already present makes addMergedRegion throw IllegalStateException; it is
     * logged and skipped.
     */
    private void pasteCellRanges(int rowNumSrc, int[] tableArgs, Sheet targetSheet) {
        List<CellRangeAddress> cellRangeAddresses = this.currentRegionsByRowNumberMap.get(rowNumSrc);
        if (CollectionUtils.isEmpty(cellRangeAddresses)) {
            return;
        }
        cellRangeAddresses.forEach(cellRangeAddress -> {
            try {
                int firstRow = cellRangeAddress.getFirstRow();
                int lastRow = cellRangeAddress.getLastRow();
                CellRangeAddress createdCellRangeAddress = new CellRangeAddress(rowNumSrc + tableArgs[0], rowNumSrc + tableArgs[0] + (lastRow - firstRow),
                        cellRangeAddress.getFirstColumn(), cellRangeAddress.getLastColumn());
                targetSheet.addMergedRegion(createdCellRangeAddress);
            } catch (IllegalStateException ex) {
                log.error("Merged region exist or intersect");
            }
        });
    }

    /**
     * Finds the member in one row expansion for the last dimension of a title's axis code. The
     * code must have three parts: an H_ code gives an empty AspectData, a T_ prefix selects the X
     * code and axis, otherwise the Y code and axis are used, and C_ is stripped to get the role.
     * Null is returned when the role, axis or code has no data, or when no expansion member has
     * the same type and aspect; typed members whose value is the literal "(bound dynamically)"
     * never match. codeParts is modified in place.
     */
    private AspectData findLastDimByAxisCode(Map<String, Map<String, Map<String, List<AspectData>>>> rolesAspectData,
                                             String[] codeParts, List<AspectData> expandedAxisData) {
        if (!CollectionUtils.isEmpty(rolesAspectData) && codeParts != null && codeParts.length == 3) {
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
                            && (expandedAspectData.getDimensionType() != DimensionType.TYPED_MEMBER || !
                            "(bound dynamically)".equals(expandedAspectData.getAspectValue()))
                            && StringUtils.equals(expandedAspectData.getAspect(), lastDimension.getAspect()))
                    .findAny();
            return any.orElse(null);
        } else {
            return null;
        }
    }

    /**
     * Builds a label from the period aspects of a code. The role key is the first part without its
     * first two characters, the X and Y aspect data are joined, period formulas are resolved to
     * dates, and LabelUtils.calcLabel receives only the PARAMS_PERIOD aspects.
     */
    private String calculateDynamicAxisValue(String[] codeParts) {
        Map<String, Map<String, List<AspectData>>> roleAspectData =
                mapping.getRolesAspectData().get(codeParts[0].substring(2));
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
        return LabelUtils.calcLabel(
                codeData.stream()
                        .filter(aspectData -> aspectData.getType() == AspectType.PARAMS_PERIOD)
                        .collect(Collectors.toList()),
                null);
    }

    /**
     * A Z code is any text ending in Z: followed by the dimension's aspect, so prefixed codes such
     * as those with M_ still match.
     */
    private boolean isValidZCode(String string, AspectData zDimData) {
        return string.endsWith("Z:" + zDimData.getAspect());
    }

    /**
     * Parses the mapping codes of a row, keyed by column. Every cell is first forced to string
     * type, so later getStringCellValue calls on this row do not meet numeric cells. A code is
     * role:X:Y, optionally followed by a member in parentheses, and the prefixes C_ (title), T_
     * (transposed) and H_ (hidden) are removed from the role part. For example, "C_H_r1:1:2N(m)"
     * gives a hidden title with member m, role r1, X 1 and Y 2N. Cells whose role is not in the
     * mapping are ignored.
     */
    private Map<Integer, MappingData> fillRowMappingData(Row row) {
        Map<Integer, MappingData> mappingDataMap = new HashMap<>();
        List<Cell> cells = IteratorUtils.toList(row.cellIterator());
        cells.forEach(cell -> cell.setCellType(CellType.STRING));
        for (Cell cell : cells) {
            if (cell == null) {
                continue;
            }
            String cellValue = cell.getStringCellValue().trim();
            if (cellValue.equals("")) {
                continue;
            }
            MappingData mappingData = new MappingData();
            int startMem = cellValue.indexOf("(");
            int endMem = cellValue.indexOf(")");
            if (startMem != -1 && endMem != -1 && startMem < endMem) {
                mappingData.setSpecifiedMem(cellValue.substring(cellValue.indexOf("(") + 1, cellValue.indexOf(")")));
                cellValue = cellValue.substring(0, cellValue.indexOf("("));
            }
            String[] codeParts = cellValue.split(":");
            if (codeParts.length != 3) {
                continue;
            }
            if (codeParts[0].contains("C_")) {
                codeParts[0] = codeParts[0].replaceFirst("C_", "");
                mappingData.setTitle(true);
            }
            if (codeParts[0].contains("T_")) {
                codeParts[0] = codeParts[0].replaceFirst("T_", "");
                mappingData.setTransposition(true);
            }
            if (codeParts[0].contains("H_")) {
                codeParts[0] = codeParts[0].replaceFirst("H_", "");
                mappingData.setHidden(true);
            }
            if (mapping.getRolesAspectData().keySet().contains(codeParts[0])) {
                mappingData.setRoleCode(codeParts[0]);
                mappingData.setXCode(codeParts[1]);
                mappingData.setYCode(codeParts[2]);
                mappingDataMap.put(cell.getColumnIndex(), mappingData);
            }
        }
        return mappingDataMap;
    }

    /**
     * Decides whether a row is an open-axis row, returning the axis data it expands on or null.
     * All mapping cells must agree on transposition. Between the first and last mapping column,
     * blanks, "<->" and Z codes are ignored, and any other text without a mapping gives null.
     * Non-title codes must contain N on the row axis and must all share one code with equal-sized
     * data that belong to each other. If there are none, the title code with the most "-" parts is
     * used. Every title code must then be contained in that code, and its data must belong to it.
     */
    private List<AspectData> isValidOpenAxisRow(Row row, Map<Integer, MappingData> mappingDataMap, AspectData mainZDimValue, List<AspectData> secondZDimValues) {
        if (mappingDataMap.size() == 0) {
            return null;
        }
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
                if (cellValue.equals("<->") || cellValue.equals("") || (mainZDimValue != null && isValidZCode(cellValue, mainZDimValue))
                        || (secondZDimValues.size() > 0 && isValidZCode(cellValue, secondZDimValues.get(0)))) {
                    columnIndex++;
                    continue;
                }
                MappingData mappingData = mappingDataMap.get(currentCell.getColumnIndex());
                if (mappingData == null) {
                    return null;
                }
                if (currentCell.getColumnIndex() == columnIndex) {
                    if (mappingData.isTitle()) {
                        titleCells.add(currentCell);
                        columnIndex++;
                        continue;
                    }
                    String hierarchyCode = transposition ? mappingData.getXCode() : mappingData.getYCode();
                    if (!hierarchyCode.contains("N")) {
                        return null;
                    }
                    Map<String, Map<String, List<AspectData>>> roleAspectData = mapping.getRolesAspectData().get(mappingData.getRoleCode());
                    List<AspectData> hierarchyCodeData = transposition ? roleAspectData.get("X").get(mappingData.getXCode())
                            : roleAspectData.get("Y").get(mappingData.getYCode());
                    if (hierarchyEndCodeData == null) {
                        hierarchyEndCode = hierarchyCode;
                        hierarchyEndCodeData = hierarchyCodeData;
                        columnIndex++;
                        continue;
                    }
                    if (hierarchyCode.equals(hierarchyEndCode)
                            && hierarchyEndCodeData.size() == hierarchyCodeData.size()
                            && templateService.isBelong(hierarchyEndCodeData, hierarchyCodeData, false)) {
                        columnIndex++;
                        continue;
                    }
                    return null;
                }
            }
        }

        if (hierarchyEndCode == null || hierarchyEndCodeData == null) {
            if (titleCells.size() == 0) {
                return null;
            } else {
                int codeDepth = -1;
                String roleCode = null;
                for (Cell titleCell : titleCells) {
                    MappingData mappingData = mappingDataMap.get(titleCell.getColumnIndex());
                    String hierarchyCode = transposition ? mappingData.getXCode() : mappingData.getYCode();
                    // Depth counts the "-" separated parts, so 1-2-3N has depth 3; with >=, the
                    // later of two equally deep titles wins.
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
                hierarchyEndCodeData = transposition ? roleAspectData.get("X").get(hierarchyEndCode)
                        : roleAspectData.get("Y").get(hierarchyEndCode);
                if (hierarchyEndCodeData == null) {
                    return null;
                }
            }
        }

        for (Cell titleCell : titleCells) {
            MappingData mappingData = mappingDataMap.get(titleCell.getColumnIndex());
            Map<String, Map<String, List<AspectData>>> roleAspectData = mapping.getRolesAspectData().get(mappingData.getRoleCode());
            String hierarchyCode = transposition ? mappingData.getXCode() : mappingData.getYCode();
            List<AspectData> hierarchyCodeData = transposition ? roleAspectData.get("X").get(hierarchyCode)
                    : roleAspectData.get("Y").get(hierarchyCode);
            if (!hierarchyEndCode.contains(hierarchyCode) || !templateService.isBelong(hierarchyEndCodeData, hierarchyCodeData, false)) {
                return null;
            }
        }
        return hierarchyEndCodeData;
    }

    /**
     * Replaces the value of each period-parameter aspect with its formatted date from
     * periodParameterFormulaValueMap; null entries, and aspects without a formula or a known date,
     * keep their value. The AspectData objects are changed in place, so every list holding them
     * sees the new value.
     */
    private void calculateCurrentDatesForAspectData(final List<AspectData> aspectDataList) {
        if (CollectionUtils.isEmpty(aspectDataList)) {
            return;
        }
        for (final AspectData aspectData : aspectDataList) {
            if (aspectData == null) {
                continue;
            }
            if (aspectData.getType() == AspectType.PARAMS_PERIOD) {
                String periodFormula = aspectData.getPeriodFormula();
                if (StringUtils.isBlank(periodFormula)) {
                    continue;
                }
                Date date = periodParameterFormulaValueMap.get(periodFormula);
                if (date != null) {
                    aspectData.setAspectValue(PeriodDates.formatDate(date));
                }
            }
        }
    }

    /**
     * Finds the context matching the aspects and returns the concept's value in it, or an empty
     * string when no value is found. A new LruCache of 100 entries is made on each call, so that
     * cache is not shared between cells.
     */
    private String findFactValue(List<AspectData> codeAspectData) {
        AspectCellData aspectCellData = new AspectCellData(codeAspectData);
        String contextId = editXbrlService.findContext(xbrlReport, aspectCellData, defaultDimensions, new LruCache<>(100), true);
        AspectData concept = aspectCellData.getConcept();
        XbrlValue xbrlValue = editXbrlService.findValue(concept.getAspectValue(), xbrlReport, contextId);
        return xbrlValue != null ? xbrlValue.getValue() : "";
    }

    /**
     * Reports progress as the finished stages plus the sheet fraction of the current stage, over
     * all stages. For example, with 4 Z values, stage 2 and sheet 3 of 6: (1 + 3/6) / 4 = 0.375.
     */
    private void sendNotificationEvent(String title, int currentStage, int sheetNumber){
        int totalStages = mainZDimValues.size();
        NotificationEvent notificationEvent = new NotificationEvent();
        notificationEvent.setTitle(title);
        notificationEvent.setTotalNumberOfStages(totalStages);
        notificationEvent.setCurrentStage(currentStage);
        float progress;
        if(sheetNumber <= numberOfAxisSheets){
            progress = ((float)(currentStage - 1) + ((float)sheetNumber / (float)numberOfAxisSheets)) / totalStages;
        } else {
            progress = currentStage / totalStages;
        }
        notificationEvent.setProgress(progress);
        notificationEventConsumer.accept(notificationEvent);
    }
}
