/*
 * Drives the conversions directly through the stream and file-path overloads and compares their
 * outputs. The cache is given as cache.json, as a per-role folder, or as a zip of that folder.
 * Tests edit the text of the shared resources to build edge cases: extra facts, a typed-axis role,
 * odd role names and labels, ten sibling rows, INF decimals, and broken or mismatched inputs.
 * Error cases are checked only by their Error type. The facts helper flattens an instance into
 * comparable strings, so two routes can be compared line by line.
 */
package ru.ixravik.xbrl.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.ixravik.xbrl.lib.exceptions.ConversionException;
import ru.ixravik.xbrl.lib.exceptions.Error;

/**
 * The Converter calls the launchers do not make.
 */
class ConverterTest {

    /**
     * The XBRL instance namespace, used to find contexts and periods whatever prefix the instance
     * gives them.
     */
    private static final String XBRLI = "http://www.xbrl.org/2003/instance";

    /**
     * JUnit gives each test a fresh directory, so the schema and cache files written here do not
     * leak between tests.
     */
    @TempDir
    Path dir;

    /**
     * The folder route needs the dictionary to turn period ids into formulas; the output must then
     * match the cache.json schema byte for byte.
     */
    @Test
    void cacheFolderWithDictionaryGivesTheSameSchemaAsCacheJson() throws Exception {
        // The per-role files name the period by id; the dictionary turns the id into the formula
        // that cache.json gives directly.
        byte[] fromFolder = Converter.convertJsonToXsd(TestFiles.path("cache"), TestFiles.path("dictionary.json"),
                TestFiles.ENTRY_POINT, TestFiles.TAXONOMY_ID, TestFiles.VERSION, null, "", true).readAllBytes();

        // Comparing strings rather than byte arrays makes a failure show the differing text.
        assertEquals(new String(TestFiles.xsd(), StandardCharsets.UTF_8), new String(fromFolder, StandardCharsets.UTF_8));
    }

    @Test
    void cacheJsonAndCacheFolderGiveTheSameFacts() throws Exception {
        // One schema is built and fed to both routes, so any difference can only come from the
        // cache form.
        byte[] xsd = TestFiles.xsd();
        Document fromJson = TestFiles.parse(Converter.convertXmlToXbrl2(input("report.xml"), new ByteArrayInputStream(xsd),
                input("cache.json"), input("response.json")));
        // The file-path overload reads the schema from disk, so it is written under the entry
        // point's file name.
        Path xsdFile = Files.write(dir.resolve("ep_test_0420001.xsd"), xsd);
        Document fromFolder = TestFiles.parse(Converter.convertXmlToXbrl(TestFiles.path("report.xml"), xsdFile.toString(),
                TestFiles.path("cache"), "", "", "", TestFiles.path("response.json")));

        // Four facts in document order. OtchDat shows empty unit and decimals because getAttribute
        // returns "" for an absent attribute. The two Kolichestvo facts differ only by their
        // VidAxis member.
        List<String> facts = facts(fromJson);
        assertEquals(List.of(
                "test-dic:Summa=1500.25 unit=pure decimals=2 at 2024-12-31 []",
                "nfo-dic:OtchDat=2025-01-01 unit= decimals= at 2024-12-31 []",
                "test-dic:Kolichestvo=3 unit=pure decimals=0 at 2024-12-31 [test-dim:VidAxis=test-mem:Bank]",
                "test-dic:Kolichestvo=5 unit=pure decimals=0 at 2024-12-31 [test-dim:VidAxis=test-mem:Broker]"), facts);
        // The folder route must give the same lines in the same order.
        assertEquals(facts, facts(fromFolder));
    }

    /**
     * The report gains a Dolya fact beside Kolichestvo in the Bank row, plus an R3 section that
     * uses the typed axis SchetTaxis.
     */
    @Test
    void everyFactUnderOneMemberGetsItsUnitAndDecimals() throws Exception {
        // The first replace adds Dolya next to the value 3; the second appends R3 after R2, with
        // the typed value carried in the NomerScheta attribute.
        String report = Files.readString(TestFiles.resource("report.xml")).replace("<test-dic_Kolichestvo>3</test-dic_Kolichestvo>",
                "<test-dic_Kolichestvo>3</test-dic_Kolichestvo><test-dic_Dolya>0.5</test-dic_Dolya>").replace("</SR_0420001_R2>",
                "</SR_0420001_R2><SR_0420001_R3><test-dim_SchetTaxis test-dim_NomerScheta=\"40702810100000000001\">"
                        + "<test-dic_Kolichestvo>118</test-dic_Kolichestvo><test-dic_Oborot>9000.5</test-dic_Oborot></test-dim_SchetTaxis></SR_0420001_R3>");

        List<String> facts = facts(TestFiles.parse(Converter.convertXmlToXbrl2(new ByteArrayInputStream(report.getBytes(StandardCharsets.UTF_8)),
                new ByteArrayInputStream(TestFiles.xsd()), input("cache.json"), input("response.json"))));
        // Indices 2 and 3 are the Bank row's facts. Dolya gets the pure unit and its own decimals
        // 2 under the same member.
        assertEquals(List.of(
                "test-dic:Kolichestvo=3 unit=pure decimals=0 at 2024-12-31 [test-dim:VidAxis=test-mem:Bank]",
                "test-dic:Dolya=0.5 unit=pure decimals=2 at 2024-12-31 [test-dim:VidAxis=test-mem:Bank]"), facts.subList(2, 4));
        // A typed member: its instant and its duration fact share the value that fillPrefixes rewrites.
        assertEquals(List.of(
                "test-dic:Oborot=9000.5 unit=pure decimals=2 at 2024-12-31..2024-12-31 [test-dim:SchetTaxis=40702810100000000001]",
                "test-dic:Kolichestvo=118 unit=pure decimals=0 at 2024-12-31 [test-dim:SchetTaxis=40702810100000000001]"), facts.subList(5, 7));
    }

    @Test
    void serviceFileNamesTheInstanceOfTheReport() throws Exception {
        Document serviceFile = TestFiles.parse(Converter.createServiceFile(input("report.xml")));

        assertEquals("XBRL_1027700000001_ep_test_0420001_20250101.xml",
                ((Element) serviceFile.getElementsByTagName("FileItem").item(0)).getElementsByTagName("Name").item(0).getTextContent());
        assertEquals("2025-01-01", serviceFile.getElementsByTagName("ReportDate").item(0).getTextContent());
    }

    @Test
    void reportThatBreaksTheSchemaEndsInValidationError() throws Exception {
        String report = Files.readString(TestFiles.resource("report.xml"))
                .replace("OGRN=\"1027700000001\"", "OGRN=\"10277\"");

        ConversionException ex = assertThrows(ConversionException.class, () -> Converter.convertXmlToXbrl(
                new ByteArrayInputStream(report.getBytes(StandardCharsets.UTF_8)), new ByteArrayInputStream(TestFiles.xsd()),
                new ByteArrayInputStream(TestFiles.zip("cache")), input("response.json")));
        assertEquals(Error.VALIDATION_ERROR, ex.getErrorType());
    }

    /**
     * Builds a valid instance first, then converts it back with a response whose date does not
     * match it.
     */
    @Test
    void xbrlWhoseDatesMissTheXpathsResponseEndsInInvalidContext() throws Exception {
        byte[] xsd = TestFiles.xsd();
        byte[] xbrl = Converter.convertXmlToXbrl2(input("report.xml"), new ByteArrayInputStream(xsd),
                input("cache.json"), input("response.json")).readAllBytes();

        // The response only gives refPeriodEnd as 2025-03-31, while every context of this instance
        // is dated 2024-12-31.
        ConversionException ex = assertThrows(ConversionException.class, () -> Converter.convertXbrlToXml(
                new ByteArrayInputStream(xbrl), new ByteArrayInputStream(xsd), TestFiles.VERSION,
                new ByteArrayInputStream("{\"$par:refPeriodEnd\": \"2025-03-31\"}".getBytes(StandardCharsets.UTF_8))));
        assertEquals(Error.INVALID_CONTEXT, ex.getErrorType());
    }

    /**
     * Appends a fact the schema lacks, placing it in a context that an earlier fact already
     * matched.
     */
    @Test
    void xbrlFactMissingFromTheSchemaAfterAMatchedFactEndsInInvalidContext() throws Exception {
        byte[] xsd = TestFiles.xsd();
        String xbrl = new String(Converter.convertXmlToXbrl2(input("report.xml"), new ByteArrayInputStream(xsd),
                input("cache.json"), input("response.json")).readAllBytes(), StandardCharsets.UTF_8);
        // With (?s), .* spans lines, so the whole document is reduced to the captured contextRef
        // of the Summa fact.
        String contextId = xbrl.replaceFirst("(?s).*<test-dic:Summa contextRef=\"([^\"]+)\".*", "$1");
        // Prochee is inserted just before the root's closing tag, so it comes after all the
        // schema's facts.
        String extra = xbrl.replace("</xbrli:xbrl>", "<test-dic:Prochee contextRef=\"" + contextId + "\">7</test-dic:Prochee></xbrli:xbrl>");

        ConversionException ex = assertThrows(ConversionException.class, () -> Converter.convertXbrlToXml(
                new ByteArrayInputStream(extra.getBytes(StandardCharsets.UTF_8)), new ByteArrayInputStream(xsd), TestFiles.VERSION,
                input("response.json")));
        assertEquals(Error.INVALID_CONTEXT, ex.getErrorType());
    }

    /**
     * Only the role URI changes; the colon sits after the last slash.
     */
    @Test
    void roleWithColonAfterItsLastSlashConverts() throws Exception {
        // The role's element is still SR_0420001_R1, so the report fits as it is.
        String cache = cacheJson().replace("role/SR_0420001_R1", "role/SR:0420001_R1");

        // The schema is built from the same edited cache, so the schema and the cache agree.
        List<String> facts = facts(TestFiles.parse(Converter.convertXmlToXbrl2(input("report.xml"), new ByteArrayInputStream(xsd(cache)),
                new ByteArrayInputStream(cache.getBytes(StandardCharsets.UTF_8)), input("response.json"))));
        assertEquals("test-dic:Summa=1500.25 unit=pure decimals=2 at 2024-12-31 []", facts.get(0));
    }

    /**
     * A member label that starts with "(" must still give a schema with that label in its
     * documentation.
     */
    @Test
    void memberLabelStartingWithParenthesisGivesSchema() throws Exception {
        String xsd = new String(xsd(cacheJson().replace("\"label\": \"Банк\"", "\"label\": \"(Банк)\"")), StandardCharsets.UTF_8);

        // The documentation is the axis label, " - ", then the member label. The failure message
        // prints the whole schema.
        assertTrue(xsd.contains("<xs:documentation>Вид деятельности - (Банк)</xs:documentation>"), xsd);
    }

    /**
     * Ten siblings are used because a plain string sort would put P10 before P2; the schema must
     * keep P1 to P10 in cache order.
     */
    @Test
    void tenChildrenOfARowKeepTheirOrderInTheSchema() throws Exception {
        List<String> concepts = IntStream.rangeClosed(1, 10).mapToObj(n -> "test-dic_P" + n).collect(Collectors.toList());
        // Each child row has id pNx, factName test-dic:PN, rcCode 3.N and an instant period at
        // refPeriodEnd.
        String children = IntStream.rangeClosed(1, 10).mapToObj(n -> ("{\"id\": \"p%dx\", \"label\": \"Показатель\", \"factName\": \"test-dic:P%d\", "
                + "\"rcCode\": \"3.%d\", \"constraint\": {\"inputType\": \"Decimal\"}, \"periodExpressions\": [{\"xbrlPeriodType\": \"instant\", "
                + "\"instant\": \"$par:refPeriodEnd\"}], \"children\": []}").formatted(n, n, n)).collect(Collectors.joining(", "));
        // Each row id also needs a template, keyed by that same id.
        String templates = IntStream.rangeClosed(1, 10).mapToObj(n -> ("\"p%dx\": {\"concept\": \"test-dic:P%d\", \"cellDataType\": \"Decimal\", "
                + "\"xbrlPeriodType\": \"instant\", \"label\": \"Показатель\"}, ").formatted(n, n)).collect(Collectors.joining());
        // Inserts a group g holding the ten rows before row r2, and puts their templates before
        // r2's template.
        String cache = cacheJson().replace("{\"id\": \"r2\",", "{\"id\": \"g\", \"label\": \"Группа\", \"children\": [" + children + "]}, {\"id\": \"r2\",")
                .replace("\"r2\": {\"concept\"", templates + "\"r2\": {\"concept\"");

        List<String> names = TestFiles.values(TestFiles.parse(xsd(cache)).getElementsByTagNameNS("http://www.w3.org/2001/XMLSchema", "element"), "name");
        // The filter keeps the schema's order of just these ten names.
        assertEquals(concepts, names.stream().filter(concepts::contains).collect(Collectors.toList()));
    }

    /**
     * Decimals INF must not stop the conversion back to the report.
     */
    @Test
    void xbrlWithInfiniteDecimalsGivesTheReport() throws Exception {
        byte[] xsd = TestFiles.xsd();
        // Only the Kolichestvo facts carry decimals="0", so only they become INF.
        String xbrl = new String(Converter.convertXmlToXbrl2(input("report.xml"), new ByteArrayInputStream(xsd),
                input("cache.json"), input("response.json")).readAllBytes(), StandardCharsets.UTF_8).replace("decimals=\"0\"", "decimals=\"INF\"");

        Document report = TestFiles.parse(Converter.convertXbrlToXml(new ByteArrayInputStream(xbrl.getBytes(StandardCharsets.UTF_8)),
                new ByteArrayInputStream(xsd), TestFiles.VERSION, input("response.json")));
        // Both values come back unchanged as 3 and 5.
        assertEquals(List.of("3", "5"), TestFiles.values(report.getElementsByTagNameNS("*", "test-dic_Kolichestvo"), null));
    }

    @Test
    void xpathsRequestKeepsFormulasWithUnderscores() throws Exception {
        // Swaps the durationStar formula for an XPath written with an underscore name.
        byte[] xsd = xsd(cacheJson().replace("\"durationStar\": \"$par:refPeriodEnd\"", "\"durationStar\": \"//nfo-dic_OtchDat\""));

        Map<?, ?> request = new ObjectMapper().readValue(Converter.createXpathsRequest(input("report.xml"), new ByteArrayInputStream(xsd)), Map.class);
        // Compared as sets, since the request's order is not checked. The underscore formula must
        // come through as written.
        assertEquals(Set.of("$par:refPeriodEnd", "//nfo-dic_OtchDat"), Set.copyOf((List<?>) request.get("xpath")));
    }

    /**
     * The file-path overloads must surface the conversion's own error type, not a generic one.
     */
    @Test
    void callsWithFilePathsKeepTheErrorOfTheConversion() throws Exception {
        String xsd = Files.write(dir.resolve("ep_test_0420001.xsd"), TestFiles.xsd()).toString();
        // An unclosed start tag, so the file is not well-formed XML.
        String broken = Files.writeString(dir.resolve("broken.xml"), "<F0420001").toString();

        // The same broken file gives three different types: VALIDATION_ERROR, INVALID_XBRL_DOC and
        // INVALID_XML_DOC, one for each operation.
        assertEquals(Error.VALIDATION_ERROR, assertThrows(ConversionException.class, () -> Converter.convertXmlToXbrl(broken, xsd,
                TestFiles.path("cache"), "", "", "", TestFiles.path("response.json"))).getErrorType());
        assertEquals(Error.INVALID_XBRL_DOC, assertThrows(ConversionException.class, () -> Converter.convertXbrlToXml(broken, xsd,
                TestFiles.VERSION, TestFiles.path("response.json"))).getErrorType());
        assertEquals(Error.INVALID_XML_DOC, assertThrows(ConversionException.class,
                () -> Converter.createXpathsRequest(broken, xsd, TestFiles.VERSION)).getErrorType());
    }

    private static String cacheJson() throws Exception {
        return Files.readString(TestFiles.resource("cache.json"));
    }

    /**
     * The schema made from the given cache JSON.
     */
    private byte[] xsd(String cacheJson) throws Exception {
        // Each call overwrites dir/cache.json, so calls made inside one test do not mix.
        return Converter.convertJsonToXsd(Files.writeString(dir.resolve("cache.json"), cacheJson).toString(), TestFiles.ENTRY_POINT,
                TestFiles.TAXONOMY_ID, TestFiles.VERSION, null, "", true).readAllBytes();
    }

    private static InputStream input(String name) throws Exception {
        return Files.newInputStream(TestFiles.resource(name));
    }

    /**
     * One line per fact in document order: name, value, unit, decimals, the context's date (start..end
     * for a duration) and members.
     */
    private static List<String> facts(Document instance) {
        // Maps each context id to its period text followed by its member list.
        Map<String, String> contexts = new HashMap<>();
        NodeList contextNodes = instance.getElementsByTagNameNS(XBRLI, "context");
        for (int i = 0; i < contextNodes.getLength(); i++) {
            Element context = (Element) contextNodes.item(i);
            List<String> members = new ArrayList<>();
            // The wildcard matches every xbrldi descendant, so both explicitMember and typedMember
            // appear here. For a typed member this takes the text of its value child.
            NodeList memberNodes = context.getElementsByTagNameNS("http://xbrl.org/2006/xbrldi", "*");
            for (int j = 0; j < memberNodes.getLength(); j++) {
                Element member = (Element) memberNodes.item(j);
                members.add(member.getAttribute("dimension") + "=" + member.getTextContent().trim());
            }
            // The whitespace between a duration's start and end dates becomes "..", giving
            // 2024-12-31..2024-12-31. An instant stays a single date.
            contexts.put(context.getAttribute("id"),
                    context.getElementsByTagNameNS(XBRLI, "period").item(0).getTextContent().trim().replaceAll("\\s+", "..") + " " + members);
        }
        List<String> facts = new ArrayList<>();
        // Only direct children of the root that carry contextRef are facts, so contexts and units
        // are skipped.
        for (Node node = instance.getDocumentElement().getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && ((Element) node).hasAttribute("contextRef")) {
                Element fact = (Element) node;
                facts.add(fact.getNodeName() + "=" + fact.getTextContent() + " unit=" + fact.getAttribute("unitRef")
                        + " decimals=" + fact.getAttribute("decimals") + " at " + contexts.get(fact.getAttribute("contextRef")));
            }
        }
        return facts;
    }
}
