/*
 * Integration tests for importing XBRL instances (XML, zipped XML and inline XBRL, plus XLSX and
 * structure XLSX) into one package and exporting it as XML, CSV and XLSX. Each test starts from a
 * freshly uploaded taxonomy and a new package "report12" created in @BeforeEach, whose package and
 * report ids are kept in fields. The package is closed again in @AfterEach. Imports go through
 * importXml or the xlsx endpoints. Results are read back either from the repositories
 * (storedValues, footnotes) or by reducing instance files to comparable maps (content), so
 * exported and source instances can be compared without regard to prefixes, order or formatting.
 * Exported workbooks are edited cell by cell with fill before being imported again.
 */
package ru.ixravik.xbrl.core.controller.import_export;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.assertj.core.api.Assertions.tuple;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.junit.jupiter.api.Assumptions.assumeTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.ResultActions;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.jayway.jsonpath.JsonPath;

import ru.ixravik.delta.pped.PpedContextTest;
import ru.ixravik.delta.pped.config.PpedProperties;
import ru.ixravik.xbrl.core.model.xbrl_content.XbrlFootnote;
import ru.ixravik.xbrl.core.model.xbrl_content.XbrlValue;
import ru.ixravik.xbrl.core.repository.XbrlFootnoteRepository;
import ru.ixravik.xbrl.core.repository.XbrlValueRepository;

/**
 * Import an XBRL instance (XML, zip, iXBRL), import from XLSX, export a report, each into or out of a
 * package of the shared taxonomy.
 */
class ImportExportJobsTest extends PpedContextTest {

    /**
     * Namespace of the xlink attributes read from footnote links in content().
     */
    private static final String XLINK = "http://www.w3.org/1999/xlink";
    /**
     * Also used to look the stored footnote up by its text.
     */
    private static final String FOOTNOTE = "Остаток на конец года";
    /** the shared instance with an id on one fact and a footnote on it */
    private static final String INSTANCE = sharedInstance()
            .replace("<test:LoansAmount contextRef", "<test:LoansAmount id=\"loans\" contextRef")
            .replace("</xbrli:xbrl>", "<link:footnoteLink xlink:type=\"extended\" xlink:role=\"http://www.xbrl.org/2003/role/link\">"
                    + "<link:loc xlink:type=\"locator\" xlink:href=\"#loans\" xlink:label=\"fact\"/>"
                    + "<link:footnote xlink:type=\"resource\" xlink:label=\"note\" xlink:role=\"http://www.xbrl.org/2003/role/footnote\" xml:lang=\"ru\">"
                    + FOOTNOTE + "</link:footnote>"
                    + "<link:footnoteArc xlink:type=\"arc\" xlink:arcrole=\"http://www.xbrl.org/2003/arcrole/fact-footnote\" xlink:from=\"fact\" xlink:to=\"note\"/>"
                    + "</link:footnoteLink></xbrli:xbrl>");
    /** a page with one fact of the shared instance changed */
    private static final String INLINE_PAGE = "<html xmlns=\"http://www.w3.org/1999/xhtml\" xmlns:ix=\"http://www.xbrl.org/2013/inlineXBRL\""
            + " xmlns:xbrli=\"http://www.xbrl.org/2003/instance\" xmlns:link=\"http://www.xbrl.org/2003/linkbase\""
            + " xmlns:xlink=\"http://www.w3.org/1999/xlink\" xmlns:iso4217=\"http://www.xbrl.org/2003/iso4217\""
            + " xmlns:xbrldi=\"http://xbrl.org/2006/xbrldi\" xmlns:dim-int=\"http://www.ixravik.ru/xbrl/udr/dim/dim-int\""
            + " xmlns:mem-int=\"http://www.ixravik.ru/xbrl/udr/dom/mem-int\" xmlns:test=\"http://www.ixravik.ru/xbrl/test\"><body>"
            + "<ix:header><ix:references><link:schemaRef xlink:type=\"simple\" xlink:href=\"http://www.ixravik.ru/xbrl/test/ep_test.xsd\"/></ix:references>"
            + "<ix:resources><xbrli:context id=\"c1_rub\"><xbrli:entity><xbrli:identifier scheme=\"http://www.ixravik.ru\">1027700000000</xbrli:identifier>"
            + "</xbrli:entity><xbrli:period><xbrli:instant>2024-12-31</xbrli:instant></xbrli:period><xbrli:scenario>"
            + "<xbrldi:explicitMember dimension=\"dim-int:CurrencyAxis\">mem-int:RubMember</xbrldi:explicitMember></xbrli:scenario></xbrli:context>"
            + "<xbrli:unit id=\"RUB\"><xbrli:measure>iso4217:RUB</xbrli:measure></xbrli:unit></ix:resources></ix:header>"
            + "<p>Денежные средства в рублях: <ix:nonFraction name=\"test:CashAmount\" contextRef=\"c1_rub\" unitRef=\"RUB\" decimals=\"0\">1 200"
            + "</ix:nonFraction></p></body></html>";
    /** element label @ context -> value of the shared instance */
    private static final Map<String, String> VALUES = Map.of(
            "test:OrganizationName@c1", "ООО «Тест»",
            "test:ReportKind@c1", "mem-int:AnnualMember",
            "test:CashAmount@c1_rub", "1000",
            "test:CashAmount@c1_foreign", "250",
            "test:LoansAmount@c1_rub", "500");

    /**
     * Supplies the XBRL storage folder, which the package is created in.
     */
    @Autowired
    private PpedProperties ppedProperties;
    @Autowired
    private XbrlValueRepository xbrlValueRepository;
    @Autowired
    private XbrlFootnoteRepository xbrlFootnoteRepository;

    /**
     * JUnit provides a new directory per test; every export and every edited workbook goes here.
     */
    @TempDir
    Path folder;
    private long packageId;
    private long reportId;

    @BeforeEach
    void createPackage() throws Exception {
        mockMvc.perform(multipart("/taxonomy/").file(new MockMultipartFile("taxonomyFile", "test-taxonomy.zip", "application/zip",
                resource("/xbrl/test-taxonomy.zip")))).andExpect(status().isOk());
        // Package name report12 decides the names of exported files (report12.xlsx,
        // report12.presentation-definition.xlsx, report12.ank). The period runs through
        // 2024-12-31, which is the instant of the shared instance's contexts.
        String created = mockMvc.perform(post("/xbrl-package/").param("allowOverwrite", "true").contentType(MediaType.APPLICATION_JSON)
                        .content("{\"name\":\"report12\",\"ogrn\":\"1027700000000\",\"year\":2024,\"taxonomyVersion\":\"1.0\","
                                + "\"pathForPackage\":\"" + json(Path.of(ppedProperties.getStorage().getXbrlStorage())) + "\","
                                + "\"pathToXsd\":\"../www.ixravik.ru/xbrl/test/ep_test.xsd\","
                                + "\"contextPeriod\":{\"startDate\":\"2024-01-01\",\"endDate\":\"2024-12-31\"}}"))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
        packageId = ((Number) JsonPath.read(created, "$.id")).longValue();
        reportId = ((Number) JsonPath.read(created, "$.xbrlReport.id")).longValue();
    }

    @AfterEach
    void closePackage() throws Exception {
        mockMvc.perform(post("/xbrl-package/" + packageId + "/close")).andExpect(status().isOk());
    }

    @Test
    void importsInstanceAsXmlZipAndInlineXbrl() throws Exception {
        // The zip holds a single entry, so the import has exactly one instance to find inside it.
        Path zip = folder.resolve("report.zip");
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("report.xml"));
            out.write(resource("/xbrl/test-report.xml"));
        }
        // This import goes through import-xml, which reads a local path, unlike importXml, which
        // uploads bytes.
        mockMvc.perform(post("/xbrl-import-export/import-xml").param("xbrlReportId", String.valueOf(reportId)).param("localPath", zip.toString())
                        .param("isOverwriteData", "true").param("isCreateLog", "true"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.error").doesNotExist());
        // Exact equality: the five facts of the shared instance and nothing else are stored.
        assertThat(storedValues()).isEqualTo(VALUES);

        // The footnote is stored against the fact's concept and context, not against its id
        // "loans".
        importXml("report.xml", INSTANCE.getBytes(StandardCharsets.UTF_8));
        assertThat(xbrlFootnoteRepository.findByContent(FOOTNOTE))
                .extracting(XbrlFootnote::getElementLabel, XbrlFootnote::getContext)
                .containsExactly(tuple("test:LoansAmount", "c1_rub"));

        // The page holds only one fact. Its "1 200" is stored as 1200 while the foreign cash fact
        // from the earlier import stays, so the inline import replaces only the facts it carries.
        importXml("report.htm", INLINE_PAGE.getBytes(StandardCharsets.UTF_8));
        assertThat(storedValues()).containsEntry("test:CashAmount@c1_rub", "1200").containsEntry("test:CashAmount@c1_foreign", "250");
    }

    @Test
    void factsAfterAFootnoteLinkAreImportedToo() throws Exception {
        // Must match the LoansAmount fact exactly as INSTANCE writes it, or the removal below does
        // nothing.
        String loans = "<test:LoansAmount id=\"loans\" contextRef=\"c1_rub\" unitRef=\"RUB\" decimals=\"0\">500</test:LoansAmount>";
        // Everything from the footnote link start up to the closing root tag, i.e. the whole
        // appended link.
        String link = INSTANCE.substring(INSTANCE.indexOf("<link:footnoteLink"), INSTANCE.indexOf("</xbrli:xbrl>"));
        // the fact with the footnote and its footnote link first, the other facts after them
        importXml("report.xml", INSTANCE.replace(loans, "").replace(link, "")
                .replace("  <test:OrganizationName", loans + link + "\n  <test:OrganizationName").getBytes(StandardCharsets.UTF_8));
        assertThat(storedValues()).isEqualTo(VALUES);
        assertThat(xbrlFootnoteRepository.findByContent(FOOTNOTE)).extracting(XbrlFootnote::getElementLabel).containsExactly("test:LoansAmount");
    }

    @Test
    void exportsReportAsXmlCsvXlsxAndDownloadsIt() throws Exception {
        // The answer lists the report's roles, which exportXlsx needs to choose which roles to
        // write.
        String imported = importXml("report.xml", INSTANCE.getBytes(StandardCharsets.UTF_8)).andReturn().getResponse().getContentAsString();

        Path xml = folder.resolve("export.xml");
        mockMvc.perform(post("/xbrl-import-export/export-xml").param("xbrlReportId", String.valueOf(reportId)).param("localPath", xml.toString())
                        .param("isIncludeDataToTemplate", "true").param("allowOverwriteFile", "false"))
                .andExpect(status().isOk());
        // Compared as content maps, so prefix choice, element order and whitespace in the exported
        // file do not matter.
        assertThat(content(Files.readAllBytes(xml))).isEqualTo(content(INSTANCE.getBytes(StandardCharsets.UTF_8)));

        mockMvc.perform(post("/xbrl-import-export/export-csv").param("xbrlReportId", String.valueOf(reportId))
                        .param("contextsCsvPath", folder.resolve("contexts.csv").toString()).param("unitsCsvPath", folder.resolve("units.csv").toString())
                        .param("valuesCsvPath", folder.resolve("values.csv").toString()).param("footnotesCsvPath", folder.resolve("footnotes.csv").toString())
                        .param("isIncludeDataToTemplate", "true").param("allowOverwriteFile", "false"))
                .andExpect(status().isOk());
        // Four lines are one header plus the three contexts c1, c1_rub and c1_foreign.
        assertThat(csv("contexts.csv")).hasSize(4).anyMatch(line -> line.startsWith("c1_foreign,2024-12-31,") && line.contains("mem-int:ForeignMember"));
        assertThat(csv("units.csv")).containsExactly("Unit ID,Content", "RUB,iso4217:RUB");
        // Six lines are one header plus the five facts; the two checked lines pin the column order
        // of a non-numeric fact and of a fact with unit and decimals.
        assertThat(csv("values.csv")).hasSize(6).contains("test:OrganizationName,http://www.ixravik.ru/xbrl/test,OrganizationName,ООО «Тест»,,c1,,,,,",
                "test:CashAmount,http://www.ixravik.ru/xbrl/test,CashAmount,250,,c1_foreign,RUB,,,0,");
        // Two lines are one header plus the single footnote, whose line names the fact, its value
        // and context.
        assertThat(csv("footnotes.csv")).hasSize(2).last().asString().contains(FOOTNOTE, "LoansAmount", "500", "c1_rub");

        exportXlsx(imported);
        try (Workbook data = WorkbookFactory.create(folder.resolve("report12.xlsx").toFile());
             Workbook structure = WorkbookFactory.create(folder.resolve("report12.presentation-definition.xlsx").toFile())) {
            // rows() starts at each row's first cell, so the leading "|" shows an empty first cell
            // before the label; the loans row ends with an empty foreign cell.
            assertThat(rows(data.getSheet("Остатки по счетам"))).contains("|Денежные средства|1000|250", "|Выданные кредиты|500|");
            // In the structure workbook each fact is one row: label, member, an empty column, then
            // the value.
            assertThat(rows(structure.getSheet("Остатки по счетам"))).contains("Выданные кредиты|Рубли||500",
                    "Денежные средства|Рубли||1000", "Денежные средства|Иностранная валюта||250");
        }

        // The package must be saved before its .ank file can be downloaded by name.
        mockMvc.perform(put("/xbrl-package/" + packageId + "/save")).andExpect(status().isOk());
        byte[] downloaded = mockMvc.perform(get("/xbrl-report/download").param("fileName", "report12.ank"))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsByteArray();
        assertThat(content(downloaded)).isEqualTo(content(INSTANCE.getBytes(StandardCharsets.UTF_8)));
        // This variant writes into a folder; the file name is built from the ogrn, the entry point
        // and the period end date 20241231.
        mockMvc.perform(post("/xbrl-report/download").param("xbrlReportId", String.valueOf(reportId)).param("localPath", folder.toString()))
                .andExpect(status().isOk());
        assertThat(content(Files.readAllBytes(folder.resolve("XBRL_1027700000000_ep_test_20241231.xml"))))
                .isEqualTo(content(INSTANCE.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    void downloadToAMissingFolderFails() {
        // A missing target folder does not become an HTTP status; perform itself throws, with an
        // UncheckedIOException as cause.
        assertThatThrownBy(() -> mockMvc.perform(post("/xbrl-report/download").param("xbrlReportId", String.valueOf(reportId))
                .param("localPath", folder.resolve("missing").toString()))).hasCauseInstanceOf(UncheckedIOException.class);
    }

    @Test
    void importsDataXlsxAndStructureXlsxFilledFromExports() throws Exception {
        // The same import-then-export preparation is used by
        // wrongValueInWorkbookIsLoggedAndBrokenWorkbookRefused.
        String imported = importXml("report.xml", INSTANCE.getBytes(StandardCharsets.UTF_8)).andReturn().getResponse().getContentAsString();
        exportXlsx(imported);
        // data: loans in foreign currency, an empty cell so far; structure: loans in roubles
        Path data = fill(folder.resolve("report12.xlsx"), "Остатки по счетам", 8, 3, "75");
        Path structure = fill(folder.resolve("report12.presentation-definition.xlsx"), "Остатки по счетам", 5, 3, "600");

        // An empty unsupportedRoles list shows that every sheet of the edited workbook was matched
        // to a report role.
        mockMvc.perform(post("/xbrl-import-export/import-xlsx").param("xbrlReportId", String.valueOf(reportId)).param("localPath", data.toString())
                        .param("isOverwriteData", "true").param("isCreateLog", "true").param("isAlternativeFormat", "false"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.unsupportedRoles").isEmpty());
        // Only the edited cell changes stored data; untouched cells keep their values.
        assertThat(storedValues()).containsEntry("test:LoansAmount@c1_foreign", "75").containsEntry("test:CashAmount@c1_rub", "1000");

        mockMvc.perform(post("/xbrl-import-export/import-definitionxlsx").param("xbrlReportId", String.valueOf(reportId))
                        .param("localPath", structure.toString()).param("isOverwriteData", "true").param("isCreateLog", "true"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.xbrlPackage.error").doesNotExist());
        // The structure import rewrites loans in roubles from 500 to 600 and leaves the other
        // facts alone.
        assertThat(storedValues()).containsEntry("test:LoansAmount@c1_rub", "600").containsEntry("test:CashAmount@c1_foreign", "250");
    }

    @Test
    void factOfUnknownConceptAndValueOfWrongTypeEndInTheImportLog() throws Exception {
        // The word "тысяча" replaces the number 1000, so the cash fact is no decimal. DebtAmount
        // is appended as a fact of a concept the model does not have.
        String instance = sharedInstance()
                .replace(">1000<", ">тысяча<")
                .replace("</xbrli:xbrl>", "<test:DebtAmount contextRef=\"c1_rub\" unitRef=\"RUB\" decimals=\"0\">7</test:DebtAmount></xbrli:xbrl>");
        // Both problems are logged per fact rather than failing the import; the answer has no
        // error.
        importXml("report.xml", instance.getBytes(StandardCharsets.UTF_8))
                .andExpect(jsonPath("$.error").doesNotExist());

        // The two faulty facts are skipped and the rest is stored.
        assertThat(storedValues()).doesNotContainKeys("test:CashAmount@c1_rub", "test:DebtAmount@c1_rub").containsEntry("test:LoansAmount@c1_rub", "500");
        mockMvc.perform(get("/event-log/" + reportId + "/IMPORT_XML/page/0"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.content[*].message").value(containsInAnyOrder(
                        "Ошибка обработки факта (контекст c1_rub, концепт test:CashAmount).  Значение тысяча не соответствует типу decimal",
                        "Точка данных отсутствует в модели данных: Факт test:DebtAmount контекст c1_rub значение 7")));
    }

    @Test
    void contextWithoutIdentifierFailsTheImport() throws Exception {
        // Only the first identifier is emptied, so a single context loses its entity.
        byte[] instance = sharedInstance().replaceFirst(">1027700000000<", "><").getBytes(StandardCharsets.UTF_8);
        mockMvc.perform(multipart("/xbrl-import-export/import-xmlfile").file(new MockMultipartFile("xmlFile", "report.xml", "text/xml", instance))
                        .param("xbrlReportId", String.valueOf(reportId)).param("isOverwriteData", "true").param("isCreateLog", "true")
                        .param("roleID", ""))
                .andExpect(status().isBadRequest())
                .andExpect(status().reason("XBRL_DATA_NOT_VALID"));
    }

    @Test
    void factsOfAContextWhoseMemberLacksItsDimensionAreNotStoredWithoutTheDimension() throws Exception {
        // The rouble member loses its dimension attribute. The foreign cash value changes to 260,
        // so it can be seen that the import still wrote data.
        byte[] instance = sharedInstance().replace("<xbrldi:explicitMember dimension=\"dim-int:CurrencyAxis\">mem-int:RubMember",
                "<xbrldi:explicitMember>mem-int:RubMember").replace(">250<", ">260<").getBytes(StandardCharsets.UTF_8);
        // No status is checked here; only what was stored matters.
        mockMvc.perform(multipart("/xbrl-import-export/import-xmlfile").file(new MockMultipartFile("xmlFile", "report.xml", "text/xml", instance))
                .param("xbrlReportId", String.valueOf(reportId)).param("isOverwriteData", "true").param("isCreateLog", "true")
                .param("roleID", ""));
        // the rest of the report is still imported
        assertThat(storedValues()).doesNotContainKeys("test:CashAmount@c1", "test:LoansAmount@c1").containsEntry("test:CashAmount@c1_foreign", "260");
    }

    @Test
    void reportWhoseReadingStopsHalfwayFailsTheImport() throws Exception {
        // a unit without its id cannot be read: the facts after it would be left out
        byte[] instance = sharedInstance().replace("  <test:OrganizationName",
                "  <xbrli:unit><xbrli:measure>iso4217:USD</xbrli:measure></xbrli:unit>\n  <test:OrganizationName").getBytes(StandardCharsets.UTF_8);
        // Unlike per-fact errors, a reading failure rejects the whole import with 400.
        mockMvc.perform(multipart("/xbrl-import-export/import-xmlfile").file(new MockMultipartFile("xmlFile", "report.xml", "text/xml", instance))
                        .param("xbrlReportId", String.valueOf(reportId)).param("isOverwriteData", "true").param("isCreateLog", "true")
                        .param("roleID", ""))
                .andExpect(status().isBadRequest())
                .andExpect(status().reason("XBRL_DATA_NOT_VALID"));
        // contains matches the whole message list, so the log page must hold exactly this one
        // entry.
        mockMvc.perform(get("/event-log/" + reportId + "/IMPORT_XML/page/0"))
                .andExpect(jsonPath("$.content[*].message").value(contains("Ошибка чтения отчета XBRL")));
    }

    @Test
    void wrongValueInWorkbookIsLoggedAndBrokenWorkbookRefused() throws Exception {
        String imported = importXml("report.xml", INSTANCE.getBytes(StandardCharsets.UTF_8)).andReturn().getResponse().getContentAsString();
        exportXlsx(imported);
        // Cell D9 gets text that is no number; the import answers 200 but flags the package with
        // XLSX_DATA_NOT_VALID.
        Path wrong = fill(folder.resolve("report12.xlsx"), "Остатки по счетам", 8, 3, "много");
        mockMvc.perform(post("/xbrl-import-export/import-xlsx").param("xbrlReportId", String.valueOf(reportId)).param("localPath", wrong.toString())
                        .param("isOverwriteData", "true").param("isCreateLog", "true").param("isAlternativeFormat", "false"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.xbrlPackage.error").value("XLSX_DATA_NOT_VALID"));
        mockMvc.perform(get("/event-log/" + reportId + "/IMPORT_XLSX/page/0"))
                .andExpect(jsonPath("$.content[*].message").value(contains("Неверные данные: много")))
                .andExpect(jsonPath("$.content[0].address").value("'Остатки по счетам'!D9"));
        // The foreign loans fact did not exist before either, so the rejected cell left no value
        // at all.
        assertThat(storedValues()).doesNotContainKey("test:LoansAmount@c1_foreign");

        byte[] workbook = Files.readAllBytes(wrong);
        // Cutting the file in half breaks the zip container of the workbook. Both xlsx endpoints
        // then refuse it with 400 XBRL_IMPORT_ERROR instead of a log entry.
        Path broken = Files.write(folder.resolve("broken.xlsx"), Arrays.copyOf(workbook, workbook.length / 2));
        mockMvc.perform(post("/xbrl-import-export/import-xlsx").param("xbrlReportId", String.valueOf(reportId)).param("localPath", broken.toString())
                        .param("isOverwriteData", "true").param("isCreateLog", "true").param("isAlternativeFormat", "false"))
                .andExpect(status().isBadRequest())
                .andExpect(status().reason("XBRL_IMPORT_ERROR"));
        mockMvc.perform(post("/xbrl-import-export/import-definitionxlsx").param("xbrlReportId", String.valueOf(reportId))
                        .param("localPath", broken.toString()).param("isOverwriteData", "true").param("isCreateLog", "true"))
                .andExpect(status().isBadRequest())
                .andExpect(status().reason("XBRL_IMPORT_ERROR"));
    }

    @Test
    void exportDoesNotOverwriteAnExistingFileUnlessAllowed() throws Exception {
        // Nothing has been imported in this test, so the exports below have no facts to write.
        Path existing = Files.write(folder.resolve("existing.xml"), new byte[0]);
        mockMvc.perform(post("/xbrl-import-export/export-xml").param("xbrlReportId", String.valueOf(reportId)).param("localPath", existing.toString())
                        .param("isIncludeDataToTemplate", "true").param("allowOverwriteFile", "false"))
                .andExpect(status().isConflict())
                .andExpect(status().reason("FILE_ALREADY_EXISTS"));
        // Only the contexts path collides; that alone is enough to refuse the whole CSV export.
        mockMvc.perform(post("/xbrl-import-export/export-csv").param("xbrlReportId", String.valueOf(reportId))
                        .param("contextsCsvPath", existing.toString()).param("unitsCsvPath", folder.resolve("units.csv").toString())
                        .param("valuesCsvPath", folder.resolve("values.csv").toString()).param("footnotesCsvPath", folder.resolve("footnotes.csv").toString())
                        .param("isIncludeDataToTemplate", "true").param("allowOverwriteFile", "false"))
                .andExpect(status().isConflict())
                .andExpect(status().reason("FILE_ALREADY_EXISTS"));
        assertThat(existing).isEmptyFile();

        mockMvc.perform(post("/xbrl-import-export/export-xml").param("xbrlReportId", String.valueOf(reportId)).param("localPath", existing.toString())
                        .param("isIncludeDataToTemplate", "true").param("allowOverwriteFile", "true"))
                .andExpect(status().isOk());
        // With overwrite allowed, the file is replaced by a parseable instance. Since no data was
        // imported it has no contexts, units or facts, so its content map is empty.
        assertThat(content(Files.readAllBytes(existing))).isEmpty();
    }

    @Test
    void csvExportOntoAFullDiskFails() throws Exception {
        // The test is skipped where /dev/full is missing or not writable. Writing there fails for
        // lack of space, which must surface as 500 XBRL_EXPORT_ERROR.
        assumeTrue(Files.isWritable(Path.of("/dev/full")));
        mockMvc.perform(post("/xbrl-import-export/export-csv").param("xbrlReportId", String.valueOf(reportId))
                        .param("contextsCsvPath", folder.resolve("contexts.csv").toString()).param("unitsCsvPath", folder.resolve("units.csv").toString())
                        .param("valuesCsvPath", "/dev/full").param("footnotesCsvPath", folder.resolve("footnotes.csv").toString())
                        .param("isIncludeDataToTemplate", "true").param("allowOverwriteFile", "true"))
                .andExpect(status().isInternalServerError())
                .andExpect(status().reason("XBRL_EXPORT_ERROR"));
    }

    @Test
    void alternativeWorkbookWithoutItsHeaderRowEndsInTheImportLog() throws Exception {
        String imported = importXml("report.xml", INSTANCE.getBytes(StandardCharsets.UTF_8)).andReturn().getResponse().getContentAsString();
        // This export uses the alternative layout, which is also the layout the import below
        // expects.
        mockMvc.perform(post("/xbrl-import-export/export-xlsx").contentType(MediaType.APPLICATION_JSON)
                        .content("{\"xbrlReportId\":" + reportId + ",\"xlsxPath\":\"" + json(folder) + "\",\"allowOverwriteFile\":false,"
                                + "\"isAlternativeFormat\":true,\"reportRoleIds\":" + JsonPath.read(imported, "$.xbrlReport.xbrlReportRoles[*].id") + "}"))
                .andExpect(status().isOk());
        // the column header row of the balance table deleted
        Path noHeader = folder.resolve("no-header.xlsx");
        try (Workbook workbook = WorkbookFactory.create(Files.newInputStream(folder.resolve("report12.xlsx"))); OutputStream out = Files.newOutputStream(noHeader)) {
            Sheet sheet = workbook.getSheet("Остатки по счетам");
            // Index 5 is the sixth row, the column header row of the alternative layout.
            sheet.removeRow(sheet.getRow(5));
            workbook.write(out);
        }
        // A missing header row makes the alternative import fail schema validation with 400, and
        // the log names the title it expected.
        mockMvc.perform(post("/xbrl-import-export/import-xlsx").param("xbrlReportId", String.valueOf(reportId)).param("localPath", noHeader.toString())
                        .param("isOverwriteData", "true").param("isCreateLog", "true").param("isAlternativeFormat", "true"))
                .andExpect(status().isBadRequest())
                .andExpect(status().reason("SCHEMA_VALIDATION_EXCEPTION"));
        mockMvc.perform(get("/event-log/" + reportId + "/IMPORT_XLSX/page/0"))
                .andExpect(jsonPath("$.content[*].message").value(contains("Ожидалось: Остатки по счетам")));
    }

    // ---------------------------------------------------------------- helpers

    private ResultActions importXml(String fileName, byte[] content) throws Exception {
        // The file name matters: the inline test passes report.htm with the same text/xml content
        // type. status().isOk() is asserted here, so every caller gets a failed test on any other
        // status.
        return mockMvc.perform(multipart("/xbrl-import-export/import-xmlfile").file(new MockMultipartFile("xmlFile", fileName, "text/xml", content))
                        .param("xbrlReportId", String.valueOf(reportId)).param("isOverwriteData", "true").param("isCreateLog", "true")
                        .param("roleID", ""))
                .andExpect(status().isOk());
    }

    /** the data workbook of the roles the import gave (report12.xlsx) and the structure workbook (report12.presentation-definition.xlsx) */
    private void exportXlsx(String importedPackage) throws Exception {
        // Both exports refuse to overwrite, so each test may call this at most once per folder.
        mockMvc.perform(post("/xbrl-import-export/export-xlsx").contentType(MediaType.APPLICATION_JSON)
                        .content("{\"xbrlReportId\":" + reportId + ",\"xlsxPath\":\"" + json(folder) + "\",\"allowOverwriteFile\":false,"
                                + "\"reportRoleIds\":" + JsonPath.read(importedPackage, "$.xbrlReport.xbrlReportRoles[*].id") + "}"))
                .andExpect(status().isOk());
        // presentationRoleCodes null is sent for the structure workbook, which
        // report12.presentation-definition.xlsx is.
        mockMvc.perform(post("/xbrl-import-export/export-definition-xlsx").contentType(MediaType.APPLICATION_JSON)
                        .content("{\"xbrlReportId\":" + reportId + ",\"xlsxPath\":\"" + json(folder) + "\",\"allowOverwriteFile\":false,"
                                + "\"presentationRoleCodes\":null}"))
                .andExpect(status().isOk());
    }

    private Map<String, String> storedValues() {
        // Keys are concept label @ context id, sorted by TreeMap. For example, the loans fact in
        // roubles is "test:LoansAmount@c1_rub" -> "500"; on a duplicate key the first value is
        // kept.
        return StreamSupport.stream(xbrlValueRepository.findAll().spliterator(), false)
                .collect(Collectors.toMap(value -> value.getXbrlValueId().getElementLabel() + "@" + value.getXbrlValueId().getXbrlContextId(),
                        XbrlValue::getValue, (a, b) -> a, TreeMap::new));
    }

    /** what an instance holds: contexts (period, explicit members), units, facts (value, unit) and footnotes, by expanded names */
    private static Map<String, String> content(byte[] instance) throws Exception {
        // Namespace awareness is needed so local names and namespace URIs can be compared instead
        // of prefixes.
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Element root = factory.newDocumentBuilder().parse(new ByteArrayInputStream(instance)).getDocumentElement();
        Map<String, String> content = new TreeMap<>();
        Map<String, String> factsById = new HashMap<>();
        // Only direct children of the root are walked; anything nested is reached through its
        // parent's case.
        for (Element element : children(root)) {
            String id = element.getAttribute("id");
            switch (element.getLocalName()) {
                case "schemaRef":
                    break;
                case "context":
                    // A context becomes its period text followed by " {dimension}={member}" for
                    // each explicit member. A context without a scenario gets no members, since
                    // children(null) is empty.
                    content.put("context " + id, element.getElementsByTagNameNS("*", "period").item(0).getTextContent().trim()
                            + children(element.getElementsByTagNameNS("*", "scenario").item(0)).stream()
                            .map(member -> " " + qname(member, member.getAttribute("dimension")) + "=" + qname(member, member.getTextContent()))
                            .collect(Collectors.joining()));
                    break;
                case "unit":
                    content.put("unit " + id, qname(element, element.getTextContent().trim()));
                    break;
                case "footnoteLink":
                    // Maps each xlink label either to the footnote text or to the fact id its
                    // locator points at ("#loans" becomes "loans").
                    Map<String, String> labels = new HashMap<>();
                    for (Element resource : children(element)) {
                        labels.put(resource.getAttributeNS(XLINK, "label"), "footnote".equals(resource.getLocalName())
                                ? resource.getTextContent() : resource.getAttributeNS(XLINK, "href").replace("#", ""));
                    }
                    // Each fact-footnote arc yields "footnote <fact id>" -> text; the fact id is
                    // turned into the fact key only after all facts are known.
                    children(element).stream().filter(arc -> "footnoteArc".equals(arc.getLocalName())).forEach(arc -> content.put(
                            "footnote " + labels.get(arc.getAttributeNS(XLINK, "from")), labels.get(arc.getAttributeNS(XLINK, "to"))));
                    break;
                default:
                    // Any other root child is taken as a fact, keyed by expanded name and context.
                    // Its value is the text plus the unit id, so a fact without unit ends in a
                    // space.
                    String fact = "{" + element.getNamespaceURI() + "}" + element.getLocalName() + "@" + element.getAttribute("contextRef");
                    factsById.put(id, fact);
                    content.put("fact " + fact, element.getTextContent() + " " + element.getAttribute("unitRef"));
            }
        }
        // The last step maps the fact id to the fact key. For example, "footnote loans" gets the
        // value "{ns}LoansAmount@c1_rub: " followed by the footnote text.
        content.replaceAll((key, value) -> key.startsWith("footnote ") ? factsById.get(key.substring("footnote ".length())) + ": " + value : value);
        return content;
    }

    private static String qname(Element context, String qname) {
        // The value must be prefixed: without a colon indexOf gives -1 and substring throws.
        String prefix = qname.trim().substring(0, qname.trim().indexOf(':'));
        // The prefix is resolved against the element's in-scope namespaces, so different prefixes
        // for the same URI compare equal.
        return "{" + context.lookupNamespaceURI(prefix) + "}" + qname.trim().substring(prefix.length() + 1);
    }

    private static List<Element> children(Node parent) {
        List<Element> children = new ArrayList<>();
        // A null parent gives an empty list, which covers contexts without a scenario.
        for (Node child = parent == null ? null : parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) {
                children.add((Element) child);
            }
        }
        return children;
    }

    /** exported csv files are in cp1251 */
    private List<String> csv(String fileName) throws IOException {
        // Reading these files as UTF-8 would garble the Cyrillic labels and values.
        return Files.readAllLines(folder.resolve(fileName), Charset.forName("cp1251"));
    }

    /** the cells of each row from its first one, joined by | */
    private static List<String> rows(Sheet sheet) {
        DataFormatter formatter = new DataFormatter();
        List<String> rows = new ArrayList<>();
        for (Row row : sheet) {
            StringBuilder text = new StringBuilder();
            // A row without cells has first cell number -1, so the column >= 0 guard turns it into
            // an empty string. getLastCellNum is one past the last cell. Missing cells format as
            // empty text.
            for (int column = row.getFirstCellNum(); column >= 0 && column < row.getLastCellNum(); column++) {
                text.append(column > row.getFirstCellNum() ? "|" : "").append(formatter.formatCellValue(row.getCell(column)));
            }
            rows.add(text.toString());
        }
        return rows;
    }

    /** sets one cell of an exported workbook, as a user would, and saves it under a new name */
    private static Path fill(Path workbookFile, String sheet, int row, int column, String value) throws IOException {
        // The edited copy goes beside the original as "filled-<name>", so the original export
        // stays unchanged for later use.
        Path filled = workbookFile.resolveSibling("filled-" + workbookFile.getFileName());
        try (Workbook workbook = WorkbookFactory.create(Files.newInputStream(workbookFile)); OutputStream out = Files.newOutputStream(filled)) {
            // The row has to exist already in the exported sheet; only a missing cell is created.
            Row cells = workbook.getSheet(sheet).getRow(row);
            (cells.getCell(column) == null ? cells.createCell(column) : cells.getCell(column)).setCellValue(value);
            workbook.write(out);
        }
        return filled;
    }

    private static String json(Path path) {
        // Backslashes of Windows paths are doubled so the path stays a valid JSON string literal.
        return path.toString().replace("\\", "\\\\");
    }

    private static String sharedInstance() {
        // Wraps the checked IOException because the static INSTANCE initializer calls this method.
        try {
            return new String(resource("/xbrl/test-report.xml"), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
