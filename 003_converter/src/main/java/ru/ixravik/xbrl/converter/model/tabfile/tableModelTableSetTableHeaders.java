/*
 * Maps one headers element, with aspect and axis as attributes and its groups repeated as group
 * children.
 */
package ru.ixravik.xbrl.converter.model.tabfile;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

public class tableModelTableSetTableHeaders {
    @XmlElement(name = "group")
    public tableModelTableSetTableHeadersGroup[] group;
    @XmlAttribute
    public String aspect;
    @XmlAttribute
    public String axis;
}
