/*
 * Persistent units settings tied one-to-one to an XbrlReport. For each of currency, shares,
 * integer and decimal values it holds a precision and a decimals count, plus a currency code and a
 * role system id. Instances are either loaded by JPA or built from an UnitsConfigurationPojo,
 * which carries the same values without the report link. Identity, and so equality, rests on the
 * generated id alone.
 */
package ru.ixravik.xbrl.converter.model;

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

/**
 * "hibernateLazyInitializer" and "handler" are properties that Hibernate lazy proxies expose.
 * Ignoring them, together with xbrlReport, keeps Jackson from serializing proxy internals or
 * loading the lazy report.
 */
@JsonIgnoreProperties(value = { "hibernateLazyInitializer", "handler", "xbrlReport", "xbrlReportRole"})
@XmlAccessorType(XmlAccessType.FIELD)
@Entity
public class UnitsConfiguration {
	// The persistence provider generates the id. @XmlTransient keeps it out of XML binding,
	// whereas the pojo does bind its id.
	@Id
	@GeneratedValue()
	@XmlTransient
	private Long id;
	// Loaded lazily on first access. The join column's foreign key constraint carries an explicit
	// name, and the link is excluded from XML.
	@OneToOne(fetch = FetchType.LAZY)
	@JoinColumn(foreignKey = @ForeignKey(name = "FK_XBRL_REPORT_UNITS_CONFIGURATION"))
	@XmlTransient
	private XbrlReport xbrlReport;
	// Held as a plain string rather than a mapped association to a role.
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

	// No-argument constructor used by JPA to instantiate loaded rows.
	public UnitsConfiguration(){}

   	// Copies every value field, including id, from the pojo. It leaves xbrlReport null, so the
   	// report link has to be set separately through setXbrlReport.
   	public UnitsConfiguration(UnitsConfigurationPojo p){
   	    this.id = p.getId();
   	    this.xbrlReportRoleSystemId =p.getXbrlReportRoleSystemId();
   	    this.currency = p.getCurrency();
		this.currencyPrecision = p.getCurrencyPrecision();
		this.currencyDecimals = p.getCurrencyDecimals();
		this.sharesPrecision = p.getSharesPrecision();
		this.sharesDecimals = p.getSharesDecimals();
		this.integerPrecision = p.getIntegerPrecision();
		this.integerDecimals = p.getIntegerDecimals();
		this.decimalPrecision = p.getDecimalPrecision();
		this.decimalDecimals = p.getDecimalDecimals();
    }


	// Equality is by id only and requires the exact same runtime class. For example, ids 5 and 5
	// are equal whatever their other fields, and two instances that both have null ids are also
	// equal.
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		UnitsConfiguration that = (UnitsConfiguration) o;

		return id != null ? id.equals(that.id) : that.id == null;
	}

	// Matches equals by hashing the id alone. A null id hashes to 0.
	@Override
	public int hashCode() {
		return id != null ? id.hashCode() : 0;
	}

    public Long getId() {
        return id;
    }

    public XbrlReport getXbrlReport() {
        return xbrlReport;
    }

	public String getXbrlReportRoleSystemId() {
		return xbrlReportRoleSystemId;
	}

    public String getCurrency() {
        return currency;
    }

    public Integer getCurrencyPrecision() {
        return currencyPrecision;
    }

    public Integer getCurrencyDecimals() {
        return currencyDecimals;
    }

    public Integer getSharesPrecision() {
        return sharesPrecision;
    }

    public Integer getSharesDecimals() {
        return sharesDecimals;
    }

    public Integer getIntegerPrecision() {
        return integerPrecision;
    }

    public Integer getIntegerDecimals() {
        return integerDecimals;
    }

    public Integer getDecimalPrecision() {
        return decimalPrecision;
    }

    public Integer getDecimalDecimals() {
        return decimalDecimals;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setXbrlReport(XbrlReport xbrlReport) {
        this.xbrlReport = xbrlReport;
    }

	public void setXbrlReportRoleSystemId(String xbrlReportRoleSystemId) {
		this.xbrlReportRoleSystemId = xbrlReportRoleSystemId;
	}

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setCurrencyPrecision(Integer currencyPrecision) {
        this.currencyPrecision = currencyPrecision;
    }

    public void setCurrencyDecimals(Integer currencyDecimals) {
        this.currencyDecimals = currencyDecimals;
    }

    public void setSharesPrecision(Integer sharesPrecision) {
        this.sharesPrecision = sharesPrecision;
    }

    public void setSharesDecimals(Integer sharesDecimals) {
        this.sharesDecimals = sharesDecimals;
    }

    public void setIntegerPrecision(Integer integerPrecision) {
        this.integerPrecision = integerPrecision;
    }

    public void setIntegerDecimals(Integer integerDecimals) {
        this.integerDecimals = integerDecimals;
    }

    public void setDecimalPrecision(Integer decimalPrecision) {
        this.decimalPrecision = decimalPrecision;
    }

    public void setDecimalDecimals(Integer decimalDecimals) {
        this.decimalDecimals = decimalDecimals;
    }
}
