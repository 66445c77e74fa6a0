/*
 * Wraps the allowed values of a constraint as repeated enumerateItem elements.
 */
package ru.ixravik.xbrl.converter.model.tabfile;

import javax.xml.bind.annotation.XmlElement;

public class tableModelTableSetTableHeadersGroupCellConstraintEnumerate {
    @XmlElement
    public tableModelTableSetTableHeadersGroupCellConstraintEnumerateItem[] enumerateItem;
}
