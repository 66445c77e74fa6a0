package ru.ixravik.xbrl.core.model.pkg;

import com.fasterxml.jackson.annotation.JsonBackReference;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlTransient;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Отчётный период пакета из его реквизитов: даты начала и окончания, номер периода в году и
 * заголовок. Equality and printing leave out the package, which holds this period.
 */
@Data
@ToString(exclude = "xbrlPackage")
@EqualsAndHashCode(exclude = "xbrlPackage")
@Entity
@XmlAccessorType(XmlAccessType.FIELD)
public class ContextPeriod {

    @Id
    @GeneratedValue
    @XmlTransient
    private Long id;

    private String title;

    private Date startDate;

    private Date endDate;

    /**
     * Номер периода внутри года (квартал, месяц), для имени файла.
     */
    private int periodNumber;

    @OneToOne
    @JsonBackReference
    @JoinColumn(name = "package_id")
    @XmlTransient
    private XbrlPackage xbrlPackage;
}
