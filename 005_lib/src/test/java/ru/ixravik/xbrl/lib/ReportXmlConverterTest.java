/*
 * Runs ReportXmlConverter end to end on fixed classpath resources, in both directions, with and
 * without an explicit mapping. Each output is compared with canonical, which strips indentation
 * and serialises again, so layout and attribute order never cause a mismatch. Tests that look a
 * mapping up in a folder write their files into the per-test TempDir mappings. Edge-case tests
 * edit the report or mapping text with string replace and convert it through the toXbrl helper.
 * That helper decodes the result as UTF-8 and repeats each case under ver1 and ver2 mappings.
 */
package ru.ixravik.xbrl.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

import ru.ixravik.xbrl.lib.converters.XmlToXbrl;
import ru.ixravik.xbrl.lib.exception.XbrlXmlConverterException;
import ru.ixravik.xbrl.lib.exception.XmlXbrlConverterException;
import ru.ixravik.xbrl.lib.service.ConverterResolver;

/**
 * report.xml (two sections, an axis, a typed axis, an enumeration, an instant and a quarter fact
 * in one row) and report.xbrl are the same report under mapping.json.
 */
class ReportXmlConverterTest {

    /**
     * JUnit supplies a new empty directory for each test. The lookup tests populate it, and the
     * failure test leaves it empty.
     */
    @TempDir
    Path mappings;

    @Test
    void toXbrlWritesTheInstance() throws Exception {
        // The cast assumes toXbrl returns a ByteArrayOutputStream; any other stream type fails
        // here with ClassCastException.
        ByteArrayOutputStream xbrl = (ByteArrayOutputStream) ReportXmlConverter.toXbrl(resource("report.xml"), mapping());

        assertEquals(canonical(resource("report.xbrl")), canonical(new ByteArrayInputStream(xbrl.toByteArray())));
    }

    @Test
    void toXbrlWithNoMappingTakesTheMappingOfTheFormAndPeriodicity() throws Exception {
        // The name must be the report root's form code plus the periodicity code read from
        // report.xml, here Ф0409999 and q.
        Files.writeString(mappings.resolve("Ф0409999_q.json"), mapping());

        ByteArrayOutputStream xbrl = (ByteArrayOutputStream) ReportXmlConverter.toXbrlWithNoMapping(resource("report.xml"), mappings.toString());

        assertEquals(canonical(resource("report.xbrl")), canonical(new ByteArrayInputStream(xbrl.toByteArray())));
    }

    @Test
    void fromXbrlWritesTheReport() throws Exception {
        InputStream xml = ReportXmlConverter.fromXbrl(resource("report.xbrl"), mapping(), "report1");

        assertEquals(canonical(resource("report.xml")), canonical(xml));
    }

    @Test
    void fromXbrlWithNoMappingTakesTheMappingOfTheSchemaRef() throws Exception {
        // a.json sorts before b.json, so the lookup must first read and reject a mapping with a
        // different schemaref before it reaches the real one.
        Files.writeString(mappings.resolve("a.json"), "{\"schemaref\": \"http://example.ru/xbrl/t/ep_other.xsd\"}");
        Files.writeString(mappings.resolve("b.json"), mapping());

        InputStream xml = ReportXmlConverter.fromXbrlWithNoMapping(resource("report.xbrl"), mappings.toString(), "report1");

        assertEquals(canonical(resource("report.xml")), canonical(xml));
    }

    @Test
    void toXbrlPassesAnElementThatHoldsOneOfItsOwnName() throws Exception {
        String report = new String(resource("report.xml").readAllBytes(), StandardCharsets.UTF_8);
        // Inserts an element that holds another element of the same name before razdel1. Since the
        // expected output is the unchanged report's, the converter must write nothing for it.
        String nested = report.replace("<razdel1>", "<Сведения><Сведения>нет</Сведения></Сведения><razdel1>");

        // Using versionTwo alongside mapping sends every case through both the ver1 and the ver2
        // converter that ConverterResolver can pick.
        for (String mapping : List.of(mapping(), versionTwo())) {
            // assertTimeoutPreemptively runs the conversion on another thread and aborts it after
            // 10 seconds, so a hang shows up as a failed test instead of a stuck build.
            assertEquals(toXbrl(report, mapping), assertTimeoutPreemptively(Duration.ofSeconds(10), () -> toXbrl(nested, mapping)));
        }
    }

    @Test
    void toXbrlKeepsAnUnmappedCodeOfAnEnumerator2Fact() throws Exception {
        // Appends a word after the coded value. The concept renamed below then expects the known
        // part mapped and the rest kept: "действует прочее" becomes "t:ActiveMember прочее".
        String report = new String(resource("report.xml").readAllBytes(), StandardCharsets.UTF_8).replace("Статус=\"действует\"", "Статус=\"действует прочее\"");

        for (String mapping : List.of(mapping(), versionTwo())) {
            String xbrl = toXbrl(report, mapping.replace("\"t:Status\"", "\"t:StatusEnumerator2\""));
            // Passing the output as the message shows the whole instance when the check fails.
            assertTrue(xbrl.contains(">t:ActiveMember прочее</t:StatusEnumerator2>"), xbrl);
        }
    }

    @Test
    void aSecondTransformOnOneConverterWritesOnlyItsOwnReport() throws Exception {
        String report = new String(resource("report.xml").readAllBytes(), StandardCharsets.UTF_8);

        for (String mapping : List.of(mapping(), versionTwo())) {
            // The first transform's result is thrown away. The second must equal a fresh
            // converter's output, so nothing collected in the first run may reach the second.
            XmlToXbrl converter = ConverterResolver.resolveXmlToXbrl(mapping);
            converter.transform(resource("report.xml"));
            assertEquals(toXbrl(report, mapping), ((ByteArrayOutputStream) converter.transform(resource("report.xml"))).toString(StandardCharsets.UTF_8));
        }
    }

    @Test
    void badInputRaisesTheConverterException() {
        // Plain text that is not XML. Each direction must report the parse error as its own
        // checked exception.
        byte[] notXml = "ОтчДата=2024-06-30".getBytes(StandardCharsets.UTF_8);

        assertThrows(XmlXbrlConverterException.class, () -> ReportXmlConverter.toXbrl(new ByteArrayInputStream(notXml), mapping()));
        assertThrows(XbrlXmlConverterException.class, () -> ReportXmlConverter.fromXbrl(new ByteArrayInputStream(notXml), mapping(), "report1"));
    }

    @Test
    void aFormWithoutMappingRaisesTheConverterException() {
        // The folder is still empty here, so neither lookup can find a mapping.
        assertThrows(XmlXbrlConverterException.class, () -> ReportXmlConverter.toXbrlWithNoMapping(resource("report.xml"), mappings.toString()));
        assertThrows(XbrlXmlConverterException.class, () -> ReportXmlConverter.fromXbrlWithNoMapping(resource("report.xbrl"), mappings.toString(), "report1"));
    }

    private static InputStream resource(String name) {
        // The leading slash resolves the name from the classpath root; a missing resource gives
        // null.
        return ReportXmlConverterTest.class.getResourceAsStream("/" + name);
    }

    private static String mapping() throws IOException {
        return new String(resource("mapping.json").readAllBytes(), StandardCharsets.UTF_8);
    }

    private static String versionTwo() throws IOException {
        // Inserts the version key right after the first brace, which is the JSON object's opening,
        // giving {"version": "2", followed by the original keys.
        return mapping().replaceFirst("\\{", "{\"version\": \"2\",");
    }

    private static String toXbrl(String report, String mapping) throws XmlXbrlConverterException {
        return ((ByteArrayOutputStream) ReportXmlConverter.toXbrl(new ByteArrayInputStream(report.getBytes(StandardCharsets.UTF_8)), mapping)).toString(StandardCharsets.UTF_8);
    }

    /**
     * The document without indentation; the parser keeps attributes sorted by name.
     */
    private static String canonical(InputStream xml) throws Exception {
        // Both sides pass through the same default, non-namespace-aware parser, so they are
        // compared on equal terms.
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml);
        removeIndentation(doc.getDocumentElement());
        StringWriter out = new StringWriter();
        // Serialising the root element with the identity transformer writes both documents through
        // one writer with the same settings.
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc.getDocumentElement()), new StreamResult(out));
        return out.toString();
    }

    private static void removeIndentation(Node node) {
        Node child = node.getFirstChild();
        while (child != null) {
            // The next sibling is saved first because removeChild detaches child, after which its
            // getNextSibling is null.
            Node next = child.getNextSibling();
            // Only text made entirely of whitespace is dropped. Text with content, such as "нет",
            // is kept, and elements are searched recursively.
            if (child.getNodeType() == Node.TEXT_NODE && child.getTextContent().isBlank()) {
                node.removeChild(child);
            } else {
                removeIndentation(child);
            }
            child = next;
        }
    }
}
