/*
 * Key for caching context lookups. Lombok's @Data equality covers the report id, the period type,
 * both dates as epoch milliseconds and the dimension hash, so equal values give equal keys.
 */
package ru.ixravik.xbrl.core.service.import_export;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.ToString;
import ru.ixravik.xbrl.core.model.xbrl_content.PeriodType;

@Data
@AllArgsConstructor
@ToString
public class ContextCacheKey {
    private Long xbrlReportId;
    private PeriodType periodType;
    private Long startDate;
    private Long endDate;
    private String dimensionHash;

    public ContextCacheKey(Long xbrlReportId, PeriodType periodType, Date startDate, Date endDate, String dimensionHash){
        this.xbrlReportId = xbrlReportId;
        this.periodType = periodType;
        this.startDate = startDate.getTime();
        this.endDate = endDate.getTime();
        this.dimensionHash = dimensionHash;
    }

    /**
     * For single-date periods: endDate stays null, so this key never equals one built with an end
     * date.
     */
    public ContextCacheKey(Long xbrlReportId, PeriodType periodType, Date startDate, String dimensionHash){
        this.xbrlReportId = xbrlReportId;
        this.periodType = periodType;
        this.startDate = startDate.getTime();
        this.dimensionHash = dimensionHash;
    }

}
