/*
 * Maps one cell constraint: the aspect it fixes, its value, type, period and domain details, and
 * matching hints, all as text except the optional enumerate list.
 */
package ru.ixravik.xbrl.converter.model.tabfile;

import javax.xml.bind.annotation.XmlElement;

public class tableModelTableSetTableHeadersGroupCellConstraint {
    @XmlElement
    public String aspect;
    @XmlElement
    public String value;
    @XmlElement
    public String conceptPeriodType;
    @XmlElement
    public String xbrliType;
    @XmlElement
    public String xsdType;
    /**
     * The trailing underscore is needed because abstract is a Java keyword, while the XML element
     * keeps the name abstract.
     */
    @XmlElement(name = "abstract")
    public String abstract_;
    @XmlElement
    public String periodFormula;
    @XmlElement
    public String dimensionType;

    @XmlElement
    public String aspectLabel;
    @XmlElement
    public tableModelTableSetTableHeadersGroupCellConstraintEnumerate enumerate;
    @XmlElement
    public String domain;

    @XmlElement
    public String tagSelector;
    @XmlElement
    public String pattern;
}
