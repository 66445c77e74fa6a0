/*
 * Value key for caching contexts by report, period type, dates and dimension hash. Lombok's @Data
 * derives equals and hashCode from all five fields. Dates are stored as epoch milliseconds, so
 * keys built from Date or Long inputs compare equal.
 */
package ru.ixravik.xbrl.converter.service.import_export;

import java.util.Date;

import lombok.Data;
import ru.ixravik.xbrl.converter.model.xbrl_content.PeriodType;

@Data
public class ContextCacheKey {

    private Long xbrlReportId;
    private PeriodType periodType;
    private Long startDate;
    private Long endDate;
    private String dimensionHash;

    public ContextCacheKey(Long xbrlReportId, PeriodType periodType, Date startDate, Date endDate, String dimensionHash) {
        this.xbrlReportId = xbrlReportId;
        this.periodType = periodType;
        // Both dates are dereferenced here, so a null startDate or endDate throws
        // NullPointerException.
        this.startDate = startDate.getTime();
        this.endDate = endDate.getTime();
        this.dimensionHash = dimensionHash;
    }

    public ContextCacheKey(Long xbrlReportId, PeriodType periodType, Long startDate, Long endDate, String dimensionHash) {
        this.xbrlReportId = xbrlReportId;
        this.periodType = periodType;
        this.startDate = startDate;
        // endDate is kept only for DURATION. For example, an INSTANT key built with start 1000 and
        // any end equals one from the date-only constructor with start 1000.
        if (PeriodType.DURATION.equals(periodType)) {
            this.endDate = endDate;
        }
        this.dimensionHash = dimensionHash;
    }

    public ContextCacheKey(Long xbrlReportId, PeriodType periodType, Date startDate, String dimensionHash) {
        this.xbrlReportId = xbrlReportId;
        this.periodType = periodType;
        this.startDate = startDate.getTime();
        this.dimensionHash = dimensionHash;
    }
}
