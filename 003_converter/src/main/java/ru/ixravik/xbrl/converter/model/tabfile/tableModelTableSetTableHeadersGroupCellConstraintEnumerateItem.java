/*
 * Maps one allowed value, pairing a display label with its member.
 */
package ru.ixravik.xbrl.converter.model.tabfile;

import javax.xml.bind.annotation.XmlElement;

public class tableModelTableSetTableHeadersGroupCellConstraintEnumerateItem {
    @XmlElement
    public String label;
    @XmlElement
    public String member;
}
