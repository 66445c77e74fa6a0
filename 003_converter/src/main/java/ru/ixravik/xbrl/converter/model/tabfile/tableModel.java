/*
 * Top of the mapped table model tree, holding one tableSet element.
 */
package ru.ixravik.xbrl.converter.model.tabfile;

import javax.xml.bind.annotation.XmlElement;

public class tableModel {

    @XmlElement
    public tableModelTableSet tableSet;
}
