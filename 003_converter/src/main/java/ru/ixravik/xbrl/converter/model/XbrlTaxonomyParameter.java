/*
 * Holds one taxonomy parameter: its name, select expression, required flag and declared type, all
 * fixed when Jackson calls the constructor. It also holds a string value that can be changed and
 * is set after construction. getXdmValue turns that value into a Saxon atomic value, typed as a
 * date when the declared type's local name is "date" and as a string otherwise. Two parameters are
 * equal when their names are equal.
 */
package ru.ixravik.xbrl.converter.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import javax.xml.namespace.QName;

import net.sf.saxon.s9api.ItemType;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XdmAtomicValue;
import net.sf.saxon.s9api.XdmValue;

import org.apache.commons.lang3.StringUtils;

public class XbrlTaxonomyParameter {

    private final QName name;
    private final String select;
    private final boolean required;
    private final QName as;

    private String value;

    public QName getName() {
        return name;
    }

    public String getSelect() {
        return select;
    }

    public boolean isRequired() {
        return required;
    }

    public QName getAs() {
        return as;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public boolean isDate() {
        // Only the local part is compared, so a "date" type in any namespace counts as a date.
        return as != null && "date".equals(as.getLocalPart());
    }

    @JsonIgnore
    public XdmValue getXdmValue() throws SaxonApiException {
        // A parameter with no value set yields null rather than an XdmValue.
        if (getValue() == null) {
            return null;
        }
        if (isDate()) {
            try {
                return new XdmAtomicValue(getValue(), ItemType.DATE);
            } catch (SaxonApiException e) {
                // retry with month and day padded to two digits
                if (e.getMessage().startsWith("Invalid date") && e.getMessage().endsWith("must be two digits)")) {
                    String dt = value;
                    String[] dtParts = dt.split("-");
                    return new XdmAtomicValue(String.format("%s-%s-%s", dtParts[0],
                            StringUtils.leftPad(dtParts[1], 2, '0'), StringUtils.leftPad(dtParts[2], 2, '0')),
                            ItemType.DATE);
                }
                // Any other date parsing failure is passed on unchanged.
                throw e;
            }
        } else {
            return new XdmAtomicValue(getValue(), ItemType.STRING);
        }
    }

    public XbrlTaxonomyParameter(@JsonProperty("name") QName name,
                                 @JsonProperty("select") String select,
                                 @JsonProperty("required") Boolean required,
                                 @JsonProperty("as") QName as) {
        this.name = name;
        this.select = select;
        // A missing "required" property in the JSON means the parameter is optional.
        this.required = required == null ? false : required;
        this.as = as;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        XbrlTaxonomyParameter that = (XbrlTaxonomyParameter) o;
        // Only the name is compared, so parameters with the same name but a different select, type
        // or value count as duplicates.
        return name.equals(that.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name);
    }
}
