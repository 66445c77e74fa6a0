/*
 * Builds a performance workbook by merging parsed performance metric samples with load-time rows
 * from a validation workbook, and writes it to the destination folder as soon as an instance is
 * constructed. The constructor groups the samples by report name. export then reads the validation
 * sheet, writes a summary sheet, and for each report found in both sources creates a chart sheet
 * with one line chart per drawable metric type. Chart data is also copied into a hidden sheet, and
 * the chart series reference it there by cell range. The cursor fields are shared state: export
 * sets them before each writeMetrics call, and writeMetrics moves the row cursor on for the next
 * block.
 */
package ru.ixravik.xbrl.core.xbrl.import_export.xls;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.NumberFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.xml.stream.XMLStreamException;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xddf.usermodel.PresetColor;
import org.apache.poi.xddf.usermodel.XDDFColor;
import org.apache.poi.xddf.usermodel.XDDFLineProperties;
import org.apache.poi.xddf.usermodel.XDDFShapeProperties;
import org.apache.poi.xddf.usermodel.XDDFSolidFillProperties;
import org.apache.poi.xddf.usermodel.chart.AxisCrosses;
import org.apache.poi.xddf.usermodel.chart.AxisPosition;
import org.apache.poi.xddf.usermodel.chart.ChartTypes;
import org.apache.poi.xddf.usermodel.chart.DisplayBlanks;
import org.apache.poi.xddf.usermodel.chart.LegendPosition;
import org.apache.poi.xddf.usermodel.chart.MarkerStyle;
import org.apache.poi.xddf.usermodel.chart.XDDFCategoryDataSource;
import org.apache.poi.xddf.usermodel.chart.XDDFChartAxis;
import org.apache.poi.xddf.usermodel.chart.XDDFChartData;
import org.apache.poi.xddf.usermodel.chart.XDDFDataSource;
import org.apache.poi.xddf.usermodel.chart.XDDFDataSourcesFactory;
import org.apache.poi.xddf.usermodel.chart.XDDFLineChartData;
import org.apache.poi.xddf.usermodel.chart.XDDFValueAxis;
import org.apache.poi.xssf.usermodel.XSSFChart;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFDrawing;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.ixravik.xbrl.core.model.PerformanceMetricValue;
import ru.ixravik.xbrl.core.xbrl.import_export.enums.MetricType;
import ru.ixravik.xbrl.core.xbrl.import_export.xml.PerformanceMetricsParser;

public class XlsxPerformanceLogWriter {

    private static final Logger log = LoggerFactory.getLogger(XlsxPerformanceLogWriter.class);
    private DataFormatter dataFormatter = new DataFormatter();
    private XSSFWorkbook workbook = new XSSFWorkbook();
    private String validationLog;
    /**
     * Keeps report names in the order they first appear among the parsed samples; that order fixes
     * the summary row order and each report's column block in the hidden sheet.
     */
    private Map<String, List<PerformanceMetricValue>> metricValuesByReportName = new LinkedHashMap<>();
    private String destinationPath;
    /**
     * Static, so each call of createDisabledStyle and createDefaultStyle replaces them with styles
     * from the current instance's workbook; writeTimingList must therefore run before
     * writeMetrics, which uses them.
     */
    private static CellStyle CELL_STYLE_DISABLED;
    private static CellStyle CELL_STYLE_BORDERED;
    private static final String TIMING_RANGE_NAME = "timings";
    private static final String METRICS_SHEET_NAME = "metricsDataSheet";
    private static final int VERTICAL_CHART_INDENT = 2;
    private static final int HORIZONTAL_CHART_INDENT = 1;
    private static final int CHART_WIDTH = 8;
    private static final int CHART_HEIGHT = 12;
    /**
     * First column of the current chart and of its data tables on the chart sheet, set by export
     * for each metric type.
     */
    private int chartSheetStartColumn;
    /**
     * Row in the hidden sheet where the next metric block starts; reset to 0 for each report and
     * moved past each block by writeMetrics.
     */
    private int metricSheetStartRow;
    private int metricSheetStartColumn;
    /**
     * French locale uses a decimal comma, and it is used both to parse the validation workbook's
     * text numbers and to format summary values, so "1,5" reads as 1.5.
     */
    private static final NumberFormat numberFormat = NumberFormat.getInstance(Locale.FRANCE);
    /**
     * Only these types get charts; types whose name contains TIME are handled as phase markers
     * instead.
     */
    private static final Set<MetricType> DRAWABLE_METRICS = new HashSet<>(Arrays.asList(MetricType.CPU, MetricType.RAM, MetricType.HDD_READ, MetricType.HDD_WRITE));
    /**
     * One color per series in drawChart, handed out in series order; the hidden-sheet column
     * spacing in export is also sized from this length.
     */
    private static final PresetColor[] COLORS = {PresetColor.RED, PresetColor.GREEN, PresetColor.BLUE};

    /**
     * Does all the work here: parses the metrics XML, groups the samples by report name in parse
     * order, then calls export, so a new instance has already written the file.
     */
    public XlsxPerformanceLogWriter(String validationLog, String metricsLog, String destinationPath) throws IOException, XMLStreamException {
        this.validationLog = validationLog;
        new PerformanceMetricsParser().parseXml(new FileInputStream(metricsLog))
                .forEach(performanceMetricValue ->
                        metricValuesByReportName.computeIfAbsent(performanceMetricValue.getReportName(), s -> new ArrayList<>())
                                .add(performanceMetricValue));
        this.destinationPath = destinationPath;
        export();
    }

    private void export() throws IOException {
        // The name is "Log_Performance_" plus today's ISO date, so two runs on the same day write
        // to the same path.
        String baseFilename = "Log_Performance_" + LocalDate.now().toString();
        FileOutputStream out = new FileOutputStream(destinationPath + File.separator + baseFilename + ".xlsx");
        try (FileInputStream fileInputStream = new FileInputStream(validationLog)) {
            List<String> reportNames = new ArrayList<>(metricValuesByReportName.keySet());
            Workbook validateWorkbook = new XSSFWorkbook(fileInputStream);
            int timeSheetIndex = validateWorkbook.getSheetIndex("Время загрузки");
            // Skips the header row and maps the text of column 0 (report name) to four formatted
            // texts: the entry point from column 1 and the three seconds columns 3 to 5; column 2
            // is not read. Collectors.toMap throws IllegalStateException if two rows share a
            // report name.
            Map<String, List<String>> arelleData = StreamSupport.stream(validateWorkbook.getSheetAt(timeSheetIndex).spliterator(), false)
                    .skip(1)
                    .collect(Collectors.toMap(row -> dataFormatter.formatCellValue(row.getCell(0)), row -> {
                        List<String> data = new ArrayList<>();
                        data.add(dataFormatter.formatCellValue(row.getCell(1)));//entry point
                        data.add(dataFormatter.formatCellValue(row.getCell(3)));//loadToCreationSeconds
                        data.add(dataFormatter.formatCellValue(row.getCell(4)));//loadingSeconds
                        data.add(dataFormatter.formatCellValue(row.getCell(5)));//validationSeconds
                        return data;
                    }));
            // Counts come from every validation row, including rows whose report has no metrics,
            // so the sheet-name numbering reflects all of them.
            Map<String, Map.Entry<Integer, Integer>> entrypointUsage = getEntryPointsUsage(arelleData);
            // The summary sheet is created first, and this call also sets the static styles that
            // writeMetrics needs later.
            writeTimingList(reportNames, arelleData);
            validateWorkbook.removeSheetAt(timeSheetIndex);
            XSSFSheet metricsDataSheet = (workbook).createSheet(METRICS_SHEET_NAME);
            // Keeps the chart source data out of view while the charts still read it by reference.
            workbook.setSheetHidden(workbook.getSheetIndex(metricsDataSheet), true);
            for (int i = 0; i < metricValuesByReportName.keySet().size(); i++) {
                String reportName = reportNames.get(i);
                // A report without a validation row still gets a summary line but no chart sheet.
                if (arelleData.containsKey(reportName)) {
                    XSSFSheet chartSheet = (workbook).createSheet(getMetricSheetName(reportName, entrypointUsage, arelleData));
                    // Distinct drawable types in enum declaration order, so the charts run left to
                    // right in that order.
                    MetricType[] metricTypesForReportArr = metricValuesByReportName.get(reportName).stream()
                            .map(PerformanceMetricValue::getMetricType)
                            .filter(DRAWABLE_METRICS::contains)
                            .distinct()
                            .sorted(Comparator.comparing(Enum::ordinal))
                            .toArray(MetricType[]::new);
                    metricSheetStartRow = 0;
                    // Each report gets 6 columns in the hidden sheet, i * (3 + 2) + i; report 2,
                    // for example, starts at column 12. This holds a moment column, the value
                    // columns added as TIME markers shift them, and a spacer.
                    metricSheetStartColumn = i * (COLORS.length + 2) + i;
                    for (int j = 0; j < metricTypesForReportArr.length; j++) {
                        MetricType currentTest = metricTypesForReportArr[j];
                        // Keeps parse order and includes every TIME marker along with the chosen
                        // type's samples, because writeMetrics uses each marker's position to end
                        // one phase series and start the next.
                        List<PerformanceMetricValue> testMetrics = metricValuesByReportName.get(reportName).stream()
                                .filter(performanceMetricValue -> performanceMetricValue.getMetricType().equals(currentTest) ||
                                        performanceMetricValue.getMetricType().toString().contains("TIME"))
                                .collect(Collectors.toList());
                        // Each chart takes 8 columns plus one gap, so chart j starts at column
                        // 9j+1; for example, j=1 spans columns 10 to 18.
                        chartSheetStartColumn = j * 9 + 1;
                        LinkedHashMap<String, CellRangeAddress> chartData = writeMetrics(testMetrics, chartSheet, metricsDataSheet);
                        // The timing range is removed so that only the phase ranges remain as
                        // series; it becomes the shared category axis, read from the hidden sheet
                        // by reference.
                        XDDFCategoryDataSource source = XDDFDataSourcesFactory.fromArray(new String[0], chartData.remove(TIMING_RANGE_NAME).formatAsString(METRICS_SHEET_NAME, true));
                        String chartTitle = "";
                        if (currentTest.equals(MetricType.CPU))
                            chartTitle = "CPU, %";
                        else if (currentTest.equals(MetricType.RAM))
                            chartTitle = "RAM, Mb";
                        else if (currentTest.equals(MetricType.HDD_READ))
                            chartTitle = "HDD Read, Mb";
                        else if (currentTest.equals(MetricType.HDD_WRITE))
                            chartTitle = "HDD Write, Mb";
                        drawChart(chartSheet, chartTitle, source, chartData, chartSheetStartColumn, chartSheetStartColumn + CHART_WIDTH);
                    }
                }
            }
        } finally {
            // Runs even when reading or drawing failed, so whatever was built up to that point is
            // still written.
            workbook.write(out);
            out.close();
        }
    }

    /**
     * Maps each entry point to (sheets named so far = 0, number of validation rows using it); for
     * example, three rows with one entry point give (0, 3). getMetricSheetName then moves one
     * count from right to left per sheet it names.
     */
    private Map<String, Map.Entry<Integer, Integer>> getEntryPointsUsage(Map<String, List<String>> arelleData) {
        Map<String, Map.Entry<Integer, Integer>> entryPointsUsageMap = new HashMap<>();
        List<String> list = arelleData.values().stream().map(x -> x.get(0)).collect(Collectors.toList());
        list.forEach(x -> {
            if (entryPointsUsageMap.containsKey(x)) {
                Map.Entry<Integer, Integer> pair = entryPointsUsageMap.get(x);
                entryPointsUsageMap.put(x, new AbstractMap.SimpleEntry<>(pair.getKey(), pair.getValue() + 1));
            } else entryPointsUsageMap.put(x, new AbstractMap.SimpleEntry<>(0, 1));
        });
        return entryPointsUsageMap;
    }

    private String getMetricSheetName(String reportName, Map<String, Map.Entry<Integer, Integer>> entrypointUsage, Map<String, List<String>> arelleData) {
        String entryPoint = arelleData.get(reportName).get(0);
        String result;
        Map.Entry<Integer, Integer> pair = entrypointUsage.get(entryPoint);
        Integer used = pair.getKey();
        Integer left = pair.getValue();
        // Each call moves one from left to used, so used + left stays equal to the entry point's
        // total row count.
        entrypointUsage.put(entryPoint, new AbstractMap.SimpleEntry<>(++used, --left));
        // A unique entry point is used as the name, cut to
        // XlsxSheetNameGenerator.MAX_SHEET_NAME_LENGTH characters.
        if (used + left == 1) result = entryPoint.length() > XlsxSheetNameGenerator.MAX_SHEET_NAME_LENGTH ? entryPoint.substring(0, XlsxSheetNameGenerator.MAX_SHEET_NAME_LENGTH) : entryPoint;
        else {
            // A shared entry point is cut to 28 characters and given "_" plus the running number,
            // so three reports on one entry point get names ending _1, _2 and _3 in report order.
            result = entryPoint.length() > 28 ? entryPoint.substring(0, 28) : entryPoint;
            result += "_" + used;
        }
        return result;
    }

    private void writeTimingList(List<String> reportNames, Map<String, List<String>> arelleData) {
        XSSFSheet sheet = (workbook).createSheet("Сводная информация");
        // Both styles must exist before the header, body and footer apply them.
        createDisabledStyle(sheet);
        createDefaultStyle(sheet);
        drawTimingListHeader(sheet);
        drawTimingListBody(reportNames, arelleData, sheet);
        drawTimingListFooter(sheet);
        // The upper bound is exclusive, so columns 0 to 8 are sized, matching the nine header
        // columns.
        autoSizeSheetColumns(sheet, 0, 9);
    }

    /**
     * Hair borders, wrapping, top alignment and a grey solid fill; used for header cells and the
     * phase labels above the chart tables.
     */
    private void createDisabledStyle(XSSFSheet sheet) {
        CellStyle style = sheet.getWorkbook().createCellStyle();
        style.setBorderBottom(BorderStyle.HAIR);
        style.setBorderTop(BorderStyle.HAIR);
        style.setBorderRight(BorderStyle.HAIR);
        style.setBorderLeft(BorderStyle.HAIR);
        style.setWrapText(true);
        style.setVerticalAlignment(VerticalAlignment.TOP);
        style.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
        style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        CELL_STYLE_DISABLED = style;
    }

    /**
     * Same borders and alignment as the grey style but with no fill; used for data cells.
     */
    private void createDefaultStyle(XSSFSheet sheet) {
        CellStyle style = sheet.getWorkbook().createCellStyle();
        style.setBorderBottom(BorderStyle.HAIR);
        style.setBorderTop(BorderStyle.HAIR);
        style.setBorderRight(BorderStyle.HAIR);
        style.setBorderLeft(BorderStyle.HAIR);
        style.setWrapText(true);
        style.setVerticalAlignment(VerticalAlignment.TOP);
        CELL_STYLE_BORDERED = style;
    }

    /**
     * Writes one metric type's samples twice: as moment/value tables under the chart on the chart
     * sheet, and as a block in the hidden sheet. Returns the ranges to plot: first the moment
     * column under TIMING_RANGE_NAME, then one entry per TIME marker, named after its phase and
     * covering the value column filled so far. After each marker, later samples move to the next
     * column, so the samples between markers form separately colored series over one time axis.
     */
    private LinkedHashMap<String, CellRangeAddress> writeMetrics(List<PerformanceMetricValue> testMetrics, XSSFSheet chartSheet, XSSFSheet metricsDataSheet) {
        //chartSheet
        int clearMetricsCount = (int) testMetrics.stream().filter(testMetric -> !testMetric.getMetricType().toString().contains("TIME")).count();
        // Row 16 lies below the chart, which drawChart anchors on rows 2 to 14, and below the
        // label row 15.
        int chartSheetRow = 16;
        int chartSheetMomentColumn = chartSheetStartColumn;
        //metricsDataSheet
        int metricSheetRow = metricSheetStartRow;
        int metricSheetMomentColumn = metricSheetStartColumn;
        int metricSheetValueColumn = metricSheetStartColumn + 1;
        LinkedHashMap<String, CellRangeAddress> result = new LinkedHashMap<>();
        result.put(TIMING_RANGE_NAME, new CellRangeAddress(metricSheetStartRow, metricSheetStartRow + clearMetricsCount, metricSheetStartColumn, metricSheetStartColumn));
        for (PerformanceMetricValue metricValue : testMetrics) {
            if (metricValue.getMetricType().toString().contains("TIME")) {//если выводятся значения для отдельной отметки времени
                // Spans the full block height but only this column; the rows of other phases are
                // blank here and show as gaps.
                CellRangeAddress cellRangeAddress = new CellRangeAddress(metricSheetStartRow, metricSheetStartRow + clearMetricsCount, metricSheetValueColumn, metricSheetValueColumn);
                String testTitle = "";
                if (metricValue.getMetricType().equals(MetricType.TIME_CREATE))
                    testTitle = "Создание пакета";
                else if (metricValue.getMetricType().equals(MetricType.TIME_UPLOAD))
                    testTitle = "Загрузка отчета";
                else if (metricValue.getMetricType().equals(MetricType.TIME_VALIDATION))
                    testTitle = "Валидация отчета";
                result.put(testTitle, cellRangeAddress);
                // The label goes on row 15 above the table just finished; the next table then
                // starts 3 columns to the right, back on row 16.
                chartSheetRow = 14;
                Row chartRow = chartSheet.getRow(chartSheetRow + 1) == null ? chartSheet.createRow(chartSheetRow + 1) : chartSheet.getRow(chartSheetRow + 1);
                Cell chartCell = chartRow.createCell(chartSheetMomentColumn);
                chartCell.setCellValue("Время");
                chartCell.setCellStyle(CELL_STYLE_DISABLED);
                chartCell = chartRow.createCell(chartSheetMomentColumn + 1);
                chartCell.setCellValue(testTitle);
                chartCell.setCellStyle(CELL_STYLE_DISABLED);
                chartSheetMomentColumn += 3;
                chartSheetRow += 2;
                // Copies the last written value into the next column on the same row, so the next
                // phase's line starts where this one ended. This relies on a sample having been
                // written before the marker. For example, with samples on rows 0 to 4 in column 1,
                // a marker copies row 4's value to column 2, and later samples fill column 2 from
                // row 5.
                Row metricsRow = metricsDataSheet.getRow(metricSheetRow - 1);
                double assigner = metricsRow.getCell(metricSheetValueColumn).getNumericCellValue();
                metricSheetValueColumn++;
                metricsRow.createCell(metricSheetValueColumn).setCellValue(assigner);
            } else {
                // Writes a regular sample as HH:mm:ss text plus its value to both sheets.
                Row chartRow = chartSheet.getRow(chartSheetRow) == null ? chartSheet.createRow(chartSheetRow) : chartSheet.getRow(chartSheetRow);
                Cell chartCell = chartRow.createCell(chartSheetMomentColumn);
                chartCell.setCellValue(metricValue.getMoment().format(DateTimeFormatter.ofPattern("HH:mm:ss")));
                chartCell.setCellStyle(CELL_STYLE_BORDERED);
                chartCell = chartRow.createCell(chartSheetMomentColumn + 1);
                chartCell.setCellValue(metricValue.getValue());
                chartCell.setCellStyle(CELL_STYLE_BORDERED);
                chartSheetRow++;
                // Hidden-sheet rows are shared by all reports, which sit side by side in separate
                // columns, so the row may already exist.
                Row metricRow = metricsDataSheet.getRow(metricSheetRow) == null ? metricsDataSheet.createRow(metricSheetRow) : metricsDataSheet.getRow(metricSheetRow);
                metricRow.createCell(metricSheetMomentColumn).setCellValue(metricValue.getMoment().format(DateTimeFormatter.ofPattern("HH:mm:ss")));
                metricRow.createCell(metricSheetValueColumn).setCellValue(metricValue.getValue());
                metricSheetRow++;
            }
        }
        // Leaves two blank rows before the next metric type's block for the same report.
        metricSheetStartRow = metricSheetRow + VERTICAL_CHART_INDENT;
        return result;
    }

    /**
     * Appends a total row whose label is merged over columns 0 and 1. The row is created before
     * the sums, so countColumnSum's exclusive bound on the last row index leaves it out. Sums are
     * stored as French-formatted text.
     */
    private void drawTimingListFooter(XSSFSheet sheet) {
        int footerRowNum = sheet.getLastRowNum() + 1;
        Row titleRow = sheet.createRow(footerRowNum);
        titleRow.createCell(0, CellType.STRING).setCellValue("Итого");
        titleRow.createCell(1, CellType.STRING).setCellValue("");
        titleRow.createCell(2, CellType.STRING).setCellValue("");
        titleRow.createCell(3, CellType.STRING).setCellValue(countColumnSum(sheet, 3));
        titleRow.createCell(4, CellType.STRING).setCellValue(countColumnSum(sheet, 4));
        titleRow.createCell(5, CellType.STRING).setCellValue(countColumnSum(sheet, 5));
        titleRow.createCell(6, CellType.STRING).setCellValue(countColumnSum(sheet, 6));
        titleRow.createCell(7, CellType.STRING).setCellValue(countColumnSum(sheet, 7));
        sheet.addMergedRegion(new CellRangeAddress(footerRowNum, footerRowNum, 0, 1));
        setCellsStyle(titleRow, CELL_STYLE_BORDERED);
    }

    /**
     * Starts at row 1 to skip the header. Parses each cell's displayed text with the French format
     * and skips rows without that cell; rows for reports lacking validation info have only two
     * cells. For example, "1,5" and "2" give "3,5". A parse failure is logged, ends the loop and
     * returns the sum so far.
     */
    private String countColumnSum(XSSFSheet sheet, int column) {
        double result = 0;
        try {
            for (int i = 1; i < sheet.getLastRowNum(); i++)
                if (Optional.ofNullable(sheet.getRow(i).getCell(column)).isPresent())
                    result += numberFormat.parse(dataFormatter.formatCellValue(sheet.getRow(i).getCell(column))).doubleValue();
        } catch (Exception e) {
            log.error(ExceptionUtils.getStackTrace(e));
        }
        return numberFormat.format(result);

    }

    /**
     * Row 0 holds nine grey column titles; the body starts at row 1 to match.
     */
    private void drawTimingListHeader(XSSFSheet sheet) {
        Row titleRow = sheet.createRow(0);
        titleRow.createCell(0, CellType.STRING).setCellValue("Наименование отчета");
        titleRow.createCell(1, CellType.STRING).setCellValue("Точка входа");
        titleRow.createCell(2, CellType.STRING).setCellValue("Время начала проверки");
        titleRow.createCell(3, CellType.STRING).setCellValue("Создание пустого пакета отчета, c");
        titleRow.createCell(4, CellType.STRING).setCellValue("Загрузка пакета отчета, c");
        titleRow.createCell(5, CellType.STRING).setCellValue("Валидация отчета, c");
        titleRow.createCell(6, CellType.STRING).setCellValue("(время загрузки и подготовки таксономии, c)");
        titleRow.createCell(7, CellType.STRING).setCellValue("Длительность - Итого");
        titleRow.createCell(8, CellType.STRING).setCellValue("Время окончания проверки");
        setCellsStyle(titleRow, CELL_STYLE_DISABLED);
    }

    private void drawTimingListBody(List<String> reportNames, Map<String, List<String>> arelleData, XSSFSheet sheet) {
        // One row per report in metric-map order, at row i+1 below the header.
        for (int i = 0; i < reportNames.size(); i++) {
            String reportName = reportNames.get(i);
            Row row = sheet.createRow(i + 1);
            row.createCell(0, CellType.STRING).setCellValue(reportName);
            // Collectors.toMap throws if a report has two samples of the same TIME type.
            Map<MetricType, PerformanceMetricValue> reportTimeTests = metricValuesByReportName.get(reportName).stream()
                    .filter(performanceMetricValue -> performanceMetricValue.getMetricType().toString().contains("TIME"))
                    .collect(Collectors.toMap(PerformanceMetricValue::getMetricType, performanceMetricValue -> performanceMetricValue));
            Optional<List<String>> reportDataOptional = Optional.ofNullable(arelleData.get(reportName));
            if (!reportDataOptional.isPresent()) row.createCell(1, CellType.STRING).setCellValue("INFO DOESN'T EXIST");
            else {
                List<String> reportData = reportDataOptional.get();
                row.createCell(1, CellType.STRING).setCellValue(reportData.get(0));
                // Any report with validation info is expected to have TIME_CREATE, TIME_UPLOAD and
                // TIME_VALIDATION samples, whose values are read as seconds.
                PerformanceMetricValue timeCreate = reportTimeTests.get(MetricType.TIME_CREATE);
                double netTime = timeCreate.getValue();
                // The start moment is the create marker's moment minus its value in whole seconds;
                // for example, 10:00:05 with 5.7 gives 10:00:00, because the cast truncates to 5.
                row.createCell(2, CellType.STRING).setCellValue((timeCreate.getMoment().minusSeconds((long) timeCreate.getValue())).withNano(0).toString());
                row.createCell(3, CellType.STRING).setCellValue(numberFormat.format(timeCreate.getValue()));
                PerformanceMetricValue timeUpload = reportTimeTests.get(MetricType.TIME_UPLOAD);
                netTime += timeUpload.getValue();
                row.createCell(4, CellType.STRING).setCellValue(numberFormat.format(timeUpload.getValue()));
                // Drops the entry point and parses the three seconds texts; a text that cannot be
                // parsed is logged and counts as 0.
                List<Double> arelleNumberData = reportData.stream().skip(1)
                        .map(data -> {
                            try {
                                return numberFormat.parse(data).doubleValue();
                            } catch (Exception e) {
                                log.error(ExceptionUtils.getStackTrace(e));
                                return 0d;
                            }
                        })
                        .collect(Collectors.toList());
                // Column 5 sums the three validation-workbook times. Column 6 removes the last
                // one, leaving load-to-creation plus loading. Column 7 adds the create and upload
                // times. For example, 0,5, 1,2 and 3 give 4,7 and 1,7.
                double netValidationTime = arelleNumberData.get(0) + arelleNumberData.get(1) + arelleNumberData.get(2);
                row.createCell(5, CellType.STRING).setCellValue(numberFormat.format(netValidationTime));
                row.createCell(6, CellType.STRING).setCellValue(numberFormat.format(netValidationTime - arelleNumberData.get(2)));
                row.createCell(7, CellType.STRING).setCellValue(numberFormat.format(netTime + netValidationTime));
                row.createCell(8, CellType.STRING).setCellValue((reportTimeTests.get(MetricType.TIME_VALIDATION).getMoment()).withNano(0).toString());
                // Only rows with data are styled; a row marked as missing keeps the default style.
                setCellsStyle(row, CELL_STYLE_BORDERED);
            }
        }
    }

    private void autoSizeSheetColumns(XSSFSheet sheet, int from, int to) {
        for (int i = from; i < to; i++)
            sheet.autoSizeColumn(i);
    }

    private void setCellsStyle(Row titleRow, CellStyle style) {
        // Applies only to cells already created in the row.
        titleRow.forEach(x -> x.setCellStyle(style));
    }

    /**
     * Adds a line chart anchored from column startColl, row 2 to column endColl, row 14. Each
     * yData entry becomes one series over the shared category source xData, taking COLORS in
     * insertion order. Blanks are shown as gaps, so each phase's line covers only its own rows.
     */
    private void drawChart(XSSFSheet chartSheet, String title, XDDFDataSource<String> xData, LinkedHashMap<String, CellRangeAddress> yData, int startColl, int endColl) {
        //Create a drawing context
        XSSFDrawing drawing = chartSheet.createDrawingPatriarch();
        XSSFClientAnchor anchor = drawing.createAnchor(0, 0, 0, 0, startColl, VERTICAL_CHART_INDENT, endColl, CHART_HEIGHT + VERTICAL_CHART_INDENT);

        // Create the drawing container
        XSSFChart chart = drawing.createChart(anchor);
        chart.setTitleText(title);

        chart.displayBlanksAs(DisplayBlanks.GAP);
        chart.getOrAddLegend().setPosition(LegendPosition.BOTTOM);

        //X Axis
        XDDFChartAxis bottomAxis = chart.createCategoryAxis(AxisPosition.BOTTOM);

        //Y Axis
        XDDFValueAxis leftAxis = chart.createValueAxis(AxisPosition.LEFT);
        // Makes the horizontal axis cross the value axis at zero.
        leftAxis.setCrosses(AxisCrosses.AUTO_ZERO);

        // Define Data source and add it as a series to the chart
        XDDFChartData data = chart.createData(ChartTypes.LINE, bottomAxis, leftAxis);
        //fill the chart with data and styles it
        int currentColor = 0;
        for (Map.Entry<String, CellRangeAddress> axis : yData.entrySet()) {
            CellRangeAddress cellRangeAddress = axis.getValue();
            // Values come from a hidden-sheet range reference, given with an empty array, so the
            // chart reads the cells themselves.
            XDDFLineChartData.Series series = (XDDFLineChartData.Series) data.addSeries(xData,
                    XDDFDataSourcesFactory.fromArray(new Double[0], cellRangeAddress.formatAsString(METRICS_SHEET_NAME, true)));
            series.setTitle(axis.getKey(), null);
            series.setSmooth(false);
            series.setMarkerStyle(MarkerStyle.NONE);
            XDDFSolidFillProperties fill = new XDDFSolidFillProperties(XDDFColor.from(COLORS[currentColor]));
            XDDFLineProperties line = new XDDFLineProperties();
            line.setFillProperties(fill);
            XDDFShapeProperties properties = series.getShapeProperties();
            // A new series may have no shape properties yet, so a fresh set is made before the
            // line color is applied.
            if (properties == null) properties = new XDDFShapeProperties();
            properties.setLineProperties(line);
            series.setShapeProperties(properties);
            currentColor++;
        }
        //draw the chart
        chart.plot(data);
    }

}
