/*
 * Builds a small xlsx workbook in a temporary folder, runs ConvertExcelToXmlService.convert on it,
 * and checks both the returned date and the written XBRL file. The workbook has a Context sheet of
 * context rows, a Raw4 sheet of fact rows and a management sheet that holds the report date. The
 * written file is compared with EXPECTED after canonical removes indentation and serialises both
 * again. As a result, namespace and attribute order do not matter.
 */
package ru.ixravik.xbrl.service.legacy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

class ConvertExcelToXmlServiceTest {

    /**
     * The same scheme goes into each context row's column E and each expected identifier's scheme
     * attribute.
     */
    private static final String ENTITY = "http://www.ixravik.ru";

    /**
     * Three contexts in sheet order: c1 an instant, c2 a duration with two explicit members, c3 an
     * instant with a typed member. Two units follow, then the facts. Raw4's "0" for c1 has no fact
     * here.
     */
    private static final String EXPECTED = ""
            + "<xbrl xmlns=\"http://www.xbrl.org/2003/instance\" xmlns:dim-int=\"http://www.ixravik.ru/xbrl/udr/dim/dim-int\""
            + " xmlns:iso4217=\"http://www.xbrl.org/2003/iso4217\" xmlns:link=\"http://www.xbrl.org/2003/linkbase\""
            + " xmlns:lk-dic=\"http://www.ixravik.ru/xbrl/nso/lk/dic\" xmlns:mem-int=\"http://www.ixravik.ru/xbrl/udr/dom/mem-int\""
            + " xmlns:nfo-dic=\"http://www.ixravik.ru/xbrl/nso/nfo/dic\" xmlns:xbrldi=\"http://xbrl.org/2006/xbrldi\""
            + " xmlns:xlink=\"http://www.w3.org/1999/xlink\">"
            + "<link:schemaRef xlink:href=\"http://www.ixravik.ru/xbrl/nso/lk/rep/2024-12-20/ep/ep_anketa_lk_konsolid_q_y.xsd\" xlink:type=\"simple\"/>"
            + "<context id=\"c1\"><entity><identifier scheme=\"" + ENTITY + "\">1027700000001</identifier></entity>"
            + "<period><instant>2024-12-31</instant></period></context>"
            + "<context id=\"c2\"><entity><identifier scheme=\"" + ENTITY + "\">1027700000001</identifier></entity>"
            + "<period><startDate>2024-01-01</startDate><endDate>2024-12-31</endDate></period>"
            + "<scenario><xbrldi:explicitMember dimension=\"dim-int:KindAxis\">mem-int:AMember</xbrldi:explicitMember>"
            + "<xbrldi:explicitMember dimension=\"dim-int:SideAxis\">mem-int:BMember</xbrldi:explicitMember></scenario></context>"
            + "<context id=\"c3\"><entity><identifier scheme=\"" + ENTITY + "\">1027700000001</identifier></entity>"
            + "<period><instant>2024-12-31</instant></period>"
            + "<scenario><xbrldi:typedMember dimension=\"dim-int:ID_strokiAxis\"><dim-int:ID_strokiTypedname>7</dim-int:ID_strokiTypedname>"
            + "</xbrldi:typedMember></scenario></context>"
            + "<unit id=\"RUB\"><measure>iso4217:RUB</measure></unit>"
            + "<unit id=\"Decimal\"><measure>pure</measure></unit>"
            + "<lk-dic:Summa contextRef=\"c1\" decimals=\"2\" unitRef=\"RUB\">1500</lk-dic:Summa>"
            + "<lk-dic:Summa contextRef=\"c2\" decimals=\"2\" unitRef=\"RUB\">700.5</lk-dic:Summa>"
            + "<lk-dic:SokrNaimVGruppe contextRef=\"c3\">Ромашка</lk-dic:SokrNaimVGruppe>"
            + "</xbrl>";

    /**
     * A new folder for each test holds both the generated workbook and the converter's output.
     */
    @TempDir
    Path dir;

    /**
     * Context rows from the third: C id, D identifier, E scheme, F instant or G/H start/end, I/J
     * typed dimension and value, K/L explicit member and dimension; an adjacent row with the same
     * id adds a member. Raw4 rows: G element, C and D values for the contexts in H and I (an empty
     * or 0 value writes no fact).
     */
    @Test
    void convertWritesTheInstanceAndReturnsTheDayAfterTheReportDate() throws Exception {
        Path source = dir.resolve("report.xlsx");
        Path target = dir.resolve("report.xbrl");
        // Try-with-resources writes the workbook and closes both resources before convert opens
        // the file.
        try (Workbook workbook = new XSSFWorkbook(); OutputStream out = Files.newOutputStream(source)) {
            Sheet context = workbook.createSheet("Context");
            row(context, 0, "Контексты");
            // The row helper puts the value at index i in column i, so "id" lands in C and
            // "dimension" in L, matching the layout the test documents.
            row(context, 1, "", "", "id", "identifier", "scheme", "instant", "start", "end", "typed dim", "typed value", "member", "dimension");
            row(context, 2, "", "", "c1", "1027700000001", ENTITY, "2024-12-31");
            row(context, 3, "", "", "c2", "1027700000001", ENTITY, "", "2024-01-01", "2024-12-31", "", "", "mem-int:AMember", "dim-int:KindAxis");
            // The same id as the row above with empty identifier and period cells: this row only
            // adds mem-int:BMember on dim-int:SideAxis, giving c2 its second explicitMember.
            row(context, 4, "", "", "c2", "", "", "", "", "", "", "", "mem-int:BMember", "dim-int:SideAxis");
            // The expected output turns typed axis dim-int:ID_strokiAxis with value 7 into a
            // typedMember holding dim-int:ID_strokiTypedname.
            row(context, 5, "", "", "c3", "1027700000001", ENTITY, "2024-12-31", "", "", "dim-int:ID_strokiAxis", "7");

            Sheet raw = workbook.createSheet("Raw4");
            row(raw, 0, "Данные");
            row(raw, 1, "", "", "value 1", "value 2", "", "", "element", "context 1", "context 2");
            // Values are left empty here because row writes only string cells; the two numbers are
            // set below as numeric cells.
            Row summa = row(raw, 2, "", "", "", "", "", "", "lk-dic:Summa", "c1", "c2");
            summa.createCell(2).setCellValue(1500);
            // The expected text is 1500 and 700.5, with no trailing .0 after the whole number.
            summa.createCell(3).setCellValue(700.5);
            // C gives Ромашка to c3. D is "0" for c1, so c1 gets no SokrNaimVGruppe fact.
            row(raw, 3, "", "", "Ромашка", "0", "", "", "lk-dic:SokrNaimVGruppe", "c3", "c1");

            Sheet management = workbook.createSheet("Управленческие данные 1");
            // Puts 2024-12-31 in C5. The test expects convert to return the day after it,
            // 2025-01-01.
            row(management, 4, "", "", "2024-12-31");
            workbook.write(out);
        }

        LocalDate date = ConvertExcelToXmlService.getInstance().convert(source.toString(), target.toString());

        assertEquals(LocalDate.of(2025, 1, 1), date);
        assertEquals(canonical(EXPECTED.getBytes(StandardCharsets.UTF_8)), canonical(Files.readAllBytes(target)));
    }

    private static Row row(Sheet sheet, int index, String... values) {
        Row row = sheet.createRow(index);
        for (int i = 0; i < values.length; i++) {
            // An empty string creates no cell, so blank positions are truly absent cells rather
            // than cells holding "".
            if (!values[i].isEmpty()) {
                row.createCell(i).setCellValue(values[i]);
            }
        }
        // Returned so a caller can add numeric cells to the same row.
        return row;
    }

    /**
     * The document without indentation; the parser keeps attributes sorted by name.
     */
    private static String canonical(byte[] xml) throws Exception {
        // The expected string and the written file both go through this same parse and
        // serialisation.
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml));
        removeIndentation(doc.getDocumentElement());
        StringWriter out = new StringWriter();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc.getDocumentElement()), new StreamResult(out));
        return out.toString();
    }

    private static void removeIndentation(Node node) {
        Node child = node.getFirstChild();
        while (child != null) {
            // Saved before any removal, since a detached node no longer points to its former
            // sibling.
            Node next = child.getNextSibling();
            // Whitespace-only text between elements is removed, while text with content is kept
            // and child elements are searched recursively.
            if (child.getNodeType() == Node.TEXT_NODE && child.getTextContent().isBlank()) {
                node.removeChild(child);
            } else {
                removeIndentation(child);
            }
            child = next;
        }
    }
}
