/*
 * Plain XML-bound carrier for units settings, read as a root element named "UnitsConfiguration".
 * It has the same value fields as the UnitsConfiguration entity but no report link and no
 * persistence mapping. UnitsConfiguration's constructor copies every field out of it, id included.
 */
package ru.ixravik.xbrl.converter.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Field access means JAXB binds the private fields directly, so the getters and setters play no
 * part in XML mapping.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "UnitsConfiguration")
public class UnitsConfigurationPojo {

    /**
     * Bound to XML here, so a document can carry an id that the UnitsConfiguration constructor
     * then copies into the entity.
     */
    private Long id;
	private String xbrlReportRoleSystemId;
    private String currency;
	/**
	 * Precision and decimals come in pairs for each value kind. They are Integer rather than int,
	 * so an element absent from the XML stays null instead of becoming 0.
	 */
	private Integer currencyPrecision;
	private Integer currencyDecimals;
	private Integer sharesPrecision;
	private Integer sharesDecimals;
	private Integer integerPrecision;
	private Integer integerDecimals;
	private Integer decimalPrecision;
	private Integer decimalDecimals;

	/**
	 * No-argument constructor that JAXB needs to create the object before filling its fields
	 * during unmarshalling.
	 */
	public UnitsConfigurationPojo(){

	}

    public Long getId() {
        return id;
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
