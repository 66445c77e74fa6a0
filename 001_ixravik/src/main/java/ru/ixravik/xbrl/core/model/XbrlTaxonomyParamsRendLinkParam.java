/*
 * Binds the attributes of one variable parameter element; label is in the XLink namespace, the
 * rest are unqualified, and required stays null when absent.
 */
package ru.ixravik.xbrl.core.model;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.namespace.QName;

public class XbrlTaxonomyParamsRendLinkParam {
    @XmlAttribute(namespace = "http://www.w3.org/1999/xlink")
    public String label;
    @XmlAttribute
    public String id;
    @XmlAttribute
    public QName name;
    @XmlAttribute
    public String select;
    @XmlAttribute
    public Boolean required;
    @XmlAttribute
    public QName as;
}
