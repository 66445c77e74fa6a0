package ru.ixravik.xbrl.lib.helpers;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

import ru.ixravik.xbrl.lib.model.xbrl.InstanceXbrl;

/**
 * SAX-разбор xbrl-instance документа в {@link InstanceXbrl} через {@link XbrlHandler}.
 */
public class XbrlParser {

    private final InstanceXbrl instance;
    private final InputStream inputXbrl;

    public XbrlParser(InstanceXbrl instance, InputStream inputXbrl) {
        this.instance = instance;
        this.inputXbrl = inputXbrl;
    }

    public void runParser() throws ParserConfigurationException, SAXException, IOException {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // XbrlHandler matches elements by local name, so the parser must be namespace-aware.
        factory.setNamespaceAware(true);
        //запрещаем внешние сущности во входном документе
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        SAXParser parser = factory.newSAXParser();
        parser.parse(inputXbrl, new XbrlHandler(instance));
    }
}
