/*
 * Holds the aspect pairs, one aspect element per array entry.
 */
package ru.ixravik.xbrl.converter.model.tabfile;

import javax.xml.bind.annotation.XmlElement;

public class tableModelTableSetDimensionsDefault {
    @XmlElement
    public tableModelTableSetAspect[] aspect;
}
