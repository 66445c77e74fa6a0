package ru.ixravik.xbrl.lib.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import ru.ixravik.xbrl.lib.converters.XbrlToXml;
import ru.ixravik.xbrl.lib.converters.XmlToXbrl;
import ru.ixravik.xbrl.lib.exception.XbrlXmlConverterException;
import ru.ixravik.xbrl.lib.exception.XmlXbrlConverterException;

public class ConverterResolver {

    /**
     * The mapping's "version" picks the converter: "2" gives converters.ver2, which writes a
     * scenario into every context; any other value, or none, gives converters.ver1.
     */
    public static XmlToXbrl resolveXmlToXbrl(String mappingJson) throws XmlXbrlConverterException {
        JsonNode mapping;
        try {
            mapping = new ObjectMapper().readTree(mappingJson);
        } catch (IOException e) {
            throw new XmlXbrlConverterException("Failed to read mapping");
        }
        if ("2".equals(mapping.path("version").asText())) {
            return new ru.ixravik.xbrl.lib.converters.ver2.XmlToXbrl(mappingJson);
        }
        return new ru.ixravik.xbrl.lib.converters.ver1.XmlToXbrl(mappingJson);
    }

    /**
     * Both versions read back the same way, so there is one XBRL to XML converter.
     */
    public static XbrlToXml resolveXbrlToXml(String mappingJson) throws XbrlXmlConverterException {
        return new ru.ixravik.xbrl.lib.converters.ver1.XbrlToXml(mappingJson);
    }
}
