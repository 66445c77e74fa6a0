/*
 * Maps the cells element, which has an axis attribute and no content.
 */
package ru.ixravik.xbrl.converter.model.tabfile;

import javax.xml.bind.annotation.XmlAttribute;

public class tableModelTableSetTableCells {
    @XmlAttribute
    public String axis;
}
