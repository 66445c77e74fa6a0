/*
 * Finds a document's mapping when none is given and passes its JSON to ConverterResolver. For a
 * report, one SAX pass through XmlMappingHandler yields the form code and periodicity, which name
 * the file directly. For an XBRL instance, XbrlMappingHandler yields the schemaRef, and the
 * folder's .json files are read in sorted order until one's "schemaref" equals it. Both paths
 * share parse, which builds a new SAX parser factory on every call. Both turn parser and file
 * errors into the exception of their direction.
 */
package ru.ixravik.xbrl.lib.service;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import ru.ixravik.xbrl.lib.converters.XbrlToXml;
import ru.ixravik.xbrl.lib.converters.XmlToXbrl;
import ru.ixravik.xbrl.lib.exception.XbrlXmlConverterException;
import ru.ixravik.xbrl.lib.exception.XmlXbrlConverterException;

/**
 * A mappings folder holds one JSON per report form and periodicity, named
 * "&lt;form code&gt;_&lt;periodicity&gt;.json" (the report's root element name and the code
 * XmlMappingHandler gives its Периодичность, for example "Ф0409999_q.json").
 */
public class MappingService {

    /**
     * Runs the report through the handler, which keeps its form code, OGRN and periodicity.
     */
    public static void resolveEssentials(InputStream source, XmlMappingHandler xmlMappingHandler) throws XmlXbrlConverterException {
        try {
            // The handler is filled as a side effect of the parse, and callers read its getters
            // only after this returns without throwing.
            parse(source, xmlMappingHandler);
        } catch (ParserConfigurationException | SAXException | IOException e) {
            // Parser, configuration and stream errors all become one XmlXbrlConverterException
            // that carries only the cause's message, not the cause itself.
            throw new XmlXbrlConverterException("Не удалось прочитать отчёт: " + e.getMessage());
        }
    }

    /**
     * Picks the mapping named by the report's form code and periodicity.
     */
    public static XmlToXbrl resolveXmlMappingSAX(InputStream source, String mappingsPath) throws XmlXbrlConverterException {
        XmlMappingHandler xmlMappingHandler = new XmlMappingHandler();
        resolveEssentials(source, xmlMappingHandler);
        // For example, form code Ф0409999 and periodicity q give the path
        // mappingsPath/Ф0409999_q.json.
        Path mappingFile = Paths.get(mappingsPath, xmlMappingHandler.getFormCode() + "_" + xmlMappingHandler.getPeriod() + ".json");
        try {
            // A missing or unreadable file is reported here as not found. A file that reads but is
            // not JSON fails inside ConverterResolver with the same exception type.
            return ConverterResolver.resolveXmlToXbrl(Files.readString(mappingFile));
        } catch (IOException e) {
            throw new XmlXbrlConverterException("Не найден маппинг " + mappingFile);
        }
    }

    /**
     * Picks the mapping whose "schemaref" is the instance's schemaRef.
     */
    public static XbrlToXml resolveXbrlMappingSAX(InputStream source, String mappingsPath) throws XbrlXmlConverterException {
        XbrlMappingHandler xbrlMappingHandler = new XbrlMappingHandler();
        List<Path> mappingFiles;
        try {
            parse(source, xbrlMappingHandler);
            // Try-with-resources closes the directory stream. Files.list does not descend into
            // subfolders. A missing folder throws IOException, which is caught below.
            try (Stream<Path> files = Files.list(Paths.get(mappingsPath))) {
                // Sorting by path makes the search order fixed: if two mappings share a schemaref,
                // the alphabetically first one, for example a.json before b.json, wins.
                mappingFiles = files.filter(f -> f.toString().endsWith(".json")).sorted().collect(Collectors.toList());
            }
        } catch (ParserConfigurationException | SAXException | IOException e) {
            throw new XbrlXmlConverterException("Не удалось прочитать XBRL: " + e.getMessage());
        }
        ObjectMapper mapper = new ObjectMapper();
        for (Path mappingFile : mappingFiles) {
            try {
                String mappingJson = Files.readString(mappingFile);
                // path gives a missing node rather than null, so a mapping without the key is just
                // compared and skipped. Calling equals on the mapping's text means a null
                // schemaRef from the handler never matches.
                if (mapper.readTree(mappingJson).path("schemaref").asText().equals(xbrlMappingHandler.getSchemaRef())) {
                    // Returns on the first match, so later files are never read.
                    return ConverterResolver.resolveXbrlToXml(mappingJson);
                }
            } catch (IOException e) {
                // One unreadable or non-JSON file ends the whole search, even if a later file
                // would have matched.
                throw new XbrlXmlConverterException("Не удалось прочитать маппинг " + mappingFile);
            }
        }
        // Reached when the folder has no .json files or none of them matches, as with an empty
        // folder.
        throw new XbrlXmlConverterException("Не найден маппинг для " + xbrlMappingHandler.getSchemaRef());
    }

    private static void parse(InputStream source, DefaultHandler handler) throws ParserConfigurationException, SAXException, IOException {
        // The factory is left non-namespace-aware by default, so handlers receive element names as
        // written, prefixes included.
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // Do not resolve external entities or DTDs from the input document
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        // This is a parser-specific feature. If the JAXP implementation does not recognise it,
        // setFeature throws, and callers report that as a failure to read the document.
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        // Reads through source, so the same stream cannot then be passed on to a converter.
        factory.newSAXParser().parse(source, handler);
    }
}
