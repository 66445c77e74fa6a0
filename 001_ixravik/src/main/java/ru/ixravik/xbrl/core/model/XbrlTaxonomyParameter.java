/*
 * Models a taxonomy parameter whose name, select expression, required flag and type are fixed
 * through a Jackson-bound constructor, while the value string is set later. getXdmValue turns that
 * string into a Saxon atomic value: a date when the type's local part is date, otherwise a string.
 * Equality and hashing use only the name.
 */
package ru.ixravik.xbrl.core.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import javax.xml.namespace.QName;

import net.sf.saxon.s9api.ItemType;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.XdmAtomicValue;
import net.sf.saxon.s9api.XdmValue;

import org.apache.commons.lang3.StringUtils;

/**
 * Параметр таксономии
 */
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

  public boolean isDate(){
    // Only the local part is compared, so the namespace of as is ignored. A missing as is not a date.
    return as != null && "date".equals(as.getLocalPart());
  }

  @JsonIgnore
  public XdmValue getXdmValue() throws SaxonApiException {
    if( getValue() == null ) return null;
    if(isDate()){
      try {
        return new XdmAtomicValue(getValue(), ItemType.DATE);
      } catch (SaxonApiException e) {
        // Retries only when Saxon rejects a date because a part is not two digits, padding month
        // and day with zeros; for example 2020-1-5 becomes 2020-01-05.
        if( e.getMessage().startsWith("Invalid date") && e.getMessage().endsWith("must be two digits)")){
          //пытаемся правильно отформатировать дату
          String dt = value;
          // Expects year, month and day separated by hyphens; the padded retry can still throw if
          // the result is not a valid date.
          String[] dtParts = dt.split("-");
          return
              new XdmAtomicValue(String.format("%s-%s-%s",
                  dtParts[0],
                  StringUtils.leftPad(dtParts[1], 2, '0'),
                  StringUtils.leftPad(dtParts[2], 2, '0')),
                  ItemType.DATE);
        }else{
          throw e;
        }
      }

    }else{
      return new XdmAtomicValue(getValue(), ItemType.STRING);
    }
  }

  public XbrlTaxonomyParameter(@JsonProperty("name") QName name, @JsonProperty("select") String select, @JsonProperty("required") Boolean required,
                               @JsonProperty("as") QName as) {
    this.name = name;
    this.select = select;
    // A missing required attribute defaults to false.
    this.required = required == null ? false : required;
    this.as = as;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    XbrlTaxonomyParameter that = (XbrlTaxonomyParameter) o;
    // Two parameters with the same name are equal whatever their select, type or value.
    return name.equals(that.name);
  }

  @Override
  public int hashCode() {
    return Objects.hash(name);
  }
}
