/*
 * Runs each launcher's main with a string argument array, the way a command line would, and checks
 * the files it writes into a per-test temporary directory. createXsd is shared by all three tests,
 * so each of them starts from a freshly generated schema. The round-trip test chains XML to XBRL
 * and back, and needs the original report and the result to match once comments and blank text are
 * stripped. The xpaths test reads the written JSON request.
 */
package ru.ixravik.xbrl.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.validation.SchemaFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.ixravik.xbrl.lib.launcher.ConvertXbrlToXmlTest;
import ru.ixravik.xbrl.lib.launcher.ConvertXmlToXbrlTest;
import ru.ixravik.xbrl.lib.launcher.CreateXpathsRequestTest;
import ru.ixravik.xbrl.lib.launcher.CreateXsdTest;

/**
 * Each launcher run with its arguments, as the README gives them.
 */
class LaunchersTest {

    /**
     * Namespaces for looking up elements whatever prefix the output uses.
     */
    private static final String XS = XMLConstants.W3C_XML_SCHEMA_NS_URI;
    private static final String XBRLI = "http://www.xbrl.org/2003/instance";
    private static final String XBRLDI = "http://xbrl.org/2006/xbrldi";

    @TempDir
    Path dir;

    /**
     * Writes the schema under the entry point's file name, since later launchers take its path.
     */
    private Path createXsd() {
        Path xsd = dir.resolve("ep_test_0420001.xsd");
        CreateXsdTest.main(new String[]{TestFiles.path("cache.json"), xsd.toString(), "-",
                TestFiles.ENTRY_POINT, TestFiles.TAXONOMY_ID, TestFiles.VERSION});
        return xsd;
    }

    @Test
    void createXsdWritesSchemaOfBothRoles() throws Exception {
        Path xsd = createXsd();

        // newSchema throws if the output is not a valid XML Schema, so this line is itself an
        // assertion.
        SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(xsd.toFile());
        Document schema = TestFiles.parse(Files.readAllBytes(xsd));
        Element root = schema.getDocumentElement();
        // The target namespace is the entry point without its ".xsd".
        assertEquals("http://www.ixravik.ru/xbrl/test/rep/2025-01-01/ep/ep_test_0420001", root.getAttribute("targetNamespace"));
        assertEquals("20250101.1", root.getAttribute("version"));
        List<String> names = TestFiles.values(schema.getElementsByTagNameNS(XS, "element"), "name");
        // Concept names appear with ":" replaced by "_", and members as axis__member.
        assertTrue(names.containsAll(List.of("F0420001", "SR_0420001_R1", "SR_0420001_R2", "test-dic_Summa",
                "nfo-dic_OtchDat", "test-dim_VidAxis__test-mem_Bank", "test-dim_VidAxis__test-mem_Broker")), names.toString());
        assertTrue(TestFiles.values(schema.getElementsByTagNameNS(XS, "attribute"), "fixed").contains(TestFiles.ENTRY_POINT));
    }

    @Test
    void xmlToXbrlAndBackGivesTheReport() throws Exception {
        Path xsd = createXsd();
        // The cache is handed to this launcher as a zip of the per-role folder.
        Path cacheZip = Files.write(dir.resolve("cache.zip"), TestFiles.zip("cache"));
        Path xbrl = dir.resolve("report.xbrl");
        Path xml = dir.resolve("report.xml");

        ConvertXmlToXbrlTest.main(new String[]{cacheZip.toString(), "-", "-", xsd.toString(),
                TestFiles.path("report.xml"), xbrl.toString(), "-", TestFiles.path("response.json")});
        Document instance = TestFiles.parse(Files.readAllBytes(xbrl));
        // Three contexts: one without members, shared by Summa and OtchDat, then one each for Bank
        // and Broker.
        assertEquals(3, instance.getElementsByTagNameNS(XBRLI, "context").getLength());
        assertEquals(List.of("test-mem:Bank", "test-mem:Broker"),
                TestFiles.values(instance.getElementsByTagNameNS(XBRLDI, "explicitMember"), null));
        assertEquals("2024-12-31", instance.getElementsByTagNameNS(XBRLI, "instant").item(0).getTextContent());
        // Summa is found by its namespace URI and local name, so the check does not depend on the
        // prefix.
        assertEquals("2", ((Element) instance.getElementsByTagNameNS("http://www.ixravik.ru/xbrl/test/dic", "Summa").item(0)).getAttribute("decimals"));

        ConvertXbrlToXmlTest.main(new String[]{xsd.toString(), xbrl.toString(), xml.toString(), TestFiles.VERSION,
                TestFiles.path("response.json")});
        // Stripping comments and whitespace-only text lets isEqualNode compare content alone. The
        // failure message shows the produced XML.
        Document expected = TestFiles.strip(TestFiles.parse(Files.readAllBytes(TestFiles.resource("report.xml"))));
        Document actual = TestFiles.strip(TestFiles.parse(Files.readAllBytes(xml)));
        assertTrue(expected.getDocumentElement().isEqualNode(actual.getDocumentElement()), Files.readString(xml));
    }

    @Test
    void createXpathsRequestListsFormulasAndReportDate() throws Exception {
        Path xsd = createXsd();
        Path json = dir.resolve("request.json");

        CreateXpathsRequestTest.main(new String[]{xsd.toString(), TestFiles.path("report.xml"), json.toString(), TestFiles.VERSION});

        JsonNode request = new ObjectMapper().readTree(json.toFile());
        // The request carries the taxonomy id as given, not the schema's version attribute.
        assertEquals("20250101.0", request.get("taxonomyId").asText());
        assertEquals("$par:refPeriodEnd", request.get("xpath").get(0).asText());
        // The report uses a single formula, so the list has exactly one entry.
        assertEquals(1, request.get("xpath").size());
        // A regular report: the request carries the day before the report's OtchDat.
        assertEquals("2024-12-31", request.get("parameters").get("refPeriodEnd").asText());
    }
}
