/*
 * JAXB binding of one parameter element and its attributes. Any attribute missing from the XML
 * stays null, including required.
 */
package ru.ixravik.xbrl.converter.model;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.namespace.QName;

public class XbrlTaxonomyParamsRendLinkParam {

    @XmlAttribute(namespace = "http://www.w3.org/1999/xlink")
    public String label;

    @XmlAttribute
    public String id;

    @XmlAttribute()
    public QName name;

    @XmlAttribute
    public String select;

    @XmlAttribute
    public Boolean required;

    @XmlAttribute
    public QName as;

}
