/*
 * JAXB root for a linkbase document whose generic link carries variable parameters; unknown
 * attributes on the root element are collected into AnyAttr, keyed by qualified name.
 */
package ru.ixravik.xbrl.core.model;

import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlAnyAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.namespace.QName;

@XmlRootElement(name = "linkbase", namespace = "http://www.xbrl.org/2003/linkbase")
public class XbrlTaxonomyParamsRend {

  public static final String PATH = "www.ixravik.ru\\xbrl\\ext\\params-rend.xml";

  @XmlElement(name = "link", namespace = "http://xbrl.org/2008/generic")
  public XbrlTaxonomyParamsRendLink link;

  @XmlAnyAttribute()
  public Map<QName, String> AnyAttr = new HashMap<>();

}
