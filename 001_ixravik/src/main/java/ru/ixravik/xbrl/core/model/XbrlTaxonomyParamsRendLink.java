/*
 * Maps the generic link element to its array of variable parameter elements.
 */
package ru.ixravik.xbrl.core.model;

import javax.xml.bind.annotation.XmlElement;

public class XbrlTaxonomyParamsRendLink {

    @XmlElement(name = "parameter", namespace = "http://xbrl.org/2008/variable")
    public XbrlTaxonomyParamsRendLinkParam[] parameter;
}
