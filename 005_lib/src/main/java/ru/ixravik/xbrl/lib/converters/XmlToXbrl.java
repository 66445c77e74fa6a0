/*
 * Contract for turning a report XML stream into XBRL output.
 */
package ru.ixravik.xbrl.lib.converters;

import java.io.InputStream;
import java.io.OutputStream;

import ru.ixravik.xbrl.lib.exception.XmlXbrlConverterException;

public interface XmlToXbrl {
    OutputStream transform(InputStream file) throws XmlXbrlConverterException;
}
