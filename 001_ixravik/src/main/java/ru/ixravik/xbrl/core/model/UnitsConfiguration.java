/*
 * Persisted entity with per-report currency, precision and decimals settings for currency, share,
 * integer and decimal values. It also holds a report role system id. It links one-to-one and
 * lazily to its report, and JSON skips the report and proxy fields.
 */
package ru.ixravik.xbrl.core.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.ForeignKey;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlTransient;

import lombok.Getter;
import lombok.Setter;

@XmlAccessorType(XmlAccessType.FIELD)
@Entity
@JsonIgnoreProperties({"hibernateLazyInitializer", "handler", "xbrlReport", "xbrlReportRole"})
@Getter
@Setter
public class UnitsConfiguration {

    @XmlTransient
    @Id
    @GeneratedValue
    private Long id;

    @XmlTransient
    @OneToOne(fetch = FetchType.LAZY)
    @JoinColumn(foreignKey = @ForeignKey(name = "FK_XBRL_REPORT_UNITS_CONFIGURATION"))
    private XbrlReport xbrlReport;

    private String xbrlReportRoleSystemId;

    private String currency;
    private Integer currencyPrecision;
    private Integer currencyDecimals;

    private Integer sharesPrecision;
    private Integer sharesDecimals;

    private Integer integerPrecision;
    private Integer integerDecimals;

    private Integer decimalPrecision;
    private Integer decimalDecimals;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        UnitsConfiguration that = (UnitsConfiguration) o;

        return id != null ? id.equals(that.id) : that.id == null;
    }

    @Override
    public int hashCode() {
        // A null id hashes to 0, matching equals, which treats all null-id instances as equal.
        return id != null ? id.hashCode() : 0;
    }
}
