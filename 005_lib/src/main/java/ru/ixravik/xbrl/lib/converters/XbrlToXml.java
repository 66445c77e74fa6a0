/*
 * Contract for turning an XBRL stream into report XML, given a name.
 */
package ru.ixravik.xbrl.lib.converters;

import java.io.InputStream;

import ru.ixravik.xbrl.lib.exception.XbrlXmlConverterException;

public interface XbrlToXml {
    InputStream transform(InputStream file, String name) throws XbrlXmlConverterException;
}
