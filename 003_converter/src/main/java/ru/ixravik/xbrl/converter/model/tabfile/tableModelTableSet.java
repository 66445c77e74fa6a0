/*
 * Maps one table set: link role, label and role id as text, plus default dimension members and the
 * table layout.
 */
package ru.ixravik.xbrl.converter.model.tabfile;

import javax.xml.bind.annotation.XmlElement;

public class tableModelTableSet {
    @XmlElement
    public String linkrole;
    @XmlElement
    public String label;
    @XmlElement
    public String roleid;
    @XmlElement
    public tableModelTableSetDimensionsDefault dimensionsDefault;
    @XmlElement
    public tableModelTableSetTable table;
}
