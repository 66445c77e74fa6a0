/*
 * Integration tests for asynchronous workbook-to-XBRL conversion. convert posts a generated
 * workbook to /xbrl-convert/ and then polls the ImportProcess row through the repository until a
 * scheduled worker moves it past NEW and IN_PROGRESS. The tests then read the process log,
 * download the produced instance as Base64, and reduce it to a map of fact keys to values with
 * facts, so the assertions do not depend on prefixes or element order. The workbook generator
 * batchWorkbook reproduces a TOC sheet plus one Balance sheet; its overload lets the identifier
 * row be replaced.
 */
package ru.ixravik.xbrl.core.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.assertj.core.api.Assertions.entry;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.not;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockMultipartFile;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.jayway.jsonpath.JsonPath;

import ru.ixravik.delta.pped.PpedContextTest;
import ru.ixravik.xbrl.core.exception.ImportProcessNotFoundException;
import ru.ixravik.xbrl.core.model.interaction.ImportProcess;
import ru.ixravik.xbrl.core.model.interaction.ImportProcessStatus;
import ru.ixravik.xbrl.core.repository.ImportProcessRepository;

/**
 * Batch conversion of a workbook to an XBRL instance, worked off by the scheduled TaskExecutor.
 */
class XbrlConvertJobsTest extends PpedContextTest {

    /**
     * XBRL instance namespace, used to find contexts and their identifier and instant elements
     * regardless of prefix.
     */
    private static final String XBRLI = "http://www.xbrl.org/2003/instance";

    /**
     * Read directly so the tests can poll process status and get the path of the written XBRL
     * file, which no endpoint answer shows.
     */
    @Autowired
    private ImportProcessRepository importProcessRepository;

    @Test
    void convertsBatchWorkbookToDownloadableXbrl() throws Exception {
        mockMvc.perform(multipart("/taxonomy/").file(new MockMultipartFile("taxonomyFile", "test-taxonomy.zip", "application/zip",
                resource("/xbrl/test-taxonomy.zip")))).andExpect(status().isOk());
        // The taxonomy must be uploaded first, because the conversion resolves the entry point
        // given on the TOC sheet.
        long id = convert(batchWorkbook());

        // $[-1:] slices out the last log entry as a one-element list, which is why contains is
        // used; no entry anywhere may have status EXCEPTION.
        mockMvc.perform(get("/xbrl-convert/process-info/" + id))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$[*].status").value(not(hasItem("EXCEPTION"))))
                .andExpect(jsonPath("$[-1:].status").value(contains("FINISHED")))
                .andExpect(jsonPath("$[-1:].message").value(contains("Процесс экспорта XBRL для шаблона \"batch.xlsx\" завершен")));
        // The answer carries the output file name, derived from batch.xlsx as batch.xml, and the
        // instance bytes in Base64 under fileBytes.
        String report = mockMvc.perform(get("/xbrl-convert/download-report/" + id))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.fileName").value("batch.xml"))
                .andReturn().getResponse().getContentAsString();
        // Each key joins the fact name with its context: identifier, instant and currency member.
        // For example, the cash row's roubles cell 1000 becomes "CashAmount 1027700000000
        // 2024-12-31 mem-int:RubMember". The loans row has no foreign cell, so only three facts
        // exist.
        assertThat(facts(Base64.getDecoder().decode((String) JsonPath.read(report, "$.fileBytes")))).containsOnly(
                entry("CashAmount 1027700000000 2024-12-31 mem-int:RubMember", "1000"),
                entry("CashAmount 1027700000000 2024-12-31 mem-int:ForeignMember", "250"),
                entry("LoansAmount 1027700000000 2024-12-31 mem-int:RubMember", "500"));
        // every conversion clears the cache; files posted after it convert as well
        for (int i = 0; i < 2; i++) {
            // Repeated conversions of the same workbook must each end in SUCCESS.
            assertThat(importProcessRepository.findById(convert(batchWorkbook()))).get().extracting(ImportProcess::getStatus)
                    .isEqualTo(ImportProcessStatus.SUCCESS);
        }

        // The path is taken before deletion, since afterwards the process row can no longer be
        // asked for it.
        Path xbrl = Path.of(importProcessRepository.findById(id).orElseThrow().getXbrlPath());
        mockMvc.perform(delete("/xbrl-convert/delete-process/" + id)).andExpect(status().isOk());
        assertThat(xbrl).doesNotExist();
        // A deleted process still answers 200 on download-report but without a fileName.
        mockMvc.perform(get("/xbrl-convert/download-report/" + id))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.fileName").doesNotExist());
    }

    @Test
    void brokenWorkbookEndsTheProcessInFailureAndUnknownProcessIsRefused() throws Exception {
        // Bytes that are not a workbook at all; the polling in convert also stops on FAIL.
        long id = convert("не книга".getBytes(StandardCharsets.UTF_8));

        assertThat(importProcessRepository.findById(id)).get().extracting(ImportProcess::getStatus).isEqualTo(ImportProcessStatus.FAIL);
        mockMvc.perform(get("/xbrl-convert/process-info/" + id))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$[-1:].status").value(contains("EXCEPTION")))
                .andExpect(jsonPath("$[-1:].message").value(contains("Произошло исключение в сервисе конвертации")));
        mockMvc.perform(delete("/xbrl-convert/delete-process/" + id)).andExpect(status().isOk());

        // An unknown id is not turned into an HTTP status: the exception surfaces from perform
        // itself, so its root cause and message are checked.
        assertThatThrownBy(() -> mockMvc.perform(get("/xbrl-convert/process-info/" + id)))
                .hasRootCauseInstanceOf(ImportProcessNotFoundException.class)
                .hasRootCauseMessage("Процесс не найден для id: " + id);
    }

    @Test
    void workbookWithoutIdentifierRowDoesNotTakeTheIdentifierOfThePreviousOne() throws Exception {
        mockMvc.perform(multipart("/taxonomy/").file(new MockMultipartFile("taxonomyFile", "test-taxonomy.zip", "application/zip",
                resource("/xbrl/test-taxonomy.zip")))).andExpect(status().isOk());
        // A conversion with an identifier runs first, so the next one could only show that
        // identifier if it were carried over.
        convert(batchWorkbook());
        // An empty array still creates the seventh TOC row, only with no cells.
        long id = convert(batchWorkbook(new String[0]));

        Path xbrl = Path.of(importProcessRepository.findById(id).orElseThrow().getXbrlPath());
        // isNotEmpty guards the check: with no facts at all, noneMatch would pass trivially.
        assertThat(facts(Files.readAllBytes(xbrl)).keySet()).isNotEmpty().noneMatch(fact -> fact.contains("1027700000000"));
    }

    /** posts the workbook and waits for the executor to finish with it */
    private long convert(byte[] workbook) throws Exception {
        // The response body is the bare process id as text.
        long id = Long.parseLong(mockMvc.perform(multipart("/xbrl-convert/").file(new MockMultipartFile("file", "batch.xlsx",
                        "application/octet-stream", workbook)).param("taxonomyVersion", "1.0").param("fileName", "batch.xlsx"))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString());
        // The loop polls at most 120 times, 500 ms apart, which is about 60 seconds. It also ends
        // when the row is missing (orElse(false)). On timeout the id is still returned and the
        // status assertions of the caller fail instead.
        for (int i = 0; i < 120 && importProcessRepository.findById(id).map(process -> process.getStatus() == ImportProcessStatus.NEW
                || process.getStatus() == ImportProcessStatus.IN_PROGRESS).orElse(false); i++) {
            Thread.sleep(500);
        }
        return id;
    }

    /** fact name, identifier, instant and member of its context -> value */
    private static Map<String, String> facts(byte[] instance) throws Exception {
        // Namespace awareness is required for getElementsByTagNameNS to match anything.
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(instance));
        Map<String, String> contexts = new HashMap<>();
        NodeList contextList = document.getElementsByTagNameNS(XBRLI, "context");
        for (int i = 0; i < contextList.getLength(); i++) {
            Element context = (Element) contextList.item(i);
            // Every context must hold an identifier, an instant and an explicit member; for a
            // missing one item(0) is null and getTextContent throws NullPointerException.
            contexts.put(context.getAttribute("id"), String.join(" ", text(context, XBRLI, "identifier"), text(context, XBRLI, "instant"),
                    text(context, "http://xbrl.org/2006/xbrldi", "explicitMember")));
        }
        Map<String, String> facts = new HashMap<>();
        // The wildcard collects every element in the test taxonomy namespace, i.e. all facts and
        // nothing else.
        NodeList factList = document.getElementsByTagNameNS("http://www.ixravik.ru/xbrl/test", "*");
        for (int i = 0; i < factList.getLength(); i++) {
            Element fact = (Element) factList.item(i);
            // A contextRef with no matching context puts "null" into the key. Facts with equal
            // keys overwrite each other.
            facts.put(fact.getLocalName() + " " + contexts.get(fact.getAttribute("contextRef")), fact.getTextContent());
        }
        return facts;
    }

    private static String text(Element parent, String namespace, String name) {
        // Takes the first matching descendant anywhere below the parent, trimmed of surrounding
        // whitespace.
        return parent.getElementsByTagNameNS(namespace, name).item(0).getTextContent().trim();
    }

    /**
     * Row i of the array becomes sheet row i and every cell is written as a string; empty arrays
     * yield rows without cells.
     */
    private static void fill(Sheet sheet, String[][] rows) {
        for (int row = 0; row < rows.length; row++) {
            Row cells = sheet.createRow(row);
            for (int column = 0; column < rows[row].length; column++) {
                cells.createCell(column).setCellValue(rows[row][column]);
            }
        }
    }

    /** first sheet: entry point, period and identifier; then the Balance role as export-xlsx lays it out with isAlternativeFormat */
    private static byte[] batchWorkbook() throws IOException {
        // The identifier matches the ogrn used in the facts expected above.
        return batchWorkbook(new String[]{"Identifier", "1027700000000"});
    }

    private static byte[] batchWorkbook(String[] identifierRow) throws IOException {
        try (Workbook workbook = new XSSFWorkbook(); ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
            // TOC layout by row index: 0 entry point, 1 to 3 empty, 4 period start, 5 period end,
            // 6 the identifier row supplied by the caller.
            fill(workbook.createSheet("TOC"), new String[][]{
                    {"../www.ixravik.ru/xbrl/test/ep_test.xsd"}, {}, {}, {},
                    {"Period Start", "2024-01-01"}, {"Period End", "2024-12-31"}, identifierRow});
            // Balance sheet as the alternative export lays it out. The rows are: a back-link,
            // title, role URI, blank, period/Z-axis line, column header, section header, then the
            // data rows. The loans row has a roubles value only.
            fill(workbook.createSheet("Остатки по счетам"), new String[][]{
                    {"TOC"}, {"Остатки по счетам"}, {"http://www.ixravik.ru/xbrl/test/role/Balance"}, {},
                    {"T= 2024-01-01 - 2024-12-31", "", "Z= EMPTY_AXIS"},
                    {"Остатки по счетам", "Рубли", "Иностранная валюта"},
                    {"Остатки по счетам"},
                    {"      Денежные средства", "1000", "250"},
                    {"      Выданные кредиты", "500"}});
            workbook.write(bytes);
            return bytes.toByteArray();
        }
    }
}
