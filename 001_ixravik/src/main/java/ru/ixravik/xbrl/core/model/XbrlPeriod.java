package ru.ixravik.xbrl.core.model;

import com.fasterxml.jackson.annotation.JsonBackReference;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.ForeignKey;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlTransient;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

import ru.ixravik.xbrl.core.model.pkg.XbrlPackage;
import ru.ixravik.xbrl.core.model.xbrl_content.PeriodType;
import ru.ixravik.xbrl.core.service.import_export.PeriodDates;

/**
 * Рабочий период пакета. A duration has start and end; an instant is stored with its date in start
 * and a null end. Equality, hashing and printing leave out the package and the role links, which
 * point back here.
 */
@Data
@NoArgsConstructor
@EqualsAndHashCode(exclude = {"xbrlPackage", "periodList"})
@ToString(exclude = {"xbrlPackage", "periodList"})
@Entity
@XmlAccessorType(XmlAccessType.FIELD)
@JsonIgnoreProperties({"hibernateLazyInitializer", "handler"})
public class XbrlPeriod {

    @Id
    @GeneratedValue
    @XmlTransient
    private Long id;

    private String title;

    private Date start;

    private Date end;

    @Enumerated(EnumType.STRING)
    private PeriodType type;

    /**
     * Путь к файлу отчёта за этот период, с которым сравниваются данные.
     */
    private String filePath;

    /**
     * Основной (отчётный) период пакета.
     */
    private Boolean isDefaultPeriod = false;

    /**
     * Период, добавленный пользователем или при загрузке; периоды из реквизитов пакета не
     * редактируются.
     */
    private Boolean isEditablePeriod = true;

    /**
     * Активность периода для роли; not stored, the services fill it per role.
     */
    @Transient
    @XmlTransient
    private Boolean active;

    @JsonBackReference
    @ManyToOne
    @JoinColumn(foreignKey = @ForeignKey(name = "FK_XBRL_PERIOD_PACKAGE"))
    @XmlTransient
    private XbrlPackage xbrlPackage;

    // Links to the roles this period is switched off for.
    @JsonIgnore
    @XmlTransient
    @OneToMany(fetch = FetchType.LAZY, mappedBy = "xbrlPeriod")
    private List<XbrlRolePeriod> periodList = new ArrayList<>();

    public XbrlPeriod(Date start, Date end, String title) {
        this.start = start;
        this.end = end;
        this.title = title;
        this.type = PeriodType.DURATION;
    }

    public XbrlPeriod(XbrlPackage xbrlPackage, PeriodDates periodDates) {
        this.xbrlPackage = xbrlPackage;
        this.type = periodDates.getPeriodType();
        if (periodDates.getPeriodType() == PeriodType.INSTANT) {
            this.start = periodDates.getInstantDate();
        } else {
            this.start = periodDates.getStartDate();
            this.end = periodDates.getEndDate();
        }
        this.title = periodDates.formatDate();
    }

    public PeriodDates toPeriodDates() {
        return PeriodDates.from(this);
    }

    /**
     * The instant at the end of the period (for an instant period, the period itself).
     */
    public PeriodDates getAdditionalInstant() {
        return toPeriodDates().toInstant();
    }
}
