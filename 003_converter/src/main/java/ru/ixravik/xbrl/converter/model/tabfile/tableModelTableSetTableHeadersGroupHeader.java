/*
 * Holds a header's cells as repeated cell elements, in document order.
 */
package ru.ixravik.xbrl.converter.model.tabfile;

import javax.xml.bind.annotation.XmlElement;

public class tableModelTableSetTableHeadersGroupHeader {
    @XmlElement
    public tableModelTableSetTableHeadersGroupCell[] cell;
}
