/*
 * Reads an XLSX workbook back into an XBRL report. Each sheet is matched to a report role by the
 * system id in its third row, and the role's table UI model is built. Open-axis values found on
 * the sheet are saved as new axis members, and the model is then rebuilt so the fact cells can be
 * read against it. Two layouts are handled: the alternative one (importOpenAxis, then
 * parsePeriodLevel, which also checks the column headers) and the new one
 * (importOpenAxisNewFormat, then parsePeriodLevelNewFormat, which share currentTableHeight). Each
 * role's cells become AspectCellData objects carrying their aspects and cell address, and they go
 * to the supplied consumer together with a progress event; parseAspectAsColumns is a separate
 * entry point that hands each sheet to the aspect-column service instead.
 */
package ru.ixravik.xbrl.converter.xbrl.import_export.xls;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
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

import ru.ixravik.xbrl.converter.exception.IncorrectXAxisException;
import ru.ixravik.xbrl.converter.exception.NotFoundException;
import ru.ixravik.xbrl.converter.exception.SchemaValidationException;
import ru.ixravik.xbrl.converter.exception.UnsupportedAlternativeExportRoleException;
import ru.ixravik.xbrl.converter.model.DimensionValuePair;
import ru.ixravik.xbrl.converter.model.XbrlDimension;
import ru.ixravik.xbrl.converter.model.XbrlReportRole;
import ru.ixravik.xbrl.converter.model.event.NotificationEvent;
import ru.ixravik.xbrl.converter.model.log.EventLog;
import ru.ixravik.xbrl.converter.model.pkg.XbrlPackage;
import ru.ixravik.xbrl.converter.model.tableLinkBase.AspectNodeMember;
import ru.ixravik.xbrl.converter.model.tableLinkBase.AxisMemberHierarchy;
import ru.ixravik.xbrl.converter.model.tableLinkBase.DimensionDTO;
import ru.ixravik.xbrl.converter.model.tableLinkBase.EnumerateItem;
import ru.ixravik.xbrl.converter.model.tableLinkBase.FilterOpenAxis;
import ru.ixravik.xbrl.converter.model.tableLinkBase.FilterOpenAxisValue;
import ru.ixravik.xbrl.converter.model.tableLinkBase.MemberDTO;
import ru.ixravik.xbrl.converter.model.tableLinkBase.NodeType;
import ru.ixravik.xbrl.converter.model.tableLinkBase.TableLinkBaseStructure;
import ru.ixravik.xbrl.converter.model.tableLinkBase.XbrlRoleDimension;
import ru.ixravik.xbrl.converter.model.tableLinkBase.ui.PeriodLevel;
import ru.ixravik.xbrl.converter.model.tableLinkBase.ui.TLBUiModel;
import ru.ixravik.xbrl.converter.model.tableLinkBase.ui.YLevel;
import ru.ixravik.xbrl.converter.model.tableLinkBase.ui.ZLevel;
import ru.ixravik.xbrl.converter.model.web.rest.ColumnHeader;
import ru.ixravik.xbrl.converter.service.AspectNodeService;
import ru.ixravik.xbrl.converter.service.XbrlDimensionService;
import ru.ixravik.xbrl.converter.service.XbrlReportService;
import ru.ixravik.xbrl.converter.service.import_export.XlsAspectColumnService;
import ru.ixravik.xbrl.converter.service.log.EventLogService;
import ru.ixravik.xbrl.converter.utils.LabelUtils;
import ru.ixravik.xbrl.converter.xbrl.import_export.edit.AspectCellData;
import ru.ixravik.xbrl.converter.xbrl.import_export.edit.AspectData;
import ru.ixravik.xbrl.converter.xbrl.import_export.enums.AspectType;
import ru.ixravik.xbrl.converter.xbrl.import_export.enums.DimensionType;

/**
 * An instance is bound to one workbook path and one package through its constructor. It keeps
 * per-instance state (currentTableHeight) across roles within a parse call, so roles must be
 * processed one after another on a single instance.
 */
public class XlsxParser  extends XlsxParserBase {

    private static final Logger log = LoggerFactory.getLogger(XlsxParser.class);

    /**
     * Added to the zero-based count of matched sheets to give the one-based stage number sent in
     * progress events.
     */
    public static final int TOC_OFFSET = 1;
    public static final int TECH_SHEETS_COUNT = 2;

    public static Set<Integer> incorrectImportedAxisLines = new HashSet<>();
    public static boolean isRoleWithCorrectXAxis = true;
    /**
     * Static, so it holds the title of the role most recently started by parseAspectAsColumns on
     * any instance, not just this one.
     */
    public static String importedRoleTitle;

    private final String xlsxFileName;
    /**
     * Called once per parsed role with that role's cells and a NotificationEvent carrying title,
     * stage and progress; parseAspectAsColumns may pass a null list.
     */
    private final BiConsumer<List<AspectCellData>, NotificationEvent> aspectCelldataListConsumer;
    /**
     * Builds the UI model for a role. It is called again after axis members or Z values have been
     * saved, so the rebuilt model includes the newly created members.
     */
    private final Function<XbrlReportRole, TLBUiModel> getTlbUiModelFunction;

    /**
     * Keyed by role system id, each value pairs the role title with the sheet name generated for
     * it; built once in the constructor.
     */
    private final HashMap<String, Pair<String, String>> generatedSheetNamesMap;
    private final List<XbrlDimension> explicitDimensions;
    /**
     * Maps each explicit dimension's getDimInt value to its getDimIntLabel.
     * importOpenAxisNewFormat uses it to find explicit dimensions by the label written in the
     * sheet's axis header row.
     */
    private final Map<String, String> explicitDimensionMap = new HashMap<>();
    private final EventLogService eventLogService;
    private final XbrlPackage xbrlPackage;
    private final AspectNodeService aspectNodeService;
    /**
     * Supplied by the caller and appended to, not replaced: the system id of every role that
     * cannot be parsed in the requested layout ends up here, possibly more than once.
     */
    private final List<String> unsupportedRoles;
    private final XlsAspectColumnService xlsAspectColumnService;
    private final XbrlReportService xbrlReportService;
    private final XbrlDimensionService xbrlDimensionService;

    /**
     * Set by importOpenAxisNewFormat from the last contiguous axis row, and read by
     * parsePeriodLevelNewFormat to place the period tables, so that import must run first for each
     * role. It is recomputed for every role, also when the axis rows run to the end of the sheet.
     */
    private int currentTableHeight = 0;

    /**
     * Parses each role's static structure JSON into a TableLinkBaseStructure; a malformed JSON
     * string surfaces as an IOException from readValue.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();


    /**
     * Stores the collaborators and eagerly builds both lookup maps, so the package's role list and
     * the explicit dimension list must be populated before construction.
     */
    public XlsxParser(
            String xlsxFileName,
            XbrlPackage xbrlPackage,
            EventLogService eventLogService,
            AspectNodeService aspectNodeService,
            List<XbrlDimension> explicitDimensions,
            Function<XbrlReportRole, TLBUiModel> getTlbUiModelFunction,
            BiConsumer<List<AspectCellData>, NotificationEvent> aspectCelldataListConsumer,
            List<String> unsupportedRoles, XlsAspectColumnService xlsAspectColumnService, XbrlReportService xbrlReportService,
            XbrlDimensionService xbrlDimensionService
    ) throws SchemaValidationException {
        this.xlsxFileName = xlsxFileName;
        this.aspectCelldataListConsumer = aspectCelldataListConsumer;
        this.getTlbUiModelFunction = getTlbUiModelFunction;
        this.eventLogService = eventLogService;
        this.aspectNodeService = aspectNodeService;
        this.xbrlPackage = xbrlPackage;
        generatedSheetNamesMap = generateSheetNamesMap(xbrlPackage);
        this.explicitDimensions = explicitDimensions;
        this.unsupportedRoles = unsupportedRoles;
        this.xlsAspectColumnService = xlsAspectColumnService;
        this.xbrlReportService = xbrlReportService;
        this.xbrlDimensionService = xbrlDimensionService;
        // A later dimension with the same getDimInt overwrites the label of an earlier one.
        explicitDimensions.stream().forEach(xbrlDimension -> {
            explicitDimensionMap.put(xbrlDimension.getDimInt(), xbrlDimension.getDimIntLabel());
        });
    }

    /**
     * Converts the cell in place to a string cell and returns the same instance, so the workbook
     * in memory is changed. Date-formatted numbers become yyyy-MM-dd, other numbers become
     * Double.toString text; a null cell is returned as null.
     */
    public static Cell getStringCellValue(Cell cell) {
        if (cell == null) {
            return cell;
        }
        if (cell.getCellType().equals(CellType.NUMERIC)) {
            if (DateUtil.isCellDateFormatted(cell)) {
                DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                cell.setCellValue(df.format(cell.getDateCellValue()));
            } else {
                // Double.toString switches to exponent notation for large or small values; for
                // example 1.0E7 is rewritten through BigDecimal as "10000000", while 1234.0 stays
                // "1234.0".
                if (String.valueOf(cell.getNumericCellValue()).contains("E"))
                    cell.setCellValue(new BigDecimal(String.valueOf(cell.getNumericCellValue())).toPlainString());
                else cell.setCellValue(String.valueOf(cell.getNumericCellValue()));
            }
        }
        // Applied to every non-null cell, so non-numeric types are also forced to the string type,
        // not only the numbers converted above.
        cell.setCellType(CellType.STRING);
        return cell;
    }

    /**
     * Same conversion as getStringCellValue but read-only: it returns the text without touching
     * the cell, and gives an empty string for a null cell.
     */
    public static String getSimpleStringCellValue(Cell cell) {
        if (cell == null) {
            return "";
        }
        if (cell.getCellType().equals(CellType.NUMERIC)) {
            if (DateUtil.isCellDateFormatted(cell)) {
                DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                return df.format(cell.getDateCellValue());
            } else {
                if (String.valueOf(cell.getNumericCellValue()).contains("E"))
                    return new BigDecimal(String.valueOf(cell.getNumericCellValue())).toPlainString();
                return String.valueOf(cell.getNumericCellValue());
            }
        }
        return cell.getStringCellValue();
    }

    /**
     * Date-formatted numeric cells are rendered as HH:mm:ss, keeping only the time of day; any
     * other cell is read with getStringCellValue, and a null cell gives an empty string.
     */
    public static String getTimeStringCellValue(Cell cell) {
        if (cell == null) {
            return "";
        }
        if (cell.getCellType().equals(CellType.NUMERIC) && DateUtil.isCellDateFormatted(cell)) {
            DateFormat df = new SimpleDateFormat("HH:mm:ss");
            return df.format(cell.getDateCellValue());
        }
        return cell.getStringCellValue();
    }

    /**
     * Pairs role i with generated name i, so it relies on generateSheetNames returning one name
     * per title in the same order as the role list.
     */
    private HashMap<String, Pair<String, String>> generateSheetNamesMap(XbrlPackage xbrlPackage) {

        List<String> roleNames = xbrlPackage.getXbrlReport().getXbrlReportRoles().stream()
                .map(r -> r.getTitle())
                .collect(Collectors.toList());

        List<String> generatedSheetNames = XlsxSheetNameGenerator.generateSheetNames(roleNames);
        HashMap<String, Pair<String, String>> generatedSheetNamesMap = new HashMap<>();

        for (int i = 0; i < roleNames.size(); i++) {
            XbrlReportRole role = xbrlPackage.getXbrlReport().getXbrlReportRoles().get(i);
            // putIfAbsent keeps the first role for a repeated system id; later roles with that id
            // get no entry.
            generatedSheetNamesMap.putIfAbsent(role.getSystemId(), new ImmutablePair<>(role.getTitle(), generatedSheetNames.get(i)));
        }
        return generatedSheetNamesMap;
    }

    /**
     * The role system id is read from cell A3 (row index 2, column 0). A missing row or cell
     * yields null, and both parse entry points skip such sheets.
     */
    private String getSheetRoleSystemId(Sheet sheet) {
        Row systemIdRow = sheet.getRow(2);
        if (systemIdRow == null) {
            return null;
        }
        Cell systemIdCell = systemIdRow.getCell(0);
        if (systemIdCell == null) {
            return null;
        }
        return systemIdCell.getStringCellValue();
    }

    /**
     * For each sheet whose system id matches a role: build the UI model, import open-axis values,
     * rebuild the model, parse the cells and pass them on. A null isAlternativeFormat is not FALSE
     * for BooleanUtils.isFalse, so null selects the alternative layout.
     */
    public void parse(Boolean isAlternativeFormat) throws IOException, SchemaValidationException {
        log.info("Parse XLSX workbook: " + xlsxFileName);
        Date start = new Date();
        try (XSSFWorkbook workbook = new XSSFWorkbook(new FileInputStream(xlsxFileName))) {
            List<XbrlReportRole> xbrlReportRoles = xbrlPackage.getXbrlReport().getXbrlReportRoles();

            // Collectors.toMap throws IllegalStateException if two roles share a system id, which
            // aborts the whole parse.
            Map<String, XbrlReportRole> rolesMap = xbrlReportRoles.stream()
                    .collect(Collectors.toMap(XbrlReportRole::getSystemId, r -> r));


            // Counts matched sheets. It is incremented before the model is built, so sheets later
            // skipped (null model, unsupported role) still use up a stage number.
            AtomicInteger xlsxSheetIndex = new AtomicInteger();
            AtomicLong buildTlbUiDuration = new AtomicLong();
            for (Iterator<Sheet> sheetIterator = workbook.sheetIterator(); sheetIterator.hasNext(); ) {
                XSSFSheet xlsxSheet = (XSSFSheet) sheetIterator.next();
                String roleSystemId = getSheetRoleSystemId(xlsxSheet);

                if (roleSystemId == null || !rolesMap.containsKey(roleSystemId)) {
                    continue;
                }
                XbrlReportRole xbrlReportRole = rolesMap.get(roleSystemId);
                int xlsxPageIndex = TOC_OFFSET + xlsxSheetIndex.getAndIncrement();
                Date startTlbuiBuild = new Date();
                log.debug("Prepare role {} ({})", xbrlReportRole.getTitle(), xbrlReportRole.getSystemId());
                // Only the time spent building UI models is accumulated here, for the average
                // logged after the loop.
                TLBUiModel tlbUiModel = getTlbUiModelFunction.apply(xbrlReportRole);
                buildTlbUiDuration.addAndGet(new Date().getTime() - startTlbuiBuild.getTime());
                log.debug("        Prepare role complete {} ({}) in {} msec", xbrlReportRole.getTitle(), xbrlReportRole.getSystemId(), new Date().getTime() - startTlbuiBuild.getTime());
                // A role with no UI model is skipped without any consumer call.
                if (tlbUiModel == null) {
                    continue;
                }
                // The new layout needs role dimensions; a role without them is marked unsupported
                // and produces no cells.
                if (BooleanUtils.isFalse(isAlternativeFormat) && CollectionUtils.isEmpty(xbrlReportRole.getXbrlRoleDimensionList())) {
                    unsupportedRoles.add(xbrlReportRole.getSystemId());
                } else {
                    // Column spans must be computed on the column list before SheetModel is built
                    // from the model.
                    TableLinkViewUtils.calcColspans(tlbUiModel.getColumnList());
                    SheetModel sheetModel = new SheetModel(tlbUiModel, false);
                    // Axis import only runs for roles with dimensions; other roles in the
                    // alternative layout go straight to cell parsing.
                    if (!CollectionUtils.isEmpty(xbrlReportRole.getXbrlRoleDimensionList())) {
                        if (BooleanUtils.isFalse(isAlternativeFormat)) {
                            // In the new layout any failure while importing axis values marks the
                            // role unsupported and skips its cell parsing entirely.
                            try {
                                importOpenAxisNewFormat(xbrlReportRole, xlsxSheet, sheetModel);
                            } catch (Exception e) {
                                log.error("Role does not support new format", e);
                                unsupportedRoles.add(xbrlReportRole.getSystemId());
                                continue;
                            }
                        } else {
                            // The alternative layout saves explicit members under the model's X
                            // root hash.
                            importOpenAxis(xbrlReportRole, xlsxSheet, sheetModel, tlbUiModel.getXRootHash());
                        }
                        // Rebuilt after the import so the members just saved appear as Y levels
                        // and the cell rows line up with them.
                        tlbUiModel = getTlbUiModelFunction.apply(xbrlReportRole);
                        sheetModel = new SheetModel(tlbUiModel, false);
                    }
                    List<AspectCellData> roleAspectCellDataList = parseRole(tlbUiModel.getRoleId(), xlsxSheet, sheetModel, xbrlReportRole, isAlternativeFormat);
                    roleAspectCellDataList.forEach(aspectCellData -> {
                        aspectCellData.setRoleLabel(xlsxSheet.getSheetName());
                        aspectCellData.setRoleId(xbrlReportRole.getId());
                    });
                    NotificationEvent notificationEvent = new NotificationEvent();
                    notificationEvent.setTitle(xbrlReportRole.getTitle());
                    // Stage is one-based, while the total is the number of roles in the report,
                    // not the number of matched sheets. For example the third matched sheet of a
                    // ten-role report gives stage 3 and progress 0.3.
                    int currentStage = xlsxPageIndex;
                    notificationEvent.setCurrentStage(currentStage);
                    notificationEvent.setTotalNumberOfStages(xbrlReportRoles.size());
                    Float progress = (float) currentStage / xbrlReportRoles.size();
                    notificationEvent.setProgress(progress);
                    aspectCelldataListConsumer.accept(roleAspectCellDataList, notificationEvent);
                }
            }
            // Guards the average against division by zero when no sheet matched a role.
            if (xlsxSheetIndex.get() != 0) {
                log.info("Build TLB UI duration summary: " + buildTlbUiDuration.get() + " msec, avg: " + buildTlbUiDuration.get() / xlsxSheetIndex.get());
            }
            log.info("Parse XLSX workbook completed in " + (new Date().getTime() - start.getTime()) + " msec");

        }
    }

    /**
     * The axis header row sits at index 4 + topHeaderHeight + 1 and holds one title per role
     * dimension. Each following contiguous row carries one value per axis column; these become
     * DimensionValuePair entries and are saved as members under the Y root hash. It also sets
     * currentTableHeight for the period parser.
     */
    private void importOpenAxisNewFormat(XbrlReportRole xbrlReportRole, XSSFSheet xlsxSheet, SheetModel sheetModel) {
        List<XbrlRoleDimension> axisList = new ArrayList<>(xbrlReportRole.getXbrlRoleDimensionList());
        // Open axes are keyed by their filter title; when two share a title the first one is kept.
        Map<String, XbrlRoleDimension> dimensionTitleMap = axisList.stream().filter(a -> a.getFilterOpenAxis() != null).collect(Collectors.toMap(a -> a.getFilterOpenAxis().getTitle(), Function.identity(), (a, b) -> a));
        // Explicit dimensions are added under the label from explicitDimensionMap, overwriting an
        // open axis with the same title.
        xbrlReportRole.getXbrlRoleDimensionList().stream().filter(d -> d.getDimensionType().equals(DimensionType.EXPLICIT_MEMBER)).forEach(d -> {
            dimensionTitleMap.put(explicitDimensionMap.get(d.getDimension()), d);
        });
        if (axisList.isEmpty()) {
            return;
        }
        // With a top header height of 2 the axis header row is index 7, and data rows start at
        // index 8.
        int offset = 4 + sheetModel.getTopHeaderHeight() + 1;

        XSSFRow axisRow = xlsxSheet.getRow(offset);
        List<String> axisListFromXlsx = new LinkedList<>();
        // Header cells are read from column 0 up to the number of role dimensions; a missing cell
        // adds no entry.
        for (int i = 0; i < axisList.size(); i++) {
            XSSFCell cell = axisRow.getCell(i);
            if (cell != null) {
                axisListFromXlsx.add(cell.getStringCellValue());
            }
        }
        List<DimensionValuePair> values = new LinkedList<>();

        Iterator<Row> rowIterator = xlsxSheet.rowIterator();
        List<YLevel> added = new LinkedList<>();
        int previousRow = 0;
        while (rowIterator.hasNext()) {
            Row row = rowIterator.next();
            // Skips everything up to and including the axis header row.
            if (row.getRowNum() < offset + 1) {
                continue;
            }
            // rowIterator only yields rows that exist, so a jump in row number marks the end of
            // the axis block. For rows 8, 9, 10 followed by 12, the height is 10 - 4 + 1 = 7.
            if (previousRow > 0 && row.getRowNum() - previousRow > 1) {
                currentTableHeight = previousRow - 4 + 1;
                break;
            }
            previousRow = row.getRowNum();
            for (int i = 0; i < axisListFromXlsx.size(); i++) {
                Cell cell = row.getCell(i);
                if (cell != null) {
                    String stringCellValue = cell.getStringCellValue();
                    if (StringUtils.isNotEmpty(stringCellValue)) {
                        String preparedValue = stringCellValue.trim();
                        String axis = axisListFromXlsx.get(i);
                        // The header text must match a key of dimensionTitleMap. An unknown title
                        // yields null here, the next line throws, and parse then marks the role
                        // unsupported.
                        XbrlRoleDimension dimension = dimensionTitleMap.get(axis);
                        // Typed dimensions are keyed by the filter axis system id and explicit
                        // ones by the dimension id; the column index i is passed as the last
                        // argument.
                        if (DimensionType.TYPED_MEMBER.equals(dimension.getDimensionType())) {
                            values.add(
                                    DimensionValuePair.of(dimension.getFilterOpenAxis().getSystemId(), null, preparedValue, null, i)
                            );
                        } else if (DimensionType.EXPLICIT_MEMBER.equals(dimension.getDimensionType())) {
                            values.add(
                                    DimensionValuePair.of(dimension.getDimension(), null, preparedValue, null, i)
                            );
                        }

                        // The same value may also name an existing Y level. The added list stops
                        // one level from being matched twice within this role.
                        YLevel yLevel = getYLevelValue(sheetModel, preparedValue, added);

                        // This pair carries the level's hash and no dimension, so saveMembers uses
                        // it only to move the parent, not to create a member.
                        if (yLevel != null) {
                            values.add(
                                    DimensionValuePair.of(null, yLevel.getTitle(), stringCellValue, yLevel.getHash(), 0)
                            );
                        }
                    }

                }
            }
        }
        // Also covers the case where the axis rows run to the last row without a gap; with no data
        // rows the height is 0.
        currentTableHeight = previousRow > 0 ? previousRow - 4 + 1 : 0;
        saveMembers(xbrlReportRole, values, sheetModel.getTlbUiModel().getYRootHash());
    }

    /**
     * Works in two stages. First, row index 5 cells written as "label-member" for the role's
     * explicit dimension are saved under the X root. Then the Y rows are read by indentation and
     * matched against the static Y hierarchy, and a member is saved for each aspect row.
     */
    private void importOpenAxis(XbrlReportRole xbrlReportRole, XSSFSheet xlsxSheet, SheetModel sheetModel, String xRootHash) throws IOException {
        if (CollectionUtils.isEmpty(xbrlReportRole.getXbrlRoleDimensionList())) {
            return;
        }
        int offset = 4 + sheetModel.getTopHeaderHeight() + 1;

        String explicitMember = null;
        // When the role has several explicit dimensions, the last one in the list is used.
        for (XbrlRoleDimension s: xbrlReportRole.getXbrlRoleDimensionList()) {
            if (s.getDimensionType() == DimensionType.EXPLICIT_MEMBER)
                explicitMember = s.getDimension();
        }
        DimensionDTO dims = null;
        if (explicitMember != null)
            try {
                // A lookup failure is only logged; dims stays null and the whole first stage is
                // skipped.
                dims = aspectNodeService.getMembersForNodeDimension(explicitMember, xbrlReportRole.getId(), "rrotx");
            } catch (Exception e) {
                log.error("", e);
            }

        if (dims != null) {

            int offsetDynamic = 5;
            Row row1 = xlsxSheet.getRow(offsetDynamic);

            for (Iterator<Cell> cellIterator = row1.cellIterator(); cellIterator.hasNext(); ) {
                Cell cell = cellIterator.next();
                String cellValue = cell.getStringCellValue();
                if (cellValue == null || cellValue.length() == 0)
                    continue;

                // Only cells with exactly one hyphen are used. "Label-Member" splits into "Label"
                // and "Member"; the first part must equal the dimension label exactly, while the
                // second is trimmed before being compared with member labels.
                String[] parts = cellValue.split("-");
                String val = null;
                if (parts.length != 2)
                    continue;
                if (dims.getLabel().equals(parts[0]))
                    for (MemberDTO member: dims.getMembers())
                        if (member.getLabel().equals(parts[1].trim())) {
                            val = member.getValue();
                            break;
                        }
                if (val != null) {
                    try {
                        // A failure on one cell is logged and the remaining cells are still
                        // processed.
                        aspectNodeService.saveMember(xbrlReportRole.getId(), explicitMember, val, xRootHash, null);
                    } catch (Exception e) {
                        log.error("", e);
                    }
                }
            }
        }

        // The static structure JSON supplies the Y hierarchy; a read failure propagates as
        // IOException to parse.
        TableLinkBaseStructure tableLinkBaseStructure = objectMapper.readValue(new StringReader(xbrlReportRole.getStaticStructureJson()), TableLinkBaseStructure.class);
        AxisMemberHierarchy yHierarchy = tableLinkBaseStructure.getYAxis();
        Map <String, Set<String>> dimensionParentMap = new HashMap<>();

        // Fills dimensionParentMap with, for each hierarchy node id, the dimensions found on its
        // direct children. The returned set is the root's own dimensions, which the loop below
        // also records under the root id.
        Set<String> dimensionSet = calculateDimensionParentHashMap(yHierarchy, dimensionParentMap);
        for (String dimension : dimensionSet) {
            Set<String> existingDimensionSet = dimensionParentMap.computeIfAbsent(yHierarchy.getId(), k -> new HashSet<String>());
            existingDimensionSet.add(dimension);
        }

        Iterator<Row> rowIterator = xlsxSheet.rowIterator();
        // previousLevel is the depth of the last matched row. levelAxisMemberHierarchyMap holds
        // the last matched node per depth, starting with the root at depth 0. levelHashMap holds
        // the commonId of the member created at each depth.
        int previousLevel = 1;
        int previousRow = 0;
        Map<Integer, AxisMemberHierarchy> levelAxisMemberHierarchyMap = new HashMap<>();
        levelAxisMemberHierarchyMap.put(0, yHierarchy);
        AxisMemberHierarchy parentMemberHierarchy = yHierarchy;
        Map<Integer, String> levelHashMap = new HashMap<>();

        while (rowIterator.hasNext()) {
            Row row = rowIterator.next();
            int rowNum = row.getRowNum();
            // Rows above the data block update previousRow, so the first data row is not taken for
            // a gap.
            if (rowNum < offset) {
                previousRow = rowNum;
                continue;
            }
            Cell cell = row.getCell(0);
            // The block ends at the first row with no column-A cell, or at the first missing row.
            if (cell == null || rowNum - previousRow > 1) {
                return;
            }
            previousRow = rowNum;
            String stringCellValue = cell.getStringCellValue();
            if (stringCellValue == null || stringCellValue.length() <= 0) {
                continue;
            }
            String preparedValue = stringCellValue.trim();
            // hierarchy level is encoded as leading indentation, six spaces per level
            int spaceCount = StringUtils.indexOf(stringCellValue, preparedValue);
            // Depth is one-based: no indent gives level 1, and twelve leading spaces give 12 / 6 +
            // 1 = 3.
            int level = spaceCount / 6 + 1;
            // When a row is not deeper than the previous one, the parent resets to the last node
            // at level - 1, and created hashes at this depth or deeper are dropped. A deeper row
            // keeps the previous row's node as its parent.
            if (level <= previousLevel) {
                parentMemberHierarchy = levelAxisMemberHierarchyMap.get(level - 1);
                Set<Integer> storedLevels = new HashSet<>(levelHashMap.keySet());
                for (Integer storedLevel : storedLevels) {
                    if (storedLevel >= level) {
                        levelHashMap.remove(storedLevel);
                    }
                }

            }

            AxisMemberHierarchy currentHierarchyMember;
            currentHierarchyMember = getAxisHierarchyMember(parentMemberHierarchy, preparedValue);
            // An unmatched row is skipped without changing the level state, so the next row is
            // matched against the same parent.
            if (currentHierarchyMember == null) {
                continue;
            }

            // Only aspect nodes create members; other matched nodes just become the parent for
            // deeper rows.
            if (currentHierarchyMember.getNodeType() == NodeType.ASPECT) {
                String hash = parentMemberHierarchy.getId();

                Set<String> possibleDimensions = dimensionParentMap.get(hash);

                List<AspectData> dimensions = AspectCellData.getDimensionsByStream(currentHierarchyMember.getAspectDataList().stream());

                Set<String> existingDimensions = dimensions.stream().map(AspectData::getAspect).collect(Collectors.toSet());

                // The row's node must carry exactly one dimension, and that dimension must be
                // among those recorded for the parent node.
                if (CollectionUtils.isEmpty(existingDimensions) || existingDimensions.size() > 1 || !possibleDimensions.contains(existingDimensions.iterator().next())) {
                    continue;
                }
                // Strips the "<dimension label>-" prefix, so "Region-North" with label "Region"
                // gives "North". substringAfterLast returns an empty string if the prefix is
                // absent.
                preparedValue = StringUtils.substringAfterLast(preparedValue,
                        (dimensions.iterator().next().getLabel() + "-"));

                // A member created on the row one level up becomes the parent; otherwise the
                // parent node's id is used.
                String createdHash = levelHashMap.get(level - 1);
                if (StringUtils.isNotBlank(createdHash)) {
                    hash = createdHash;
                }
                AspectNodeMember newMember = null;
                try {
                    newMember = aspectNodeService.saveMember(xbrlReportRole.getId(),
                            existingDimensions.iterator().next(),
                            preparedValue, hash, null);
                } catch (NotFoundException e) {
                    // On NotFoundException the value goes to the import event log under the sheet
                    // name. No hash is stored for this level, so child rows fall back to the node
                    // id.
                    EventLog eventLog = new EventLog();
                    eventLog.setEventLogType(EventLog.EventLogType.IMPORT_XLSX);
                    eventLog.setRole(xlsxSheet.getSheetName());
                    eventLog.setMessage("Не удалось создать показатель оси для значения: " + stringCellValue);
                    eventLog.setXbrlReportId(xbrlPackage.getXbrlReport().getId());
                    eventLogService.createInNewTransaction(eventLog);
                    log.error(ExceptionUtils.getStackTrace(e));
                }

                if (newMember != null) {
                    levelHashMap.put(level, newMember.getCommonId());
                }
            }

            // Recorded for every matched row, aspect or not, so deeper rows resolve their parent
            // through this node.
            previousLevel = level;
            levelAxisMemberHierarchyMap.put(level, currentHierarchyMember);
            parentMemberHierarchy = currentHierarchyMember;
        }
    }

    /**
     * Searches only the direct children of the parent, in order, and returns the first hit. A
     * child matches on its full computed label, on a value starting with its member label, or, for
     * RULE nodes, on its own label. A single-space value is compared as an empty label.
     */
    private AxisMemberHierarchy getAxisHierarchyMember(AxisMemberHierarchy parentMemberHierarchy, String preparedValue) {
        if (parentMemberHierarchy == null) {
            return null;
        }
        List<AxisMemberHierarchy> childAxisMemberHierarchyList = parentMemberHierarchy.getAxisMemberHierarchyList();
        if (CollectionUtils.isEmpty(childAxisMemberHierarchyList)) {
            return null;
        }
        String testValue = preparedValue;
        if (StringUtils.equals(preparedValue, " ")) {
            testValue = "";
        }
        for (AxisMemberHierarchy axisMemberHierarchy : childAxisMemberHierarchyList) {
            String commonLabel = LabelUtils.calcLabel(axisMemberHierarchy.getAspectDataList(), "");
            String aspectLabel = LabelUtils.calcMemberLabel(axisMemberHierarchy.getAspectDataList());
            if (StringUtils.equals(commonLabel, testValue)) {
                return axisMemberHierarchy;
            }
            else if (StringUtils.startsWith(testValue, aspectLabel)) {
                StringUtils.substringAfterLast(preparedValue, (aspectLabel + "-"));
                return axisMemberHierarchy;
            }
            else if (axisMemberHierarchy.getNodeType() == NodeType.RULE && StringUtils.equals(axisMemberHierarchy.getLabel(), preparedValue)) {
                return axisMemberHierarchy;
            }
        }
        return null;
    }

    private void findParentDimensionValuePair(int childIndex, List<DimensionValuePair> dimensionValuePairs) {
        DimensionValuePair child = dimensionValuePairs.get(childIndex);
        int level = getLevel(child);
        for (int i = childIndex; i >= 0; i--) {
            DimensionValuePair dimensionValuePair = dimensionValuePairs.get(i);
            int parentLevel = getLevel(dimensionValuePair);
            if (parentLevel == (level - 1)) {
                dimensionValuePair.getChildList().add(child);
                break;
            }
        }
    }

    private void findDuplicateAxises(List<DimensionValuePair> dimensionValuePairs, XSSFSheet xlsxSheet) {
        for (DimensionValuePair valuePair : dimensionValuePairs) {
            long duplicateAxises = dimensionValuePairs.stream().filter(secondValue ->
                    secondValue.getDimension().equals(valuePair.getDimension()) && secondValue.getValue().equals(valuePair.getValue())
            ).count();
            if (duplicateAxises > 1) {
                EventLog eventLog = new EventLog();
                eventLog.setEventLogType(EventLog.EventLogType.IMPORT_XLSX);
                eventLog.setRole(xlsxSheet.getSheetName());
                eventLog.setMessage("Дублируется значение оси: " + valuePair.getValue());
                eventLog.setXbrlReportId(xbrlPackage.getXbrlReport().getId());
                eventLogService.createInNewTransaction(eventLog);
                throw new SchemaValidationException();
            }
        }
        dimensionValuePairs.forEach(dimensionValuePair -> {
            findDuplicateAxises(dimensionValuePair.getChildList(), xlsxSheet);
        });
    }

    /**
     * Looks only in the first Z level of the first period level; if that chain yields no Y list,
     * there is no match.
     */
    private YLevel getYLevelValue(SheetModel sheetModel, String preparedValue, List<YLevel> added) {
        List<YLevel> yLevelList = Optional.ofNullable(sheetModel.getTlbUiModel().getPeriodLevelList().get(0))
                .map(PeriodLevel::getZLevelList)
                .map(list -> list.get(0))
                .map(ZLevel::getYLevelList)
                .orElse(null);
        if (yLevelList == null) {
            return null;
        }
        return findYLevel(yLevelList, preparedValue, added);
    }

    /**
     * Depth-first search in list order. A level matches when its title starts with the value, or
     * when its title is empty and the value is a single space. A level already in added is passed
     * over and its children are searched. For example, with two levels titled "Total", the first
     * row "Total" takes the first and the next takes the second.
     */
    private YLevel findYLevel(List<YLevel> yLevelList, String preparedValue, List<YLevel> added) {
        for (YLevel yLevel : yLevelList) {
            if (!(yLevel.getTitle().startsWith(preparedValue) || (yLevel.getTitle().equals("") && preparedValue.equals(" "))) || added.contains(yLevel)) {
                if (CollectionUtils.isEmpty(yLevel.getYLevelList())) {
                    continue;
                }
                YLevel level = findYLevel(yLevel.getYLevelList(), preparedValue, added);
                if (level == null) {
                    continue;
                }
                return level;
            }
            // Recording the match makes repeated values map to successive levels instead of the
            // same one.
            added.add(yLevel);
            return yLevel;
        }
        return null;
    }

    /**
     * Each matrix row is walked from level 0 down, starting again from parentHash. A pair without
     * a hash is saved under the current parent, and its commonId becomes the parent for the next
     * level. A pair with a hash only moves the parent. Every row repeats its whole inherited path,
     * so saveMember is called once per path entry per row. On NotFoundException the value is
     * written to the import event log and the rest of that row is skipped.
     */
    private void saveMembers(XbrlReportRole xbrlReportRole, List<DimensionValuePair> values, String parentHash) {
        // Each matrix row is one value plus its inherited parent path, indexed by level.
        DimensionValuePair[][] preparedValueList = prepareDimensionValue(values);
        for (DimensionValuePair[] dimensionValuePairs : preparedValueList) {
            // Every row starts again from the root hash, so shared path entries are saved again on
            // each row.
            String currentHash = parentHash;
            for (DimensionValuePair dimensionValuePair : dimensionValuePairs) {
                // Null slots are levels a row neither has nor inherits.
                if (dimensionValuePair == null) {
                    continue;
                }
                try {
                    if (dimensionValuePair.getHash() == null) {
                        AspectNodeMember newMember = aspectNodeService.saveMember(xbrlReportRole.getId(),
                                dimensionValuePair.getDimension(),
                                dimensionValuePair.getClearedValue(), currentHash, null);
                        currentHash = newMember.getCommonId();
                    } else {
                        currentHash = dimensionValuePair.getHash();
                    }

                } catch (NotFoundException e) {
                    EventLog eventLog = new EventLog();
                    eventLog.setEventLogType(EventLog.EventLogType.IMPORT_XLSX);
                    eventLog.setRole(xbrlReportRole.getTitle());
                    eventLog.setMessage("Не удалось создать показатель оси для значения: " + dimensionValuePair.getValue());
                    eventLog.setXbrlReportId(xbrlPackage.getXbrlReport().getId());
                    eventLogService.createInNewTransaction(eventLog);
                    log.error("", e);
                    break;
                }
            }
        }

    }

    /**
     * Returns the dimension aspects of the given node. For a node with children, it records under
     * that node's id every dimension returned by its children. With root R and children A (D1) and
     * B (D2), the map gets R -> {D1, D2} and the call returns R's own dimensions.
     */
    private Set<String> calculateDimensionParentHashMap(AxisMemberHierarchy axisMemberHierarchy, Map<String, Set<String>> dimensionHashMap) {
        List<AxisMemberHierarchy> axisMemberHierarchyList = axisMemberHierarchy.getAxisMemberHierarchyList();
        List<AspectData> aspectDataList = axisMemberHierarchy.getAspectDataList();
        if (CollectionUtils.isEmpty(axisMemberHierarchyList)) {
            // A leaf with no aspect data contributes nothing to its parent's set.
            if (CollectionUtils.isEmpty(aspectDataList)) {
                return Collections.emptySet();
            }
            else {
                return AspectCellData.getDimensionsByStream(aspectDataList.stream()).stream()
                        .map(AspectData::getAspect)
                        .collect(Collectors.toSet());
            }
        }
        for (AxisMemberHierarchy childMemberHierarchy : axisMemberHierarchyList) {
            Set<String> dimensionSet = calculateDimensionParentHashMap(childMemberHierarchy, dimensionHashMap);
            for (String dimension : dimensionSet) {
                Set<String> existingDimensionSet = dimensionHashMap.computeIfAbsent(axisMemberHierarchy.getId(), k -> new HashSet<String>());
                existingDimensionSet.add(dimension);
            }
        }
        return AspectCellData.getDimensionsByStream(aspectDataList.stream()).stream()
                .map(AspectData::getAspect)
                .collect(Collectors.toSet());
    }

    private String findParentHash(String dimension, String parentHash, List<AxisMemberHierarchy> axisMemberHierarchies) {
        String res = null;
        for (AxisMemberHierarchy axisMemberHierarchy : axisMemberHierarchies) {
            boolean isContainsDim = axisMemberHierarchy.getAspectDataList().stream().anyMatch(aspectData ->
                    aspectData.getType().equals(AspectType.DIMENSION) && aspectData.getAspect().equals(dimension)
            );
            res = isContainsDim
                    ? parentHash
                    : findParentHash(dimension, axisMemberHierarchy.getId(), axisMemberHierarchy.getAxisMemberHierarchyList());
            if (res != null) {
                break;
            }
        }
        return res;
    }

    /**
     * Builds one row per value, each max level + 1 wide. Each row copies the first `level` slots
     * of the previous row, so it inherits its ancestors but not deeper siblings. Values a(0),
     * b(1), c(1), d(0) give [a,-], [a,b], [a,c], [d,-].
     */
    private DimensionValuePair[][] prepareDimensionValue(List<DimensionValuePair> values) {
        // An empty list gives a maximum of 0 and a matrix with no rows.
        Integer max = values.stream().map(DimensionValuePair::getLevel).max(Comparator.naturalOrder()).orElse(0);
        DimensionValuePair[][] result = new DimensionValuePair[values.size()][max + 1];

        for (int i = 0; i < values.size(); i++) {
            DimensionValuePair current = values.get(i);
            int level = current.getLevel();
            result[i][level] = current;
            if (i == 0 || level == 0) {
                continue;
            }
            // inherit the parent path from the previous row
            System.arraycopy(result[i - 1], 0, result[i], 0, level);
        }

        return result;
    }

    private int getOffset(SheetModel sheetModel) {
        List<PeriodLevel> periodLevelList = sheetModel.getTlbUiModel().getPeriodLevelList();
        int periodLevelOffset = periodLevelList != null ? periodLevelList.size() : 0;
        Integer topHeaderOffset = sheetModel.getTopHeaderHeight();
        return 4 + periodLevelOffset + topHeaderOffset;
    }

    /**
     * Checks every column-header caption against the sheet, with header y offset from the row
     * after labelsRowIndex and x as the column. Captions are compared trimmed, without line breaks
     * and ignoring case. The first mismatch is written to the event log with its address and
     * aborts with SchemaValidationException. A caption at y=0, x=2 with labelsRowIndex 10 is
     * checked against C12.
     */
    private void validateSchema(XSSFSheet xlsxSheet, SheetModel sheetModel, int labelsRowIndex) throws SchemaValidationException {
        Map<Integer, Map<Integer, String>> sheetModelMap = convertSheetModelToMap(sheetModel);
        for (Map.Entry<Integer, Map<Integer, String>> rowEntry : sheetModelMap.entrySet()) {
            int rowNum = rowEntry.getKey() + labelsRowIndex + 1;
            XSSFRow row = xlsxSheet.getRow(rowNum);
            for (Map.Entry<Integer, String> columnEntry : rowEntry.getValue().entrySet()) {
                // A missing row is only logged here; the cell then stays null and the check below
                // reports the mismatch.
                if (row == null){
                    log.error("row is null, sheet " + xlsxSheet.getSheetName() + ", row " + rowNum);
                }

                if (columnEntry == null) {
                    log.error("columnEntry is null, sheet " + xlsxSheet.getSheetName() + ", row " + rowNum);
                } else {
                    if (columnEntry.getKey() == null)
                        log.error("columnEntry.getKey() is null, sheet " + xlsxSheet.getSheetName() + ", row " + rowNum);
                }

                XSSFCell cell = null;

                if (row != null && columnEntry != null){
                    cell = row.getCell(columnEntry.getKey());
                }

                if (cell == null || !prepareValue(columnEntry.getValue()).equalsIgnoreCase(prepareValue(cell.getStringCellValue()))) {
                    EventLog eventLog = new EventLog();
                    eventLog.setEventLogType(EventLog.EventLogType.IMPORT_XLSX);
                    // Without a cell, the address falls back to "(row index, one-based column)".
                    String address = cell == null
                            ? String.format("(%s, %s)", rowNum, columnEntry == null ? 1 : columnEntry.getKey() + 1)
                            : cell.getAddress().formatAsString();
                    eventLog.setAddress(address);
                    eventLog.setRole(xlsxSheet.getSheetName());
                    eventLog.setMessage("Ожидалось: " + (columnEntry == null ? "" : columnEntry.getValue()));
                    eventLog.setXbrlReportId(xbrlPackage.getXbrlReport().getId());
                    eventLogService.createInNewTransaction(eventLog);
                    throw new SchemaValidationException();
                }
            }
        }
    }

    /**
     * Null or empty input is returned as is. Line breaks are removed rather than replaced, so "
     * A\nB " becomes "AB".
     */
    private String prepareValue(String value) {
        if (StringUtils.isEmpty(value)) {
            return value;
        }
        return value.trim().replaceAll("[\n\r]", "");
    }

    /**
     * Maps header y to a map of x to caption; a later header at the same position overwrites an
     * earlier one.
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
     * Flattens the header tree: each list's headers come first, then the flattened children of
     * each header in turn.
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
     * incorrectImportedAxisLines is cleared at the start of every role. SchemaValidationException
     * propagates. Any other exception is logged, the role is recorded as unsupported, and the
     * cells collected so far are returned.
     */
    private List<AspectCellData> parseRole(Long roleId, XSSFSheet xlsxSheet, SheetModel sheetModel, XbrlReportRole xbrlReportRole, Boolean isAlternativeFormat) throws SchemaValidationException {
        incorrectImportedAxisLines.clear();
        List<AspectCellData> roleAspectCellData = new ArrayList<>();
        try {
            // A role with typed Z dimensions may gain new Z values from the sheet; the rebuilt
            // model then replaces the one passed in.
            TLBUiModel withAddedZ = searchZAxises(xbrlReportRole, xlsxSheet);
            if (withAddedZ != null) {
                sheetModel = new SheetModel(withAddedZ, false);
            }

            List<PeriodLevel> periodLevels = sheetModel.getTlbUiModel().getPeriodLevelList();
            for (int periodIndex = 0; periodIndex < periodLevels.size(); periodIndex++) {
                PeriodLevel periodLevel = periodLevels.get(periodIndex);
                List<AspectCellData> periodAspectCellDataList;
                // In the new layout, a failure on any period marks the role unsupported and
                // returns only the cells from the periods already parsed.
                if (BooleanUtils.isFalse(isAlternativeFormat)) {
                    try {
                        periodAspectCellDataList = parsePeriodLevelNewFormat(xlsxSheet, sheetModel, periodIndex, periodLevel, xbrlReportRole);
                    } catch (Exception e) {
                        log.error("Role does not support new format", e);
                        unsupportedRoles.add(xbrlReportRole.getSystemId());
                        return roleAspectCellData;
                    }

                } else {
                    periodAspectCellDataList = parsePeriodLevel(xlsxSheet, sheetModel, periodIndex, periodLevels, xbrlReportRole);
                }
                roleAspectCellData.addAll(periodAspectCellDataList);
            }
        } catch (SchemaValidationException sve) {
            throw sve;

        } catch (Exception e) {
            log.error(ExceptionUtils.getStackTrace(e));
            unsupportedRoles.add(xbrlReportRole.getSystemId());
        }
        return roleAspectCellData;
    }

    /**
     * Collects typed dimension labels and explicit member labels from the top level of the Z axis.
     * Only when typed dimensions exist does it scan row index 4 for "Z= " cells, pull one value
     * per typed dimension from each, and register unseen values as active filter members. It then
     * returns the rebuilt model; otherwise it returns null.
     */
    private TLBUiModel searchZAxises(XbrlReportRole xbrlReportRole, XSSFSheet xlsxSheet) throws IOException {
        TableLinkBaseStructure tableLinkBaseStructure = objectMapper.readValue(new StringReader(xbrlReportRole.getStaticStructureJson()), TableLinkBaseStructure.class);
        Set<String> typedDims = new HashSet<>();
        Set<String> explicitMemValues = new HashSet<>();
        tableLinkBaseStructure.getZAxis().getAxisMemberHierarchyList().forEach(
                axisMemberHierarchy ->
                        axisMemberHierarchy.getAspectDataList().forEach(aspectData -> {
                            if (aspectData.getType().equals(AspectType.DIMENSION)) {
                                if (aspectData.getDimensionType().equals(DimensionType.TYPED_MEMBER)) {
                                    typedDims.add(aspectData.getLabel());
                                } else {
                                    // Explicit member labels are gathered only to mark where a
                                    // typed value ends in the Z cell text.
                                    List<XbrlDimension> members = xbrlDimensionService.findMembers(xbrlReportRole.getSystemId(), aspectData.getAspect());
                                    members.forEach(
                                            xbrlDimension -> explicitMemValues.add(xbrlDimension.getMemIntLabel())
                                    );
                                }
                            }
                        })
        );
        if (typedDims.size() > 0) {
            XSSFRow labelsRow = xlsxSheet.getRow(4);
            HashMap<String, Set<String>> zAxises = new HashMap<>();

            Iterator<Cell> cellIterator = labelsRow.iterator();

            while (cellIterator.hasNext()) {
                String cellValue = cellIterator.next().getStringCellValue();
                if (cellValue.contains("Z= ")) {
                    // This IOException is caught by parseRole (role marked unsupported) or by
                    // parseAspectAsColumns (sheet skipped without a consumer call).
                    if (cellValue.contains("Отсутствуют элементы"))
                        throw new IOException("Отсутствуют элементы");
                    // A cell containing EMPTY_AXIS ends the scan of the row, so later Z cells are
                    // not read.
                    if (cellValue.contains("EMPTY_AXIS") || cellValue.contains("Отсутствуют элементы")) {
                        break;
                    }
                    typedDims.forEach(
                            typedDim -> {
                                if (cellValue.contains(typedDim)) {
                                    // The value starts one character after the dimension label.
                                    // For "Z= D1:v1, D2:v2" and label D1, temporary is "v1,
                                    // D2:v2".
                                    String temporary = cellValue.substring(cellValue.indexOf(typedDim) + typedDim.length() + 1);
                                    String typedValue = temporary;
                                    List<String> availTypedDims = new ArrayList<>(typedDims);
                                    availTypedDims.remove(typedDim);
                                    // the value ends where the next dimension label starts
                                    int endValue = availTypedDims.stream().mapToInt(
                                            secondTypedDim -> temporary.indexOf(secondTypedDim)
                                    ).filter(
                                            pos -> pos > 0
                                    ).min().orElse(-1);
                                    // With no other typed label after the value, the nearest
                                    // explicit member label ends it instead.
                                    if (endValue <= 0) {
                                        endValue = explicitMemValues.stream().mapToInt(
                                                explicitMemValue -> temporary.indexOf(explicitMemValue)
                                        ).filter(
                                                pos -> pos > 0
                                        ).min().orElse(-1);
                                    }
                                    // The value stops two characters before the next label: D2 at
                                    // index 4 in "v1, D2:v2" gives "v1". A label at index 0 is
                                    // ignored by the filters above.
                                    if (endValue > 0) {
                                        typedValue = typedValue.substring(0, endValue - 2);
                                    }
                                    // Values are grouped per dimension label in sets, so repeats
                                    // across Z cells collapse.
                                    if (zAxises.containsKey(typedDim)) {
                                        zAxises.get(typedDim).add(typedValue);
                                    } else {
                                        zAxises.put(typedDim, new HashSet<>());
                                        zAxises.get(typedDim).add(typedValue);
                                    }
                                }
                            }
                    );
                }
            }
            // Labels are matched to role filter axes by title; a label with no such axis is
            // ignored.
            for (String zAxisLabel : zAxises.keySet()) {
                Optional<FilterOpenAxis> zAxis = xbrlReportRole.getXbrlRoleDimensionList().stream()
                        .map(XbrlRoleDimension::getFilterOpenAxis).
                                filter(
                                        filterOpenAxis -> filterOpenAxis != null && filterOpenAxis.getTitle().equals(zAxisLabel)
                                ).findFirst();
                if (zAxis.isPresent()) {
                    Long axisId = zAxis.get().getId();
                    zAxises.get(zAxisLabel).forEach(axisValue -> {
                        // Only values missing from the axis are added. They are persisted through
                        // the service and appended to the in-memory list, so the rebuilt model and
                        // later calls with this role object see them.
                        if (zAxis.get().getAxisMemberList().stream()
                                .noneMatch(
                                        filterOpenAxisValue1 -> filterOpenAxisValue1.getValue().equals(axisValue)
                                )) {
                            FilterOpenAxisValue filterOpenAxisValue = new FilterOpenAxisValue();
                            filterOpenAxisValue.setActive(true);
                            filterOpenAxisValue.setValue(axisValue);
                            filterOpenAxisValue.setFilterOpenAxis(zAxis.get());
                            xbrlReportService.addRoleFilterMember(axisId, filterOpenAxisValue);
                            zAxis.get().getAxisMemberList().add(filterOpenAxisValue);
                        }
                    });
                }

            }
            return getTlbUiModelFunction.apply(xbrlReportRole);
        }
        return null;
    }

    /**
     * Alternative layout. It validates the column headers, then reads each Z table, placed z *
     * (tableWidth + 1) columns to the right. Each sheet row is matched to a Y level by title and
     * occurrence for flat headers, or by the MD5 of the indented path for hierarchies. Each row
     * then gets one AspectCellData per column leaf, blank cells included.
     */
    private List<AspectCellData> parsePeriodLevel(XSSFSheet xlsxSheet, SheetModel sheetModel, int periodIndex, List<PeriodLevel> periodLevels, XbrlReportRole xbrlReportRole) throws SchemaValidationException {
        List<AspectCellData> editedCells = new ArrayList<>();
        int periodBias = sheetModel.getPeriodBias(periodIndex);
        PeriodLevel periodLevel = periodLevels.get(periodIndex);
        // A header mismatch throws here and propagates through parseRole and parse.
        validateSchema(xlsxSheet, sheetModel, periodBias);

        XSSFRow labelsRow = xlsxSheet.getRow(periodBias);
        if (labelsRow == null) {
            log.error("Labels xlsx row is null, sheet " + xlsxSheet.getSheetName() + ", row " + periodBias);
            return editedCells;
        }
        List<ZLevel> zLevelList = periodLevel.getZLevelList();
        ColumnHeader[] columnLeaves = sheetModel.getTopHeaderModel().getLeaves();
        List<CellRangeAddress> mergedRegions = xlsxSheet.getMergedRegions();
        // In hierarchy mode a missing sheet row abandons the current Z table and moves on to the
        // next one.
        zLoop:
        for (int z = 0; z < zLevelList.size(); z++) {
            ZLevel zLevel = zLevelList.get(z);
            List<YLevel> yLevelsUnwinded = sheetModel.getLeftHeaderModel().prepareLeftHeader(zLevel);

            Map<String, YLevel> yLevelsUnwindedMap = new HashMap<>();
            // Any Y level with children switches to path-hash matching.
            boolean isHierarchy = yLevelsUnwinded.stream().anyMatch(y -> !y.getYLevelList().isEmpty());

            if (isHierarchy) {
                yLevelsUnwindedMap = sheetModel.getLeftHeaderModel().getHashMapYLevels(zLevel);
            }

            // Full aspect lists must be collected before getFullAspectDataList is read for each
            // row.
            YLevel.collectFullAspectListForEachYLevel(zLevel.getYLevelList(), null);
            // With a table width of 6, the table for z=2 starts at column 14.
            int zTableOffset = (z * (sheetModel.getTableWidth() + 1));
            Cell periodLabelCell = labelsRow.getCell(zTableOffset);
            if (periodLabelCell == null) {
                log.info("periodLabelCell #{} is null, sheet {}, col {}: row {}", periodIndex, xlsxSheet.getSheetName(), zTableOffset, periodBias);
            } else {
                setCellTypeToString(periodLabelCell);
                String periodVal = periodLabelCell.getStringCellValue();

                // The period label cell may name another active period (matched by suffix). That
                // period's aspects are used from then on, including later Z tables; if no period
                // matches, this Z table is skipped.
                if (!periodVal.endsWith(periodLevel.getLabel())) {
                    Optional<PeriodLevel> actualPeriodLevel = periodLevels.stream().filter(
                            p -> periodVal.endsWith(p.getLabel())
                    ).findFirst();
                    if (!actualPeriodLevel.isPresent()) {
                        log.info("periodLabelCell value {} does not exist in active periods, sheet {}, col {}: row {}", periodVal, xlsxSheet.getSheetName(), zTableOffset, periodBias);
                        continue;
                    } else {
                        periodLevel = actualPeriodLevel.get();
                    }
                }

                // The last column of the Z table; only its presence is checked before the table is
                // read.
                int zLabelCol = zTableOffset + sheetModel.getTableWidth() - 1;
                Cell zLabelCell = labelsRow.getCell(zLabelCol);
                if (zLabelCell == null) {
                    log.info("zLabelCell #{} is null, sheet {}, col {}: row {}", z, xlsxSheet.getSheetName(), zLabelCol, periodBias);
                } else {
                    setCellTypeToString(zLabelCell);

                    Map<String, YLevel> finalYLevelsUnwindedMap = yLevelsUnwindedMap;

                    // One matrix row per sheet row, with up to 15 indentation levels, filled the
                    // same way as prepareDimensionValue.
                    DimensionValuePair[][] dimensions = isHierarchy ? new DimensionValuePair[xlsxSheet.getLastRowNum() + 1][15] : null;
                    Map<String, Integer> sameAxisCountMap = new HashMap<>();
                    int startAxisesIndex = periodBias + sheetModel.getTopHeaderHeight() + 1;
                    int endAxisesIndex = startAxisesIndex + sheetModel.getLeftHeaderModel().getLeftHeaderHeight() - 1;
                    for (; startAxisesIndex < endAxisesIndex; startAxisesIndex++) {
                        int excelRowNum = startAxisesIndex;
                        XSSFRow xlsRow = xlsxSheet.getRow(excelRowNum);
                        if (isHierarchy && xlsRow == null) {
                            continue zLoop;
                        }
                        YLevel yLevel = null;
                        if (!isHierarchy) {
                            XSSFRow row = xlsxSheet.getRow(excelRowNum);
                            String axisTitle = "";
                            if (row != null) {
                                Cell rowCell = row.getCell(0);
                                if (rowCell != null) {
                                    axisTitle = rowCell.getStringCellValue().trim();
                                    // This placeholder text stands for an empty title.
                                    if (axisTitle.equals("empty row header")) {
                                        axisTitle = "";
                                    }
                                }
                            }


                            // Counts repeats of each title starting at 0, so the third row titled
                            // "Other" picks the third Y level titled "Other". Rows beyond the
                            // matching levels find none.
                            if (sameAxisCountMap.containsKey(axisTitle)) {
                                sameAxisCountMap.replace(axisTitle, sameAxisCountMap.get(axisTitle) + 1);
                            } else {
                                sameAxisCountMap.put(axisTitle, 0);
                            }

                            String bufferTitle = axisTitle;
                            List<YLevel> sameTitleAxises = yLevelsUnwinded.stream()
                                    .filter(yLevelUnwinded -> yLevelUnwinded.getTitle().trim().equals(bufferTitle))
                                    .collect(Collectors.toList());
                            if (sameTitleAxises.size() > sameAxisCountMap.get(axisTitle)) {
                                yLevel = sameTitleAxises.get(sameAxisCountMap.get(axisTitle));
                            }

                        } else {
                            XSSFCell yLevelCell = xlsRow.getCell(0);
                            if (yLevelCell != null) {
                                // The indentation depth of column A decides the slot, and the
                                // parent path is copied from the previous sheet row.
                                DimensionValuePair dimensionValuePair = DimensionValuePair.of(null, null, yLevelCell.getStringCellValue(), null, 0);
                                int level = getLevel(dimensionValuePair);

                                dimensions[excelRowNum][level] = dimensionValuePair;

                                if (excelRowNum != 0) {
                                    System.arraycopy(dimensions[excelRowNum - 1], 0, dimensions[excelRowNum], 0, level);
                                }
                            }
                            DimensionValuePair[] dimension = dimensions[excelRowNum];
                            // The trimmed path values are concatenated and hashed. The hash plus
                            // the occurrence count forms the "<md5>_<n>" key into the map from
                            // getHashMapYLevels.
                            String collect = Arrays.stream(dimension)
                                    .filter(Objects::nonNull)
                                    .map(DimensionValuePair::getValue)
                                    .map(String::trim)
                                    .collect(Collectors.joining());

                            // rows are matched by the hash of their full header path plus an occurrence counter
                            String axisHash = DigestUtils.md5Hex(collect);

                            if (sameAxisCountMap.containsKey(axisHash))
                                sameAxisCountMap.replace(axisHash, sameAxisCountMap.get(axisHash) + 1);
                            else sameAxisCountMap.put(axisHash, 0);

                            yLevel = finalYLevelsUnwindedMap.get(axisHash + "_" + sameAxisCountMap.get(axisHash));
                        }
                        if (yLevel == null) {
                            log.error("YLevel for xls row not found, row index: {}", excelRowNum);
                        }
                        else if (xlsRow != null) {


                            // With an RC code column present, the first two leaves are left-header
                            // columns and are not read as facts.
                            int LEFT_HEADER_WIDTH = sheetModel.isYRcCodePresent() ? 2 : 1;
                            YLevel finalYLevel = yLevel;
                            PeriodLevel finalPeriodLevel = periodLevel;
                            IntStream.range(LEFT_HEADER_WIDTH, columnLeaves.length).forEach(xIndex -> {
                                int excelColNum = zTableOffset + xIndex;
                                ColumnHeader columnHeader = columnLeaves[xIndex];
                                AspectCellData aspectCellData = new AspectCellData();
                                aspectCellData.setAspectDataList(new ArrayList<>());
                                // Aspects are stacked in this order: period, Z, the Y level's full
                                // list, then the column's full list.
                                aspectCellData.getAspectDataList().addAll(finalPeriodLevel.getAspectDataList());
                                aspectCellData.getAspectDataList().addAll(zLevel.getAspectDataList());
                                aspectCellData.getAspectDataList().addAll(finalYLevel.getFullAspectDataList());

                                aspectCellData.getAspectDataList().addAll(columnHeader.getFullAspectDataList());

                                Cell cell = xlsRow.getCell(excelColNum);
                                aspectCellData.setMerged(mergedRegions.stream().anyMatch(region -> isRegionContainsCell(region, cell)));

                                // Converts the cell in the workbook to a string cell, so numeric
                                // and date cells can be read with getStringCellValue.
                                setCellTypeToString(cell);

                                String cellValue = cell != null ? cell.getStringCellValue() : null;
                                AspectData concept = aspectCellData.getConcept();

                                // For enumerated concepts the displayed label is mapped back to
                                // its member. An unknown label is kept as typed and logged as a
                                // warning.
                                if (StringUtils.isNotBlank(cellValue) && (concept != null) && sheetModel.getEnumerations().containsKey(concept.getAspectValue())) {
                                    Optional<EnumerateItem> enumerateItemOptional = XslxSheet.getEnumeratedFactValueByLabel(sheetModel.getEnumerations(), cellValue, concept.getAspectValue());
                                    if (!enumerateItemOptional.isPresent()) {
                                        log.warn("Enumeration value not present, role {}, conceptName {}, factValue {}", sheetModel.getTlbUiModel().getLabel(), concept.getLabel(), cellValue);
                                    }
                                    String enumValue = enumerateItemOptional.isPresent() ? enumerateItemOptional.get().getMember() : cellValue;
                                    aspectCellData.setCellValue(enumValue);

                                } else {
                                    aspectCellData.setCellValue(cellValue);
                                }


                                CellReference cellReference = new CellReference(excelRowNum, excelColNum, false, false);
                                aspectCellData.setAddress(cellReference.formatAsString());

                                // Aspects whose value is "(bound dynamically)" are dropped from
                                // every cell.
                                List<AspectData> aspectCellDataListNoBD = aspectCellData.getAspectDataList().stream().filter(
                                        d -> !"(bound dynamically)".equals(d.getAspectValue())
                                ).collect(Collectors.toList());

                                aspectCellData.setAspectDataList(aspectCellDataListNoBD);
                                editedCells.add(aspectCellData);

                            });
                        }

                    }
                }
            }
        }

        return editedCells;
    }

    /**
     * New layout. It places the period table from currentTableHeight and does no header validation
     * or period redirect. Y levels are taken positionally from the left header, keeping those
     * whose getChildAspectNodes is null. The left header is as wide as the role's dimension count,
     * and only non-blank cells are kept.
     */
    private List<AspectCellData> parsePeriodLevelNewFormat(XSSFSheet xlsxSheet, SheetModel sheetModel, int periodIndex, PeriodLevel periodLevel, XbrlReportRole xbrlReportRole) throws SchemaValidationException {
        List<AspectCellData> editedCells = new ArrayList<>();
        int periodBias = sheetModel.getPeriodBiasNewFormat(periodIndex, currentTableHeight);

        XSSFRow labelsRow = xlsxSheet.getRow(periodBias);
        if (labelsRow == null) {
            log.error("Labels xlsx row is null, sheet " + xlsxSheet.getSheetName() + ", row " + periodBias);
            return editedCells;
        }
        List<ZLevel> zLevelList = periodLevel.getZLevelList();
        ColumnHeader[] columnLeaves = sheetModel.getTopHeaderModel().getLeaves();
        List<CellRangeAddress> mergedRegions = xlsxSheet.getMergedRegions();
        for (int z = 0; z < zLevelList.size(); z++) {
            ZLevel zLevel = zLevelList.get(z);
            List<YLevel> yLevelsUnwinded = sheetModel.getLeftHeaderModel().prepareLeftHeader(zLevel)
                    .stream().filter(y -> y.getChildAspectNodes() == null).collect(Collectors.toList());
            YLevel.collectFullAspectListForEachYLevel(zLevel.getYLevelList(), null);
            int leftHeaderWidth = 1;
            if (!xbrlReportRole.getXbrlRoleDimensionList().isEmpty()) {
                leftHeaderWidth = xbrlReportRole.getXbrlRoleDimensionList().size();
            }
            // Each extra left-header column widens every Z table by one: with table width 6, three
            // dimensions and z=1, the table starts at column 1 * (6 + 1 + 2) = 9.
            int zTableOffset = (z * (sheetModel.getTableWidth() + 1 + ((leftHeaderWidth == 1) ? 0 : (leftHeaderWidth - 1))));
            Cell periodLabelCell = labelsRow.getCell(zTableOffset);
            if (periodLabelCell == null) {
                log.info("periodLabelCell #{} is null, sheet {}, col {}: row {}", periodIndex, xlsxSheet.getSheetName(), zTableOffset, periodBias);
            } else {
                setCellTypeToString(periodLabelCell);

                int zLabelCol = zTableOffset + sheetModel.getTableWidth() - 1;
                Cell zLabelCell = labelsRow.getCell(zLabelCol);
                if (zLabelCell == null) {
                    log.info("zLabelCell #{} is null, sheet {}, col {}: row {}", z, xlsxSheet.getSheetName(), zLabelCol, periodBias);
                } else {
                    setCellTypeToString(zLabelCell);

                    final int FINAL_LEFT_HEADER_WIDTH = leftHeaderWidth;

                    IntStream.range(0, yLevelsUnwinded.size()).forEach(yIndex -> {
                        YLevel yLevel = yLevelsUnwinded.get(yIndex);


                        // Rows follow the period label row and the top header: with periodBias 20,
                        // top header height 2 and yIndex 0, the row index is 23.
                        int excelRowNum = (periodBias + yIndex + 1 + sheetModel.getTopHeaderHeight() + 1);

                        XSSFRow xlsRow = xlsxSheet.getRow(excelRowNum);
                        if (xlsRow != null) {
                            // With a left header w columns wide (w > 1), columns w .. leaves + w -
                            // 2 are read. Column index xIndex - w + 1 maps the first data column
                            // to leaf 1, so with w=3, xIndex 3 reads leaf 1.
                            IntStream.range(FINAL_LEFT_HEADER_WIDTH, (FINAL_LEFT_HEADER_WIDTH == 1) ? (columnLeaves.length) : (columnLeaves.length + FINAL_LEFT_HEADER_WIDTH - 1)).forEach(xIndex -> {
                                int excelColNum = zTableOffset + xIndex;

                                int columnIndex = (FINAL_LEFT_HEADER_WIDTH == 1) ? xIndex : (xIndex - FINAL_LEFT_HEADER_WIDTH + 1);
                                ColumnHeader columnHeader = columnLeaves[columnIndex];
                                AspectCellData aspectCellData = new AspectCellData();
                                aspectCellData.setAspectDataList(new ArrayList<>());
                                aspectCellData.getAspectDataList().addAll(periodLevel.getAspectDataList());
                                aspectCellData.getAspectDataList().addAll(zLevel.getAspectDataList());
                                aspectCellData.getAspectDataList().addAll(yLevel.getFullAspectDataList());
                                aspectCellData.getAspectDataList().addAll(columnHeader.getFullAspectDataList());

                                Cell cell = xlsRow.getCell(excelColNum);
                                aspectCellData.setMerged(mergedRegions.stream().anyMatch(region -> isRegionContainsCell(region, cell)));

                                setCellTypeToString(cell);

                                String cellValue = cell != null ? cell.getStringCellValue() : null;
                                AspectData concept = aspectCellData.getConcept();
                                if (StringUtils.isNotBlank(cellValue) && (concept != null) && sheetModel.getEnumerations().containsKey(concept.getAspectValue())) {
                                    Optional<EnumerateItem> enumerateItemOptional = XslxSheet.getEnumeratedFactValueByLabel(sheetModel.getEnumerations(), cellValue, concept.getAspectValue());
                                    if (!enumerateItemOptional.isPresent()) {
                                        log.warn("Enumeration value not present, role {}, conceptName {}, factValue {}", sheetModel.getTlbUiModel().getLabel(), concept.getLabel(), cellValue);
                                    }
                                    String enumValue = enumerateItemOptional.isPresent() ? enumerateItemOptional.get().getMember() : cellValue;
                                    aspectCellData.setCellValue(enumValue);

                                } else {
                                    aspectCellData.setCellValue(cellValue);
                                }

                                CellReference cellReference = new CellReference(excelRowNum, excelColNum, false, false);
                                aspectCellData.setAddress(cellReference.formatAsString());
                                // Unlike the alternative layout, blank cells produce no
                                // AspectCellData.
                                if (StringUtils.isNotBlank(aspectCellData.getCellValue())) {
                                    List<AspectData> aspectCellDataListNoBD = aspectCellData.getAspectDataList().stream().filter(
                                            d -> !"(bound dynamically)".equals(d.getAspectValue())
                                    ).collect(Collectors.toList());

                                    aspectCellData.setAspectDataList(aspectCellDataListNoBD);
                                    editedCells.add(aspectCellData);
                                }


                            });
                        }

                    });
                }
            }
        }

        return editedCells;
    }

    /**
     * Zero-based depth: six leading spaces give 1. trim also drops trailing whitespace, so
     * trailing spaces add to the count as well.
     */
    private int getLevel(DimensionValuePair dimensionValuePair) {
        String value = dimensionValuePair.getValue();
        // each hierarchy level is indented by six spaces
        return (value.length() - value.trim().length()) / 6;
    }

    /**
     * Converts the cell in place through getStringCellValue; a null cell is left alone.
     */
    private void setCellTypeToString(Cell cell) {
        if (cell == null) {
            return;
        }
        cell = getStringCellValue(cell);
    }

    /**
     * Clears the dimension member cache once per workbook. For each sheet matched to a role, it
     * builds the model (after any Z-value import) and lets the aspect-column service read the
     * cells. Stages count only sheets that reach the consumer.
     */
    public void parseAspectAsColumns() throws IOException, NotFoundException {
        log.info("Parse XLSX workbook: " + xlsxFileName);
        try (XSSFWorkbook workbook = new XSSFWorkbook(new FileInputStream(xlsxFileName))) {
            List<XbrlReportRole> xbrlReportRoles = xbrlPackage.getXbrlReport().getXbrlReportRoles();
            Map<String, XbrlReportRole> rolesMap = xbrlReportRoles.stream().collect(Collectors.toMap(XbrlReportRole::getSystemId, r -> r));
            int currentStage = 0;
            Iterator<Sheet> sheetIterator = workbook.sheetIterator();
            xlsAspectColumnService.clearDimensionMemberCache();
            for (; sheetIterator.hasNext(); ) {
                XSSFSheet xlsxSheet = (XSSFSheet) sheetIterator.next();
                String roleSystemId = getSheetRoleSystemId(xlsxSheet);
                if (roleSystemId == null || !rolesMap.containsKey(roleSystemId)) {
                    continue;
                }
                XbrlReportRole xbrlReportRole = rolesMap.get(roleSystemId);
                importedRoleTitle = xbrlReportRole.getTitle();
                log.info("Parse role: " + importedRoleTitle);

                try {
                    // Optional.orElse evaluates its argument eagerly, so getTlbUiModelFunction
                    // runs even when searchZAxises returns a model.
                    TLBUiModel tlbUiModel = Optional.ofNullable(searchZAxises(xbrlReportRole, xlsxSheet)).orElse(getTlbUiModelFunction.apply(xbrlReportRole));

                    List<AspectCellData> roleAspectCellDataList = null;
                    try {
                        roleAspectCellDataList = xlsAspectColumnService.parseAspectAsColumnsRole(xbrlReportRole, tlbUiModel, xlsxSheet);
                    } catch (IncorrectXAxisException e) {
                        log.error("Ошибка в структуре роли по X: " + xbrlReportRole.getTitle());
                    }

                    if (roleAspectCellDataList != null) {
                        roleAspectCellDataList.forEach(aspectCellData -> {
                            aspectCellData.setRoleLabel(xlsxSheet.getSheetName());
                            aspectCellData.setRoleId(xbrlReportRole.getId());
                        });
                    }
                    NotificationEvent notificationEvent = new NotificationEvent();
                    notificationEvent.setTitle(xbrlReportRole.getTitle());
                    // Pre-increment makes stages one-based: the first processed sheet of a
                    // four-role report gives stage 1 and progress 0.25.
                    notificationEvent.setCurrentStage(++currentStage);
                    notificationEvent.setTotalNumberOfStages(xbrlReportRoles.size());
                    Float progress = (float) currentStage / xbrlReportRoles.size();
                    notificationEvent.setProgress(progress);

                    aspectCelldataListConsumer.accept(roleAspectCellDataList, notificationEvent);
                } catch (UnsupportedAlternativeExportRoleException e) {
                    log.error("", e);
                } catch (IOException e) {
                    log.error("", e);
                }
            }
        }
    }

}
