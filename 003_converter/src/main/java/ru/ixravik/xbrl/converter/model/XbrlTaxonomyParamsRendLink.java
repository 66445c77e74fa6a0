/*
 * JAXB holder for the parameter elements in the XBRL variable namespace.
 */
package ru.ixravik.xbrl.converter.model;

import javax.xml.bind.annotation.XmlElement;

public class XbrlTaxonomyParamsRendLink {

    @XmlElement(name = "parameter", namespace = "http://xbrl.org/2008/variable")
    public XbrlTaxonomyParamsRendLinkParam[] parameter;

}
