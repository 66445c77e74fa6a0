/*
 * Integration tests for print-form templates, driven through MockMvc against the running
 * application context inherited from PpedContextTest. The main flow has a strict order. It uploads
 * the test taxonomy and opens a package, then imports the shared report into it. From that package
 * it exports a template archive, uploads the archive again and prints a form filled with the
 * package's data. It finishes by deleting everything it created. The other tests cover four cases:
 * enumeration drop-downs written straight through the autowired service, duplicate uploads,
 * damaged or wrongly named archives, and refusal to overwrite an existing form file.
 */
package ru.ixravik.xbrl.core.controller;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.empty;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.hasSize;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.jayway.jsonpath.JsonPath;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockMultipartFile;

import ru.ixravik.delta.pped.PpedContextTest;
import ru.ixravik.xbrl.core.controller.import_export.ExportTemplateStruct;
import ru.ixravik.xbrl.core.service.printtemplate.TemplateServiceImpl;
import ru.ixravik.xbrl.core.utils.TemplateUtils;

/**
 * Print-form templates. The template is made by the service itself from an open package (export-template), as
 * a template author does, then uploaded and printed with the package's data.
 */
class TemplateJobsTest extends PpedContextTest {

    /**
     * Used only by the enumeration test, which writes the template workbook directly instead of
     * going through the export-template endpoint and its archive.
     */
    @Autowired
    private TemplateServiceImpl templateService;

    @Test
    void exportUploadPrintAndDeleteTemplate() throws Exception {
        // The taxonomy id comes back in the JSON answer and is needed at the end to delete the
        // taxonomy again.
        String taxonomy = mockMvc.perform(multipart("/taxonomy/")
                        .file(new MockMultipartFile("taxonomyFile", "test-taxonomy.zip", "application/zip", resource("/xbrl/test-taxonomy.zip"))))
                .andReturn().getResponse().getContentAsString();
        Number taxonomyId = JsonPath.read(taxonomy, "$.id");
        String created = createPackage("IssDoc_template", "1.0");
        Number packageId = JsonPath.read(created, "$.id");
        Number reportId = JsonPath.read(created, "$.xbrlReport.id");
        // import-xml reads the report from a local path rather than from the request body, so the
        // resource is copied into a temp file first.
        Path report = Files.createTempFile("report", ".xml");
        Files.write(report, resource("/xbrl/test-report.xml"));
        String imported = mockMvc.perform(post("/xbrl-import-export/import-xml").param("xbrlReportId", reportId.toString())
                        .param("localPath", report.toString()).param("isOverwriteData", "true").param("isCreateLog", "false")
                        .param("isRepairTagselectors", "false"))
                .andExpect(status().isOk())
                .andReturn().getResponse().getContentAsString();
        // The role ids of the imported report select which roles go into the template;
        // List.toString renders them as a JSON array such as [1, 2].
        List<Number> roleIds = JsonPath.read(imported, "$.xbrlReport.xbrlReportRoles[*].id");

        // A fresh temp directory, so the archive written by export-template is what Files.list
        // finds first below.
        Path templateFolder = Files.createTempDirectory("template");
        mockMvc.perform(post("/template/export-template").contentType(MediaType.APPLICATION_JSON)
                        .content("{\"xbrlReportId\":" + reportId + ",\"reportRoleIds\":" + roleIds + ",\"version\":\"1\","
                                + "\"entryPoint\":\"ep_test.xsd\",\"taxonomyVersion\":\"1.0\",\"path\":\"" + templateFolder + "\","
                                + "\"name\":\"Остатки\",\"allowOverwriteFile\":true}"))
                .andExpect(status().isOk());
        Path archive;
        try (var files = Files.list(templateFolder)) {
            archive = files.findFirst().orElseThrow();
        }
        // The upload answers with the literal body "true" when the template is stored.
        mockMvc.perform(multipart("/template/")
                        .file(new MockMultipartFile("templateFile", archive.getFileName().toString(), "application/zip", Files.readAllBytes(archive))))
                .andExpect(content().string("true"));

        // The body holds Cyrillic template names, so it is read as UTF-8 before the JSONPath
        // filter below matches on the name.
        String templates = mockMvc.perform(get("/template/byEntryPoint").param("entryPoint", "ep_test.xsd"))
                .andExpect(jsonPath("$[*].name").value(hasItem("Остатки")))
                .andReturn().getResponse().getContentAsString(UTF_8);
        // A filter expression in JsonPath always yields a list, even for one match, hence get(0).
        Number templateId = JsonPath.<List<Number>>read(templates, "$[?(@.name == 'Остатки')].id").get(0);
        mockMvc.perform(get("/template/sortedList")).andExpect(jsonPath("$[*].id").value(hasItem(templateId.intValue())));
        // Version "1" was used at export, so the next version offered for the entry point is "2".
        mockMvc.perform(get("/template/getNextTemplateVersion").param("entryPoint", "ep_test.xsd")).andExpect(content().string("2"));
        mockMvc.perform(get("/taxonomy/{id}/addTemplates", taxonomyId)).andExpect(jsonPath("$.templates[*].name").value(hasItem("Остатки")));

        // export-form writes the filled form into the folder; the following form-datetime and
        // download-form calls have no template id, so they depend on this export having run first.
        mockMvc.perform(get("/template/export-form").param("id", templateId.toString()).param("exportPath", templateFolder.toString())
                        .param("allowOverwriteFile", "true").param("multipartFiles", "false").param("mainAxisZ", ""))
                .andExpect(status().isOk());
        mockMvc.perform(get("/template/form-datetime").param("entension", "xlsx")).andExpect(status().isOk());
        byte[] form = mockMvc.perform(get("/template/download-form").param("format", "xlsx"))
                .andExpect(status().isOk())
                .andReturn().getResponse().getContentAsByteArray();
        // Sheet 1 is the second sheet; rows 2 and 3 are the third and fourth rows and cells 1 and
        // 2 are columns B and C. For example, B3 must hold 1000 as text.
        try (XSSFWorkbook workbook = new XSSFWorkbook(new ByteArrayInputStream(form))) {
            Sheet balance = workbook.getSheetAt(1);
            // rows: cash, loans; columns: roubles, foreign currency (test-report.xml)
            assertThat(balance.getRow(2).getCell(1).getStringCellValue()).isEqualTo("1000");
            assertThat(balance.getRow(2).getCell(2).getStringCellValue()).isEqualTo("250");
            assertThat(balance.getRow(3).getCell(1).getStringCellValue()).isEqualTo("500");
        }

        // Cleanup runs in reverse order of creation: template, then package, then taxonomy.
        mockMvc.perform(delete("/template/delete").param("id", templateId.toString())).andExpect(status().isOk());
        mockMvc.perform(get("/template/")).andExpect(jsonPath("$[?(@.name == 'Остатки')]").value(empty()));
        mockMvc.perform(post("/xbrl-package/{id}/close", packageId)).andExpect(status().isOk());
        mockMvc.perform(delete("/taxonomy/{id}", taxonomyId)).andExpect(status().isOk());
    }

    @Test
    void templateCellsOfAnEnumerationConceptGetItsDropDown() throws Exception {
        // the test taxonomy as version 1.7 with the enumeration concept ReportKind also in the rows of Balance
        String loc = "<link:loc xlink:type=\"locator\" xlink:href=\"ep_test.xsd#test_ReportKind\" xlink:label=\"ReportKind\"/>";
        String arc = "xlink:type=\"arc\" xlink:arcrole=\"http://%s\" xlink:from=\"BalanceAbstract\" xlink:to=\"ReportKind\" order=\"4\"/>";
        Map<String, String> entries = zipEntries(resource("/xbrl/test-taxonomy.zip"));
        // Only three entries are rewritten. The package version goes from 1.0 to 1.7. In the
        // presentation and definition linkbases the locator and arc are inserted before the first
        // closing link tag that follows the Balance role; the (?s) flag and the reluctant .*? keep
        // that match to the first closing tag even across lines.
        entries.replaceAll((name, text) -> name.endsWith("taxonomyPackage.xml") ? text.replace(">1.0<", ">1.7<")
                : name.endsWith("ep_test-pre.xml") || name.endsWith("ep_test-def.xml") ? text.replaceFirst("(?s)(role/Balance\">.*?)(</link:\\w+Link>)",
                        "$1" + loc + (name.endsWith("pre.xml") ? "<link:presentationArc " + String.format(arc, "www.xbrl.org/2003/arcrole/parent-child")
                                : "<link:definitionArc " + String.format(arc, "xbrl.org/int/dim/arcrole/domain-member")) + "$2")
                : text);
        // The rewritten entries are zipped again and uploaded under a 1.7 file name, so this
        // taxonomy sits beside any 1.0 one.
        Number taxonomyId = JsonPath.read(mockMvc.perform(multipart("/taxonomy/").file(new MockMultipartFile("taxonomyFile",
                "test-taxonomy-1.7.zip", "application/zip", zip(entries)))).andReturn().getResponse().getContentAsString(), "$.id");
        // The package has to be built on 1.7 to see the enumeration concept added above.
        String created = createPackage("IssDoc_enum", "1.7");
        ExportTemplateStruct struct = new ExportTemplateStruct();
        struct.setXbrlReportId(((Number) JsonPath.read(created, "$.xbrlReport.id")).longValue());
        struct.setReportRoleIds(JsonPath.<List<Number>>read(created, "$.xbrlReport.xbrlReportRoles[*].id").stream().map(Number::longValue).collect(Collectors.toList()));
        struct.setVersion("1");
        struct.setEntryPoint("ep_test.xsd");
        struct.setName("Перечисления");
        String folder = Files.createTempDirectory("template").toString();
        // the workbook that export-template puts into the template archive
        templateService.exportXlsxTemplateFile(folder, struct);
        // Exactly two validations are expected, one per currency column of the fifth row; no
        // validation may fall on the cash or loans rows.
        try (XSSFWorkbook workbook = new XSSFWorkbook(Files.newInputStream(Path.of(TemplateUtils.getTemplateFilePath(folder, struct))))) {
            // rows: cash, loans, report kind; columns: roubles, foreign currency
            assertThat(workbook.getSheetAt(1).getDataValidations())
                    .extracting(validation -> validation.getRegions().getCellRangeAddress(0).formatAsString())
                    .containsExactlyInAnyOrder("B5", "C5");
        }
        // The package id is read straight from the creation answer, since only the close call
        // needs it.
        mockMvc.perform(post("/xbrl-package/{id}/close", (Number) JsonPath.read(created, "$.id"))).andExpect(status().isOk());
        mockMvc.perform(delete("/taxonomy/{id}", taxonomyId)).andExpect(status().isOk());
    }

    @Test
    void sameTemplateIsKeptOnceAndReplacedOnlyByUpdate() throws Exception {
        // The same MockMultipartFile is posted three times, so all three uploads carry identical
        // bytes.
        MockMultipartFile archive = new MockMultipartFile("templateFile", "Package_ep_test.zip", "application/zip",
                printFormArchive(printFormFiles("Дубликат")));
        // A second plain upload of an already stored template answers "false". Only updateTemplate
        // replaces it, answering "true".
        mockMvc.perform(multipart("/template/").file(archive)).andExpect(content().string("true"));
        mockMvc.perform(multipart("/template/").file(archive)).andExpect(content().string("false"));
        mockMvc.perform(multipart("/template/updateTemplate").file(archive)).andExpect(content().string("true"));
        // After the replace there must still be exactly one template with this name, not two.
        String templates = mockMvc.perform(get("/template/"))
                .andExpect(jsonPath("$[?(@.name == 'Дубликат')]").value(hasSize(1)))
                .andReturn().getResponse().getContentAsString(UTF_8);
        Number id = JsonPath.<List<Number>>read(templates, "$[?(@.name == 'Дубликат')].id").get(0);
        mockMvc.perform(get("/template/getZAxes").param("id", id.toString())).andExpect(jsonPath("$").value(empty()));
        mockMvc.perform(delete("/template/delete").param("id", id.toString())).andExpect(status().isOk());
    }

    @Test
    void cutOffDeltaIsRefused() throws Exception {
        // Replacing every "/>" with ">" leaves the self-closing tags of the delta file unclosed,
        // so the delta cannot be read.
        Map<String, byte[]> files = printFormFiles("Обрезанный");
        String delta = new String(files.get("Delta_ep_test.xml"), UTF_8);
        files.put("Delta_ep_test.xml", delta.replace("/>", ">").getBytes(UTF_8));
        mockMvc.perform(multipart("/template/").file(new MockMultipartFile("templateFile", "Package_ep_test.zip", "application/zip",
                        printFormArchive(files))))
                .andExpect(status().reason("DELTA_NOT_FOUND_EXCEPTION"));
        // A refused archive must leave no template behind under its name.
        mockMvc.perform(get("/template/")).andExpect(jsonPath("$[?(@.name == 'Обрезанный')]").value(empty()));
    }

    @Test
    void formInSeveralFilesDoesNotOverwriteAnExistingFileUnlessAllowed() throws Exception {
        long packageId = createTestPackage("IssDoc_forms");
        mockMvc.perform(multipart("/template/").file(new MockMultipartFile("templateFile", "Package_ep_test.zip", "application/zip",
                printFormArchive(printFormFiles("Многофайловая"))))).andExpect(content().string("true"));
        String templates = mockMvc.perform(get("/template/")).andReturn().getResponse().getContentAsString(UTF_8);
        Number id = JsonPath.<List<Number>>read(templates, "$[?(@.name == 'Многофайловая')].id").get(0);
        // An empty file is created under the name the multi-file form export is expected to write,
        // so the export meets an existing file.
        Path existing = Files.write(Files.createTempDirectory("forms").resolve("IssDoc_forms_.xlsx"), new byte[0]);
        mockMvc.perform(get("/template/export-form").param("id", id.toString()).param("exportPath", existing.getParent().toString())
                        .param("allowOverwriteFile", "false").param("multipartFiles", "true").param("mainAxisZ", ""))
                .andExpect(status().isConflict())
                .andExpect(status().reason("FILE_ALREADY_EXISTS"));
        // The conflict has to be raised before writing; the pre-existing file stays zero bytes.
        assertThat(existing).isEmptyFile();
        mockMvc.perform(delete("/template/delete").param("id", id.toString())).andExpect(status().isOk());
        mockMvc.perform(post("/xbrl-package/{id}/close", packageId)).andExpect(status().isOk());
    }

    @Test
    void wrongArchivesAndMissingFormsAreRefused() throws Exception {
        // The same map is reused below after one entry is removed, so the order of these three
        // uploads matters.
        Map<String, byte[]> files = printFormFiles("Неполный");
        // A correct set of files in an archive named form.zip is refused for its name alone.
        mockMvc.perform(multipart("/template/").file(new MockMultipartFile("templateFile", "form.zip", "application/zip",
                        printFormArchive(files))))
                .andExpect(status().reason("INCORRECT_TEMPLATE_ARCHIVE_EXCEPTION"));
        // A zip that is not a template package, posted under the expected name, is refused with
        // the encryption reason.
        mockMvc.perform(multipart("/template/").file(new MockMultipartFile("templateFile", "Package_ep_test.zip", "application/zip",
                        resource("/xbrl/test-taxonomy.zip"))))
                .andExpect(status().reason("TEMPLATE_ARCHIVE_ENCRYPTION_EXCEPTION"));
        files.remove("Delta_ep_test.xml");
        mockMvc.perform(multipart("/template/").file(new MockMultipartFile("templateFile", "Package_ep_test.zip", "application/zip",
                        printFormArchive(files))))
                .andExpect(status().reason("WRONG_TEMPLATE_PACKAGE_FILES_NUMBER_EXCEPTION"));
        // An unknown id yields an empty Z-axis list, while delete and export-form reject it
        // (reason and 404 respectively).
        mockMvc.perform(get("/template/getZAxes").param("id", "999999")).andExpect(jsonPath("$").value(empty()));
        mockMvc.perform(delete("/template/delete").param("id", "999999")).andExpect(status().reason("TEMPLATE_DOES_NOT_EXIST_EXCEPTION"));
        mockMvc.perform(get("/template/export-form").param("id", "999999").param("exportPath", "form").param("allowOverwriteFile", "true")
                .param("multipartFiles", "false").param("mainAxisZ", "")).andExpect(status().isNotFound());
        // A file name that climbs out of the form folder with "../" is answered with 400.
        mockMvc.perform(get("/template/download-form").param("fileName", "../taxonomy/test-taxonomy.zip")).andExpect(status().isBadRequest());
        // With no form exported in this test, the same form-datetime request that answered 200 in
        // the first test is expected to answer 400.
        mockMvc.perform(get("/template/form-datetime").param("entension", "xlsx")).andExpect(status().isBadRequest());
    }

    /** Creates an open package of year 2024 for the test entry point in a temp folder; returns the answer. */
    private String createPackage(String name, String taxonomyVersion) throws Exception {
        // Each call gets a new temp folder and allowOverwrite=true, so repeated names such as
        // IssDoc_template do not clash between runs. The JSON answer is returned whole because
        // callers need both the package id and the report id.
        return mockMvc.perform(post("/xbrl-package/").param("allowOverwrite", "true").contentType(MediaType.APPLICATION_JSON)
                        .content("{\"name\":\"" + name + "\",\"pathForPackage\":\"" + Files.createTempDirectory("package") + "\","
                                + "\"ogrn\":\"1027700000000\",\"year\":2024,\"taxonomyVersion\":\"" + taxonomyVersion + "\","
                                + "\"pathToXsd\":\"../www.ixravik.ru/xbrl/test/ep_test.xsd\","
                                + "\"contextPeriod\":{\"startDate\":\"2024-01-01\",\"endDate\":\"2024-12-31\",\"periodNumber\":1}}"))
                .andExpect(status().isOk())
                .andReturn().getResponse().getContentAsString();
    }
}
