package ru.ixravik.xbrl.lib;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Hand-made inputs in src/test/resources: cache.json (three roles, the second with the explicit axis
 * test-dim:VidAxis, the third, which the report leaves out, with the typed axis test-dim:SchetTaxis),
 * the same tables one file per role in cache/, the report that fits them, and the xpaths response.
 */
final class TestFiles {

    static final String ENTRY_POINT = "http://www.ixravik.ru/xbrl/test/rep/2025-01-01/ep/ep_test_0420001.xsd";
    static final String TAXONOMY_ID = "20250101.0";
    static final String VERSION = "1";

    static Path resource(String name) {
        try {
            return Paths.get(TestFiles.class.getResource("/" + name).toURI());
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    static String path(String name) {
        return resource(name).toString();
    }

    /**
     * The schema made from cache.json, as the CreateXsdTest launcher makes it.
     */
    static byte[] xsd() throws Exception {
        return Converter.convertJsonToXsd(path("cache.json"), ENTRY_POINT, TAXONOMY_ID, VERSION, null, "", true)
                .readAllBytes();
    }

    /**
     * The files of a resource folder as a zip, the form the cache takes in ConvertXmlToXbrlTest.
     */
    static byte[] zip(String folder) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes);
             DirectoryStream<Path> files = Files.newDirectoryStream(resource(folder))) {
            for (Path file : files) {
                zip.putNextEntry(new ZipEntry(file.getFileName().toString()));
                zip.write(Files.readAllBytes(file));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    static Document parse(byte[] xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
    }

    static Document parse(InputStream xml) throws Exception {
        return parse(xml.readAllBytes());
    }

    /**
     * The given attribute of each node, or its text when attribute is null.
     */
    static List<String> values(NodeList nodes, String attribute) {
        List<String> values = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++) {
            Element element = (Element) nodes.item(i);
            values.add(attribute == null ? element.getTextContent() : element.getAttribute(attribute));
        }
        return values;
    }

    /**
     * Drops comments and whitespace-only text, so documents compare by content alone.
     */
    static Document strip(Document document) {
        strip((Node) document);
        return document;
    }

    private static void strip(Node node) {
        Node child = node.getFirstChild();
        while (child != null) {
            Node next = child.getNextSibling();
            if (child.getNodeType() == Node.COMMENT_NODE
                    || (child.getNodeType() == Node.TEXT_NODE && child.getTextContent().isBlank())) {
                node.removeChild(child);
            } else {
                strip(child);
            }
            child = next;
        }
    }

    private TestFiles() {
    }
}
