/*
 * Imports a filled-in XLSX workbook back into an XBRL report. Each sheet whose cell A3 holds a
 * system id of one of the report's roles is matched to that role, and the role's table model is
 * rebuilt. The sheet's non-blank value cells become AspectCellData lists, which go to the consumer
 * together with a progress NotificationEvent. When isAlternativeFormat is false, the left-hand
 * axis columns are read first and saved as open-axis members, and the table height measured there
 * places the periods; cells are then read by position. In the alternative format, the indented Y
 * hierarchy is saved as members, the headers are checked against the model, and rows are matched
 * to Y levels by title or by a hash of their indentation path. Typed Z values found on the fifth
 * row are saved as filter members before cells are read, and parseAspectAsColumns is a second
 * entry point that passes each sheet to XlsAspectColumnService.
 */
package ru.ixravik.xbrl.core.xbrl.import_export.xls;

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

import ru.ixravik.xbrl.core.exception.IncorrectXAxisException;
import ru.ixravik.xbrl.core.exception.NotFoundException;
import ru.ixravik.xbrl.core.exception.SchemaValidationException;
import ru.ixravik.xbrl.core.exception.UnsupportedAlternativeExportRoleException;
import ru.ixravik.xbrl.core.model.DimensionValuePair;
import ru.ixravik.xbrl.core.model.XbrlDimension;
import ru.ixravik.xbrl.core.model.XbrlReportRole;
import ru.ixravik.xbrl.core.model.event.NotificationEvent;
import ru.ixravik.xbrl.core.model.log.EventLog;
import ru.ixravik.xbrl.core.model.pkg.XbrlPackage;
import ru.ixravik.xbrl.core.model.tableLinkBase.AspectNodeMember;
import ru.ixravik.xbrl.core.model.tableLinkBase.AxisMemberHierarchy;
import ru.ixravik.xbrl.core.model.tableLinkBase.EnumerateItem;
import ru.ixravik.xbrl.core.model.tableLinkBase.FilterOpenAxis;
import ru.ixravik.xbrl.core.model.tableLinkBase.FilterOpenAxisValue;
import ru.ixravik.xbrl.core.model.tableLinkBase.NodeType;
import ru.ixravik.xbrl.core.model.tableLinkBase.TableLinkBaseStructure;
import ru.ixravik.xbrl.core.model.tableLinkBase.XbrlRoleDimension;
import ru.ixravik.xbrl.core.model.tableLinkBase.ui.PeriodLevel;
import ru.ixravik.xbrl.core.model.tableLinkBase.ui.TLBUiModel;
import ru.ixravik.xbrl.core.model.tableLinkBase.ui.YLevel;
import ru.ixravik.xbrl.core.model.tableLinkBase.ui.ZLevel;
import ru.ixravik.xbrl.core.model.web.rest.ColumnHeader;
import ru.ixravik.xbrl.core.service.AspectNodeService;
import ru.ixravik.xbrl.core.service.XbrlDimensionService;
import ru.ixravik.xbrl.core.service.XbrlReportService;
import ru.ixravik.xbrl.core.service.import_export.XlsAspectColumnService;
import ru.ixravik.xbrl.core.service.log.EventLogService;
import ru.ixravik.xbrl.core.utils.LabelUtils;
import ru.ixravik.xbrl.core.xbrl.import_export.edit.AspectCellData;
import ru.ixravik.xbrl.core.xbrl.import_export.edit.AspectData;
import ru.ixravik.xbrl.core.xbrl.import_export.enums.AspectType;
import ru.ixravik.xbrl.core.xbrl.import_export.enums.DimensionType;

public class XlsxParser extends XlsxParserBase {
    private static final Logger log = LoggerFactory.getLogger(XlsxParser.class);
    public static Set<Integer> incorrectImportedAxisLines = new HashSet<>();
    public static boolean isRoleWithCorrectXAxis = true;
    /**
     * Static and shared across instances; parseAspectAsColumns overwrites it with each matched
     * role's title before that role is parsed.
     */
    public static String importedRoleTitle;
    /**
     * Added to the zero-based count of matched sheets, so the first imported role reports stage 1
     * rather than 0 in its NotificationEvent.
     */
    public static final int TOC_OFFSET = 1;
    public static final int TECH_SHEETS_COUNT = 2;

    private final String xlsxFileName;
    /**
     * Receives each role's parsed cells together with a progress event; in parseAspectAsColumns
     * the list can be null when the X axis structure is rejected.
     */
    private final BiConsumer<List<AspectCellData>, NotificationEvent> aspectCelldataListConsumer;
    /**
     * Builds the UI table model for a role. It is applied again after members or Z values are
     * saved, so the rebuilt model includes them; parse skips the sheet when the first call returns
     * null.
     */
    private final Function<XbrlReportRole, TLBUiModel> getTlbUiModelFunction;
    private final HashMap<String, Pair<String, String>> generatedSheetNamesMap; // hashMap<System Id(?), Pair<roleTitle, sheetName(generated)>
    private final List<XbrlDimension> explicitDimensions;
    /**
     * Maps each explicit dimension's getDimInt value to its getDimIntLabel. It is filled in the
     * constructor, and a later entry with the same key overwrites an earlier one.
     * importOpenAxisNewFormat uses these labels to match header captions in the sheet.
     */
    private final Map<String, String> explicitDimensionMap = new HashMap<>();
    private EventLogService eventLogService;
    private XbrlPackage xbrlPackage;
    private AspectNodeService aspectNodeService;
    /**
     * Caller-owned list; the system ids of roles that could not be imported are appended to it.
     */
    private List<String> unsupportedRoles;
    private XlsAspectColumnService xlsAspectColumnService;
    private XbrlReportService xbrlReportService;
    private XbrlDimensionService xbrlDimensionService;
    /**
     * Row span of the axis table, measured by importOpenAxisNewFormat and read by
     * parsePeriodLevelNewFormat through getPeriodBiasNewFormat, so within a sheet the open-axis
     * import must run first. As instance state, it keeps its last value when a later sheet's scan
     * finds no gap in its rows.
     */
    private int currentTableHeight = 0;


    /**
     * Stores the collaborators and derives two lookups up front: the sheet name map built from the
     * package's roles and the explicit dimension label map. Parsing itself starts only with parse
     * or parseAspectAsColumns.
     */
    public XlsxParser(String xlsxFileName,
                      XbrlPackage xbrlPackage,
                      EventLogService eventLogService,
                      AspectNodeService aspectNodeService,
                      List<XbrlDimension> explicitDimensions,
                      Function<XbrlReportRole, TLBUiModel> getTlbUiModelFunction,
                      BiConsumer<List<AspectCellData>, NotificationEvent> aspectCelldataListConsumer,
                      List<String> unsupportedRoles,
                      XlsAspectColumnService xlsAspectColumnService,
                      XbrlReportService xbrlReportService, XbrlDimensionService xbrlDimensionService) throws SchemaValidationException {
        this.xlsxFileName = xlsxFileName;
        this.aspectCelldataListConsumer = aspectCelldataListConsumer;
        this.getTlbUiModelFunction = getTlbUiModelFunction;
        this.eventLogService = eventLogService;
        this.aspectNodeService = aspectNodeService;
        this.xbrlPackage = xbrlPackage;
        this.generatedSheetNamesMap = generateSheetNamesMap(xbrlPackage);
        this.explicitDimensions = explicitDimensions;
        this.unsupportedRoles = unsupportedRoles;
        this.xlsAspectColumnService = xlsAspectColumnService;
        this.xbrlReportService = xbrlReportService;
        this.xbrlDimensionService = xbrlDimensionService;
        explicitDimensions.stream().forEach(xbrlDimension -> {
            explicitDimensionMap.put(xbrlDimension.getDimInt(), xbrlDimension.getDimIntLabel());
        });
    }

    /**
     * Pairs each role, by its position in the report's role list, with its title and the sheet
     * name generated for that title, keyed by system id. The list is read twice, so the generated
     * names must come back in the same order and count as the input titles. putIfAbsent keeps the
     * first role when two roles share a system id.
     */
    private HashMap<String, Pair<String, String>> generateSheetNamesMap(XbrlPackage xbrlPackage) {
        List<String> roleNames = xbrlPackage.getXbrlReport().getXbrlReportRoles().stream()
            .map(r -> r.getTitle())
            .collect(Collectors.toList());

        final List<String> generatedSheetNames = XlsxSheetNameGenerator.generateSheetNames(roleNames);

        HashMap<String, Pair<String, String>> generatedSheetNamesMap = new HashMap<>();
        for (int i = 0; i < roleNames.size(); i++) {
            XbrlReportRole role = xbrlPackage.getXbrlReport().getXbrlReportRoles().get(i);
            generatedSheetNamesMap.putIfAbsent(role.getSystemId(), new ImmutablePair<>(role.getTitle(), generatedSheetNames.get(i)));
        }

        return generatedSheetNamesMap;
    }

    /**
     * Reads the role system id that a sheet carries in cell A3 (row index 2, column 0). A sheet
     * without that row or cell yields null and is passed over by both entry points.
     */
    private String getSheetRoleSystemId(Sheet sheet) {
        Row systemIdRow = sheet.getRow(2);
        if (systemIdRow == null) return null;
        Cell systemIdCell = systemIdRow.getCell(0);
        if (systemIdCell == null) {
            return null;
        } else {
            return systemIdCell.getStringCellValue();
        }
    }


    /**
     * Main import entry point. Only Boolean.FALSE selects the new format: BooleanUtils.isFalse
     * returns false for null, so null is handled as the alternative format. Sheets are processed
     * in workbook order, and each role's cells reach the consumer before the next sheet is read.
     */
    public void parse(Boolean isAlternativeFormat) throws IOException, SchemaValidationException {
        log.info("Parse XLSX workbook: " + xlsxFileName);
        Date start = new Date();

        // The stream and the workbook are both closed by try-with-resources, even when a
        // SchemaValidationException leaves the loop early.
        try (FileInputStream xlsxInputStream = new FileInputStream(xlsxFileName);
             XSSFWorkbook workbook = new XSSFWorkbook(xlsxInputStream)) {
        List<XbrlReportRole> xbrlReportRoles = xbrlPackage.getXbrlReport().getXbrlReportRoles();
        // Collectors.toMap throws IllegalStateException if two roles share a system id, so the ids
        // must be unique before the import starts.
        Map<String, XbrlReportRole> rolesMap = xbrlReportRoles.stream()
                .collect(Collectors.toMap(XbrlReportRole::getSystemId, r -> r));

        // Counts matched sheets, not workbook sheets. It advances before the null-model and
        // unsupported checks, so skipped roles still use up a stage number.
        AtomicInteger xlsxSheetIndex = new AtomicInteger();
        AtomicLong buildTlbUiDuration = new AtomicLong();
        Iterator<Sheet> sheetIterator = workbook.sheetIterator();
        while (sheetIterator.hasNext()) {
            XSSFSheet xlsxSheet = (XSSFSheet) sheetIterator.next();

            final String roleSystemId = getSheetRoleSystemId(xlsxSheet);

            // Sheets whose A3 id is missing or belongs to no role of this report are skipped
            // without logging.
            if (roleSystemId != null) {
                if (rolesMap.containsKey(roleSystemId)) {
                    XbrlReportRole xbrlReportRole = rolesMap.get(roleSystemId);
                    final int xlsxPageIndex = TOC_OFFSET + xlsxSheetIndex.getAndIncrement();

                    final Date startTlbuiBuild = new Date();
                    log.debug("Prepare role {} ({})", xbrlReportRole.getTitle(), xbrlReportRole.getSystemId());
                    TLBUiModel tlbUiModel = getTlbUiModelFunction.apply(xbrlReportRole);
                    // Only model-building time is summed here, for the average logged after the
                    // loop.
                    buildTlbUiDuration.addAndGet(new Date().getTime() - startTlbuiBuild.getTime());
                    log.debug("        Prepare role complete {} ({}) in {} msec", xbrlReportRole.getTitle(), xbrlReportRole.getSystemId(), new Date().getTime() - startTlbuiBuild.getTime());

                    if (tlbUiModel == null)
                        continue;

                    // The new format reads its left-hand columns as the role's dimensions, so a
                    // role with no dimensions is recorded as unsupported instead of being read.
                    if (BooleanUtils.isFalse(isAlternativeFormat) && CollectionUtils.isEmpty(xbrlReportRole.getXbrlRoleDimensionList())) {
                        unsupportedRoles.add(xbrlReportRole.getSystemId());
                        continue;
                    }

                    TableLinkViewUtils.calcColspans(tlbUiModel.getColumnList());

                    SheetModel sheetModel = new SheetModel(tlbUiModel, false);

                    // Open-axis members found in the sheet are saved first and the model is
                    // rebuilt afterwards, so parseRole can match rows to Y levels for those
                    // members.
                    if (!CollectionUtils.isEmpty(xbrlReportRole.getXbrlRoleDimensionList())) {
                        if (BooleanUtils.isFalse(isAlternativeFormat)) {
                            try {
                                // Any exception here marks the role unsupported and skips parsing
                                // its cells entirely.
                                importOpenAxisNewFormat(xbrlReportRole, xlsxSheet, sheetModel);
                            } catch (Exception e) {
                                log.error("Role does not support new format", e);
                                unsupportedRoles.add(xbrlReportRole.getSystemId());
                                continue;
                            }
                        } else {
                            // Exceptions are not caught in this branch; an IOException from
                            // reading the static structure JSON ends the whole parse.
                            importOpenAxis(xbrlReportRole, xlsxSheet, sheetModel);
                        }
                        tlbUiModel = getTlbUiModelFunction.apply(xbrlReportRole);
                        sheetModel = new SheetModel(tlbUiModel, false);
                    }

                    // Roles whose parse failed still reach the consumer, with the cells collected
                    // before the failure or with an empty list.
                    List<AspectCellData> roleAspectCellDataList = parseRole(tlbUiModel.getRoleId(), xlsxSheet, sheetModel, xbrlReportRole, isAlternativeFormat);
                    roleAspectCellDataList.forEach(aspectCellData -> {
                        // The role label given to each cell is the sheet name, not the role title.
                        aspectCellData.setRoleLabel(xlsxSheet.getSheetName());
                        aspectCellData.setRoleId(xbrlReportRole.getId());
                    });
                    NotificationEvent notificationEvent = new NotificationEvent();
                    notificationEvent.setTitle(xbrlReportRole.getTitle());
                    // Example: with 10 roles, the third matched sheet reports stage 3 and progress
                    // 0.3. Sheets skipped above still advance the stage, so progress can jump.
                    notificationEvent.setCurrentStage(xlsxPageIndex);
                    notificationEvent.setTotalNumberOfStages(xbrlReportRoles.size());
                    Float progress = ((float) xlsxPageIndex) / xbrlReportRoles.size();
                    notificationEvent.setProgress(progress);
                    aspectCelldataListConsumer.accept(roleAspectCellDataList, notificationEvent);
                }
            }
        }
        // The guard keeps a workbook with no matching sheets from dividing by zero when the
        // average is computed.
        if (xlsxSheetIndex.get() != 0) {
            log.info("Build TLB UI duration summary: " + buildTlbUiDuration.get() + " msec, avg: " + buildTlbUiDuration.get() / xlsxSheetIndex.get());
        }
        }

        log.info("Parse XLSX workbook completed in " + (new Date().getTime() - start.getTime()) + " msec");
    }

    /**
     * Reads the open-axis columns of a new-format sheet and saves their values as members. The row
     * after the top header holds one caption per role dimension. Captions are looked up by
     * filter-open-axis title for typed axes and by explicit dimension label for explicit ones.
     * Data rows below are read until the first gap in row numbers; each non-empty cell yields a
     * dimension value and, when a Y level's title starts with the same text, also a pair carrying
     * that level's hash.
     */
    private void importOpenAxisNewFormat(XbrlReportRole xbrlReportRole, XSSFSheet xlsxSheet, SheetModel sheetModel) {
        List<XbrlRoleDimension> axisList = new ArrayList<>(xbrlReportRole.getXbrlRoleDimensionList());

        // When titles are duplicated, the first dimension is kept. Entries without a filter open
        // axis are left out here, and the explicit ones are added below.
        Map<String, XbrlRoleDimension> dimensionTitleMap = axisList.stream()
                .filter(a -> a.getFilterOpenAxis() != null)
                .collect(Collectors.toMap(a -> a.getFilterOpenAxis().getTitle(), Function.identity(), (a, b) -> a));

        // Explicit dimensions are keyed by label through explicitDimensionMap; a dimension missing
        // from that map is stored under a null key.
        xbrlReportRole.getXbrlRoleDimensionList().stream()
                .filter(d -> d.getDimensionType().equals(DimensionType.EXPLICIT_MEMBER))
                .forEach(d -> dimensionTitleMap.put(explicitDimensionMap.get(d.getDimension()), d));

        if (axisList.isEmpty()) {
            return;
        }

        // Example: with a two-row top header, captions are read from row index 7 and data from row
        // index 8 onward.
        int offset = 4 + sheetModel.getTopHeaderHeight() + 1;
        XSSFRow axisRow = xlsxSheet.getRow(offset);
        List<String> axisListFromXlsx = new LinkedList<>();
        // Null cells are left out of the caption list, while the data loop below uses the same
        // index for caption and column. The captions are therefore expected in adjacent columns
        // starting at column A.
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
            // Skips the rows above the table and the caption row itself.
            if (row.getRowNum() < offset + 1) {
                continue;
            }

            // rowIterator yields only rows that exist, so a jump of more than one in row numbers
            // ends the table. currentTableHeight becomes previousRow - 3: a last data row at index
            // 20 gives 17. If the rows never break, the loop runs to the sheet's end and the
            // height is not updated.
            if (previousRow > 0 && row.getRowNum() - previousRow > 1) {
                currentTableHeight = (previousRow - 4) + 1;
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
                        XbrlRoleDimension dimension = dimensionTitleMap.get(axis);

                        // A caption that matches no dimension leaves dimension null and throws
                        // here, which parse turns into an unsupported role. Typed values are keyed
                        // by the open axis system id and explicit ones by the dimension name, with
                        // the column index i passed last.
                        if (DimensionType.TYPED_MEMBER.equals(dimension.getDimensionType())) {
                            values.add(DimensionValuePair.of(dimension.getFilterOpenAxis().getSystemId(), null, preparedValue, null, i));
                        } else if (DimensionType.EXPLICIT_MEMBER.equals(dimension.getDimensionType())) {
                            values.add(DimensionValuePair.of(dimension.getDimension(), null, preparedValue, null, i));
                        }

                        // The added list makes repeated titles match successive Y levels rather
                        // than the same one. The resulting pair keeps the untrimmed text and
                        // passes 0 as its last argument.
                        YLevel yLevel = getYLevelValue(sheetModel, preparedValue, added);
                        if (yLevel != null) {
                            values.add(DimensionValuePair.of(null, yLevel.getTitle(), stringCellValue, yLevel.getHash(), 0));
                        }
                    }
                }
            }
        }
        // All values of the sheet are saved in one pass, starting under the Y root hash of the
        // current model.
        saveMembers(xbrlReportRole, values, sheetModel.getTlbUiModel().getYRootHash());
    }

    /**
     * Walks the indented first column of an alternative-format sheet against the role's static Y
     * hierarchy. It saves a member for each row whose node is an aspect node with a single
     * dimension allowed under its parent. Indentation gives the level, and a per-level map keeps
     * the last matched node so that a shallower row can climb back. levelHashMap keeps the common
     * id of the member created at each level, so deeper rows attach to it.
     */
    private void importOpenAxis(XbrlReportRole xbrlReportRole, XSSFSheet xlsxSheet, SheetModel sheetModel) throws IOException {
        if (CollectionUtils.isEmpty(xbrlReportRole.getXbrlRoleDimensionList())) {
            return ;
        }
        int offset = 4 + sheetModel.getTopHeaderHeight() + 1;
        // The static structure JSON is parsed with the shared ObjectMapper; a parse failure
        // surfaces as IOException.
        TableLinkBaseStructure tableLinkBaseStructure = objectMapper.readValue(new StringReader(xbrlReportRole.getStaticStructureJson()), TableLinkBaseStructure.class);
        AxisMemberHierarchy yHierarchy = tableLinkBaseStructure.getYAxis();
        Map<String, Set<String>> dimensionParentMap = new HashMap<>();
        // dimensionParentMap maps each node id to the dimensions found on its direct children; the
        // root's own dimensions are then added under the root id.
        Set<String> dimensionSet = calculateDimensionParentHashMap(yHierarchy, dimensionParentMap);
        for (String dimension : dimensionSet) {
            Set<String> existingDimensionSet = dimensionParentMap.computeIfAbsent(yHierarchy.getId(), k -> {
                return new HashSet<String>();
            });
            existingDimensionSet.add(dimension);
        }
        Iterator<Row> rowIterator = xlsxSheet.rowIterator();
        // previousLevel starts at 1, so the first data row, also at level 1, takes the root as its
        // parent through the entry stored for level 0.
        int previousLevel = 1;
        int previousRow = 0;

        Map<Integer, AxisMemberHierarchy> levelAxisMemberHierarchyMap = new HashMap<>();
        levelAxisMemberHierarchyMap.put(0,yHierarchy);
        AxisMemberHierarchy parentMemberHierarchy = yHierarchy;
        Map<Integer, String> levelHashMap = new HashMap<>();

        while (rowIterator.hasNext()) {
            Row row = rowIterator.next();
            int rowNum = row.getRowNum();
            // Rows above the table only update previousRow, so the gap check also works for the
            // first data row.
            if (rowNum < offset) {
                previousRow = rowNum;
                continue;
            }

            Cell cell = row.getCell(0);
            // The table ends at the first row with no column A cell or at the first jump in row
            // numbers; the method then returns without saving anything further.
            if (cell == null || rowNum - previousRow > 1) {
                return ;
            }

            previousRow = rowNum;
            String stringCellValue = cell.getStringCellValue();
            if (stringCellValue != null) {
                String preparedValue = stringCellValue.trim();
                // indexOf of the trimmed text within the raw text equals the count of leading
                // whitespace. Example: if INDENT_SIZE is 2, four leading spaces give level 3.
                // Levels here start at 1, unlike getLevel, which starts at 0.
                int spaceCount = StringUtils.indexOf(stringCellValue, preparedValue);
                int level = spaceCount / SheetModel.INDENT_SIZE + 1;
                // A row at the same or a shallower level climbs back to the node stored for the
                // level above it and forgets member hashes from its own level down, so siblings do
                // not attach to each other.
                if (level <= previousLevel) {
                    parentMemberHierarchy = levelAxisMemberHierarchyMap.get(level - 1);
                    Set<Integer> storedLevels = new HashSet<>(levelHashMap.keySet());
                    for (Integer storedLevel : storedLevels) {
                        if (storedLevel >= level) {
                            levelHashMap.remove(storedLevel);
                        }
                    }
                }
                // Unmatched rows are skipped without changing previousLevel or the stored nodes,
                // so the next row is compared with the last matched row.
                AxisMemberHierarchy currentHierarchyMember = getAxisHierarchyMember(parentMemberHierarchy, preparedValue);
                if (currentHierarchyMember == null) {
                    continue;
                }
                // Only aspect nodes create members; other matched nodes only move the parent for
                // deeper rows.
                if (currentHierarchyMember.getNodeType() == NodeType.ASPECT) {
                    String hash = parentMemberHierarchy.getId();
                    Set<String> possibleDimensions = dimensionParentMap.get(hash);
                    List<AspectData> dimensions = AspectCellData.getDimensionsByStream(currentHierarchyMember.getAspectDataList().stream());
                    Set<String> existingDimensions = dimensions.stream().map(AspectData::getAspect).collect(Collectors.toSet());
                    // The node must carry exactly one dimension, and that dimension must be among
                    // those recorded for the parent's id; otherwise the row is skipped.
                    if (CollectionUtils.isEmpty(existingDimensions) || existingDimensions.size() > 1 ||
                            !possibleDimensions.contains(existingDimensions.iterator().next())) {
                        continue;
                    }
                    // The member value is the text after the last "<label>-" of that dimension; if
                    // that prefix is absent, substringAfterLast returns an empty string.
                    preparedValue = StringUtils.substringAfterLast(preparedValue, dimensions.iterator().next().getLabel() + "-");
                    // A member created on the row one level up takes precedence over the static
                    // parent id, so nested open members form a chain.
                    String createdHash = levelHashMap.get(level-1);
                    if (StringUtils.isNotBlank(createdHash)) {
                        hash = createdHash;
                    }
                    AspectNodeMember newMember = null;
                    try {
                        // If saveMember throws NotFoundException, an event log entry naming the
                        // sheet is written and no hash is stored for this level. The row still
                        // becomes the current node for deeper rows.
                        newMember = aspectNodeService.saveMember(xbrlReportRole.getId(), existingDimensions.iterator().next(), preparedValue, hash, null);
                    } catch (NotFoundException e) {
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
                // Stored for every matched row, including rule nodes, so later rows can climb back
                // to it.
                previousLevel = level;
                levelAxisMemberHierarchyMap.put(level, currentHierarchyMember);
                parentMemberHierarchy = currentHierarchyMember;
            }
        }
    }

    /**
     * Finds the child of parentMemberHierarchy that a sheet row refers to. Children are checked in
     * order and the first hit wins: the full label equals the text, the text starts with the
     * member label, or a rule node's label equals the text. "empty row header" stands for an empty
     * text in the first two checks. A null parent or a parent with no children yields null.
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
        if (StringUtils.equals(preparedValue, "empty row header")) {
            testValue = "";
        }
        for (AxisMemberHierarchy axisMemberHierarchy : childAxisMemberHierarchyList) {
            String commonLabel = LabelUtils.calcLabel(axisMemberHierarchy.getAspectDataList(), "");
            String aspectLabel = LabelUtils.calcMemberLabel(axisMemberHierarchy.getAspectDataList());
            if (StringUtils.equals(commonLabel, testValue)) {
                return axisMemberHierarchy;
            }
            if (StringUtils.startsWith(testValue, aspectLabel)) {
                StringUtils.substringAfterLast(preparedValue, aspectLabel + "-");
                return axisMemberHierarchy;
            }
            if (axisMemberHierarchy.getNodeType() == NodeType.RULE && StringUtils.equals(axisMemberHierarchy.getLabel(), preparedValue)) {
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
            if (getLevel(dimensionValuePair) == level - 1) {
                dimensionValuePair.getChildList().add(child);
                return;
            }
        }
    }

    private void findDuplicateAxises(List<DimensionValuePair> dimensionValuePairs, XSSFSheet xlsxSheet) {
        for (DimensionValuePair valuePair : dimensionValuePairs) {
            if (dimensionValuePairs.stream().filter(secondValue -> secondValue.getDimension().equals(valuePair.getDimension()) &&
                    secondValue.getValue().equals(valuePair.getValue())).count() > 1) {
                EventLog eventLog = new EventLog();
                eventLog.setEventLogType(EventLog.EventLogType.IMPORT_XLSX);
                eventLog.setRole(xlsxSheet.getSheetName());
                eventLog.setMessage("Дублируется значение оси: " + valuePair.getValue());
                eventLog.setXbrlReportId(xbrlPackage.getXbrlReport().getId());
                eventLogService.createInNewTransaction(eventLog);
                throw new SchemaValidationException();
            }
        }
        dimensionValuePairs.forEach(dimensionValuePair -> findDuplicateAxises(dimensionValuePair.getChildList(), xlsxSheet));
    }

    /**
     * Looks only at the first Z level of the first period. get(0) needs a non-empty period list,
     * and Optional.ofNullable only guards a null first element.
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
     * Depth-first search. A level matches when its title starts with the text, or its title is
     * empty and the text is "empty row header", and it is not already in added; otherwise its
     * children are searched. Example: with two levels titled "Other", the first "Other" row
     * returns the first level and the next row returns the second.
     */
    private YLevel findYLevel(List<YLevel> yLevelList, String preparedValue, List<YLevel> added) {
        for (YLevel yLevel : yLevelList) {
            if (!(yLevel.getTitle().startsWith(preparedValue) || (yLevel.getTitle().equals("") && preparedValue.equals("empty row header"))) || added.contains(yLevel)) {
                if (!CollectionUtils.isEmpty(yLevel.getYLevelList())) {
                    YLevel level = findYLevel(yLevel.getYLevelList(), preparedValue, added);
                    if (level != null) {
                        return level;
                    }
                }
                continue;
            }
            added.add(yLevel);
            return yLevel;
        }
        return null;
    }


    /**
     * Each path is walked starting from parentHash. An entry without a hash is saved as a member
     * under the current hash and becomes the next parent. An entry with a hash (a matched Y level)
     * only moves the parent. On NotFoundException the entry is written to the import event log
     * and the rest of that path is skipped. Prefixes shared by several paths are passed to saveMember once
     * per path.
     */
    private void saveMembers(XbrlReportRole xbrlReportRole, List<DimensionValuePair> values, String parentHash) {
        // Each row of this matrix is one path from the top level down to one value.
        DimensionValuePair[][] preparedValueList = prepareDimensionValue(values);
        for (DimensionValuePair[] dimensionValuePairs : preparedValueList) {
            String currentHash = parentHash;
            for (DimensionValuePair dimensionValuePair : dimensionValuePairs) {
                // Null slots are levels that the path does not have.
                if (dimensionValuePair != null) {
                    try {
                        if (dimensionValuePair.getHash() == null) {
                            AspectNodeMember newMember = aspectNodeService.saveMember(xbrlReportRole.getId(), dimensionValuePair.getDimension(), dimensionValuePair.getClearedValue(), currentHash, null);
                            // The new member's common id becomes the parent for the next entry on
                            // the same path.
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
                        log.error(ExceptionUtils.getStackTrace(e));
                        break;
                    }
                }
            }
        }
    }

    /**
     * Post-order walk that returns the dimensions carried by a node. Under each non-leaf node's
     * id, it records the union of the dimensions returned by its direct children. Example: a root
     * R with children A carrying D1 and B carrying D2 leaves {R: {D1, D2}} in the map and returns
     * R's own dimensions.
     */
    private Set<String> calculateDimensionParentHashMap(AxisMemberHierarchy axisMemberHierarchy, Map<String, Set<String>> dimensionHashMap) {
        List<AxisMemberHierarchy> axisMemberHierarchyList = axisMemberHierarchy.getAxisMemberHierarchyList();
        List<AspectData> aspectDataList = axisMemberHierarchy.getAspectDataList();
        if (CollectionUtils.isEmpty(axisMemberHierarchyList)) {
            if (CollectionUtils.isEmpty(aspectDataList)) {
                return Collections.emptySet();
            }
            return AspectCellData.getDimensionsByStream(aspectDataList.stream()).stream().map(AspectData::getAspect).collect(Collectors.toSet());
        }
        for (AxisMemberHierarchy childMemberHierarchy : axisMemberHierarchyList) {
            Set<String> dimensionSet = calculateDimensionParentHashMap(childMemberHierarchy, dimensionHashMap);
            for (String dimension : dimensionSet) {
                Set<String> existingDimensionSet = dimensionHashMap.computeIfAbsent(axisMemberHierarchy.getId(), k -> {
                    return new HashSet<String>();
                });
                existingDimensionSet.add(dimension);
            }
        }
        return AspectCellData.getDimensionsByStream(aspectDataList.stream()).stream().map(AspectData::getAspect).collect(Collectors.toSet());
    }

    private String findParentHash(String dimension, String parentHash, List<AxisMemberHierarchy> axisMemberHierarchies) {
        String res = null;
        for (AxisMemberHierarchy axisMemberHierarchy : axisMemberHierarchies) {
            boolean isContainsDim = axisMemberHierarchy.getAspectDataList().stream().anyMatch(aspectData -> aspectData.getType().equals(AspectType.DIMENSION)
                    && aspectData.getAspect().equals(dimension));
            res = isContainsDim ? parentHash : findParentHash(dimension, axisMemberHierarchy.getId(), axisMemberHierarchy.getAxisMemberHierarchyList());
            if (res != null) {
                break;
            }
        }
        return res;
    }

    /**
     * Expands the flat value list into one path per value. Row i holds the value at column
     * getLevel(); for a level above 0 it also copies levels 0 to level-1 from row i-1. Example:
     * levels 0,1,1,0,1 for A,B,C,D,E give rows [A], [A,B], [A,C], [D] and [D,E], each padded with
     * nulls up to the maximum level.
     */
    private DimensionValuePair[][] prepareDimensionValue(List<DimensionValuePair> values) {
        Integer max = values.stream().map(DimensionValuePair::getLevel).max(Comparator.naturalOrder()).orElse(0);
        DimensionValuePair[][] result = new DimensionValuePair[values.size()][max + 1];
        for (int i = 0; i < values.size(); i++) {
            DimensionValuePair current = values.get(i);
            int level = current.getLevel();
            result[i][level] = current;
            if (i != 0 && level != 0) {
                System.arraycopy(result[i-1], 0, result[i], 0, level);
            }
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
     * Checks every top-header caption of the model against the sheet. A caption at model position
     * (y, x) must appear in row labelsRowIndex + y + 1, column x, compared after trimming,
     * removing line breaks and ignoring case. The first mismatch or missing cell is written to the
     * event log with its address and raises SchemaValidationException, which parseRole rethrows so
     * the whole import stops.
     */
    private void validateSchema(XSSFSheet xlsxSheet, SheetModel sheetModel, int labelsRowIndex) throws SchemaValidationException {
        Map<Integer, Map<Integer, String>> sheetModelMap = convertSheetModelToMap(sheetModel);
        for (Map.Entry<Integer, Map<Integer, String>> rowEntry : sheetModelMap.entrySet()) {
            // Example: with labels on row index 10, a caption at y = 0, x = 2 is checked in row
            // index 11, column C, and reported as C12.
            int rowNum = rowEntry.getKey() + labelsRowIndex + 1;
            XSSFRow row = xlsxSheet.getRow(rowNum);
            for (Map.Entry<Integer, String> columnEntry : rowEntry.getValue().entrySet()) {
                // These checks only log; a null row still falls through to the missing-cell branch
                // below.
                if (row == null) {
                    log.error("row is null, sheet " + xlsxSheet.getSheetName() + ", row " + rowNum);
                }
                if (columnEntry == null) {
                    log.error("columnEntry is null, sheet " + xlsxSheet.getSheetName() + ", row " + rowNum);
                } else {
                    if (columnEntry.getKey() == null) {
                        log.error("columnEntry.getKey() is null, sheet " + xlsxSheet.getSheetName() + ", row " + rowNum);
                    }
                }
                XSSFCell cell = row == null ? null : row.getCell(columnEntry.getKey());
                if (cell == null || !prepareValue(columnEntry.getValue()).equalsIgnoreCase(prepareValue(cell.getStringCellValue()))) {
                    EventLog eventLog = new EventLog();
                    eventLog.setEventLogType(EventLog.EventLogType.IMPORT_XLSX);
                    // A missing cell has no address, so one is built from the zero-based row and
                    // the one-based column.
                    eventLog.setAddress(cell == null
                            ? String.format("(%s, %s)", rowNum, columnEntry.getKey() + 1)
                            : cell.getAddress().formatAsString());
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
     * Null and empty strings come back unchanged. Otherwise outer whitespace is trimmed and every
     * CR and LF is removed, including those inside the text.
     */
    private String prepareValue(String value) {
        if (StringUtils.isEmpty(value)) {
            return value;
        }
        return value.trim().replaceAll("[\n\r]", "");
    }

    /**
     * Groups the captions of the whole header tree by row, then by column; a later header at the
     * same (y, x) replaces an earlier one.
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
     * Returns the headers of this level first, then each header's descendants in turn; a null or
     * empty list yields an empty list.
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
     * Shared Jackson mapper for reading the roles' static structure JSON in importOpenAxis and
     * searchZAxises. Field initializers run before the constructor body, so its position after the
     * methods does not matter.
     */
    private ObjectMapper objectMapper = new ObjectMapper();

    /**
     * A SchemaValidationException from the alternative format propagates; any other exception is
     * logged, marks the role unsupported and returns the cells collected so far. In the new format,
     * every exception marks the role unsupported and returns the cells from earlier periods.
     */
    private List<AspectCellData> parseRole(Long roleId, XSSFSheet xlsxSheet, SheetModel sheetModel, XbrlReportRole xbrlReportRole, Boolean isAlternativeFormat) throws SchemaValidationException {
        // The set is static, so clearing it here resets it for all parser instances at the start
        // of each role.
        incorrectImportedAxisLines.clear();
        List<AspectCellData> roleAspectCellData = new ArrayList<>();
        try {
            // When typed Z values are found, the rebuilt model replaces the one passed in, so the
            // period and Z blocks include the new values.
            TLBUiModel withAddedZ = searchZAxises(xbrlReportRole, xlsxSheet);
            if (withAddedZ != null) {
                sheetModel = new SheetModel(withAddedZ, false);
            }
            List<PeriodLevel> periodLevels = sheetModel.getTlbUiModel().getPeriodLevelList();
            // Periods are read in model order, and each period's cells are appended after those of
            // earlier periods.
            for (int periodIndex = 0; periodIndex < periodLevels.size(); periodIndex++) {
                PeriodLevel periodLevel = periodLevels.get(periodIndex);
                List<AspectCellData> periodAspectCellDataList;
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
     * Finds typed Z axis values written on the fifth sheet row (index 4) and saves those the role
     * does not have yet. Labels of typed dimensions and of all members of explicit Z dimensions
     * are collected first; the explicit labels only serve to find where a typed value ends.
     * Returns a rebuilt model when the Z axis has any typed dimension, otherwise null. It throws
     * IOException when a Z cell contains the Cyrillic marker text checked below.
     */
    private TLBUiModel searchZAxises(XbrlReportRole xbrlReportRole, XSSFSheet xlsxSheet) throws IOException {
        TableLinkBaseStructure tableLinkBaseStructure = objectMapper.readValue(new StringReader(xbrlReportRole.getStaticStructureJson()), TableLinkBaseStructure.class);
        Set<String> typedDims = new HashSet<>();
        Set<String> explicitMemValues = new HashSet<>();
        tableLinkBaseStructure.getZAxis().getAxisMemberHierarchyList().forEach(axisMemberHierarchy -> {
            axisMemberHierarchy.getAspectDataList().forEach(aspectData -> {
                if (aspectData.getType().equals(AspectType.DIMENSION)) {
                    if (aspectData.getDimensionType().equals(DimensionType.TYPED_MEMBER)) {
                        typedDims.add(aspectData.getLabel());
                    } else {
                        List<XbrlDimension> members = xbrlDimensionService.findMembers(xbrlReportRole.getSystemId(), aspectData.getAspect());
                        members.forEach(xbrlDimension -> explicitMemValues.add(xbrlDimension.getMemIntLabel()));
                    }
                }
            });
        });
        if (typedDims.size() > 0) {
            XSSFRow labelsRow = xlsxSheet.getRow(4);
            HashMap<String, Set<String>> zAxises = new HashMap<>();
            Iterator<Cell> cellIterator = labelsRow.iterator();
            while (cellIterator.hasNext()) {
                String cellValue = cellIterator.next().getStringCellValue();
                // Only cells containing "Z= " are Z labels; all other cells in the row are
                // skipped.
                if (!cellValue.contains("Z= ")) {
                    continue;
                }
                if (cellValue.contains("Отсутствуют элементы")) {
                    throw new IOException("Отсутствуют элементы");
                }
                // EMPTY_AXIS stops the scan of the row, so later Z labels are not read.
                if (cellValue.contains("EMPTY_AXIS") || cellValue.contains("Отсутствуют элементы")) {
                    break;
                }
                typedDims.forEach(typedDim -> {
                    if (cellValue.contains(typedDim)) {
                        // The value starts one character after the dimension label. It ends two
                        // characters before the nearest other typed label or explicit member label
                        // found after position 0. Example: typed labels Branch and Region with the
                        // cell text "Z= Branch:North; Region:East" give North for Branch and East
                        // for Region.
                        String temporary = cellValue.substring(cellValue.indexOf(typedDim) + typedDim.length() + 1);
                        String typedValue = temporary;
                        List<String> availTypedDims = new ArrayList<>(typedDims);
                        availTypedDims.remove(typedDim);
                        int endValue = availTypedDims.stream().mapToInt(secondTypedDim -> temporary.indexOf(secondTypedDim)).filter(pos -> pos > 0).min().orElse(-1);
                        if (endValue <= 0) {
                            endValue = explicitMemValues.stream().mapToInt(explicitMemValue -> temporary.indexOf(explicitMemValue)).filter(pos -> pos > 0).min().orElse(-1);
                        }
                        if (endValue > 0) {
                            typedValue = typedValue.substring(0, endValue - 2);
                        }
                        // Values are collected per typed label as a set, so a value repeated
                        // across Z cells is saved once.
                        if (zAxises.containsKey(typedDim)) {
                            zAxises.get(typedDim).add(typedValue);
                        } else {
                            zAxises.put(typedDim, new HashSet<>());
                            zAxises.get(typedDim).add(typedValue);
                        }
                    }
                });
            }
            // Labels are matched to the role's dimensions by filter open axis title; labels with
            // no such axis are dropped.
            for (String zAxisLabel : zAxises.keySet()) {
                Optional<FilterOpenAxis> zAxis = xbrlReportRole.getXbrlRoleDimensionList().stream()
                        .map(XbrlRoleDimension::getFilterOpenAxis)
                        .filter(Objects::nonNull)
                        .filter(filterOpenAxis -> filterOpenAxis.getTitle().equals(zAxisLabel))
                        .findFirst();
                if (zAxis.isPresent()) {
                    Long axisId = zAxis.get().getId();
                    zAxises.get(zAxisLabel).forEach(axisValue -> {
                        // A value is saved only if the axis has no member with that value. It is
                        // also added to the in-memory member list, so later checks against this
                        // axis see it.
                        if (zAxis.get().getAxisMemberList().stream().noneMatch(filterOpenAxisValue1 -> filterOpenAxisValue1.getValue().equals(axisValue))) {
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
            // The model is rebuilt whenever typed dimensions exist, even if no new value was
            // saved.
            return getTlbUiModelFunction.apply(xbrlReportRole);
        }
        return null;
    }

    /**
     * Alternative-format reader for one period. It validates the header against the model, then
     * walks the Z blocks laid out side by side from left to right. Each row of the left header is
     * matched to a Y level, and every non-blank value cell becomes an AspectCellData carrying the
     * period, Z, Y and column aspects.
     */
    private List<AspectCellData> parsePeriodLevel(XSSFSheet xlsxSheet, SheetModel sheetModel, int periodIndex, List<PeriodLevel> periodLevels, XbrlReportRole xbrlReportRole) throws SchemaValidationException {
        List<AspectCellData> editedCells = new ArrayList<>();
        // Row index of the period's labels row; the header and data rows are placed relative to
        // it.
        int periodBias = sheetModel.getPeriodBias(periodIndex);
        PeriodLevel periodLevel = periodLevels.get(periodIndex);
        validateSchema(xlsxSheet, sheetModel, periodBias);
        XSSFRow labelsRow = xlsxSheet.getRow(periodBias);
        if (labelsRow == null) {
            log.error("Labels xlsx row is null, sheet " + xlsxSheet.getSheetName() + ", row " + periodBias);
            return editedCells;
        }
        List<ZLevel> zLevelList = periodLevel.getZLevelList();
        ColumnHeader[] columnLeaves = sheetModel.getTopHeaderModel().getLeaves();

        List<CellRangeAddress> mergedRegions = xlsxSheet.getMergedRegions();

        // Labelled so that a missing row in hierarchy mode can move straight on to the next Z
        // block.
        ZLOOP:
        for (int z = 0; z < zLevelList.size(); z++) {
            ZLevel zLevel = zLevelList.get(z);
            List<YLevel> yLevelsUnwinded = sheetModel.getLeftHeaderModel().prepareLeftHeader(zLevel);
            Map<String, YLevel> yLevelsUnwindedMap = new HashMap<>();
            // Any Y level with children switches row matching from counting titles to hashing
            // indentation paths.
            boolean isHierarchy = yLevelsUnwinded.stream().anyMatch(y -> !y.getYLevelList().isEmpty());
            if (isHierarchy) {
                yLevelsUnwindedMap = sheetModel.getLeftHeaderModel().getHashMapYLevels(zLevel);
            }
            YLevel.collectFullAspectListForEachYLevel(zLevel.getYLevelList(), null);
            // Each Z block is tableWidth columns followed by one spacer column; with a width of 5,
            // block z starts at column 6 * z.
            int zTableOffset = z * (sheetModel.getTableWidth() + 1);
            Cell periodLabelCell = labelsRow.getCell(zTableOffset);
            if (periodLabelCell == null) {
                log.info("periodLabelCell #{} is null, sheet {}, col {}: row {}",
                        periodIndex, xlsxSheet.getSheetName(), zTableOffset, periodBias);
                continue;
            }
            setCellTypeToString(periodLabelCell);
            String periodVal = periodLabelCell.getStringCellValue();
            // A period label cell that does not end with this period's label is matched against
            // all periods, and the first period whose label it ends with is used. The replacement
            // stays in periodLevel for the remaining Z blocks of this call. Blocks whose label
            // matches no period are skipped.
            if (!periodVal.endsWith(periodLevel.getLabel())) {
                Optional<PeriodLevel> actualPeriodLevel = periodLevels.stream().filter(p -> periodVal.endsWith(p.getLabel())).findFirst();
                if (!actualPeriodLevel.isPresent()) {
                    log.info("periodLabelCell value {} does not exist in active periods, sheet {}, col {}: row {}",
                            periodVal, xlsxSheet.getSheetName(), zTableOffset, periodBias);
                    continue;
                }
                periodLevel = actualPeriodLevel.get();
            }
            // The last column of the block must exist in the labels row; otherwise the block is
            // skipped.
            int zLabelCol = zTableOffset + sheetModel.getTableWidth() - 1;
            Cell zLabelCell = labelsRow.getCell(zLabelCol);
            if (zLabelCell == null) {
                log.info("zLabelCell #{} is null, sheet {}, col {}: row {}",
                        z, xlsxSheet.getSheetName(), zLabelCol, periodBias);
                continue;
            }
            setCellTypeToString(zLabelCell);

            Map<String, YLevel> finalYLevelsUnwindedMap = yLevelsUnwindedMap;
            // One path row per sheet row, holding indentation levels 0 to 14.
            DimensionValuePair[][] dimensions = isHierarchy ? new DimensionValuePair[xlsxSheet.getLastRowNum() + 1][15] : null;
            Map<String, Integer> sameAxisCountMap = new HashMap<>();
            // Data rows follow the top header, and the range covers exactly leftHeaderHeight rows.
            int startAxisesIndex = periodBias + sheetModel.getTopHeaderHeight() + 1;
            int endAxisesIndex = startAxisesIndex + sheetModel.getLeftHeaderModel().getLeftHeaderHeight() - 1;
            while (startAxisesIndex <= endAxisesIndex) {
                int excelRowNum = startAxisesIndex ;
                XSSFRow xlsRow = xlsxSheet.getRow(excelRowNum);
                // In hierarchy mode, a missing row abandons the rest of this Z block.
                if (isHierarchy && xlsRow == null) {
                    continue ZLOOP;
                }
                if (!isHierarchy && (xlsRow == null || xlsRow.getCell(0) == null)) {
                    log.error("YLevel for xls row not found, row index: {}", excelRowNum);
                    startAxisesIndex++;
                    continue;
                }
                YLevel yLevel = null;
                if (!isHierarchy) {
                    // Flat mode: the nth row with a given trimmed title maps to the nth Y level
                    // with that title. Example: two rows titled "Other" get counters 0 and 1 and
                    // take the first and second "Other" levels; a third such row finds no level
                    // and is logged.
                    String axisTitle = xlsxSheet.getRow(excelRowNum).getCell(0).getStringCellValue().trim();
                    if (axisTitle.equals("empty row header")) {
                        axisTitle = "";
                    }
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
                    // Hierarchy mode: the row's value is placed at its indentation level, and the
                    // levels above it are copied from the previous sheet row, giving the full path
                    // to this row.
                    if (yLevelCell != null) {
                        DimensionValuePair dimensionValuePair = DimensionValuePair.of(null, null, yLevelCell.getStringCellValue(), null, 0);
                        int level = getLevel(dimensionValuePair);
                        dimensions[excelRowNum][level] = dimensionValuePair;
                        if (excelRowNum != 0) {
                            System.arraycopy(dimensions[excelRowNum-1], 0, dimensions[excelRowNum], 0, level);
                        }
                    }
                    DimensionValuePair[] dimension = dimensions[excelRowNum];
                    // The path values are trimmed, joined without separators, stripped of "empty
                    // row header" and hashed with MD5. The key adds "_" and the occurrence count,
                    // so identical paths look up "<hash>_0", "<hash>_1" and so on.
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
                    yLevel = finalYLevelsUnwindedMap.get(axisHash + "_" + sameAxisCountMap.get(axisHash));
                }
                // Rows without a Y level are logged and contribute no cells.
                if (yLevel == null) {
                    log.error("YLevel for xls row not found, row index: {}", excelRowNum);
                } else if (xlsRow != null) {
                    // Column A holds the row title, plus column B when the RC code is shown, so
                    // value columns start at 1 or 2.
                    int LEFT_HEADER_WIDTH = sheetModel.isYRcCodePresent() ? 2 : 1;
                    YLevel finalYLevel = yLevel;
                    PeriodLevel finalPeriodLevel = periodLevel;
                    IntStream.range(LEFT_HEADER_WIDTH, columnLeaves.length).forEach(xIndex -> {
                        // Leaf xIndex maps to sheet column zTableOffset + xIndex, so the leaves
                        // line up one to one with the block's columns.
                        int excelColNum = zTableOffset + xIndex;
                        ColumnHeader columnHeader = columnLeaves[xIndex];
                        AspectCellData aspectCellData = new AspectCellData();
                        aspectCellData.setAspectDataList(new ArrayList<>());
                        // Aspects are combined in the order period, Z, Y, column.
                        aspectCellData.getAspectDataList().addAll(finalPeriodLevel.getAspectDataList());
                        aspectCellData.getAspectDataList().addAll(zLevel.getAspectDataList());
                        aspectCellData.getAspectDataList().addAll(finalYLevel.getFullAspectDataList());
                        aspectCellData.getAspectDataList().addAll(columnHeader.getFullAspectDataList());
                        Cell cell = xlsRow.getCell(excelColNum);

                        // Merged is true when the cell falls in any merged region of the sheet.
                        aspectCellData.setMerged(mergedRegions.stream().anyMatch(region -> isRegionContainsCell(region, cell)));

                        // Numeric and date cells are turned into text in place before their string
                        // value is read.
                        setCellTypeToString(cell);
                        String cellValue = cell != null ? cell.getStringCellValue() : null;

                        AspectData concept = aspectCellData.getConcept();
                        // For a concept with an enumeration, the displayed label is replaced by
                        // the enumeration member; an unknown label is logged and kept as typed.
                        if (StringUtils.isNotBlank(cellValue) && concept != null && sheetModel.getEnumerations().containsKey(concept.getAspectValue())) {
                            Optional<EnumerateItem> enumerateItemOptional = XslxSheet.getEnumeratedFactValueByLabel(sheetModel.getEnumerations(), cellValue, concept.getAspectValue());
                            if (!enumerateItemOptional.isPresent()) {
                                log.warn("Enumeration value not present, role {}, conceptName {}, factValue {}",
                                        sheetModel.getTlbUiModel().getLabel(), concept.getLabel(), cellValue);
                            }
                            String enumValue = enumerateItemOptional.isPresent() ? enumerateItemOptional.get().getMember() : cellValue;
                            aspectCellData.setCellValue(enumValue);
                        } else {
                            aspectCellData.setCellValue(cellValue);
                        }

                        // Relative A1 address; for example, row index 11, column 2 gives C12.
                        final CellReference cellReference = new CellReference(excelRowNum, excelColNum, false, false);
                        aspectCellData.setAddress(cellReference.formatAsString());
                        // Only non-blank cells are returned, and aspects whose value is "(bound
                        // dynamically)" are dropped from them.
                        if (StringUtils.isNotBlank(aspectCellData.getCellValue())) {
                            List<AspectData> aspectCellDataListNoBD = aspectCellData.getAspectDataList()
                                    .stream()
                                    .filter(d -> !"(bound dynamically)".equals(d.getAspectValue()))
                                    .collect(Collectors.toList());
                            aspectCellData.setAspectDataList(aspectCellDataListNoBD);
                            editedCells.add(aspectCellData);
                        }
                    });
                }
                startAxisesIndex++;
            }

        }
        return editedCells;
    }

    /**
     * New-format reader for one period. Its labels row comes from getPeriodBiasNewFormat, using
     * the table height measured by importOpenAxisNewFormat. Rows are matched to leaf Y levels by
     * position rather than by title, and the left header is as wide as the number of role
     * dimensions.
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
            // Only Y levels without child aspect nodes have rows in this layout, so the list index
            // is the row offset below the header.
            List<YLevel> yLevelsUnwinded = sheetModel.getLeftHeaderModel().prepareLeftHeader(zLevel).stream()
                    .filter(y -> y.getChildAspectNodes() == null)
                    .collect(Collectors.toList());
            YLevel.collectFullAspectListForEachYLevel(zLevel.getYLevelList(), null);
            // One left column per role dimension, with at least one.
            int leftHeaderWidth = 1;
            if (!xbrlReportRole.getXbrlRoleDimensionList().isEmpty()) {
                leftHeaderWidth = xbrlReportRole.getXbrlRoleDimensionList().size();
            }
            // Each Z block adds leftHeaderWidth - 1 columns to the width used by the alternative
            // format. For example, a table width of 5 with 3 dimensions gives blocks of 8 columns
            // starting at 0, 8 and 16.
            int zTableOffset = z * (sheetModel.getTableWidth() + 1 + (leftHeaderWidth == 1 ? 0 : leftHeaderWidth - 1));
            Cell periodLabelCell = labelsRow.getCell(zTableOffset);
            if (periodLabelCell == null) {
                log.info("periodLabelCell #{} is null, sheet {}, col {}: row {}",
                        periodIndex, xlsxSheet.getSheetName(), zTableOffset, periodBias);
                continue;
            }
            setCellTypeToString(periodLabelCell);
            int zLabelCol = zTableOffset + sheetModel.getTableWidth() - 1;
            Cell zLabelCell = labelsRow.getCell(zLabelCol);
            if (zLabelCell == null) {
                log.info("zLabelCell #{} is null, sheet {}, col {}: row {}",
                        z, xlsxSheet.getSheetName(), zLabelCol, periodBias);
                continue;
            }
            setCellTypeToString(zLabelCell);
            int FINAL_LEFT_HEADER_WIDTH = leftHeaderWidth;
            IntStream.range(0, yLevelsUnwinded.size()).forEach(yIndex -> {
                YLevel yLevel = yLevelsUnwinded.get(yIndex);
                // Data rows start one row lower than in the alternative layout: yIndex 0 with a
                // two-row top header lands at periodBias + 4.
                int excelRowNum = periodBias + yIndex + 1 + sheetModel.getTopHeaderHeight() + 1;
                XSSFRow xlsRow = xlsxSheet.getRow(excelRowNum);

                if (xlsRow != null) {
                    // Value columns run from leftHeaderWidth through leftHeaderWidth + leaves - 2
                    // and map back to leaves 1 onward. For example, 3 dimensions and 6 leaves read
                    // xIndex 3 to 7 as leaves 1 to 5. With a single left column, xIndex and the
                    // leaf index are the same.
                    IntStream.range(FINAL_LEFT_HEADER_WIDTH, FINAL_LEFT_HEADER_WIDTH == 1 ? columnLeaves.length : columnLeaves.length + FINAL_LEFT_HEADER_WIDTH - 1).forEach(xIndex -> {
                        int excelColNum = zTableOffset + xIndex;
                        int columnIndex = FINAL_LEFT_HEADER_WIDTH == 1 ? xIndex : xIndex - FINAL_LEFT_HEADER_WIDTH + 1;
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
                        if (StringUtils.isNotBlank(cellValue) && concept != null && sheetModel.getEnumerations().containsKey(concept.getAspectValue())) {
                            Optional<EnumerateItem> enumerateItemOptional = XslxSheet.getEnumeratedFactValueByLabel(sheetModel.getEnumerations(), cellValue, concept.getAspectValue());
                            if (!enumerateItemOptional.isPresent()) {
                                log.warn("Enumeration value not present, role {}, conceptName {}, factValue {}",
                                        sheetModel.getTlbUiModel().getLabel(), concept.getLabel(), cellValue);
                            }
                            String enumValue = enumerateItemOptional.isPresent() ? enumerateItemOptional.get().getMember() : cellValue;
                            aspectCellData.setCellValue(enumValue);
                        } else {
                            aspectCellData.setCellValue(cellValue);
                        }

                        final CellReference cellReference = new CellReference(excelRowNum, excelColNum, false, false);
                        aspectCellData.setAddress(cellReference.formatAsString());
                        if (StringUtils.isNotBlank(aspectCellData.getCellValue())) {
                            List<AspectData> aspectCellDataListNoBD = aspectCellData.getAspectDataList()
                                    .stream()
                                    .filter(d -> !"(bound dynamically)".equals(d.getAspectValue()))
                                    .collect(Collectors.toList());
                            aspectCellData.setAspectDataList(aspectCellDataListNoBD);
                            editedCells.add(aspectCellData);
                        }
                    });
                }
            });

        }
        return editedCells;
    }

    /**
     * Indentation level of a value: the whitespace removed by trim, divided by INDENT_SIZE and
     * rounded down. trim removes both ends, so trailing spaces count as well. For example, if
     * INDENT_SIZE is 2, four leading spaces give level 2.
     */
    private int getLevel(DimensionValuePair dimensionValuePair) {
        String value = dimensionValuePair.getValue();
        return (value.length() - value.trim().length()) / SheetModel.INDENT_SIZE;
    }

    /**
     * Converts the cell to a string cell in place; null cells are ignored.
     */
    private void setCellTypeToString(Cell cell) {
        if (cell == null) return;
        cell = getStringCellValue(cell);
    }

    /**
     * Turns a cell into a string cell in place and returns the same cell. Date-formatted numbers
     * become yyyy-MM-dd, and other numbers lose trailing zeros and a trailing dot: 12.50 reads as
     * 12.5 and 3.0 as 3. Values that Java prints in exponent form are expanded, so 1.0E7 becomes
     * 10000000. Non-numeric cells are only switched to the string type.
     */
    public static Cell getStringCellValue(Cell cell) {
        if (cell.getCellTypeEnum().equals(CellType.NUMERIC)) {
            if (DateUtil.isCellDateFormatted(cell)) {
                DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                cell.setCellValue(df.format(cell.getDateCellValue()) + "");
            } else {
                if (String.valueOf(cell.getNumericCellValue()).contains("E")) {
                    cell.setCellValue(new BigDecimal(String.valueOf(cell.getNumericCellValue())).toPlainString());
                } else {
                    cell.setCellValue(String.valueOf(cell.getNumericCellValue()).replaceAll("0*$", "").replaceAll("\\.$", ""));
                }
            }
        }
        cell.setCellType(CellType.STRING);
        return cell;
    }



    /**
     * Second entry point, for sheets laid out with aspects as columns. Each sheet matched to a
     * role by its A3 id first gets its typed Z values saved, then is parsed by
     * XlsAspectColumnService. Its cells go to the consumer with a progress event, as in parse.
     */
    public void parseAspectAsColumns() throws IOException, NotFoundException {
        log.info("Parse XLSX workbook: " + xlsxFileName);
        try (XSSFWorkbook workbook = new XSSFWorkbook(new FileInputStream(xlsxFileName));) {
            List<XbrlReportRole> xbrlReportRoles = xbrlPackage.getXbrlReport().getXbrlReportRoles();
            Map<String, XbrlReportRole> rolesMap = xbrlReportRoles.stream()
                    .collect(Collectors.toMap(XbrlReportRole::getSystemId, r -> r));
            int currentStage = 0;
            Iterator<Sheet> sheetIterator = workbook.sheetIterator();
            // Cleared once per workbook, before any sheet is read, so member lookups start fresh
            // for this import.
            xlsAspectColumnService.clearDimensionMemberCache();
            while (sheetIterator.hasNext()) {
                XSSFSheet xlsxSheet = (XSSFSheet) sheetIterator.next();

                final String roleSystemId = getSheetRoleSystemId(xlsxSheet);

                if (roleSystemId != null) {
                    if (rolesMap.containsKey(roleSystemId)) {
                        XbrlReportRole xbrlReportRole = rolesMap.get(roleSystemId);
                        importedRoleTitle = xbrlReportRole.getTitle();
                        try {
                            // Uses the model with saved Z values when searchZAxises returns one,
                            // otherwise the role's current model.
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
                            // Stages count only roles that got this far, so with 10 roles the
                            // fourth such sheet reports stage 4 and progress 0.4.
                            notificationEvent.setCurrentStage(++currentStage);
                            notificationEvent.setTotalNumberOfStages(xbrlReportRoles.size());
                            Float progress = ((float) currentStage) / xbrlReportRoles.size();
                            notificationEvent.setProgress(progress);
                            aspectCelldataListConsumer.accept(roleAspectCellDataList, notificationEvent);
                        } catch (UnsupportedAlternativeExportRoleException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }
}
