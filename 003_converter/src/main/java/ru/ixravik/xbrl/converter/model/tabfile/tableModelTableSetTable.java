/*
 * Maps a table as repeated headers elements plus a cells element that carries only an axis.
 */
package ru.ixravik.xbrl.converter.model.tabfile;

import javax.xml.bind.annotation.XmlElement;

public class tableModelTableSetTable {
    @XmlElement(name = "headers")
    public tableModelTableSetTableHeaders[] headers;
    @XmlElement
    public tableModelTableSetTableCells cells;
}
