/*
 * Maps a group element with a definitionNodeId attribute and one header child that holds the
 * cells.
 */
package ru.ixravik.xbrl.converter.model.tabfile;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

public class tableModelTableSetTableHeadersGroup {
    @XmlElement
    public tableModelTableSetTableHeadersGroupHeader header;
    @XmlAttribute
    public String definitionNodeId;
}
