/*
 * Compares the current report's facts with each earlier-period instance listed in its package and
 * stores every difference as a COMPARE_XBRL event log. compare takes each period that has a file
 * path, hands the file to ComparingModelProcessor, then runs calculateDifferences. That method
 * queries XBRLVALUE/XBRLCONTEXT against their COMP counterparts and writes one EventLog per
 * differing row. A volatile flag set by cancelProcessing from another thread is polled between
 * steps and on every result row. When it is seen, cancelCompareProcess clears the flag, sends a
 * STOMP cancel notice and aborts with ActionCancelledException.
 */
package ru.ixravik.xbrl.converter.service;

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

import ru.ixravik.xbrl.converter.exception.ActionCancelledException;
import ru.ixravik.xbrl.converter.exception.IncompatibleSchemaRefException;
import ru.ixravik.xbrl.converter.exception.NotFoundException;
import ru.ixravik.xbrl.converter.model.XbrlPeriod;
import ru.ixravik.xbrl.converter.model.XbrlReport;
import ru.ixravik.xbrl.converter.model.event.NotificationEvent;
import ru.ixravik.xbrl.converter.model.log.EventLog;
import ru.ixravik.xbrl.converter.model.pkg.XbrlPackage;
import ru.ixravik.xbrl.converter.model.xbrl_content.PeriodType;
import ru.ixravik.xbrl.converter.service.comparing.ComparingModelProcessor;
import ru.ixravik.xbrl.converter.service.event.NotificationEventService;
import ru.ixravik.xbrl.converter.service.event.NotificationEventServiceImpl;
import ru.ixravik.xbrl.converter.service.import_export.PeriodDates;
import ru.ixravik.xbrl.converter.service.internal.XbrlReportCrudService;
import ru.ixravik.xbrl.converter.service.log.EventLogService;

@Service
public class XbrlComparingService {

    private static final Logger log = LoggerFactory.getLogger(XbrlComparingService.class);

    @Autowired
    private XbrlReportCrudService xbrlReportCrudService;

    @Autowired
    private EventLogService eventLogService;

    @Autowired
    private NamedParameterJdbcTemplate jdbcTemplate;

    @Autowired
    private ComparingModelProcessor comparingModelProcessor;

    @Autowired
    private XbrlPackageService xbrlPackageService;

    @Autowired
    private NotificationEventService notificationEventService;

    /**
     * One field on the service bean, shared by every caller. cancelProcessing sets it, the running
     * comparison reads it, and it is reset at the start of compare and whenever a cancellation is
     * acted on. volatile makes a write from the cancelling thread visible to the comparing thread
     * without locking.
     */
    private volatile boolean isLastActionCanceled = false;

    /**
     * Differences are written through eventLogService rather than returned; a normal return always
     * gives an empty list. ActionCancelledException is thrown from a RowCallbackHandler lambda,
     * which may only throw SQLException, so it is unchecked and, under Spring's default rules,
     * rolls back this transaction.
     */
    @Transactional(value = "cacheTransactionManager")
    public List<EventLog> compare(Long xbrlReportId) throws NotFoundException, IncompatibleSchemaRefException {
        // Discards any cancel request made before this call, so only a request made during this
        // run stops it.
        isLastActionCanceled = false;
        if (isLastActionCanceled()) {
            cancelCompareProcess();
        }
        // Runs before any EventLog of this run is created.
        eventLogService.clearXlsxCompare();
        if (isLastActionCanceled()) {
            cancelCompareProcess();
        }


        XbrlReport xbrlReport = xbrlReportCrudService.find(xbrlReportId);
        // The package of this report supplies the periods to compare with.
        List<XbrlPeriod> xbrlPackagePeriodList = xbrlReport.getXbrlPackage().getXbrlPackagePeriodList();

        if (isLastActionCanceled()) {
            cancelCompareProcess();
        }


        ArrayList<XbrlPeriod> xbrlPeriodFilteredList = new ArrayList<>();
        // Keeps only non-null periods that name an instance file. Blank paths are dropped here, so
        // the main loop sees only usable entries.
        for (XbrlPeriod xbrlPeriod : xbrlPackagePeriodList) {
            if (xbrlPeriod == null || StringUtils.isBlank(xbrlPeriod.getFilePath())) {
                continue;
            }
            String currentXbrlReportPath = null;
            String filePath = xbrlPeriod.getFilePath();
            if (!StringUtils.isBlank(currentXbrlReportPath) && !StringUtils.equals(currentXbrlReportPath, filePath)) {
                throw new RuntimeException("Одновременное сравнение прошлых периодов с указанием нескольких отчетов в данный момент не поддерживается.");
            }
            xbrlPeriodFilteredList.add(xbrlPeriod);
        }

        XbrlPackage xbrlPackage = xbrlPackageService.findLastPackage();

        // Each period's file goes to fillComparingModel before calculateDifferences queries the
        // COMP tables for that period, so the two calls stay in this order and run once per
        // period.
        for (XbrlPeriod xbrlPeriod : xbrlPeriodFilteredList) {
            if (isLastActionCanceled()) {
                cancelCompareProcess();
            }
            String otherXbrlInstance = xbrlPeriod.getFilePath();
            if (StringUtils.isEmpty(otherXbrlInstance)) {
                continue;
            }
            comparingModelProcessor.fillComparingModel(xbrlReport.getXbrlPackage(), otherXbrlInstance);

            calculateDifferences(xbrlReport, xbrlPeriod, xbrlPackage);

        }

        if (isLastActionCanceled()) {
            cancelCompareProcess();
        }


        return new ArrayList<>();
    }

    /**
     * Builds the period text of one result row from a chosen set of date columns. A blank type
     * gives null, INSTANT uses the instant date, DURATION uses the start and end dates, and any
     * other type also gives null. Columns are read by label, so the caller picks the current side
     * (STARTDATE and the rest) or the comparison side (COMPARE columns).
     */
    private String extractDate(ResultSet resultSet, String startDateField, String endDateField,
                               String instantDateField, String periodTypeField) throws SQLException {
        java.util.Date startDate = resultSet.getDate(startDateField);
        java.util.Date endDate = resultSet.getDate(endDateField);
        java.util.Date instantDate = resultSet.getDate(instantDateField);
        String periodTypeStr = resultSet.getString(periodTypeField);
        // On an outer-join row with no match on this side, all these columns are null, so this
        // check is what sends the caller to the other side's columns.
        if (StringUtils.isBlank(periodTypeStr)) {
            return null;
        }
        PeriodType periodType = PeriodType.forValue(periodTypeStr);
        PeriodDates periodDates = null;
        if (periodType.equals(PeriodType.INSTANT)) {
            periodDates = PeriodDates.buildInstant(instantDate);
        } else if (periodType.equals(PeriodType.DURATION)) {
            periodDates = PeriodDates.buildDuration(startDate, endDate);
        }
        if (periodDates != null) {
            String period = periodDates.formatDate();
            return period;
        }
        return null;
    }

    private void calculateDifferences(XbrlReport xbrlReport, XbrlPeriod xbrlPeriod, XbrlPackage xbrlPackage) {

        // Runs once per result row of whichever query is executing. Checking the flag here lets a
        // cancellation stop the comparison partway through a large result set; the runtime
        // exception propagates out of jdbcTemplate.query.
        RowCallbackHandler rowCallbackHandler = resultSet -> {
            if (isLastActionCanceled()) {
                cancelCompareProcess();
            }
            String elementLabel = resultSet.getString("ELEMENTLABEL");
            String dimensions = resultSet.getString("DIMENSIONS");
            String currentVal = resultSet.getString("CURRENTVAL");
            String compareVal = resultSet.getString("COMPAREVAL");

            EventLog eventLog = new EventLog();
            eventLog.setEventLogType(EventLog.EventLogType.COMPARE_XBRL);
            eventLog.setPeriod(PeriodDates.from(xbrlPeriod).formatDate());
            // Prefers the period of the current report's fact. When a row comes only from the
            // comparison side, those columns are null and the comparison context's columns are
            // used instead. The second UNION branch takes its column names from the first branch's
            // aliases, so the same labels work for both.
            String period = extractDate(resultSet, "STARTDATE", "ENDDATE", "INSTANTDATE", "PERIODTYPE");
            if (period == null) {
                period = extractDate(resultSet, "COMPARESTARTDATE", "COMPAREENDDATE", "COMPAREINSTANTDATE", "COMPAREPERIODTYPE");
            }
            eventLog.setPeriod(period);
            eventLog.setConcept(elementLabel);
            eventLog.setDimensions(dimensions);
            eventLog.setCurrentValue(currentVal);
            eventLog.setCompareValue(compareVal);
            eventLog.setXbrlReportId(xbrlReport.getId());
            // Each difference becomes its own persisted log row; nothing is collected in memory.
            eventLogService.create(eventLog);
        };

        String query1 = "SELECT xvc.ELEMENTLABEL, xcc.DIMENSIONS, original.VALUE as \"CURRENTVAL\",  xvc.VALUE as \"COMPAREVAL\"  FROM XBRLVALUECOMP xvc\n" +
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

        // Finds facts at one instant that differ between the comparison tables
        // (XBRLVALUECOMP/XBRLCONTEXTCOMP) and the current ones (XBRLVALUE/XBRLCONTEXT). Facts are
        // matched on element label, dimensions hash, period type and instant date. The LEFT JOIN
        // branch lists comparison facts with a different or missing current value; the RIGHT JOIN
        // branch lists current facts with a different or missing comparison value. UNION merges
        // them and drops rows both branches return. Nulls are tested explicitly because <> with a
        // null is unknown and would filter the row out.
        String instantQuery = "SELECT xvc.ELEMENTLABEL, xcc.DIMENSIONS, original.VALUE1 as \"CURRENTVAL\",  xvc.VALUE1 as \"COMPAREVAL\", xcc.STARTDATE as \"COMPARESTARTDATE\", xcc.ENDDATE as \"COMPAREENDDATE\", xcc.INSTANTDATE as \"COMPAREINSTANTDATE\", xcc.PERIODTYPE as \"COMPAREPERIODTYPE\", original.STARTDATE, original.ENDDATE, original.INSTANTDATE, original.PERIODTYPE  FROM XBRLVALUECOMP xvc \n" +
            "                INNER JOIN XBRLCONTEXTCOMP xcc on xvc.XBRLCONTEXTID=xcc.CONTEXTID \n" +
            "                LEFT JOIN\n" +
            "                  (SELECT xv.ELEMENTLABEL, xc.DIMENSIONSHASH, xv.VALUE1, xc.DIMENSIONS, xc.INSTANTDATE, xc.STARTDATE, xc.ENDDATE, xc.PERIODTYPE\n" +
            "                    FROM XBRLVALUE xv\n" +
            "                    INNER JOIN XBRLCONTEXT xc on xc.CONTEXTID=xv.XBRLCONTEXTID                   ) as original on original.ELEMENTLABEL = xvc.ELEMENTLABEL and original.DIMENSIONSHASH = xcc.DIMENSIONSHASH and xcc.PERIODTYPE=original.PERIODTYPE and xcc.INSTANTDATE = original.INSTANTDATE\n" +
            "                WHERE xcc.PERIODTYPE=:INSTANT_PERIOD_TYPE and xcc.INSTANTDATE = :INSTANT_DATE and (original.VALUE1 <> xvc.VALUE1 or (original.VALUE1 is null and xvc.VALUE1 is not null) or (original.VALUE1 is not null and xvc.VALUE1 is null))\n" +
            "              UNION\n" +
            "                SELECT original.ELEMENTLABEL, original.DIMENSIONS, original.VALUE1,  xvc.VALUE1, xcc.STARTDATE as \"COMPARESTARTDATE\", xcc.ENDDATE as \"COMPAREENDDATE\", xcc.INSTANTDATE as \"COMPAREINSTANTDATE\", xcc.PERIODTYPE as \"COMPAREPERIODTYPE\", original.STARTDATE, original.ENDDATE, original.INSTANTDATE, original.PERIODTYPE FROM XBRLVALUECOMP xvc\n" +
            "                INNER JOIN XBRLCONTEXTCOMP xcc on xvc.XBRLCONTEXTID=xcc.CONTEXTID \n" +
            "                RIGHT JOIN\n" +
            "                  (SELECT xv.ELEMENTLABEL, xc.DIMENSIONSHASH, xv.VALUE1, xc.DIMENSIONS, xc.INSTANTDATE, xc.STARTDATE, xc.ENDDATE, xc.PERIODTYPE\n" +
            "                    FROM XBRLVALUE xv\n" +
            "                    INNER JOIN XBRLCONTEXT xc on xc.CONTEXTID=xv.XBRLCONTEXTID                   ) as original on original.ELEMENTLABEL = xvc.ELEMENTLABEL and original.DIMENSIONSHASH = xcc.DIMENSIONSHASH  and xcc.PERIODTYPE=original.PERIODTYPE and xcc.INSTANTDATE = original.INSTANTDATE\n" +
            "              WHERE original.PERIODTYPE=:INSTANT_PERIOD_TYPE and original.INSTANTDATE = :INSTANT_DATE and (original.VALUE1 <> xvc.VALUE1 or (original.VALUE1 is null and xvc.VALUE1 is not null) or (original.VALUE1 is not null and xvc.VALUE1 is null))\n";

        // Same shape as instantQuery, but facts match on start and end date. Only DURATION
        // contexts with exactly the requested start and end take part, so a fact over a shorter or
        // longer span is not compared.
        String durationQuery = "SELECT xvc.ELEMENTLABEL, xcc.DIMENSIONS, original.VALUE1 as \"CURRENTVAL\",  xvc.VALUE1 as \"COMPAREVAL\", xcc.STARTDATE as \"COMPARESTARTDATE\", xcc.ENDDATE as \"COMPAREENDDATE\", xcc.INSTANTDATE as \"COMPAREINSTANTDATE\", xcc.PERIODTYPE as \"COMPAREPERIODTYPE\", original.STARTDATE, original.ENDDATE, original.INSTANTDATE, original.PERIODTYPE  FROM XBRLVALUECOMP xvc \n" +
            "                INNER JOIN XBRLCONTEXTCOMP xcc on xvc.XBRLCONTEXTID=xcc.CONTEXTID \n" +
            "                LEFT JOIN\n" +
            "                  (SELECT xv.ELEMENTLABEL, xc.DIMENSIONSHASH, xv.VALUE1, xc.DIMENSIONS, xc.INSTANTDATE, xc.STARTDATE, xc.ENDDATE, xc.PERIODTYPE\n" +
            "                    FROM XBRLVALUE xv\n" +
            "                    INNER JOIN XBRLCONTEXT xc on xc.CONTEXTID=xv.XBRLCONTEXTID                   ) as original on original.ELEMENTLABEL = xvc.ELEMENTLABEL and original.DIMENSIONSHASH = xcc.DIMENSIONSHASH and xcc.PERIODTYPE=original.PERIODTYPE and xcc.STARTDATE = original.STARTDATE and xcc.ENDDATE = original.ENDDATE\n" +
            "                WHERE xcc.PERIODTYPE=:DURATION_PERIOD_TYPE and xcc.STARTDATE = :START_DATE and xcc.ENDDATE = :END_DATE and (original.VALUE1 <> xvc.VALUE1 or (original.VALUE1 is null and xvc.VALUE1 is not null) or (original.VALUE1 is not null and xvc.VALUE1 is null))\n" +
            "                UNION\n" +
            "                SELECT original.ELEMENTLABEL, original.DIMENSIONS, original.VALUE1,  xvc.VALUE1, xcc.STARTDATE as \"COMPARESTARTDATE\", xcc.ENDDATE as \"COMPAREENDDATE\", xcc.INSTANTDATE as \"COMPAREINSTANTDATE\", xcc.PERIODTYPE as \"COMPAREPERIODTYPE\", original.STARTDATE, original.ENDDATE, original.INSTANTDATE, original.PERIODTYPE FROM XBRLVALUECOMP xvc\n" +
            "                INNER JOIN XBRLCONTEXTCOMP xcc on xvc.XBRLCONTEXTID=xcc.CONTEXTID \n" +
            "                RIGHT JOIN\n" +
            "                  (SELECT xv.ELEMENTLABEL, xc.DIMENSIONSHASH, xv.VALUE1, xc.DIMENSIONS, xc.INSTANTDATE, xc.STARTDATE, xc.ENDDATE, xc.PERIODTYPE\n" +
            "                    FROM XBRLVALUE xv\n" +
            "                    INNER JOIN XBRLCONTEXT xc on xc.CONTEXTID=xv.XBRLCONTEXTID                   ) as original on original.ELEMENTLABEL = xvc.ELEMENTLABEL and original.DIMENSIONSHASH = xcc.DIMENSIONSHASH  and xcc.PERIODTYPE=original.PERIODTYPE and xcc.STARTDATE = original.STARTDATE and xcc.ENDDATE = original.ENDDATE\n" +
            "               WHERE original.PERIODTYPE=:DURATION_PERIOD_TYPE and original.STARTDATE = :START_DATE and original.ENDDATE = :END_DATE and (original.VALUE1 <> xvc.VALUE1 or (original.VALUE1 is null and xvc.VALUE1 is not null) or (original.VALUE1 is not null and xvc.VALUE1 is null))\n";



        Map namedParameters = new HashMap();
        java.util.Date start = xbrlPeriod.getStart();
        java.util.Date end = xbrlPeriod.getEnd();
        // DateUtils.isSameDay ignores the time of day and throws IllegalArgumentException when
        // either date is null.
        if (DateUtils.isSameDay(start, end)) {
            // Если начальная и конечная дата совпадают,
            // выполняется сравнение только по одному instant-периоду
            namedParameters.put("INSTANT_PERIOD_TYPE", "INSTANT");
            namedParameters.put("INSTANT_DATE", start);
            jdbcTemplate.query(instantQuery, namedParameters, rowCallbackHandler);
        } else {
            // Если начальная и конечная дата различаются, выполняется сравнение
            // по duration-периоду и по instant-периодам на начальную и конечную даты
            namedParameters.put("DURATION_PERIOD_TYPE", "DURATION");
            namedParameters.put("START_DATE", start);
            namedParameters.put("END_DATE", end);
            // For a period from S to E this branch runs three queries in turn: the duration S to
            // E, the instant S and the instant E. Each differing row of each query is logged
            // separately.
            jdbcTemplate.query(durationQuery, namedParameters, rowCallbackHandler);

            // Each query gets a parameter map holding only its own keys.
            namedParameters.clear();
            namedParameters.put("INSTANT_PERIOD_TYPE", "INSTANT");
            namedParameters.put("INSTANT_DATE", start);
            jdbcTemplate.query(instantQuery, namedParameters, rowCallbackHandler);

            namedParameters.clear();
            namedParameters.put("INSTANT_PERIOD_TYPE", "INSTANT");
            namedParameters.put("INSTANT_DATE", end);
            jdbcTemplate.query(instantQuery, namedParameters, rowCallbackHandler);
        }

    }

    /**
     * Resets the flag before throwing, so later checks and the next call see no stale request. It
     * then notifies clients on the STOMP CANCEL destination and unwinds the whole comparison by
     * exception; it never returns normally.
     */
    private void cancelCompareProcess() {
        log.debug("Compare processing cancelled by user");
        isLastActionCanceled = false;
        notificationEventService.sendStompMessage(NotificationEventServiceImpl.StompDestination.CANCEL, new NotificationEvent());
        throw new ActionCancelledException();
    }

    public boolean isLastActionCanceled() {
        return isLastActionCanceled;
    }

    /**
     * Only raises the flag; the running comparison stops at its next check, which is either the
     * next result row or the next stage of compare. Calling it while no comparison runs has no
     * lasting effect, because compare clears the flag when it starts.
     */
    public void cancelProcessing() {
        this.isLastActionCanceled = true;
    }
}
