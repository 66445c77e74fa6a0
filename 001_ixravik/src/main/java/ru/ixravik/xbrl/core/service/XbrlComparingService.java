/*
 * Compares a report's package facts against the files listed in its package periods, and records
 * each differing fact as an EventLog of type COMPARE_XBRL. compare loads the report and keeps the
 * periods that have a non-blank file path. For each one it hands the file to
 * comparingModelProcessor, then runs calculateDifferences, which picks instant or duration SQL
 * from the period's dates and passes each result row to eventLogService.create. One volatile flag
 * is shared by every caller of this singleton bean and lets cancelProcessing stop a run. compare
 * and the row handler check the flag at fixed points, and cancelCompareProcess resets it, sends a
 * notification and throws.
 */
package ru.ixravik.xbrl.core.service;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import ru.ixravik.xbrl.core.exception.ActionCancelledException;
import ru.ixravik.xbrl.core.exception.IncompatibleSchemaRefException;
import ru.ixravik.xbrl.core.exception.NotFoundException;
import ru.ixravik.xbrl.core.model.XbrlPeriod;
import ru.ixravik.xbrl.core.model.XbrlReport;
import ru.ixravik.xbrl.core.model.event.NotificationEvent;
import ru.ixravik.xbrl.core.model.log.EventLog;
import ru.ixravik.xbrl.core.model.pkg.XbrlPackage;
import ru.ixravik.xbrl.core.model.xbrl_content.PeriodType;
import ru.ixravik.xbrl.core.service.comparing.ComparingModelProcessor;
import ru.ixravik.xbrl.core.service.event.NotificationEventService;
import ru.ixravik.xbrl.core.service.event.NotificationEventServiceImpl;
import ru.ixravik.xbrl.core.service.import_export.PeriodDates;
import ru.ixravik.xbrl.core.service.internal.XbrlReportCrudService;
import ru.ixravik.xbrl.core.service.log.EventLogService;

@Service
public class XbrlComparingService {

    private static final Logger log = LoggerFactory.getLogger(XbrlComparingService.class);

    /**
     * Loads the report whose package supplies both the period list and the package passed to
     * comparingModelProcessor.
     */
    @Autowired
    private XbrlReportCrudService xbrlReportCrudService;

    @Autowired
    private EventLogService eventLogService;

    /**
     * Runs the difference queries and binds their :NAME placeholders from a plain Map.
     */
    @Autowired
    private NamedParameterJdbcTemplate jdbcTemplate;

    @Autowired
    private ComparingModelProcessor comparingModelProcessor;

    @Autowired
    private XbrlPackageService xbrlPackageService;

    /**
     * Used here only to push the CANCEL STOMP message when a run stops.
     */
    @Autowired
    private NotificationEventService notificationEventService;

    /**
     * This flag is shared by every call, since the service is a singleton bean. cancelProcessing
     * sets it, the compare checkpoints read it, and cancelCompareProcess resets it. So one request
     * cancels at most one run. compare resets it on start, so a request made while nothing is
     * running does not cancel the next compare.
     */
    private volatile boolean isLastActionCanceled = false;

    /**
     * Runs in a transaction of the cacheTransactionManager bean. When it finishes it returns a new
     * empty list, and the differences are kept only as the EventLog rows created in
     * calculateDifferences. A cancel ends it with ActionCancelledException instead. That exception
     * must be unchecked, since cancelCompareProcess declares no throws, so Spring's default rule
     * rolls the transaction back.
     */
    @Transactional(value = "cacheTransactionManager")
    public List<EventLog> compare(final Long xbrlReportId) throws NotFoundException, IncompatibleSchemaRefException {

        isLastActionCanceled = false;

        // Called before the first cancel checkpoint, so it runs on every compare, even when a
        // cancel arrives right after the flag reset.
        eventLogService.clearXlsxCompare();

        if (isLastActionCanceled) {
            cancelCompareProcess();
        }

        //извлекаем текущий загрузочный файл и список файлов для сравнения
        final XbrlReport xbrlReport = xbrlReportCrudService.find(xbrlReportId);
        final List<XbrlPeriod> xbrlPackagePeriodList = xbrlReport.getXbrlPackage().getXbrlPackagePeriodList();

        // Checkpoints sit between steps, so a cancel that arrives while the report loads is
        // honoured before any period is processed.
        if (isLastActionCanceled) {
            cancelCompareProcess();
        }

        //отфильтровываем пустые отчеты
        final ArrayList<XbrlPeriod> xbrlPeriodFilteredList = new ArrayList<>();
        for (final XbrlPeriod xbrlPeriod : xbrlPackagePeriodList) {
            // Null entries and blank paths are dropped, so the later loop sees only periods that
            // have a file to compare. If every entry is dropped, no queries run and the empty list
            // comes back.
            if (xbrlPeriod == null || StringUtils.isBlank(xbrlPeriod.getFilePath())) {
                continue;
            }

            final String currentXbrlReportPath = xbrlPeriod.getFilePath();

            final String filePath = currentXbrlReportPath;

            if (!StringUtils.isBlank(currentXbrlReportPath)
                    && !StringUtils.equals(currentXbrlReportPath, filePath)) {

                throw new RuntimeException("Одновременное сравнение прошлых периодов с указанием нескольких отчетов в данный момент не поддерживается.");
            }


            xbrlPeriodFilteredList.add(xbrlPeriod);
        }

        //последний пакет
        XbrlPackage xbrlPackage = xbrlPackageService.findLastPackage();

        //наполняем модель сравнения
        for (final XbrlPeriod xbrlPeriod : xbrlPeriodFilteredList) {

            // Checked once per period before its file is handed on, so a cancel between periods
            // stops before the next file is processed. EventLog rows already created for earlier
            // periods are not removed here.
            if (isLastActionCanceled) {
                cancelCompareProcess();
            }

            // The file path goes to comparingModelProcessor with the report's package, and then
            // calculateDifferences runs for the same period. So for each period the processor call
            // comes before the queries that read XBRLVALUECOMP and XBRLCONTEXTCOMP.
            final String otherXbrlInstance = xbrlPeriod.getFilePath();

            if (StringUtils.isEmpty(otherXbrlInstance)) {
                continue;
            }

            //сохраним данные экземпляра компарируемого
            comparingModelProcessor.fillComparingModel(xbrlReport.getXbrlPackage(), otherXbrlInstance);


            //Вызываем расчет различий
            calculateDifferences(xbrlReport, xbrlPeriod, xbrlPackage);
        }

        // Catches a cancel that arrives after the last result row of the last period, when no row
        // handler checkpoint is left to see it.
        if (isLastActionCanceled) {
            cancelCompareProcess();
        }

        return new ArrayList<>();
    }


    /**
     * Reads one side's period columns from the current row, using the four column names passed in,
     * and formats them. It returns null when the period type column is blank. That happens on the
     * side where a UNION half found no matching fact, because the outer join leaves those columns
     * null, and the caller then falls back to the other side. INSTANT uses only the instant date,
     * and DURATION uses only start and end.
     */
    private String extractDate(ResultSet resultSet, String startDate, String endDate, String instantDate, String periodType) throws SQLException {
        Date sDate = resultSet.getDate(startDate);
        Date eDate = resultSet.getDate(endDate);
        Date iDate = resultSet.getDate(instantDate);

        String typeOfPeriod = resultSet.getString(periodType);

        if (StringUtils.isBlank(typeOfPeriod)) {
            return null;
        }

        final PeriodType periodType1 = PeriodType.forValue(typeOfPeriod);

        PeriodDates periodDates = null;
        if (periodType1.equals(PeriodType.INSTANT)) {
            periodDates = PeriodDates.buildInstant(iDate);
        } else if (periodType1.equals(PeriodType.DURATION)) {
            periodDates = PeriodDates.buildDuration(sDate, eDate);
        }

        String period = periodDates.formatDate();
        return period;
    }

    /**
     * Runs one to three queries for the period, and all of them feed the same row handler, so
     * every difference becomes an EventLog tied to the same report. The result depends only on the
     * period's start and end dates.
     */
    private void calculateDifferences(XbrlReport xbrlReport, XbrlPeriod xbrlPeriod, XbrlPackage xbrlPackage

    ) {
        // Called once per result row. The cancel check here lets a cancel stop a long query
        // mid-stream: the exception thrown by cancelCompareProcess leaves the handler, the query
        // and compare.
        RowCallbackHandler rowCallbackHandler = resultSet -> {

            if (isLastActionCanceled) {
                cancelCompareProcess();
            }

            // In the first UNION half, label and dimensions come from the comparison side; in the
            // second half they come from the original side. UNION takes column names from the
            // first SELECT, so CURRENTVAL and COMPAREVAL name the values of both halves.
            final String elementLabel = resultSet.getString("ELEMENTLABEL");
            final String dimensions = resultSet.getString("DIMENSIONS");
            final String currentVal = resultSet.getString("CURRENTVAL");
            final String compareVal = resultSet.getString("COMPAREVAL");

            EventLog eventLog = new EventLog();
            eventLog.setEventLogType(EventLog.EventLogType.COMPARE_XBRL);

            eventLog.setPeriod(PeriodDates.from(xbrlPeriod).formatDate());

            // The original side's unaliased period columns are tried first. For a fact found only
            // in the comparison data, original.PERIODTYPE is null, so extractDate returns null and
            // the COMPARE-prefixed aliases of the XBRLCONTEXTCOMP columns are used instead.
            String period = extractDate(resultSet, "STARTDATE", "ENDDATE", "INSTANTDATE", "PERIODTYPE");
            if (period == null) {
                period = extractDate(resultSet, "COMPARESTARTDATE", "COMPAREENDDATE", "COMPAREINSTANTDATE", "COMPAREPERIODTYPE");
            }

            eventLog.setPeriod(period);


            eventLog.setConcept(elementLabel);
            eventLog.setDimensions(dimensions);

            eventLog.setCurrentValue(currentVal);
            eventLog.setCompareValue(compareVal);

            // Each row is tied to the id of the report being compared, not to the compared file,
            // so results from every period collect under one report.
            eventLog.setXbrlReportId(xbrlReport.getId());

            // One EventLog is created per differing row, inside the query's row loop, so a long
            // result set writes many rows before the query returns.
            eventLogService.create(eventLog);
        };

        //Отличий в фактах и не заполнены в настоящем документе
        String query = "SELECT xvc.ELEMENTLABEL, xcc.DIMENSIONS, original.VALUE as \"CURRENTVAL\",  xvc.VALUE as \"COMPAREVAL\"  FROM XBRLVALUECOMP xvc\n" +
                "                INNER JOIN XBRLCONTEXTCOMP xcc on xvc.XBRLCONTEXTID=xcc.CONTEXTID and ((xcc.PERIODTYPE='INSTANT' and xcc.INSTANTDATE <= :endDateInstant and xcc.INSTANTDATE >= :startDateInstant) or (xcc.PERIODTYPE='DURATION' and xcc.STARTDATE >= :startDateDuration and xcc.ENDDATE <= :endDateDuration))\n" +
                "                LEFT JOIN\n" +
                "                  (SELECT xv.ELEMENTLABEL, xc.DIMENSIONSHASH, xv.VALUE, xc.DIMENSIONS\n" +
                "                    FROM XBRLVALUE xv\n" +
                "                    INNER JOIN XBRLCONTEXT xc on xc.CONTEXTID=xv.XBRLCONTEXTID and ((xc.PERIODTYPE='INSTANT' and xc.INSTANTDATE <= :endDateInstantPkg and xc.INSTANTDATE >= :startDateInstantPkg) or (xc.PERIODTYPE='DURATION' and xc.STARTDATE >= :startDateDurationPkg and xc.ENDDATE <= :endDateDurationPkg))) as original on original.ELEMENTLABEL = xvc.ELEMENTLABEL and original.DIMENSIONSHASH = xcc.DIMENSIONSHASH\n" +
                "                    where original.VALUE <> xvc.VALUE or (original.VALUE is null and xvc.VALUE is not null) or (original.VALUE is not null and xvc.VALUE is null)\n" +
                "                UNION\n" +
                "                SELECT original.ELEMENTLABEL, original.DIMENSIONS, original.VALUE,  xvc.VALUE  FROM XBRLVALUECOMP xvc\n" +
                "                INNER JOIN XBRLCONTEXTCOMP xcc on xvc.XBRLCONTEXTID=xcc.CONTEXTID and ((xcc.PERIODTYPE='INSTANT' and xcc.INSTANTDATE <= :endDateInstant and xcc.INSTANTDATE >= :startDateInstant) or (xcc.PERIODTYPE='DURATION' and xcc.STARTDATE >= :startDateDuration and xcc.ENDDATE <= :endDateDuration))\n" +
                "                RIGHT JOIN\n" +
                "                  (SELECT xv.ELEMENTLABEL, xc.DIMENSIONSHASH, xv.VALUE, xc.DIMENSIONS\n" +
                "                    FROM XBRLVALUE xv\n" +
                "                    INNER JOIN XBRLCONTEXT xc on xc.CONTEXTID=xv.XBRLCONTEXTID and ((xc.PERIODTYPE='INSTANT' and xc.INSTANTDATE <= :endDateInstantPkg and xc.INSTANTDATE >= :startDateInstantPkg) or (xc.PERIODTYPE='DURATION' and xc.STARTDATE >= :startDateDurationPkg and xc.ENDDATE <= :endDateDurationPkg))) as original on original.ELEMENTLABEL = xvc.ELEMENTLABEL and original.DIMENSIONSHASH = xcc.DIMENSIONSHASH\n" +
                "                    where original.VALUE <> xvc.VALUE or (original.VALUE is null and xvc.VALUE is not null) or (original.VALUE is not null and xvc.VALUE is null)\n";

        // Both halves return facts whose values differ, including when one side is null. The LEFT
        // half starts from XBRLVALUECOMP and the RIGHT half from XBRLVALUE. Facts match on element
        // label, dimensions hash, period type and instant date. UNION drops rows that both halves
        // produce. The WHERE limits rows to :INSTANT_DATE.
        String instantQuery = "SELECT xvc.ELEMENTLABEL, xcc.DIMENSIONS, original.VALUE as \"CURRENTVAL\",  xvc.VALUE as \"COMPAREVAL\", xcc.STARTDATE as \"COMPARESTARTDATE\", xcc.ENDDATE as \"COMPAREENDDATE\", xcc.INSTANTDATE as \"COMPAREINSTANTDATE\", xcc.PERIODTYPE as \"COMPAREPERIODTYPE\", original.STARTDATE, original.ENDDATE, original.INSTANTDATE, original.PERIODTYPE  FROM XBRLVALUECOMP xvc \n" +
                "                INNER JOIN XBRLCONTEXTCOMP xcc on xvc.XBRLCONTEXTID=xcc.CONTEXTID \n" +
                "                LEFT JOIN\n" +
                "                  (SELECT xv.ELEMENTLABEL, xc.DIMENSIONSHASH, xv.VALUE, xc.DIMENSIONS, xc.INSTANTDATE, xc.STARTDATE, xc.ENDDATE, xc.PERIODTYPE\n" +
                "                    FROM XBRLVALUE xv\n" +
                "                    INNER JOIN XBRLCONTEXT xc on xc.CONTEXTID=xv.XBRLCONTEXTID                   ) as original " +
                "on original.ELEMENTLABEL = xvc.ELEMENTLABEL and original.DIMENSIONSHASH = xcc.DIMENSIONSHASH and xcc.PERIODTYPE=original.PERIODTYPE and xcc.INSTANTDATE = original.INSTANTDATE\n" +
                "                WHERE xcc.PERIODTYPE=:INSTANT_PERIOD_TYPE and xcc.INSTANTDATE = :INSTANT_DATE and (original.VALUE <> xvc.VALUE or (original.VALUE is null and xvc.VALUE is not null) or (original.VALUE is not null and xvc.VALUE is null))\n" +
                "              UNION\n" +
                "                SELECT original.ELEMENTLABEL, original.DIMENSIONS, original.VALUE,  xvc.VALUE, xcc.STARTDATE as \"COMPARESTARTDATE\", xcc.ENDDATE as \"COMPAREENDDATE\", xcc.INSTANTDATE as \"COMPAREINSTANTDATE\", xcc.PERIODTYPE as \"COMPAREPERIODTYPE\", original.STARTDATE, original.ENDDATE, original.INSTANTDATE, original.PERIODTYPE FROM XBRLVALUECOMP xvc\n" +
                "                INNER JOIN XBRLCONTEXTCOMP xcc on xvc.XBRLCONTEXTID=xcc.CONTEXTID \n" +
                "                RIGHT JOIN\n" +
                "                  (SELECT xv.ELEMENTLABEL, xc.DIMENSIONSHASH, xv.VALUE, xc.DIMENSIONS, xc.INSTANTDATE, xc.STARTDATE, xc.ENDDATE, xc.PERIODTYPE\n" +
                "                    FROM XBRLVALUE xv\n" +
                "                    INNER JOIN XBRLCONTEXT xc on xc.CONTEXTID=xv.XBRLCONTEXTID                   ) as original on original.ELEMENTLABEL = xvc.ELEMENTLABEL and original.DIMENSIONSHASH = xcc.DIMENSIONSHASH  and xcc.PERIODTYPE=original.PERIODTYPE and xcc.INSTANTDATE = original.INSTANTDATE\n" +
                "              WHERE original.PERIODTYPE=:INSTANT_PERIOD_TYPE and original.INSTANTDATE = :INSTANT_DATE and (original.VALUE <> xvc.VALUE or (original.VALUE is null and xvc.VALUE is not null) or (original.VALUE is not null and xvc.VALUE is null))\n";

        // This mirrors instantQuery for duration contexts. Facts must match on both start and end
        // date, and rows are limited to exactly :START_DATE to :END_DATE.
        String durationQuery = "SELECT xvc.ELEMENTLABEL, xcc.DIMENSIONS, original.VALUE as \"CURRENTVAL\",  xvc.VALUE as \"COMPAREVAL\", xcc.STARTDATE as \"COMPARESTARTDATE\", xcc.ENDDATE as \"COMPAREENDDATE\", xcc.INSTANTDATE as \"COMPAREINSTANTDATE\", xcc.PERIODTYPE as \"COMPAREPERIODTYPE\", original.STARTDATE, original.ENDDATE, original.INSTANTDATE, original.PERIODTYPE  FROM XBRLVALUECOMP xvc \n" +
                "                INNER JOIN XBRLCONTEXTCOMP xcc on xvc.XBRLCONTEXTID=xcc.CONTEXTID \n" +
                "                LEFT JOIN\n" +
                "                  (SELECT xv.ELEMENTLABEL, xc.DIMENSIONSHASH, xv.VALUE, xc.DIMENSIONS, xc.INSTANTDATE, xc.STARTDATE, xc.ENDDATE, xc.PERIODTYPE\n" +
                "                    FROM XBRLVALUE xv\n" +
                "                    INNER JOIN XBRLCONTEXT xc on xc.CONTEXTID=xv.XBRLCONTEXTID                   ) as original on original.ELEMENTLABEL = xvc.ELEMENTLABEL and original.DIMENSIONSHASH = xcc.DIMENSIONSHASH and xcc.PERIODTYPE=original.PERIODTYPE and xcc.STARTDATE = original.STARTDATE and xcc.ENDDATE = original.ENDDATE\n" +
                "                WHERE xcc.PERIODTYPE=:DURATION_PERIOD_TYPE and xcc.STARTDATE = :START_DATE and xcc.ENDDATE = :END_DATE and (original.VALUE <> xvc.VALUE or (original.VALUE is null and xvc.VALUE is not null) or (original.VALUE is not null and xvc.VALUE is null))\n" +
                "                UNION\n" +
                "                SELECT original.ELEMENTLABEL, original.DIMENSIONS, original.VALUE,  xvc.VALUE, xcc.STARTDATE as \"COMPARESTARTDATE\", xcc.ENDDATE as \"COMPAREENDDATE\", xcc.INSTANTDATE as \"COMPAREINSTANTDATE\", xcc.PERIODTYPE as \"COMPAREPERIODTYPE\", original.STARTDATE, original.ENDDATE, original.INSTANTDATE, original.PERIODTYPE FROM XBRLVALUECOMP xvc\n" +
                "                INNER JOIN XBRLCONTEXTCOMP xcc on xvc.XBRLCONTEXTID=xcc.CONTEXTID \n" +
                "                RIGHT JOIN\n" +
                "                  (SELECT xv.ELEMENTLABEL, xc.DIMENSIONSHASH, xv.VALUE, xc.DIMENSIONS, xc.INSTANTDATE, xc.STARTDATE, xc.ENDDATE, xc.PERIODTYPE\n" +
                "                    FROM XBRLVALUE xv\n" +
                "                    INNER JOIN XBRLCONTEXT xc on xc.CONTEXTID=xv.XBRLCONTEXTID                   ) as original on original.ELEMENTLABEL = xvc.ELEMENTLABEL and original.DIMENSIONSHASH = xcc.DIMENSIONSHASH  and xcc.PERIODTYPE=original.PERIODTYPE and xcc.STARTDATE = original.STARTDATE and xcc.ENDDATE = original.ENDDATE\n" +
                "               WHERE original.PERIODTYPE=:DURATION_PERIOD_TYPE and original.STARTDATE = :START_DATE and original.ENDDATE = :END_DATE and (original.VALUE <> xvc.VALUE or (original.VALUE is null and xvc.VALUE is not null) or (original.VALUE is not null and xvc.VALUE is null))\n";


        // A raw map whose keys match the :NAME placeholders of instantQuery and durationQuery. It
        // is cleared between calls, so each query is bound only with the keys it uses.
        Map namedParameters = new HashMap();

        Date start = xbrlPeriod.getStart();
        Date end = xbrlPeriod.getEnd();

        // DateUtils.isSameDay compares only the calendar day, ignoring time, and throws
        // IllegalArgumentException if either date is null. A period whose start and end fall on
        // the same day is treated as one instant and gets a single query.
        if (DateUtils.isSameDay(start, end)) {
            namedParameters.put("INSTANT_PERIOD_TYPE", "INSTANT");
            namedParameters.put("INSTANT_DATE", start);
            jdbcTemplate.query(instantQuery, namedParameters, rowCallbackHandler);

            return;
        }

        // Otherwise three passes run: duration facts spanning exactly start to end, then instant
        // facts on the start date, then instant facts on the end date. For a period from a year's
        // first day to its last, that gives the year's duration facts plus the instant facts at
        // both ends. A fact that matches in more than one pass is logged once per pass.
        namedParameters.put("DURATION_PERIOD_TYPE", "DURATION");
        namedParameters.put("START_DATE", start);
        namedParameters.put("END_DATE", end);
        jdbcTemplate.query(durationQuery, namedParameters, rowCallbackHandler);

        // Cleared so the duration keys are not bound into the following instant query.
        namedParameters.clear();

        namedParameters.put("INSTANT_PERIOD_TYPE", "INSTANT");
        namedParameters.put("INSTANT_DATE", start);
        jdbcTemplate.query(instantQuery, namedParameters, rowCallbackHandler);

        namedParameters.clear();

        // Same query as the start-date pass, now bound to the end date.
        namedParameters.put("INSTANT_PERIOD_TYPE", "INSTANT");
        namedParameters.put("INSTANT_DATE", end);
        jdbcTemplate.query(instantQuery, namedParameters, rowCallbackHandler);

    }

    /**
     * Resets the flag before throwing, so the same request does not cancel a later run. It then
     * sends an empty NotificationEvent to the CANCEL STOMP destination and throws
     * ActionCancelledException. The method never returns normally, so the compare ends at
     * whichever checkpoint called it.
     */
    private void cancelCompareProcess() {
        log.debug("Compare processing cancelled by user");
        isLastActionCanceled = false;

        notificationEventService.sendStompMessage(NotificationEventServiceImpl.StompDestination.CANCEL, new NotificationEvent());

        throw new ActionCancelledException();
    }

    /**
     * Only raises the flag and returns at once, without waiting. The running compare stops at its
     * next checkpoint, which may be the next result row, the next period, or the check after the
     * loop.
     */
    public void cancelProcessing() {
        isLastActionCanceled = true;
    }
}
