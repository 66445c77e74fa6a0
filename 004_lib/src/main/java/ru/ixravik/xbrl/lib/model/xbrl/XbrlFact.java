package ru.ixravik.xbrl.lib.model.xbrl;

import lombok.Getter;
import lombok.Setter;
import ru.ixravik.xbrl.lib.model.xsd.PeriodXpath;

/**
 * Факт отчета: значение показателя со ссылками на контекст и единицу измерения
 */
@Getter
@Setter
public class XbrlFact {
    private String name;
    private String contextId;
    private String unitId;
    private String value;
    private Integer decimals;
    /**
     * Признак того, что факт записан в документ
     */
    private boolean built = false;
    private XbrlContext context;
    /**
     * Формула периода из xsd схемы
     */
    private PeriodXpath period;
}
