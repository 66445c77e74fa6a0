/*
 * Static entry points convert report XML to XBRL and back. fromXbrl and toXbrl take a mapping JSON
 * and let ConverterResolver choose the converter. The WithNoMapping variants choose one through
 * MappingService, using the document itself and a mappings path.
 */
package ru.ixravik.xbrl.lib;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import ru.ixravik.xbrl.lib.converters.XbrlToXml;
import ru.ixravik.xbrl.lib.converters.XmlToXbrl;
import ru.ixravik.xbrl.lib.exception.XbrlXmlConverterException;
import ru.ixravik.xbrl.lib.exception.XmlXbrlConverterException;
import ru.ixravik.xbrl.lib.service.ConverterResolver;
import ru.ixravik.xbrl.lib.service.MappingService;

public class ReportXmlConverter {

    public static InputStream fromXbrl(InputStream source, String mappingJson, String name) throws XbrlXmlConverterException{
        XbrlToXml xbrlToXml = ConverterResolver.resolveXbrlToXml(mappingJson);
        return xbrlToXml.transform(source, name);
    }

    public static OutputStream toXbrl(InputStream source, String mappingJson) throws XmlXbrlConverterException {
        XmlToXbrl xmlToXbrl = ConverterResolver.resolveXmlToXbrl(mappingJson);
        return xmlToXbrl.transform(source);
    }

    public static OutputStream toXbrlWithNoMapping(InputStream source, String mappingsPath) throws XmlXbrlConverterException {
        try {
            // The source stream can be read only once, so its bytes are buffered. One copy feeds
            // the pass that picks the converter, and a second copy feeds the conversion itself.
            byte[] copy = source.readAllBytes();
            XmlToXbrl xmlToXbrl = MappingService.resolveXmlMappingSAX(new ByteArrayInputStream(copy), mappingsPath);
            return xmlToXbrl.transform(new ByteArrayInputStream(copy));
        } catch (IOException e) {
            // Only the IOException message is carried over, not its cause.
            throw new XmlXbrlConverterException(e.getMessage());
        }
    }

    public static InputStream fromXbrlWithNoMapping(InputStream source, String mappingsPath, String name) throws XbrlXmlConverterException {
        try {
            // Same buffering as toXbrlWithNoMapping: one copy selects the converter and the other
            // is converted.
            byte[] copy = source.readAllBytes();
            XbrlToXml xbrlToXml = MappingService.resolveXbrlMappingSAX(new ByteArrayInputStream(copy), mappingsPath);
            return xbrlToXml.transform(new ByteArrayInputStream(copy), name);
        } catch (IOException e){
            throw new XbrlXmlConverterException(e.getMessage());
        }
    }
}
