/*
 * Imports a presentation-definition workbook. Each sheet whose cell A3 holds the system id of a
 * given role has its header row, at row index 4, checked and read, and every later row becomes
 * fact cells keyed by concept, dimension members and period. Parsing runs inside the constructor,
 * so building the object performs the whole import and passes each role's cell list, with a
 * progress notification, to the handler. For each sheet, the row and cell methods share one map of
 * AspectData keyed by column index: the header row fills it, and each data row overwrites the
 * concept and dimension values before its fact cells read them.
 */
package ru.ixravik.xbrl.core.xbrl.import_export.xls.presentation_definition;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.ixravik.xbrl.core.exception.SchemaValidationException;
import ru.ixravik.xbrl.core.exception.XbrlImportException;
import ru.ixravik.xbrl.core.model.enums.AxisType;
import ru.ixravik.xbrl.core.model.event.NotificationEvent;
import ru.ixravik.xbrl.core.model.log.EventLog;
import ru.ixravik.xbrl.core.model.pkg.XbrlPackage;
import ru.ixravik.xbrl.core.model.tableLinkBase.EnumerateItem;
import ru.ixravik.xbrl.core.service.ConceptInMemoryService;
import ru.ixravik.xbrl.core.service.import_export.XlsxPresentationDefinitionParserHandler;
import ru.ixravik.xbrl.core.service.log.EventLogService;
import ru.ixravik.xbrl.core.service.presentation_definition.PresentationDefinitionRole;
import ru.ixravik.xbrl.core.xbrl.import_export.edit.AspectCellData;
import ru.ixravik.xbrl.core.xbrl.import_export.edit.AspectData;
import ru.ixravik.xbrl.core.xbrl.import_export.enums.AspectType;
import ru.ixravik.xbrl.core.xbrl.import_export.enums.DimensionType;
import ru.ixravik.xbrl.core.xbrl.import_export.xls.XlsxParserBase;
import ru.ixravik.xbrl.core.xbrl.import_export.xls.XlsxSheetNameGenerator;
import ru.ixravik.xbrl.core.xbrl.import_export.xls.XslxSheet;

/**
 * Reads one workbook against a fixed list of roles. The instance is used up by its constructor:
 * parse() is called once there and reads instance fields that must already be set.
 */
public class XlsxPresentationDefinitionParser extends XlsxParserBase {

    private static final Logger log = LoggerFactory.getLogger(XlsxPresentationDefinitionParser.class);
    public static final int TOC_OFFSET = 1;
    /*
    Индекс строки заголовка таблицы данных; строки выше него пропускаются
     */
    public static final int HEADER_INDEX = 4;
    private final String xslxFileName;
    private final XbrlPackage xbrlPackage;
    private final ConceptInMemoryService conceptInMemoryService;
    private final EventLogService eventLogService;
    /**
     * Receives each matched role's cell data, in sheet order, together with a progress event.
     */
    private final XlsxPresentationDefinitionParserHandler aspectCelldataListConsumer;
    /**
     * The roles the workbook is checked against; its size is the stage count reported in progress
     * events.
     */
    private final List<PresentationDefinitionRole> roles;
    /**
     * Role system id mapped to a pair of the role's full title and the short sheet name generated
     * for it.
     */
    private final HashMap<String, Pair<String, String>> generatedSheetNamesMap;
    /**
     * Renders each cell as its displayed text, so numbers, dates and strings are all compared and
     * stored as strings.
     */
    private DataFormatter formatter = new DataFormatter();

    public XlsxPresentationDefinitionParser(String xslxFileName,
                                            XbrlPackage xbrlPackage,
                                            List<PresentationDefinitionRole> roles,
                                            ConceptInMemoryService conceptInMemoryService,
                                            EventLogService eventLogService,
                                            XlsxPresentationDefinitionParserHandler aspectCelldataListConsumer) throws XbrlImportException {

        this.xslxFileName = xslxFileName;
        this.xbrlPackage = xbrlPackage;
        this.eventLogService = eventLogService;
        this.aspectCelldataListConsumer = aspectCelldataListConsumer;
        this.roles = roles;
        this.conceptInMemoryService = conceptInMemoryService;
        // Must run after roles is assigned, because it reads that field.
        generatedSheetNamesMap = generateSheetNamesMap();
        try {
            // Any SchemaValidationException from a header mismatch is not caught here and leaves
            // the constructor unchanged; only I/O failures are turned into XbrlImportException.
            parse();
        } catch (IOException e) {
            log.error(ExceptionUtils.getStackTrace(e));
            throw new XbrlImportException();
        }
    }

    /**
     * Pairs each role with the short name at the same index in the generator's result, so the
     * generator has to return one name per title, in input order.
     */
    private HashMap<String, Pair<String, String>> generateSheetNamesMap() {
        //Первичная генерация короткого имени листа на основании полного наименования
        List<String> roleNames = roles.stream().map(PresentationDefinitionRole::getTitle).collect(Collectors.toList());
        List<String> generatedSheetNames = XlsxSheetNameGenerator.generateSheetNames(roleNames);
        HashMap<String, Pair<String, String>> generatedSheetNamesHashMap = new HashMap<>();
        //formule role system id, full name, short name
        for (int i = 0; i < roleNames.size(); i++) {
            PresentationDefinitionRole role = roles.get(i);
            // With duplicate system ids, putIfAbsent keeps the first role's title and name.
            generatedSheetNamesHashMap.putIfAbsent(role.getSystemId(), new ImmutablePair(role.getTitle(), generatedSheetNames.get(i)));
        }
        return generatedSheetNamesHashMap;
    }

    /**
     * A sheet identifies its role by the text in cell A3 (row index 2, column 0); a sheet without
     * that row or cell yields null and is treated as belonging to no role.
     */
    private static String getSheetRoleSystemId(Sheet sheet) {
        Row systemIdRow = sheet.getRow(2);
        if (systemIdRow == null) return null;
        Cell systemIdCell = systemIdRow.getCell(0);
        if (systemIdCell == null) return null;
        return systemIdCell.getStringCellValue();
    }

    /**
     * Lists the role ids found in a workbook without parsing any data. A sheet with no A3 cell
     * adds null, so the set can contain one null entry. On an I/O error the trace is printed and
     * the ids gathered so far, possibly none, are returned.
     */
    public static HashSet<String> getRolesFromFile(String xslxFileName) {
        HashSet<String> result = new HashSet<>();
        try (FileInputStream excelFile = new FileInputStream(xslxFileName);
             XSSFWorkbook workbook = new XSSFWorkbook(excelFile);
        ) {
            Iterator<Sheet> sheetIterator = workbook.sheetIterator();
            //XlxsSheet by role
            while (sheetIterator.hasNext()) {
                XSSFSheet xlsxSheet = (XSSFSheet) sheetIterator.next();
                String roleSystemId = getSheetRoleSystemId(xlsxSheet);
                result.add(roleSystemId);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }


    public void parse() throws IOException {
        log.info("Parse XLSX workbook for presentation definition: " + xslxFileName);
        Date start = new Date();
        // Collectors.toMap throws IllegalStateException if two roles share a system id.
        Map<String, PresentationDefinitionRole> rolesMap = roles.stream().collect(Collectors.toMap(PresentationDefinitionRole::getSystemId, r -> r));
        try (FileInputStream excelFile = new FileInputStream(xslxFileName);
             XSSFWorkbook workbook = new XSSFWorkbook(excelFile);
        ) {

            AtomicInteger xlsxSheetIndex = new AtomicInteger();
            Iterator<Sheet> sheetIterator = workbook.sheetIterator();
            //XlxsSheet by role
            while (sheetIterator.hasNext()) {
                XSSFSheet xlsxSheet = (XSSFSheet) sheetIterator.next();
                String roleSystemId = getSheetRoleSystemId(xlsxSheet);
                // Sheets with no id, or with an id not among the roles, are skipped and do not
                // advance the page counter.
                if (roleSystemId != null && rolesMap.containsKey(roleSystemId)) {
                    log.info("Parse XLSX workbook for presentation definition: " + roleSystemId);

                    PresentationDefinitionRole role = rolesMap.get(roleSystemId);

                    //Перечисления возможных значений измерений роли
                    Map<String, List<EnumerateItem>> memEnums = XslxPresentationDefinitionWriter.createFromMembers(role);

                    //cell data for specific xlsx page (by role)
                    int xlsxPageIndex = 1 + xlsxSheetIndex.getAndIncrement();
                    // Only the current role's member enumerations go in, so label-to-member
                    // lookups never cross roles.
                    List<AspectCellData> roleAspectCellDataList = parseRole(
                            role,
                            xlsxSheet,
                            memEnums);

                    NotificationEvent notificationEvent = new NotificationEvent();
                    notificationEvent.setTitle(
                            role.getTitle()
                    );

                    // The stage counts matched sheets only, starting at 1. With 4 roles, the
                    // second matched sheet gives stage 2 and progress 2 / 4 = 0.5. An empty role
                    // list matches no sheet, so the division by zero is never reached.
                    int currentStage = xlsxPageIndex;
                    notificationEvent.setCurrentStage(currentStage);
                    notificationEvent.setTotalNumberOfStages(roles.size());
                    Float progress = Float.valueOf(currentStage) / roles.size();
                    notificationEvent.setProgress(progress);

                    // Handed over per sheet, so the handler sees each role's data as soon as that
                    // sheet is read.
                    aspectCelldataListConsumer.process(
                            role,
                            roleAspectCellDataList,
                            notificationEvent);
                }
            }
            log.info("Parse XLSX workbook for presentation Definition completed in " + (new Date().getTime() - start.getTime()) + " msec");
        }
    }

    /**
     * Reads one sheet into cell data. Rows above the header are skipped, the header row fills the
     * column map, and each later row adds its fact cells to the list.
     */
    private List<AspectCellData> parseRole(PresentationDefinitionRole role,
                                     XSSFSheet xlsxSheet,
                                     Map<String, List<EnumerateItem>> memEnums) {

        List<AspectCellData> roleAspectCellData = new ArrayList<>();

        List<Pair<String, String>> dimensions = role.getDimensions();
        List<Pair<String, String>> concepts = role.getConcepts();
        // Column order the header row must follow: the concept-name column, then each dimension,
        // then each period. Header cells beyond this list are not validated.
        List<Pair<String, String>> expectedColumns = new LinkedList<>();
        expectedColumns.add(Pair.of("Наименование показателя", "Наименование показателя"));
        expectedColumns.addAll(dimensions != null ? dimensions : new LinkedList<>());
        expectedColumns.addAll(role.getPeriods() != null ? role.getPeriods() : new LinkedList<>());
        // Column 0 holds the current row's concept, columns 1 to the dimension count hold
        // dimension aspects, and higher columns hold periods.
        Map<Integer, AspectData> mapHeader = new HashMap<>();
        Iterator<Row> rowIterator = xlsxSheet.rowIterator();
        List<CellRangeAddress> mergedRegions = xlsxSheet.getMergedRegions();
        rowIterator.forEachRemaining(
                row -> {
                    if (!isExcludedRow(row)) {
                        analyzeRow(row, roleAspectCellData, dimensions, concepts, mapHeader, mergedRegions, expectedColumns, role, memEnums);
                    }
                }
        );
        // Every cell from this sheet is labelled with the sheet's name, not the role title.
        roleAspectCellData.forEach(aspectCellData -> aspectCellData.setRoleLabel(xlsxSheet.getSheetName()));
        return roleAspectCellData;
    }

    /**
     * Clears the previous row's state before reading a data row. Otherwise a row with no matching
     * concept, or with an empty dimension cell, would inherit values from the row above.
     */
    private void analyzeRow(Row row,
                            List<AspectCellData> roleAspectCellData,
                            List<Pair<String, String>> dimensions,
                            List<Pair<String, String>> concepts,
                            Map<Integer, AspectData> mapHeader,
                            List<CellRangeAddress> mergedRegions,
                            List<Pair<String, String>> expectedColumns,
                            PresentationDefinitionRole role,
                            Map<String, List<EnumerateItem>> memEnums) {
        if (row.getRowNum() != HEADER_INDEX) {
            mapHeader.remove(0);
            int dimSize = dimensions == null ? 0 : dimensions.size();
            for (int i = 1; i <= dimSize; i++) {
                AspectData dim = mapHeader.get(i);
                if (dim != null) {
                    // Keeps the dimension's aspect, domain and type from the header but drops its
                    // member value; a blank dimension cell then leaves the value null, and that
                    // dimension is left out of this row's facts.
                    mapHeader.put(i, new AspectData(dim.getAspect(), AspectType.DIMENSION, null, dim.getDomain(), null, dim.getDimensionType()));
                }
            }
        }
        // Row cells are only the defined ones, so an absent concept cell leaves key 0 empty and
        // the whole row produces no facts.
        Iterator<Cell> cellIterator = row.cellIterator();
        cellIterator.forEachRemaining(
                cell -> analyzeCell(row, cell, roleAspectCellData, dimensions, concepts, mapHeader, mergedRegions, expectedColumns, role, memEnums));
    }

    /**
     * Chooses a handler by row and column. Fact cells use the concept and dimension values already
     * set for this row, so they must be visited after the cells to their left.
     */
    private void analyzeCell(Row row,
                             Cell cell,
                             List<AspectCellData> roleAspectCellData,
                             List<Pair<String, String>> dimensions,
                             List<Pair<String, String>> concepts,
                             Map<Integer, AspectData> mapHeader,
                             List<CellRangeAddress> mergedRegions,
                             List<Pair<String, String>> expectedColumns,
                             PresentationDefinitionRole role,
                             Map<String, List<EnumerateItem>> memEnums) {
        int columnIndex = cell.getColumnIndex();
        if (row.getRowNum() == HEADER_INDEX) {
            analyzeHeader(cell, dimensions, mapHeader, columnIndex, expectedColumns, role);
        } else if (columnIndex == 0) {
            addConceptToMap(cell, concepts, mapHeader, columnIndex);
        } else if (dimensions != null && columnIndex <= dimensions.size()) {
            setAspectValueInDimension(cell, mapHeader, columnIndex, memEnums);
        } else {
            createAspectCellData(cell, roleAspectCellData, dimensions, mapHeader, columnIndex, mergedRegions, role.getEnumerations());
        }
    }

    /**
     * Builds one fact from a non-blank cell under a period column. It needs a concept already
     * found for this row. Its aspects are the concept, each dimension with a non-blank member, and
     * the period of this column, in that order.
     */
    private void createAspectCellData(
            Cell cell,
            List<AspectCellData> roleAspectCellData,
            List<Pair<String, String>> dimensions,
            Map<Integer, AspectData> mapHeader,
            int columnIndex,
            List<CellRangeAddress> mergedRegions,
            Map<String, List<EnumerateItem>> enumerations) {
        String cellValue = formatter.formatCellValue(cell);
        if (mapHeader.get(0) != null && StringUtils.isNotBlank(cellValue)) {
            List<AspectData> aspectDatas = new ArrayList<>();
            aspectDatas.add(mapHeader.get(0));
            int dimSize = dimensions == null ? 0 : dimensions.size();
            for (int i = 0; i < dimSize; i++) {
                AspectData dim = mapHeader.get(i + 1);
                if (StringUtils.isNotBlank(dim.getAspectValue())) {
                    aspectDatas.add(dim);
                }
            }
            // Uses the period the header row stored for this column index.
            AspectData period = mapHeader.get(columnIndex);
            aspectDatas.add(period);

            AspectCellData aspectCellData = new AspectCellData();
            aspectCellData.setAspectDataList(aspectDatas);
            // An enumeration cell holds the item's label, as the export writes it; it is read back
            // as its member.
            String enumValue = XslxSheet.getEnumeratedFactValueByLabel(enumerations, cellValue, mapHeader.get(0));
            // If the text matches no enumeration label, it is stored as written.
            aspectCellData.setCellValue(enumValue != null ? enumValue : cellValue);
            // A relative A1-style address from row and column indexes; for example, row index 7
            // and column index 3 give "D8".
            CellReference cellReference = new CellReference(cell.getRowIndex(), columnIndex, false, false);
            aspectCellData.setAddress(cellReference.formatAsString());
            // Marked as merged if any merged region of the sheet covers the cell.
            aspectCellData.setMerged(mergedRegions.stream().anyMatch(region -> isRegionContainsCell(region, cell)));
            roleAspectCellData.add(aspectCellData);
        }
    }

    /**
     * Every header cell with an expected entry is checked first, column 0 included; column 0 then
     * adds nothing to the map.
     */
    private void analyzeHeader(Cell cell,
                               List<Pair<String, String>> dimensions,
                               Map<Integer, AspectData> mapHeader,
                               int columnIndex,
                               List<Pair<String, String>> expectedColumns,
                               PresentationDefinitionRole role) {
        validateSchema(cell, columnIndex, expectedColumns);
        if (columnIndex != 0) {
            String cellValue = formatter.formatCellValue(cell);
            // Any header cell to the right of the dimensions becomes a period, even one outside
            // the expected list, which is never validated.
            if (dimensions != null && columnIndex <= dimensions.size()) {
                addDimensionToMap(dimensions, mapHeader, columnIndex, role);
            } else {
                addPeriodToMap(mapHeader, columnIndex, cellValue);
            }
        }
    }

    /**
     * Accepts the header text if it equals either element of the expected pair; equals() is exact,
     * so case or whitespace differences fail.
     */
    private void validateSchema(Cell cell, int columnIndex, List<Pair<String, String>> expectedColumns) {
     if (expectedColumns.size() <= columnIndex) return;
        String cellValue = formatter.formatCellValue(cell);
        Pair<String, String> expectedColumn = expectedColumns.get(columnIndex);
        // On a mismatch, an import event with the cell address and sheet name is saved, and then
        // the exception aborts the whole import.
        if (!cellValue.equals(expectedColumn.getValue()) && !cellValue.equals(expectedColumn.getKey())) {
            EventLog eventLog = new EventLog();
            eventLog.setEventLogType(EventLog.EventLogType.IMPORT_XLSX);
            eventLog.setAddress(cell.getAddress().formatAsString());
            eventLog.setRole(cell.getSheet().getSheetName());
            eventLog.setMessage("Ожидалось: " + expectedColumn.getValue());
            eventLog.setXbrlReportId(xbrlPackage.getXbrlReport().getId());
            eventLogService.createInNewTransaction(eventLog);
            throw new SchemaValidationException();
        }
    }

    /**
     * A period column's aspect value is the header text as written, e.g. a date rendered by the
     * formatter.
     */
    private void addPeriodToMap(Map<Integer, AspectData> mapHeader,
                                int columnIndex,
                                String cellValue) {
        AspectData aspectData = new AspectData("period",
                AspectType.PERIOD,
                cellValue,
                null,
                null,
                null);
        mapHeader.put(columnIndex, aspectData);
    }

    /**
     * Sets the member for this row's dimension column. The header must have put an entry at this
     * column, since its aspect, domain and type are reused.
     */
    private void setAspectValueInDimension(Cell cell,
                                           Map<Integer, AspectData> mapHeader,
                                           int columnIndex,
                                           Map<String, List<EnumerateItem>> memEnums) {
        String cellValue = formatter.formatCellValue(cell);
        AspectData dim = mapHeader.get(columnIndex);
        String dimAspect = dim.getAspect();
        // When the dimension has enumerated members, a label is turned into its member; text with
        // no matching label, such as a typed value, is kept as is.
        if (!memEnums.isEmpty() && memEnums.containsKey(dimAspect)) {
            String dimValue = findMemMemberForValue(memEnums, cellValue, dimAspect);
            if (dimValue != null) {
                cellValue = dimValue;
            }
        }
        AspectData aspectData = new AspectData(dimAspect,
                AspectType.DIMENSION,
                cellValue,
                dim.getDomain(),
                null,
                dim.getDimensionType());
        // Replaces rather than adds, so the column keeps its key and only its value changes.
        mapHeader.replace(columnIndex, aspectData);
    }

    /**
     * Returns the member of the first item whose label equals the cell text exactly, or null if
     * none matches. The caller checks beforehand that the dimension has a list.
     */
    private String findMemMemberForValue(Map<String, List<EnumerateItem>> memEnums, String cellValue, String dimAspect) {
        return memEnums
                .get(dimAspect)
                .stream()
                .filter(value -> value.getLabel().equals(cellValue))
                .findFirst()
                .map(EnumerateItem::getMember)
                .orElse(null);
    }

    /**
     * Finds the concept whose label, the pair's value, equals the cell text and stores its id, the
     * pair's key, with its XSD type. With duplicate labels the first concept wins. If no label
     * matches, nothing is stored, and the row's fact cells are skipped.
     */
    private void addConceptToMap(Cell cell,
                                 List<Pair<String, String>> concepts,
                                 Map<Integer, AspectData> mapHeader,
                                 int columnIndex) {
        String conceptValue = formatter.formatCellValue(cell);
        Pair<String, String> aspectValue = concepts
                .stream()
                .filter(pair -> pair.getValue().equals(conceptValue))
                .findFirst()
                .orElse(null);
        if (aspectValue != null) {
            AspectData conceptRow = new AspectData("concept",
                    AspectType.CONCEPT,
                    aspectValue.getKey(),
                    null,
                    null,
                    null);
            conceptRow.setXsdType(conceptInMemoryService.findXsdTypeByConcept(aspectValue.getKey()));
            mapHeader.put(columnIndex, conceptRow);
        }
    }

    /**
     * Stores the header entry for a dimension column, with no member yet. Column 1 maps to the
     * first dimension, since column 0 holds the concept.
     */
    private void addDimensionToMap(List<Pair<String, String>> dimensions,
                                   Map<Integer, AspectData> mapHeader,
                                   int columnIndex,
                                   PresentationDefinitionRole role) {
        Pair<String, String> dimension = dimensions.get(columnIndex - 1);
        String aspect = dimension.getKey();
        String domain = null;
        DimensionType type = DimensionType.EXPLICIT_MEMBER;

        // A domain is attached only if the role lists one for this dimension; otherwise it stays
        // null.
        if (role.getDimensions() != null && role.getDomains().containsKey(aspect)) {
            domain = role.getDomains().get(aspect);
        }
        // Open axes are read as typed members; any other or missing axis type gives explicit
        // members.
        if (role.getDimensionsAxisType().containsKey(aspect) && role.getDimensionsAxisType().get(aspect).equals(AxisType.OPEN)) {
            type = DimensionType.TYPED_MEMBER;
        }
        AspectData aspectData = new AspectData(aspect,
                AspectType.DIMENSION,
                null,
                domain,
                null,
                type);
        mapHeader.put(columnIndex, aspectData);
    }

    /**
     * Null rows and rows above the header (indexes 0 to 3) are excluded.
     */
    private boolean isExcludedRow(Row row) {
        if (row != null) {
            return row.getRowNum() < HEADER_INDEX;
        }
        return true;
    }


}
