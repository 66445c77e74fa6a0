/*
 * Holds one fact value of a table together with its context: role, row label, cross dimensions,
 * period, report and context id. Lombok @Data adds the accessors. Callers pick one of two
 * constructors depending on how much they know. getPeriodDates turns the stored period fields into
 * a PeriodDates according to periodType.
 */
package ru.ixravik.xbrl.converter.model.tableLinkBase;

import java.util.Date;

import lombok.Data;
import ru.ixravik.xbrl.converter.model.xbrl_content.PeriodType;
import ru.ixravik.xbrl.converter.service.import_export.PeriodDates;

@Data
//Записи о фактах - значении конкретной таблицы по сквозным параметрам
public class XbrlValueDTO {
    private String roleSystemId;            //идентификатор роли
    private String elementLabel;            //значение по оси строк
    private String dimensions;              //сквозные измерения, без указания оси X
    private PeriodType periodType;          //тип периода
    private Date instantDate;               //дата периода
    private Date startDate;                 //дата начала периода
    private Date endDate;                   //дата окончания периода
    private Long xbrlReportId;              //идентификатор xbrl-отчета
    private String xbrlContextId;           //идентификатор контекста
    private String value;                   //значение ячейки
    /**
     * Precision, decimals and unit are set only by the full constructor or by setters, and stay
     * null otherwise.
     */
    private Integer precision;
    private Integer decimals;
    private String xbrlUnit;

    /**
     * Shorter form: roleSystemId, precision, decimals and xbrlUnit are left null.
     */
    public XbrlValueDTO(String elementLabel, String dimensions,
                        PeriodType periodType,
                        Date instantDate, Date startDate, Date endDate,
                        Long xbrlReportId, String xbrlContextId,
                        String value) {
        this.elementLabel = elementLabel;
        this.dimensions = dimensions;
        this.periodType = periodType;
        this.instantDate = instantDate;
        this.startDate = startDate;
        this.endDate = endDate;
        this.xbrlReportId = xbrlReportId;
        this.xbrlContextId = xbrlContextId;
        this.value = value;
    }

    public XbrlValueDTO(String roleSystemId, String elementLabel,
                        String dimensions, PeriodType periodType,
                        Date instantDate, Date startDate, Date endDate,
                        Long xbrlReportId, String xbrlContextId,
                        String value, Integer precision, Integer decimals, String xbrlUnit) {
        this.roleSystemId = roleSystemId;
        this.elementLabel = elementLabel;
        this.dimensions = dimensions;
        this.periodType = periodType;
        this.instantDate = instantDate;
        this.startDate = startDate;
        this.endDate = endDate;
        this.xbrlReportId = xbrlReportId;
        this.xbrlContextId = xbrlContextId;
        this.value = value;
        this.precision = precision;
        this.decimals = decimals;
        this.xbrlUnit = xbrlUnit;
    }

    /**
     * Only the dates matching periodType are used. INSTANT passes instantDate alone, and DURATION
     * passes startDate and endDate, ignoring instantDate. Any other type throws
     * IllegalArgumentException, and a null periodType throws NullPointerException at the first
     * equals call.
     */
    public PeriodDates getPeriodDates() {
        if (periodType.equals(PeriodType.INSTANT)) {
            return PeriodDates.buildInstant(this.instantDate);
        }
        if (periodType.equals(PeriodType.DURATION)) {
            return PeriodDates.buildDuration(this.startDate, this.endDate);
        }
        throw new IllegalArgumentException("Unsupported periodType: " + periodType);
    }
}
