/*
 * Holds one XBRL reporting period, either a duration with start and end dates or an instant, and
 * converts it between strings, XbrlPeriod and the period aspect. Strings use yyyy-MM-dd, with two
 * dates joined by delimiter for durations; the constructor parses them and formatDate writes them
 * back. toInstant and moveInstantDateOneDayAgo change the object in place, while the static
 * builders create new ones. equals and hashCode compare dates by calendar day, whereas compareTo
 * orders by exact dates.
 */
package ru.ixravik.xbrl.core.service.import_export;

import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import ru.ixravik.xbrl.core.model.XbrlPeriod;
import ru.ixravik.xbrl.core.model.xbrl_content.PeriodType;
import ru.ixravik.xbrl.core.xbrl.import_export.edit.AspectData;
import ru.ixravik.xbrl.core.xbrl.import_export.enums.AspectType;

/**
 * Lombok supplies accessors, toString and a no-argument constructor that leaves every field null;
 * equals, hashCode and compareTo are written by hand below.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
public class PeriodDates implements Comparable<PeriodDates>{
    /**
     * Public and not final; the fixed offsets 13 and 23 in the string constructor assume exactly
     * this three-character value.
     */
    public static String delimiter = " - ";
    private static DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd");
    private Date startDate;
    private Date endDate;
    private Date instantDate;
    private PeriodType periodType;

    /**
     * Recognises three shapes in order, and a null, blank or unmatched string leaves every field,
     * periodType included, null. The duration pattern is tested first because the third pattern
     * would also match it.
     */
    public PeriodDates(String dateString) {
        if (StringUtils.isNotBlank(dateString)) {
            if (dateString.matches("^\\d{4}-\\d{2}-\\d{2}" + delimiter + "\\d{4}-\\d{2}-\\d{2}$")) {
                // Characters 0 to 9 hold the first date, 10 to 12 the delimiter and 13 to 22 the
                // second, hence substring(13, 23).
                String startDateString = dateString.substring(0, 10);
                startDate = parseDate(startDateString);
                String endDateString = dateString.substring(13, 23);
                endDate = parseDate(endDateString);
                periodType = PeriodType.DURATION;
            } else if (dateString.matches("^\\d{4}-\\d{2}-\\d{2}" + delimiter + "\\d{4}-\\d{2}-\\d{2}-instant")) {
                String endDateString = dateString.substring(13, 23);
                instantDate = parseDate(endDateString);
                periodType = PeriodType.INSTANT;
            } else if (dateString.matches("^\\d{4}-\\d{2}-\\d{2}.*")) {
                instantDate = parseDate(dateString.substring(0, 10));
                periodType = PeriodType.INSTANT;
            } else {
                int i=1;
            }
        }
    }

    /**
     * Any periodType other than INSTANT, null included, takes the duration branch.
     */
    public String formatDate() {
        if (periodType == PeriodType.INSTANT) {
            DateTime instant = new DateTime(instantDate);
            return formatter.print(instant);
        } else {
            DateTime start = new DateTime(startDate);
            DateTime end = new DateTime(endDate);
            return formatter.print(start) + PeriodDates.delimiter + formatter.print(end);
        }
    }

    public static String formatDate(Date date) {
        DateTime dateTime = new DateTime(date);
        return formatter.print(dateTime);
    }

    /**
     * The regex checks only digit shape, so a value such as 13 in the month position still reaches
     * here and Joda throws IllegalArgumentException. The result is midnight in the default time
     * zone.
     */
    public Date parseDate(String dateString) {
        DateTime dt = formatter.parseDateTime(dateString);
        return dt.toDate();
    }

    public static PeriodDates buildInstant(Date instantDate) {
        PeriodDates periodDates = new PeriodDates();
        periodDates.setInstantDate(instantDate);
        periodDates.setPeriodType(PeriodType.INSTANT);
        return periodDates;
    }

    public static PeriodDates buildDuration(Date startDate, Date endDate) {
        PeriodDates periodDates = new PeriodDates();
        periodDates.setStartDate(startDate);
        periodDates.setEndDate(endDate);
        periodDates.setPeriodType(PeriodType.DURATION);
        return periodDates;
    }

    /**
     * Both dates give a duration, and a null end makes the start the instant. A null start with a
     * set end throws IllegalStateException.
     */
    public static PeriodDates from(XbrlPeriod xbrlPeriod) {
        PeriodDates periodDates = new PeriodDates();
        if (xbrlPeriod.getStart() != null && xbrlPeriod.getEnd() != null) {
            periodDates.startDate = xbrlPeriod.getStart();
            periodDates.endDate = xbrlPeriod.getEnd();
            periodDates.periodType = PeriodType.DURATION;
        } else if (xbrlPeriod.getEnd() == null) {
            periodDates.instantDate = xbrlPeriod.getStart();
            periodDates.periodType = PeriodType.INSTANT;
        } else {
            throw new IllegalStateException();
        }
        return periodDates;
    }

    /**
     * Mutates and returns this: a duration collapses to an instant at its end date, and an instant
     * is returned unchanged.
     */
    public PeriodDates toInstant() {
        if (this.periodType == PeriodType.DURATION) {
            this.periodType = PeriodType.INSTANT;
            this.instantDate = this.endDate;
            this.endDate = null;
            this.startDate = null;
        }
        return this;
    }

    /**
     * The aspect value is the formatDate string, which the string constructor parses back into the
     * same period type.
     */
    public AspectData buildAspectData() {
        AspectData aspectData = new AspectData();
        aspectData.setAspect("period");
        aspectData.setType(AspectType.PERIOD);
        aspectData.setAspectValue(formatDate());
        return aspectData;
    }

    /**
     * Returns true only when period equals defaultPeriod and another key in periods shares its end
     * date, the part after the delimiter. Example: default A - B with a key C - B gives true; with
     * only A - B it gives false. defaultPeriod and every key must contain the delimiter, or index
     * 1 is missing.
     */
    public static boolean skipDefaultPeriod(List<Pair<String, String>> periods, String defaultPeriod, String period) {
        if (defaultPeriod != null && defaultPeriod.equals(period)) {
            String[] splitDefaultPeriod = defaultPeriod.split(delimiter);
            for (Pair<String, String> stringStringPair : periods) {
                String[] split = stringStringPair.getKey().split(delimiter);
                if (!stringStringPair.getKey().equals(defaultPeriod) && splitDefaultPeriod[1].equals(split[1])) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Replaces instantDate with a new Date one day earlier; commons-lang rejects a null date with
     * IllegalArgumentException.
     */
    public void moveInstantDateOneDayAgo() {
        this.instantDate = DateUtils.addDays(this.instantDate, -1);
    }

    /**
     * Orders by periodType in enum declaration order, then by instant, start and end with nulls
     * first. Dates compare to the millisecond, unlike equals, which compares by day.
     */
    @Override
    public int compareTo(PeriodDates other) {
        // instant periods have no start/end dates and durations have no instant date
        Comparator<PeriodDates> comparator = Comparator.comparing(PeriodDates::getPeriodType)
                                                    .thenComparing(Comparator.comparing(PeriodDates::getInstantDate, Comparator.nullsFirst(Comparator.<Date>naturalOrder())))
                                                    .thenComparing(Comparator.comparing(PeriodDates::getStartDate, Comparator.nullsFirst(Comparator.<Date>naturalOrder())))
                                                    .thenComparing(Comparator.comparing(PeriodDates::getEndDate, Comparator.nullsFirst(Comparator.<Date>naturalOrder())));
        return comparator.compare(this, other);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PeriodDates)) return false;
        PeriodDates that = (PeriodDates) o;
        // Each date pair must be both null or both set and on the same calendar day in the default
        // time zone; only then does periodType decide.
        if (((this.startDate != null && that.startDate == null) || (this.startDate == null && that.startDate != null)) ||
                (this.startDate != null && !DateUtils.isSameDay(this.startDate, that.startDate))) {
            return false;
        }
        if (((this.endDate != null && that.endDate == null) || (this.endDate == null && that.endDate != null)) ||
                (this.endDate != null && !DateUtils.isSameDay(this.endDate, that.endDate))) {
            return false;
        }
        if (((this.instantDate != null && that.instantDate == null) || (this.instantDate == null && that.instantDate != null))||
                (this.instantDate != null && !DateUtils.isSameDay(this.instantDate, that.instantDate))) {
            return false;
        }
        return periodType == that.periodType;
    }

    @Override
    public int hashCode() {
        // Dates are truncated to the day, so objects that are equal by calendar day produce the
        // same hash.
        int result = startDate != null ? DateUtils.truncate(startDate, Calendar.DATE).hashCode() : 0;
        result = 31 * result + (endDate != null ? DateUtils.truncate(endDate, Calendar.DATE).hashCode() : 0);
        result = 31 * result + (instantDate != null ? DateUtils.truncate(instantDate, Calendar.DATE).hashCode() : 0);
        result = 31 * result + (periodType != null ? periodType.hashCode() : 0);
        return result;
    }
}
