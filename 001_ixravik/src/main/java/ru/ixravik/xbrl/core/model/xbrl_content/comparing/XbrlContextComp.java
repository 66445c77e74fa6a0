/*
 * Stores one context of the report that package data is compared against: its id, period type,
 * dates and dimensions. SQL elsewhere reads this table.
 */
package ru.ixravik.xbrl.core.model.xbrl_content.comparing;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.Lob;

import lombok.Data;

import ru.ixravik.xbrl.core.model.xbrl_content.PeriodType;

/**
 * Контекст отчёта, с которым сравниваются данные пакета (таблица XBRLCONTEXTCOMP, читается SQL в
 * XbrlComparingService).
 */
@Data
@Entity
public class XbrlContextComp {

    /**
     * The context id itself is the primary key, allowing up to 8092 characters.
     */
    @Id
    @Column(length = 8092)
    private String contextId;

    /**
     * Stored by constant name, so it reads back through valueOf rather than forValue.
     */
    @Enumerated(EnumType.STRING)
    private PeriodType periodType;
    /**
     * Which of the three dates are filled depends on periodType.
     */
    private Date instantDate;
    private Date startDate;
    private Date endDate;

    /**
     * Stored as a large object, so the dimension text has no length limit.
     */
    @Lob
    private String dimensions;
    private String dimensionsHash;
}
