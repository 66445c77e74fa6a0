/*
 * Collects attribute values for one schema element; XsElement.setXsAttributes writes each non-null
 * one among name, type, fixed, xpath, use, minOccurs and maxOccurs. Constructors cover common
 * combinations, and the remaining fields are set through setters.
 */
package ru.ixravik.xbrl.lib.model.xsd;

import lombok.Getter;
import lombok.Setter;

@Setter
@Getter
public class XsAttributes {
  private String fixed;
  private String xpath;
  private String name;
  private String type = null;
  private AttributeUse use = null;
  private Integer minOccurs = null;
  /**
   * Integer.MAX_VALUE is written as "unbounded".
   */
  private Integer maxOccurs = null;

  /**
   * Package-private like periodXpath in Concept, with a class-level getter and setter;
   * setXsAttributes writes neither base nor value.
   */
  String base = null;
  private String value = null;

  public XsAttributes() {
  }

  public XsAttributes(String name) {
    this.name = name;
  }

  public XsAttributes(String name, String type) {
    this.name = name;
    this.type = type;
  }

  public XsAttributes(Integer minOccurs, Integer maxOccurs) {
    this.minOccurs = minOccurs;
    this.maxOccurs = maxOccurs;
  }

  public XsAttributes(String name, String type, AttributeUse use) {
    this.name = name;
    this.type = type;
    this.use = use;
  }

  public XsAttributes(String name, Integer minOccurs, Integer maxOccurs) {
    this.name = name;
    this.minOccurs = minOccurs;
    this.maxOccurs = maxOccurs;
  }

  public XsAttributes(String name, String type, Integer minOccurs, Integer maxOccurs) {
    this.name = name;
    this.type = type;
    this.minOccurs = minOccurs;
    this.maxOccurs = maxOccurs;
  }
}
