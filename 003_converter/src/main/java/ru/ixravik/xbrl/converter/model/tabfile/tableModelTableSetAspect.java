/*
 * Pairs a dim element with a mem element, both as plain text.
 */
package ru.ixravik.xbrl.converter.model.tabfile;

import javax.xml.bind.annotation.XmlElement;

public class tableModelTableSetAspect {
    @XmlElement
    public String dim;
    @XmlElement
    public String mem;
}
