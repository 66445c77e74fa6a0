/*
 * Reads a filled XLSX workbook and turns the non-blank cells of each sheet into AspectCellData
 * lists, one list per XBRL report role. parse matches a sheet to a role by the system id in cell
 * A3 and builds the role's TLBUiModel through the supplied function. If the role has dimensions,
 * parse first saves the open-axis members it finds on the sheet through AspectNodeService and
 * rebuilds the model, then reads the period, z, y and column blocks. It passes each role's cells,
 * with a progress NotificationEvent, to the consumer. Two layouts are read: the new format, with
 * one left-header column per role dimension, and the alternative format, with one indented left
 * column. Roles that cannot be read are added to the caller's unsupportedRoles list.
 * currentTableHeight is written by importOpenAxisNewFormat and read later by
 * parsePeriodLevelNewFormat.
 */
package ru.ixravik.xbrl.converter.xbrl.import_export.xls;

import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

import ru.ixravik.xbrl.converter.exception.NotFoundException;
import ru.ixravik.xbrl.converter.exception.SchemaValidationException;
import ru.ixravik.xbrl.converter.exception.UnsupportedAlternativeExportRoleException;
import ru.ixravik.xbrl.converter.exception.XbrlImportException;
import ru.ixravik.xbrl.converter.model.DimensionValuePair;
import ru.ixravik.xbrl.converter.model.XbrlDimension;
import ru.ixravik.xbrl.converter.model.XbrlReportRole;
import ru.ixravik.xbrl.converter.model.event.NotificationEvent;
import ru.ixravik.xbrl.converter.model.log.EventLog;
import ru.ixravik.xbrl.converter.model.pkg.XbrlPackage;
import ru.ixravik.xbrl.converter.model.tableLinkBase.AspectNodeMember;
import ru.ixravik.xbrl.converter.model.tableLinkBase.EnumerateItem;
import ru.ixravik.xbrl.converter.model.tableLinkBase.XbrlRoleDimension;
import ru.ixravik.xbrl.converter.model.tableLinkBase.ui.PeriodLevel;
import ru.ixravik.xbrl.converter.model.tableLinkBase.ui.TLBUiModel;
import ru.ixravik.xbrl.converter.model.tableLinkBase.ui.YLevel;
import ru.ixravik.xbrl.converter.model.tableLinkBase.ui.ZLevel;
import ru.ixravik.xbrl.converter.model.web.rest.ColumnHeader;
import ru.ixravik.xbrl.converter.service.AspectNodeService;
import ru.ixravik.xbrl.converter.service.import_export.XlsAspectColumnService;
import ru.ixravik.xbrl.converter.service.log.EventLogService;
import ru.ixravik.xbrl.converter.xbrl.import_export.edit.AspectCellData;
import ru.ixravik.xbrl.converter.xbrl.import_export.edit.AspectData;
import ru.ixravik.xbrl.converter.xbrl.import_export.enums.DimensionType;

/**
 * Holds per-import state: the sheet-name map built from the package, the explicit dimension
 * labels, and currentTableHeight, which later steps depend on. An instance is built for one
 * workbook file and one XbrlPackage; parse or parseAspectAsColumns then reads that file.
 */
public class XslxParser extends XlsxParserBase {

    private static final Logger log = LoggerFactory.getLogger(XslxParser.class);

    /**
     * Added to the zero-based count of matched sheets, so the first sheet that matches a role
     * reports stage 1 rather than stage 0.
     */
    public static final int TOC_OFFSET = 1;
    public static final int TECH_SHEETS_COUNT = 2;

    private final String xslxFileName;

    private final BiConsumer<List<AspectCellData>, NotificationEvent> aspectCelldataListConsumer;

    private final Function<XbrlReportRole, TLBUiModel> getTlbUiModelFunction;

    /**
     * Maps a role system id to a pair of the role title and the generated sheet name for that
     * role. It is filled once in the constructor.
     */
    private final HashMap<String, Pair<String, String>> generatedSheetNamesMap;

    private final List<XbrlDimension> explicitDimensions;

    /**
     * Maps each explicit dimension's getDimInt value to its label. Sheet cells and header captions
     * carry these labels, so both import methods use this map to find the dimension a label
     * belongs to.
     */
    private final Map<String, String> explicitDimensionMap = new HashMap<>();

    private EventLogService eventLogService;

    private XbrlPackage xbrlPackage;

    private AspectNodeService aspectNodeService;

    /**
     * The caller's list, shared by reference. The parser appends the system id of every role that
     * it skips or cannot read, so the caller sees the result after parse returns.
     */
    private List<String> unsupportedRoles;

    private XlsAspectColumnService xlsAspectColumnService;

    /**
     * Data height of the last open-axis table, measured by importOpenAxisNewFormat when it reaches
     * a row gap and then passed to getPeriodBiasNewFormat. The shown code sets it only when a gap
     * is found, so otherwise it keeps its earlier value.
     */
    private int currentTableHeight = 0;

    public XslxParser(String xslxFileName, XbrlPackage xbrlPackage, EventLogService eventLogService,
                      AspectNodeService aspectNodeService, List<XbrlDimension> explicitDimensions,
                      Function<XbrlReportRole, TLBUiModel> getTlbUiModelFunction,
                      BiConsumer<List<AspectCellData>, NotificationEvent> aspectCelldataListConsumer,
                      List<String> unsupportedRoles, XlsAspectColumnService xlsAspectColumnService)
            throws XbrlImportException, SchemaValidationException {

        this.xslxFileName = xslxFileName;
        this.aspectCelldataListConsumer = aspectCelldataListConsumer;
        this.getTlbUiModelFunction = getTlbUiModelFunction;
        this.eventLogService = eventLogService;
        this.aspectNodeService = aspectNodeService;
        this.xbrlPackage = xbrlPackage;
        generatedSheetNamesMap = generateSheetNamesMap(xbrlPackage);
        this.explicitDimensions = explicitDimensions;
        this.unsupportedRoles = unsupportedRoles;
        this.xlsAspectColumnService = xlsAspectColumnService;
        // If two dimensions share a getDimInt value, put lets the later one win, so its label is
        // the one kept in the map.
        explicitDimensions.stream()
                .forEach(xbrlDimension -> explicitDimensionMap.put(xbrlDimension.getDimInt(),
                        xbrlDimension.getDimIntLabel()));
    }

    /**
     * Pairs role titles with generated sheet names by list position, so the generator is expected
     * to return at least one name per title, in the same order. putIfAbsent keeps the first role
     * when two roles share a system id.
     */
    private HashMap<String, Pair<String, String>> generateSheetNamesMap(XbrlPackage xbrlPackage) {
        List<String> roleNames = xbrlPackage.getXbrlReport().getXbrlReportRoles()
                .stream().map(r -> r.getTitle()).collect(Collectors.toList());
        List<String> generatedSheetNames = XlsxSheetNameGenerator.generateSheetNames(roleNames);
        HashMap<String, Pair<String, String>> generatedSheetNamesMap = new HashMap<>();
        for (int i = 0; i < roleNames.size(); i++) {
            XbrlReportRole role = xbrlPackage.getXbrlReport().getXbrlReportRoles().get(i);
            generatedSheetNamesMap.putIfAbsent(role.getSystemId(),
                    new ImmutablePair(
                            role.getTitle(),
                            generatedSheetNames.get(i))
            );
        }

        return generatedSheetNamesMap;
    }

    /**
     * Reads the role system id from cell A3, which is row index 2, column 0. It returns null when
     * that row or cell is missing, and parse then skips the sheet.
     */
    private String getSheetRoleSystemId(Sheet sheet) {
        Row systemIdRow = sheet.getRow(2);
        if (systemIdRow == null) { // no system id for the sheet
            return null;
        }
        Cell systemIdCell = systemIdRow.getCell(0);
        if (systemIdCell == null) {
            return null;
        }
        return systemIdCell.getStringCellValue();
    }

    /**
     * A null isAlternativeFormat behaves like true here, because BooleanUtils.isFalse(null) is
     * false. Every format check below therefore takes the alternative-format branch when it is
     * null.
     */
    public void parse(final Boolean isAlternativeFormat) throws IOException, SchemaValidationException {
        log.info("Parse XLSX workbook: " + xslxFileName);
        final Date start = new Date();
        try (FileInputStream inputStream = new FileInputStream(xslxFileName);
             XSSFWorkbook workbook = new XSSFWorkbook(inputStream)) {

        List<XbrlReportRole> xbrlReportRoles = xbrlPackage.getXbrlReport().getXbrlReportRoles();
        // Collectors.toMap throws IllegalStateException if two roles share a system id, so this
        // map needs unique ids. The sheet-name map built earlier silently keeps the first role
        // instead.
        Map<String, XbrlReportRole> rolesMap = xbrlReportRoles.stream()
                .collect(Collectors.toMap(XbrlReportRole::getSystemId, r -> r));
        // Counts sheets that matched a role. It is incremented before the model is built, so
        // sheets that are skipped later still advance the stage number and the average in the
        // summary log.
        AtomicInteger xlsxSheetIndex = new AtomicInteger();
        AtomicLong buildTlbUiDuration = new AtomicLong();

        Iterator<Sheet> sheetIterator = workbook.sheetIterator();

        while (sheetIterator.hasNext()) {
            XSSFSheet xlsxSheet = (XSSFSheet) sheetIterator.next();
            String roleSystemId = getSheetRoleSystemId(xlsxSheet);
            if (roleSystemId != null && rolesMap.containsKey(roleSystemId)) {

                XbrlReportRole xbrlReportRole = rolesMap.get(roleSystemId);

                // For example, the third matched sheet gets index 0 + 2 + 1 = 3, so the stage
                // numbers follow the order of the sheets in the workbook, not the order of the
                // roles.
                int xlsxPageIndex = TOC_OFFSET + xlsxSheetIndex.getAndIncrement();
                Date startTlbuiBuild = new Date();
                log.debug("Prepare role {} ({})", xbrlReportRole.getTitle(), xbrlReportRole.getSystemId());
                TLBUiModel tlbUiModel = getTlbUiModelFunction.apply(xbrlReportRole);
                buildTlbUiDuration.addAndGet(new Date().getTime() - startTlbuiBuild.getTime());
                log.debug("        Prepare role complete {} ({}) in {} msec", xbrlReportRole.getTitle(), xbrlReportRole.getSystemId(), new Date().getTime() - startTlbuiBuild.getTime());

                // A role with no UI model is skipped without a notification, but its stage number
                // has already been used.
                if (tlbUiModel == null) {
                    continue;
                }

                // The new format needs the role's dimension list to lay out the left-header
                // columns. A role with a null or empty list is therefore marked unsupported
                // instead of being parsed.
                if (BooleanUtils.isFalse(isAlternativeFormat) && CollectionUtils.isEmpty(xbrlReportRole.getXbrlRoleDimensionList())) {
                    unsupportedRoles.add(xbrlReportRole.getSystemId());
                    continue;
                }

                // Column spans are computed on the column list before the SheetModel is built from
                // the same model.
                TableLinkViewUtils.calcColspans(tlbUiModel.getColumnList());
                SheetModel sheetModel = new SheetModel(tlbUiModel, false);

                // Open-axis values on the sheet must become aspect node members before the cells
                // are read. The import saves them, and the model is built again so that parseRole
                // walks a fresh model.
                if (!CollectionUtils.isEmpty(xbrlReportRole.getXbrlRoleDimensionList())) {
                    if (BooleanUtils.isFalse(isAlternativeFormat)) {
                        try {
                            // A failure while reading the new-format axes marks the role
                            // unsupported and skips it. The members saved before the failure are
                            // not rolled back here.
                            importOpenAxisNewFormat(xbrlReportRole, xlsxSheet, sheetModel);
                        } catch (Exception e) {
                            log.error("Role does not support new format", e);
                            unsupportedRoles.add(xbrlReportRole.getSystemId());
                            continue;
                        }
                    } else {
                        importOpenAxis(xbrlReportRole, xlsxSheet, sheetModel);
                    }
                    // The function is applied a second time after saveMembers has run, so the rows
                    // that parseRole matches come from a model built after the import.
                    tlbUiModel = getTlbUiModelFunction.apply(xbrlReportRole);
                    sheetModel = new SheetModel(tlbUiModel, false);
                }

                List<AspectCellData> roleAspectCellDataList = parseRole(tlbUiModel.getRoleId(), xlsxSheet, sheetModel, xbrlReportRole, isAlternativeFormat);

                // add sheet properties
                roleAspectCellDataList.forEach(aspectCellData -> {
                    aspectCellData.setRoleLabel(xlsxSheet.getSheetName());
                    aspectCellData.setRoleId(xbrlReportRole.getId());
                });

                
                NotificationEvent notificationEvent = new NotificationEvent();
                notificationEvent.setTitle(xbrlReportRole.getTitle());
                notificationEvent.setCurrentStage(xlsxPageIndex);
                notificationEvent.setTotalNumberOfStages(xbrlReportRoles.size());
                // The cast to float happens before the division, so the stage is not divided as an
                // integer. For example, stage 3 of 10 roles gives 0.3, and with integer division
                // it would give 0.
                Float progress = (float) xlsxPageIndex/ xbrlReportRoles.size();
                notificationEvent.setProgress(progress);
                aspectCelldataListConsumer.accept(roleAspectCellDataList, notificationEvent);
            }
        }
        // The average is logged only when at least one sheet matched, which avoids dividing by
        // zero.
        if (xlsxSheetIndex.get() != 0)
            log.info("Build TLB UI duration summary: " + buildTlbUiDuration.get() + " msec, avg: " + buildTlbUiDuration.get() / xlsxSheetIndex.get());
        }
        log.info("Parse XLSX workbook completed in " + (new Date().getTime() - start.getTime()) + " msec");
    }

    /**
     * Reads the new-format open-axis block. The header row names one axis per column, and each
     * data row below gives a value per axis. The method stops at the first gap in row numbers and
     * records the table height. It then saves the collected values as members under the Y root.
     */
    private void importOpenAxisNewFormat(XbrlReportRole xbrlReportRole, XSSFSheet xlsxSheet, SheetModel sheetModel) {

        List<XbrlRoleDimension> axisList = new ArrayList<>(xbrlReportRole.getXbrlRoleDimensionList());

        // Keys are the open-axis filter titles; when two titles are the same, the first dimension
        // is kept. The explicit-member pass that follows adds or replaces entries keyed by the
        // dimension label from explicitDimensionMap.
        Map<String, XbrlRoleDimension> dimensionTitleMap = axisList.stream()
                .filter(a -> a.getFilterOpenAxis() != null)
                .collect(Collectors.toMap(a -> a.getFilterOpenAxis().getTitle(), Function.identity(), (a, b) -> a));

        xbrlReportRole.getXbrlRoleDimensionList().stream()
                .filter(d -> d.getDimensionType().equals(DimensionType.EXPLICIT_MEMBER))
                        .forEach(d -> {
                            XbrlRoleDimension dimension1 = dimensionTitleMap.put(explicitDimensionMap.get(d.getDimension()), d);
                        }
                );


        if (axisList.isEmpty()) {
            return;
        }
        // skip the 4 title rows and the top header
        int offset = 4 + sheetModel.getTopHeaderHeight() + 1;
        // The axis header row sits directly below the top header. For example, with
        // topHeaderHeight 2, offset = 4 + 2 + 1 = 7.
        XSSFRow axisRow = xlsxSheet.getRow(offset);
        List<String> axisListFromXlsx = new LinkedList<>();
        // Only as many header cells are read as the role has dimensions. Blank header cells are
        // left out of axisListFromXlsx.
        for (int i = 0; i < axisList.size(); i++) {
            XSSFCell cell = axisRow.getCell(i);
            if (cell == null) {
                continue;
            }
            axisListFromXlsx.add(cell.getStringCellValue());
        }
        List<DimensionValuePair> values = new LinkedList<>();
        Iterator<Row> rowIterator = xlsxSheet.rowIterator();
        List<YLevel> added = new LinkedList<>();
        int previousRow = 0;
        while (rowIterator.hasNext()) {
            Row row = rowIterator.next();
            // Skips the title rows, the top header and the axis header row itself, so data starts
            // at offset + 1.
            if (row.getRowNum() < offset + 1) {
                continue;
            }

            // Rows are taken in sheet order. The first skipped row number ends the table: if the
            // rows run 8 to 12 and the next row is 14, then 14 - 12 > 1, and currentTableHeight =
            // 12 - 4 + 1 = 9.
            if (previousRow > 0 && row.getRowNum() - previousRow > 1) {
                currentTableHeight = previousRow - 4 + 1;
                break;
            }

            previousRow = row.getRowNum();
            for (int i = 0; i < axisListFromXlsx.size(); i++) {
                Cell cell = row.getCell(i);
                if (cell == null) {
                    continue;
                }
                String stringCellValue = cell.getStringCellValue();

                if (StringUtils.isNotEmpty(stringCellValue)) {
                    String preparedValue = stringCellValue.trim();
                    // TODO test non exist axisListFromXls value in dimensionTitleMap
                    String axis = axisListFromXlsx.get(i);
                    // The axis is looked up by the header text in the same column, so header
                    // captions must match a filter title or an explicit dimension label.
                    XbrlRoleDimension dimension = dimensionTitleMap.get(axis);

                    if (DimensionType.TYPED_MEMBER.equals(dimension.getDimensionType())) {
                        // Typed dimensions are keyed by the open-axis system id, and explicit
                        // dimensions by the dimension name. Both store the trimmed value and the
                        // column index i.
                        values.add(DimensionValuePair.of(dimension.getFilterOpenAxis().getSystemId(), null, preparedValue, null, i));
                    } else if (DimensionType.EXPLICIT_MEMBER.equals(dimension.getDimensionType())) {
                        values.add(DimensionValuePair.of(dimension.getDimension(), null, preparedValue, null, i));
                    }


                    // The same text is also matched against the model's rows. A match adds a pair
                    // that carries the YLevel hash, and saveMembers then uses that hash as a
                    // parent instead of saving a new member.
                    YLevel yLevel = getYLevelValue(sheetModel, preparedValue, added);
                    if (yLevel != null) {
                        values.add(DimensionValuePair.of(null, yLevel.getTitle(), stringCellValue, yLevel.getHash(), 0));
                    }
                }
            }
        }

        // The Y root hash is the parent of the first slot on every path built from these values.
        saveMembers(xbrlReportRole, values, sheetModel.getTlbUiModel().getYRootHash());
    }

    /**
     * Reads the alternative-format open-axis block from column A. Nesting is shown by leading
     * spaces. The method builds a tree from the first period's values, rejects repeated siblings,
     * and then saves every value as a member.
     */
    private void importOpenAxis(XbrlReportRole xbrlReportRole, XSSFSheet xlsxSheet, SheetModel sheetModel) {

        List<XbrlRoleDimension> axisList = xbrlReportRole.getXbrlRoleDimensionList().stream().collect(Collectors.toList());

        if (axisList.isEmpty()) {
            return;
        }

        // skip the 4 title rows and the top header
        int offset = 4 + sheetModel.getTopHeaderHeight() + 1;
        List<DimensionValuePair> values = new LinkedList<>();
        Iterator<Row> rowIterator = xlsxSheet.rowIterator();
        while (rowIterator.hasNext()) {
            Row row = rowIterator.next();
            // Unlike the new format, the row at offset itself is read as data.
            if (row.getRowNum() < offset) {
                continue;
            }

            Cell cell = row.getCell(0);
            if (cell == null) {
                // A row without a column A cell ends the method at once, so nothing read before it
                // reaches saveMembers.
                return;
            }
            String stringCellValue = cell.getStringCellValue();
            if (stringCellValue != null) {
                String preparedValue = stringCellValue.trim();

                //TYPED_MEMBER
                xbrlReportRole.getXbrlRoleDimensionList().stream().filter(xbrlRoleDimension -> xbrlRoleDimension.getDimensionType() == DimensionType.TYPED_MEMBER)
                        .filter(dimension -> preparedValue.startsWith(dimension.getFilterOpenAxis().getTitle().trim()))
                        .findFirst()
                        .ifPresent(dimension -> values.add(DimensionValuePair.of(dimension.getFilterOpenAxis().getSystemId(), dimension.getFilterOpenAxis().getTitle(), stringCellValue, null, 0)));

                //EXPLICIT_MEMBER
                xbrlReportRole.getXbrlRoleDimensionList().stream().filter(xbrlRoleDimension -> xbrlRoleDimension.getDimensionType() == DimensionType.EXPLICIT_MEMBER)
                        .filter(dimension -> preparedValue.startsWith(explicitDimensionMap.get(dimension.getDimension())))
                        .findFirst()
                        .ifPresent(dimension -> values.add(DimensionValuePair.of(dimension.getDimension(), explicitDimensionMap.get(dimension.getDimension()), stringCellValue, null, 0)));
            }
        }

        // Assumes the values repeat once per period in equal blocks. For example, 12 values and 3
        // periods give blocks of 4, and only the first 4 are checked for duplicates.
        int countRowsInOnePeriod = values.size() / sheetModel.getTlbUiModel().getPeriodSet().size();
        // subList is a view of values, so the child links added below are set on the same objects
        // that saveMembers receives.
        List<DimensionValuePair> firstPeriodValues = values.subList(0, countRowsInOnePeriod);
        // Links each value to its nearest earlier parent, one indentation level up, so that
        // duplicates can be checked within each parent's children.
        for (int i = 0; i < firstPeriodValues.size(); i++) {
            findParentDimensionValuePair(i, firstPeriodValues);
        }

        // Only top-level values remain in the list. Deeper values are reached through their child
        // lists when findDuplicateAxises recurses.
        firstPeriodValues = firstPeriodValues.stream().filter(dimensionValuePair -> getLevel(dimensionValuePair) == 0).collect(Collectors.toList());

        findDuplicateAxises(firstPeriodValues, xlsxSheet);

        saveMembers(xbrlReportRole, values, sheetModel.getTlbUiModel().getYRootHash());

    }

    /**
     * Scans backwards from the child toward index 0 and attaches the child to the first value one
     * level shallower. For levels [0, 1, 2, 1], index 3 attaches to index 0. A level-0 value looks
     * for level -1, never finds it, and gets no parent.
     */
    private void findParentDimensionValuePair(int childIndex, List<DimensionValuePair> dimensionValuePairs) {
        DimensionValuePair child = dimensionValuePairs.get(childIndex);
        int level = getLevel((child));
        for (int i = childIndex; i >= 0; i--) {
            DimensionValuePair dimensionValuePair = dimensionValuePairs.get(i);
            if (getLevel(dimensionValuePair) == level - 1) {
                dimensionValuePair.getChildList().add(child);
                return;
            }
        }
    }

    private void findDuplicateAxises(List<DimensionValuePair> dimensionValuePairs, XSSFSheet xlsxSheet) {
        for (DimensionValuePair valuePair : dimensionValuePairs) {
            // The count includes valuePair itself, so a count above 1 means another sibling has
            // the same dimension and value. The same value under different parents is allowed.
            if (dimensionValuePairs.stream().filter(secondValue -> secondValue.getDimension().equals(valuePair.getDimension()) && secondValue.getValue().equals(valuePair.getValue())).count() > 1) {
                EventLog eventLog = new EventLog();
                eventLog.setEventLogType(EventLog.EventLogType.IMPORT_XLSX);
                eventLog.setRole(xlsxSheet.getSheetName());
                eventLog.setMessage("Дублируется значение оси: " + valuePair.getValue());
                eventLog.setXbrlReportId(xbrlPackage.getXbrlReport().getId());
                eventLogService.createInNewTransaction(eventLog);
                throw new SchemaValidationException();
            }
        }
        // Recurses into each child list, so uniqueness is checked level by level down the tree.
        dimensionValuePairs.forEach(dimensionValuePair -> findDuplicateAxises(dimensionValuePair.getChildList(), xlsxSheet));
    }

    private YLevel getYLevelValue(SheetModel sheetModel, String preparedValue, List<YLevel> added) {
        // Uses only the y levels of the first period level's first z level. Every open-axis value
        // is matched against that one tree.
        List<YLevel> yLevelList = Optional.ofNullable(sheetModel.getTlbUiModel().getPeriodLevelList().get(0))
                .map(PeriodLevel::getZLevelList).map(list -> list.get(0)).map(ZLevel::getYLevelList).orElse(null);

        if (yLevelList == null) {
            return null;
        }

        return findYLevel(yLevelList, preparedValue, added);
    }

    /**
     * Depth-first search: each y level is tested before its children. A y level matches when its
     * title starts with the value, or when its title is empty and the value is "empty row header".
     * Because of the added list, repeated values map to successive y levels: two rows reading
     * "Other" take the first and the second matching y level.
     */
    private YLevel findYLevel(List<YLevel> yLevelList, String preparedValue, List<YLevel> added) {
        for (YLevel yLevel : yLevelList) {
            if ((yLevel.getTitle().startsWith(preparedValue) || (yLevel.getTitle().equals("") && preparedValue.equals("empty row header")))
                    && !added.contains(yLevel)) {
                added.add(yLevel);
                return yLevel;
            }

            if (!CollectionUtils.isEmpty(yLevel.getYLevelList())) {
                YLevel y = findYLevel(yLevel.getYLevelList(), preparedValue, added);
                if (y != null) {
                    return y;
                }
            }
        }
        return null;
    }

    /**
     * Each row of the prepared array is a path that starts at the top level. Walking the path, a
     * slot with no hash is saved as a member under currentHash, and the returned common id becomes
     * the parent of the next slot. A slot with a hash only moves currentHash. Slots copied from
     * the previous row are passed to saveMember again for each row that repeats them.
     */
    private void saveMembers(XbrlReportRole xbrlReportRole, List<DimensionValuePair> values, String parentHash) {
        DimensionValuePair[][] preparedValueList = prepareDimensionValue(values);
        for (DimensionValuePair[] dimensionValuePairs : preparedValueList) {
            // Every path restarts from the root hash passed in.
            String currentHash = parentHash;
            for (DimensionValuePair dimensionValuePair : dimensionValuePairs) {
                if (dimensionValuePair == null) {
                    continue;
                }
                try {
                    if (dimensionValuePair.getHash() == null) {
                        AspectNodeMember newMember = aspectNodeService.saveMember(xbrlReportRole.getId(), dimensionValuePair.getDimension(), dimensionValuePair.getClearedValue(), currentHash, null);
                        currentHash = newMember.getCommonId();
                    } else {
                        currentHash = dimensionValuePair.getHash();
                    }
                } catch (NotFoundException e) {
                    // On NotFoundException the rest of this path is skipped, so no later slot is
                    // saved under a wrong parent; the import log tells of the value.
                    EventLog eventLog = new EventLog();
                    eventLog.setEventLogType(EventLog.EventLogType.IMPORT_XLSX);
                    eventLog.setRole(xbrlReportRole.getTitle());
                    eventLog.setMessage("Не удалось создать показатель оси для значения: " + dimensionValuePair.getValue());
                    eventLog.setXbrlReportId(xbrlPackage.getXbrlReport().getId());
                    eventLogService.createInNewTransaction(eventLog);
                    log.error(ExceptionUtils.getStackTrace(e));
                    break;
                }
            }
        }
    }

    /**
     * Builds one row per value, holding that value and the ancestors copied from the row above.
     * For levels A0, B1, C2, D1, max is 2, and the rows are [A,-,-], [A,B,-], [A,B,C], [A,D,-].
     * Row 0 and level-0 rows copy nothing. If the first value is deeper than 0, its leading slots
     * stay null and saveMembers skips them.
     */
    private DimensionValuePair[][] prepareDimensionValue(List<DimensionValuePair> values) {
        Integer max = values.stream()
                .map(DimensionValuePair::getLevel)
                .max(Comparator.naturalOrder())
                .orElse(0);
        DimensionValuePair[][] result = new DimensionValuePair[values.size()][max + 1];

        for (int i = 0; i < values.size(); i++) {
            DimensionValuePair current = values.get(i);
            int level = current.getLevel();
            result[i][level] = current;
            if (i == 0 || level == 0) {
                continue;
            }
            System.arraycopy(result[i - 1], 0, result[i], 0, level);
        }
        return result;
    }

    /**
     * Counts the four title rows, one row per period level, and the top header height. For
     * example, 2 period levels and a header height of 3 give 9.
     */
    private int getOffset(SheetModel sheetModel) {
        List<PeriodLevel> periodLevelList = sheetModel.getTlbUiModel().getPeriodLevelList();
        int periodLevelOffset = periodLevelList != null ? periodLevelList.size() : 0;
        Integer topHeaderOffset = sheetModel.getTopHeaderHeight();
        return 4 + periodLevelOffset + topHeaderOffset;
    }

    /**
     * Checks that the top header captions in the sheet match the sheet model,
     * logs the first mismatch and fails with SchemaValidationException.
     */
    private void validateSchema(final XSSFSheet xlsxSheet, final SheetModel sheetModel, final int labelsRowIndex) throws SchemaValidationException {
        Map<Integer, Map<Integer, String>> sheetModelMap = convertSheetModelToMap(sheetModel);
        for (final Map.Entry<Integer, Map<Integer, String>> rowEntry : sheetModelMap.entrySet()) {
            // Header row y of the model lies just below the labels row. For example, with
            // labelsRowIndex 7, y 0 is sheet row 8.
            final int rowNum = rowEntry.getKey() + labelsRowIndex + 1;
            final XSSFRow row = xlsxSheet.getRow(rowNum);
            for (Map.Entry<Integer, String> columnEntry : rowEntry.getValue().entrySet()) {
                final XSSFCell cell = row.getCell(columnEntry.getKey());
                // Captions are compared after trimming and removing line breaks, ignoring case.
                // The first mismatch or missing cell stops the check.
                if (cell == null || !prepareValue(columnEntry.getValue()).equalsIgnoreCase(prepareValue(cell.getStringCellValue()))) {
                    EventLog eventLog = new EventLog();
                    eventLog.setEventLogType(EventLog.EventLogType.IMPORT_XLSX);
                    // Without a cell there is no A1-style address, so the row index (zero-based)
                    // and the column (one-based) are written instead. For example, row 8 and key 2
                    // give "(8, 3)".
                    eventLog.setAddress(cell == null ? String.format("(%s, %s)", rowNum, columnEntry.getKey() + 1) : cell.getAddress().formatAsString());
                    eventLog.setRole(xlsxSheet.getSheetName());
                    eventLog.setMessage("Ожидалось: " + columnEntry.getValue());
                    eventLog.setXbrlReportId(xbrlPackage.getXbrlReport().getId());
                    eventLogService.createInNewTransaction(eventLog);
                    throw new SchemaValidationException();
                }
            }
        }
    }

    /**
     * Null or empty values come back unchanged. Otherwise the value is trimmed, and then every CR
     * and LF is removed, including those inside it: "Total\nassets" becomes "Totalassets".
     */
    private String prepareValue(String value) {
        if (StringUtils.isEmpty(value)) {
            return value;
        }

        return value.trim().replaceAll("[\n\r]", "");
    }

    /**
     * Groups the captions of all header nodes by row y and then by column x. If two nodes share a
     * position, the one processed later overwrites the earlier one.
     */
    private Map<Integer, Map<Integer, String>> convertSheetModelToMap(SheetModel sheetModel) {
        Map<Integer, Map<Integer, String>> result = new HashMap<>();
        List<ColumnHeader> allColumns = getAllColumns(sheetModel.getTlbUiModel().getColumnList());
        allColumns.forEach(columnHeader -> {
            Integer rowIndex = columnHeader.getY();
            if (!result.containsKey(rowIndex)) {
                result.put(rowIndex, new HashMap<>());
            }
            result.get(rowIndex).put(columnHeader.getX(), columnHeader.getCaption());
        });

        return result;
    }

    /**
     * Flattens the column-header tree into a new list. All direct columns come first, then each
     * column's subtree in turn. A null or empty list gives an empty result.
     */
    private List<ColumnHeader> getAllColumns(List<ColumnHeader> columns) {
        List<ColumnHeader> columnList = new LinkedList<>();

        if (CollectionUtils.isEmpty(columns)) {
            return columnList;
        }

        columnList.addAll(columns);
        for (ColumnHeader column : columns) {
            columnList.addAll(getAllColumns(column.getColumnList()));
        }

        return columnList;
    }

    /**
     * Reads every period level of the role with the parser for the chosen format and collects
     * their cells in period order.
     */
    private List<AspectCellData> parseRole(Long roleId, XSSFSheet xlsxSheet, SheetModel sheetModel,
                                           XbrlReportRole xbrlReportRole, Boolean isAlternativeFormat) throws SchemaValidationException {

        List<AspectCellData> roleAspectCellData = new ArrayList<>();

        try {
            List<PeriodLevel> periodLevels = sheetModel.getTlbUiModel().getPeriodLevelList();
            for (int periodIndex = 0; periodIndex < periodLevels.size(); periodIndex++) {
                PeriodLevel periodLevel = periodLevels.get(periodIndex);
                List<AspectCellData> periodAspectCellDataList;

                // In the new format, a failure in any period marks the role unsupported and
                // returns only the cells of the earlier periods.
                if (BooleanUtils.isFalse(isAlternativeFormat)) {
                    try {
                        periodAspectCellDataList = parsePeriodLevelNewFormat(xlsxSheet, sheetModel, periodIndex, periodLevel, xbrlReportRole);
                    } catch (Exception e) {
                        log.error("Role does not support new format", e);
                        unsupportedRoles.add(xbrlReportRole.getSystemId());
                        return roleAspectCellData;
                    }
                } else {
                    periodAspectCellDataList = parsePeriodLevel(xlsxSheet, sheetModel, periodIndex, periodLevel, xbrlReportRole);
                }
                roleAspectCellData.addAll(periodAspectCellDataList);
            }

        } catch (SchemaValidationException sve) {
            // Schema mismatches propagate to the caller. Any other exception is logged and marks
            // the role unsupported, and the cells gathered so far are returned.
            throw sve;
        } catch (Exception e) {
            log.error(ExceptionUtils.getStackTrace(e));
            unsupportedRoles.add(xbrlReportRole.getSystemId());
        }

        return roleAspectCellData;
    }

    /**
     * Reads one period of the alternative format. The labels row is found at the period bias, and
     * the header is checked against the model. For each z table placed side by side, every sheet
     * row is matched to a y level, and a cell is built for every column leaf after the left
     * header.
     */
    private List<AspectCellData> parsePeriodLevel(XSSFSheet xlsxSheet, SheetModel sheetModel,
                                                  int periodIndex, PeriodLevel periodLevel, XbrlReportRole xbrlReportRole) throws SchemaValidationException {
        List<AspectCellData> editedCells = new ArrayList<>();

        final int periodBias = sheetModel.getPeriodBias(periodIndex);
        // Validation runs before any cell is read, so a header mismatch fails the whole role
        // before any of its cells are read.
        validateSchema(xlsxSheet, sheetModel, periodBias);
        final XSSFRow labelsRow = xlsxSheet.getRow(periodBias);
        if (labelsRow == null) {
            log.error("Labels xlsx row is null, sheet " + xlsxSheet.getSheetName() + ", row " + periodBias);
            return editedCells;
        }

        List<ZLevel> zLevelList = periodLevel.getZLevelList();
        ColumnHeader[] columnLeaves = sheetModel.getTopHeaderModel().getLeaves();
        List<CellRangeAddress> mergedRegions = xlsxSheet.getMergedRegions();

        for (int z = 0; z < zLevelList.size(); z++) {
            ZLevel zLevel = zLevelList.get(z);
            // A z table counts as hierarchical when any unwound y level has children. Rows are
            // then matched by a hash of their indented path; flat tables match rows by title
            // instead.
            List<YLevel> yLevelsUnwinded = sheetModel.getLeftHeaderModel().prepareLeftHeader(zLevel);
            Map<String, YLevel> yLevelsUnwindedMap = new HashMap<>();
            boolean isHierarchy = yLevelsUnwinded.stream().anyMatch(y -> !y.getYLevelList().isEmpty());
            if (isHierarchy) {
                yLevelsUnwindedMap = sheetModel.getLeftHeaderModel().getHashMapYLevels(zLevel);
            }

            // Runs before the cells below read each y level's full aspect list.
            YLevel.collectFullAspectListForEachYLevel(zLevel.getYLevelList(), null);
            // Tables for z levels sit side by side with one spacer column. For example, with
            // tableWidth 5, z = 2 starts at column 12.
            int zTableOffset = z * (sheetModel.getTableWidth() + 1);
            Cell periodLabelCell = labelsRow.getCell(zTableOffset);

            // A missing period label at the table start, or a missing z label at its last column,
            // skips that whole z table.
            if (periodLabelCell == null) {
                log.info("periodLabelCell #{} is null, sheet {}, col {}: row {}", periodIndex, xlsxSheet.getSheetName(), zTableOffset, periodBias);
                continue;
            }
            setCellTypeToString(periodLabelCell);
            final int zLabelCol = zTableOffset + sheetModel.getTableWidth() - 1;
            final Cell zLabelCell = labelsRow.getCell(zLabelCol);
            if (zLabelCell == null) {
                log.info("zLabelCell #{} is null, sheet {}, col {}: row {}", z, xlsxSheet.getSheetName(), zLabelCol, periodBias);
                continue;
            }
            setCellTypeToString(zLabelCell);
            Map<String, YLevel> finalYLevelsUnwindedMap = yLevelsUnwindedMap;

            // One path row per sheet row, with slots for nesting levels 0 to 14.
            DimensionValuePair[][] dimensions = isHierarchy ? new DimensionValuePair[xlsxSheet.getLastRowNum() + 1][15] : null;
            Map<String, Integer> sameAxisCountMap = new HashMap<>();
            // Equals periodBias - periodIndex + topHeaderHeight + 1. For example, periodBias 4,
            // periodIndex 0 and topHeaderHeight 2 give a first data row of 7.
            int startAxisesIndex = periodBias - (periodIndex + 1) + 1 + sheetModel.getTopHeaderHeight() + 1;
            // If another period follows, the block ends at that period's bias minus (periodIndex +
            // 2). For example, bias 20 and periodIndex 0 give row 18. The last period runs to the
            // physical row count. The bound is inclusive.
            int endAxisesIndex = sheetModel.getTlbUiModel().getPeriodSet().size() > periodIndex + 1 ? sheetModel.getPeriodBias(periodIndex + 1) - (periodIndex + 2) : xlsxSheet.getPhysicalNumberOfRows();
            for (int rowIndex = startAxisesIndex; rowIndex <= endAxisesIndex; rowIndex++) {
                final int excelRowNum = rowIndex;
                XSSFRow xlsRow = xlsxSheet.getRow(excelRowNum);
                // In a hierarchical table the first missing row ends the block, because the path
                // copying needs the rows to be contiguous. Flat tables just skip missing rows.
                if (isHierarchy && xlsRow == null) {
                    break;
                }
                if (xlsRow == null) {
                    continue;
                }

                //Если ось не имеет иерархии то сравниваем ее значение из xlsx файла со значением в YLevel,
                //иначе формирует хэш, по которому можно получить соответствующий YLevel
                YLevel yLevel = null;
                if (!isHierarchy) {
                    // Flat matching pairs the nth occurrence of a title with the nth y level of
                    // the same trimmed title. For example, a second "Other" row takes the second
                    // "Other" y level. A third "Other" with only two such levels gets none, and
                    // the row is logged and skipped.
                    String axisTitle = xlsxSheet.getRow(excelRowNum).getCell(0).getStringCellValue().trim();

                    if (sameAxisCountMap.containsKey(axisTitle)) {
                        sameAxisCountMap.replace(axisTitle, sameAxisCountMap.get(axisTitle) + 1);
                    } else {
                        sameAxisCountMap.put(axisTitle, 0);
                    }

                    List<YLevel> sameTitleAxises = yLevelsUnwinded.stream()
                            .filter(yLevelUnwinded -> yLevelUnwinded.getTitle().trim().equals(axisTitle))
                            .collect(Collectors.toList());
                    if (sameTitleAxises.size() > sameAxisCountMap.get(axisTitle)) {
                        yLevel = sameTitleAxises.get(sameAxisCountMap.get(axisTitle));
                    }
                } else {
                    XSSFCell yLevelCell = xlsRow.getCell(0);
                    if (yLevelCell != null) {
                        // The value is kept untrimmed so its indentation gives the level.
                        // Ancestors come from the previous sheet row; the check that the row is
                        // not 0 avoids reading index -1. A row without an A cell keeps an empty
                        // path.
                        DimensionValuePair dimensionValuePair = DimensionValuePair.of(null, null, yLevelCell.getStringCellValue(), null, 0);
                        int level = getLevel(dimensionValuePair);

                        dimensions[excelRowNum][level] = dimensionValuePair;
                        if (excelRowNum != 0) {
                            System.arraycopy(dimensions[excelRowNum - 1], 0, dimensions[excelRowNum], 0, level);
                        }
                    }
                    DimensionValuePair[] dimension = dimensions[excelRowNum];

                    // The path key is the trimmed ancestor values joined in order, with the
                    // empty-header placeholder removed. For example, "Assets" over "Cash" gives
                    // md5Hex("AssetsCash").
                    String collect = Arrays.stream(dimension)
                            .filter(Objects::nonNull)
                            .map(DimensionValuePair::getValue)
                            .map(String::trim)
                            .collect(Collectors.joining())
                            .replace("empty row header", "");

                    String axisHash = DigestUtils.md5Hex(collect);
                    if (sameAxisCountMap.containsKey(axisHash)) {
                        sameAxisCountMap.replace(axisHash, sameAxisCountMap.get(axisHash) + 1);
                    } else {
                        sameAxisCountMap.put(axisHash, 0);
                    }

                    // The occurrence suffix separates rows with the same path, so the first match
                    // looks up hash + "_0" and a repeat looks up hash + "_1" in the map from
                    // getHashMapYLevels.
                    yLevel = finalYLevelsUnwindedMap.get(axisHash + "_" + sameAxisCountMap.get(axisHash));
                }

                /*
                    Если ось яляется иерархической на UI, то в файле excel может быть ее 1
                    и соответственно ошибка с сообщением "YLevel for xls row not found"
                */
                if (yLevel == null) {
                    log.error("YLevel for xls row not found, row index: {}", excelRowNum);
                    continue;
                }

                if (xlsRow == null) {
                    continue;
                }

                // Column 0 of each table is the left header, so leaf 0 is skipped and leaf x is
                // read from zTableOffset + x.
                final int LEFT_HEADER_WIDTH = 1;
                final YLevel finalYLevel = yLevel;
                IntStream.range(LEFT_HEADER_WIDTH, columnLeaves.length).forEach(xIndex -> {
                    int excelColNum = zTableOffset + xIndex;
                    final ColumnHeader columnHeader = columnLeaves[xIndex];
                    AspectCellData aspectCellData = new AspectCellData();

                    // The aspects are added in order: period, z, y, then column, so every cell
                    // carries the full coordinate of its fact.
                    aspectCellData.setAspectDataList(new ArrayList<>());
                    aspectCellData.getAspectDataList().addAll(periodLevel.getAspectDataList());
                    aspectCellData.getAspectDataList().addAll(zLevel.getAspectDataList());
                    aspectCellData.getAspectDataList().addAll(finalYLevel.getFullAspectDataList());
                    aspectCellData.getAspectDataList().addAll(columnHeader.getFullAspectDataList());
                    Cell cell = xlsRow.getCell(excelColNum);
                    aspectCellData.setMerged(mergedRegions.stream()
                            .anyMatch(region -> isRegionContainsCell(region, cell)));

                    // The cell is converted to string in place before its text is read. For a
                    // numeric cell, POI's getStringCellValue would throw instead.
                    setCellTypeToString(cell);
                    String cellValue = cell != null ? cell.getStringCellValue() : null;
                    AspectData concept = aspectCellData.getConcept();

                    // For an enumerated concept, the label typed in the cell is replaced by the
                    // enumeration member. An unknown label is logged and kept as raw text.
                    if (StringUtils.isNotBlank(cellValue)
                            && concept != null
                            && sheetModel.getEnumerations().containsKey(concept.getAspectValue())) {
                        Optional<EnumerateItem> enumerateItemOptional = XslxSheet.getEnumeratedFactValueByLabel(
                                sheetModel.getEnumerations(), cellValue, concept.getAspectValue());
                        if (!enumerateItemOptional.isPresent()) {
                            log.warn("Enumeration value not present, role {}, conceptName {}, factValue {}",
                                    sheetModel.getTlbUiModel().getLabel(), concept.getLabel(), cellValue);
                        }
                        String enumValue = enumerateItemOptional.isPresent() ?
                                enumerateItemOptional.get().getMember() : cellValue;
                        aspectCellData.setCellValue(enumValue);
                    } else {
                        aspectCellData.setCellValue(cellValue);
                    }

                    CellReference cellReference = new CellReference(excelRowNum, excelColNum, false, false);
                    aspectCellData.setAddress(cellReference.formatAsString());

                    // Only cells with non-blank text are returned, so empty or whitespace-only
                    // cells never reach the consumer.
                    if (StringUtils.isNotBlank(aspectCellData.getCellValue())) {
                        editedCells.add(aspectCellData);
                    }

                });
            }
        }
        return editedCells;
    }

    /**
     * Reads one period of the new format. Rows are located by position in the model's leaf y
     * levels, not by their titles, and the left header spans one column per role dimension.
     */
    private List<AspectCellData> parsePeriodLevelNewFormat(XSSFSheet xlsxSheet, SheetModel sheetModel,
                                                           int periodIndex, PeriodLevel periodLevel, XbrlReportRole xbrlReportRole) throws SchemaValidationException {
        List<AspectCellData> editedCells = new ArrayList<>();
        // Depends on currentTableHeight, so the open-axis import must run before this for the
        // period offsets to match the sheet.
        final int periodBias = sheetModel.getPeriodBiasNewFormat(periodIndex, currentTableHeight);

        final XSSFRow labelsRow = xlsxSheet.getRow(periodBias);
        if (labelsRow == null) {
            log.error("Labels xlsx row is null, sheet " + xlsxSheet.getSheetName() + ", row " + periodBias);
            return editedCells;
        }

        List<ZLevel> zLevelList = periodLevel.getZLevelList();
        ColumnHeader[] columnLeaves = sheetModel.getTopHeaderModel().getLeaves();
        List<CellRangeAddress> mergedRegions = xlsxSheet.getMergedRegions();

        for (int z = 0; z < zLevelList.size(); z++) {
            ZLevel zLevel = zLevelList.get(z);
            // Only y levels whose getChildAspectNodes is null are kept, and their order sets the
            // row order on the sheet.
            List<YLevel> yLevelsUnwinded = sheetModel.getLeftHeaderModel().prepareLeftHeader(zLevel).stream().filter(y -> y.getChildAspectNodes() == null).collect(Collectors.toList());
            YLevel.collectFullAspectListForEachYLevel(zLevel.getYLevelList(), null);

            int leftHeaderWidth = 1;
            if (!xbrlReportRole.getXbrlRoleDimensionList().isEmpty()) {
                leftHeaderWidth = xbrlReportRole.getXbrlRoleDimensionList().size();
            }

            // Tables are spaced by tableWidth + 1 plus the extra left-header columns. For example,
            // tableWidth 5 and 3 dimensions give a stride of 8, so z = 1 starts at column 8.
            int zTableOffset = z * (sheetModel.getTableWidth() + 1 + (leftHeaderWidth == 1 ? 0 : leftHeaderWidth - 1));
            Cell periodLabelCell = labelsRow.getCell(zTableOffset);
            if (periodLabelCell == null) {
                log.info("periodLabelCell #{} is null, sheet {}, col {}: row {}", periodIndex, xlsxSheet.getSheetName(), zTableOffset, periodBias);
                continue;
            }
            setCellTypeToString(periodLabelCell);
            final int zLabelCol = zTableOffset + sheetModel.getTableWidth() - 1;
            final Cell zLabelCell = labelsRow.getCell(zLabelCol);
            if (zLabelCell == null) {
                log.info("zLabelCell #{} is null, sheet {}, col {}: row {}", z, xlsxSheet.getSheetName(), zLabelCol, periodBias);
                continue;
            }
            setCellTypeToString(zLabelCell);

            final int FINAL_LEFT_HEADER_WIDTH = leftHeaderWidth;
            IntStream.range(0, yLevelsUnwinded.size()).forEach(yIndex -> {
                final YLevel yLevel = yLevelsUnwinded.get(yIndex);
                // For example, periodBias 4, yIndex 0 and topHeaderHeight 2 give row 4 + 0 + 1 + 2
                // + 1 = 8.
                int excelRowNum = periodBias + yIndex + 1 + sheetModel.getTopHeaderHeight() + 1;
                XSSFRow xlsRow = xlsxSheet.getRow(excelRowNum);

                // Returning from the lambda skips only this y level; the remaining y levels are
                // still read.
                if (xlsRow == null) {
                    return;
                }

                // Data columns start after the left-header columns. With a width of 3 and 4
                // leaves, xIndex runs over 3, 4 and 5, which map to leaves 1, 2 and 3.
                IntStream.range(FINAL_LEFT_HEADER_WIDTH, FINAL_LEFT_HEADER_WIDTH == 1 ? columnLeaves.length
                        : columnLeaves.length + FINAL_LEFT_HEADER_WIDTH - 1).forEach(xIndex -> {
                    int excelColNum = zTableOffset + xIndex;
                    final int columnIndex = FINAL_LEFT_HEADER_WIDTH == 1 ? xIndex : xIndex - FINAL_LEFT_HEADER_WIDTH + 1;
                    final ColumnHeader columnHeader = columnLeaves[columnIndex];
                    AspectCellData aspectCellData = new AspectCellData();
                    aspectCellData.setAspectDataList(new ArrayList<>());
                    aspectCellData.getAspectDataList().addAll(periodLevel.getAspectDataList());
                    aspectCellData.getAspectDataList().addAll(zLevel.getAspectDataList());
                    aspectCellData.getAspectDataList().addAll(yLevel.getFullAspectDataList());
                    aspectCellData.getAspectDataList().addAll(columnHeader.getFullAspectDataList());
                    Cell cell = xlsRow.getCell(excelColNum);
                    aspectCellData.setMerged(mergedRegions.stream()
                            .anyMatch(region -> isRegionContainsCell(region, cell)));

                    setCellTypeToString(cell);
                    String cellValue = cell != null ? cell.getStringCellValue() : null;
                    AspectData concept = aspectCellData.getConcept();

                    if (StringUtils.isNotBlank(cellValue)
                            && concept != null
                            && sheetModel.getEnumerations().containsKey(concept.getAspectValue())) {
                        Optional<EnumerateItem> enumerateItemOptional = XslxSheet.getEnumeratedFactValueByLabel(
                                sheetModel.getEnumerations(), cellValue, concept.getAspectValue());
                        if (!enumerateItemOptional.isPresent()) {
                            log.warn("Enumeration value not present, role {}, conceptName {}, factValue {}",
                                    sheetModel.getTlbUiModel().getLabel(), concept.getLabel(), cellValue);
                        }
                        String enumValue = enumerateItemOptional.isPresent() ?
                                enumerateItemOptional.get().getMember() : cellValue;
                        aspectCellData.setCellValue(enumValue);
                    } else {
                        aspectCellData.setCellValue(cellValue);
                    }

                    CellReference cellReference = new CellReference(excelRowNum, excelColNum, false, false);
                    aspectCellData.setAddress(cellReference.formatAsString());

                    if (StringUtils.isNotBlank(aspectCellData.getCellValue())) {
                        editedCells.add(aspectCellData);
                    }

                });
            });
        }
        return editedCells;
    }

    // nesting level: one level per 6 characters of surrounding whitespace
    private int getLevel(DimensionValuePair dimensionValuePair) {
        // For example, a value with 12 spaces of indentation is level 2, and one with 5 spaces is
        // level 0, because the integer division drops the remainder.
        String value = dimensionValuePair.getValue();
        return (value.length() - value.trim().length()) / 6;
    }

    /**
     * Ignores null. Otherwise the cell is converted in place, so the caller can read it as text
     * afterwards.
     */
    private void setCellTypeToString(Cell cell) {
        if (cell == null) {
            return;
        }

        cell = getStringCellValue(cell);
    }

    /**
     * Converts a cell to a string cell in place and returns the same cell.
     */
    public static Cell getStringCellValue(final Cell cell) {
        if (cell.getCellTypeEnum().equals(CellType.NUMERIC)) {
            // Date-formatted numbers become yyyy-MM-dd text, and other numbers are written without
            // an exponent or a trailing .0.
            if (DateUtil.isCellDateFormatted(cell)) {
                // TODO: refactor locale
                DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                cell.setCellValue(df.format(cell.getDateCellValue()));
            } else {
                // Double.toString switches to an exponent for large or small values, so BigDecimal
                // writes the plain digits: 1.0E7 becomes "10000000".
                if (String.valueOf(cell.getNumericCellValue()).contains("E")) {
                    cell.setCellValue(new BigDecimal(String.valueOf(cell.getNumericCellValue())).toPlainString());
                } else {
                    // Trailing zeros and then a trailing dot are stripped: "100.0" becomes "100."
                    // and then "100". The zeros before the dot are kept because the dot stops the
                    // first pattern.
                    cell.setCellValue(String.valueOf(cell.getNumericCellValue())
                            .replaceAll("0*$", "")
                            .replaceAll("\\.$", ""));
                }
            }
        }

        cell.setCellType(CellType.STRING);
        return cell;
    }

    /**
     * Reads the workbook with aspects laid out as columns. Each matched sheet goes to
     * XlsAspectColumnService, and the consumer gets the cells as in parse, but no open-axis import
     * is done and no role is added to unsupportedRoles.
     */
    public void parseAspectAsColumns() throws IOException {
        log.info("Parse XLSX workbook: " + xslxFileName);
        try (FileInputStream inputStream = new FileInputStream(xslxFileName);
             XSSFWorkbook workbook = new XSSFWorkbook(inputStream)) {

        List<XbrlReportRole> xbrlReportRoles = xbrlPackage.getXbrlReport().getXbrlReportRoles();
        Map<String, XbrlReportRole> rolesMap = xbrlReportRoles.stream()
                .collect(Collectors.toMap(XbrlReportRole::getSystemId, r -> r));
        int currentStage = 0;

        Iterator<Sheet> sheetIterator = workbook.sheetIterator();
        
        // The service's dimension member cache is cleared once per workbook, before any sheet is
        // read.
        xlsAspectColumnService.clearDimensionMemberCache();
        
        while (sheetIterator.hasNext()) {
            XSSFSheet xlsxSheet = (XSSFSheet) sheetIterator.next();
            String roleSystemId = getSheetRoleSystemId(xlsxSheet);
            if (roleSystemId != null && rolesMap.containsKey(roleSystemId)) {

                XbrlReportRole xbrlReportRole = rolesMap.get(roleSystemId);
                try {
                    List<AspectCellData> roleAspectCellDataList = 
                    		xlsAspectColumnService.parseAspectAsColumnsRole(xbrlReportRole, getTlbUiModelFunction.apply(xbrlReportRole), xlsxSheet);
                    
                    roleAspectCellDataList.forEach(aspectCellData -> {
                        aspectCellData.setRoleLabel(xlsxSheet.getSheetName());
                        aspectCellData.setRoleId(xbrlReportRole.getId());
                    });

                    NotificationEvent notificationEvent = new NotificationEvent();
                    notificationEvent.setTitle(xbrlReportRole.getTitle());
                    // The stage advances only for sheets the service read. For example, the 2nd
                    // read sheet of 8 roles gives a progress of 0.25.
                    notificationEvent.setCurrentStage(++currentStage);
                    notificationEvent.setTotalNumberOfStages(xbrlReportRoles.size());
                    Float progress = (float) currentStage/ xbrlReportRoles.size();
                    notificationEvent.setProgress(progress);
                    aspectCelldataListConsumer.accept(roleAspectCellDataList, notificationEvent);
                } catch (UnsupportedAlternativeExportRoleException e) {
                	e.printStackTrace();
				}
            }
        }
        }
    }
}
