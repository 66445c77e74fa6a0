/*
 * Drives the report-package HTTP endpoints through MockMvc in the shared Spring context of
 * PpedContextTest, checking both the JSON responses and the archives the server writes into the
 * XBRL storage folder. The first test takes one package through create, list, get, save, close,
 * reopen by file name, download and save as a reporting package, and reads each written zip back
 * through zipEntries to check entry names and text. The other two tests cover a name ending in an
 * underscore and the refusals: a duplicate name, a conflicting upload, an unknown file and a body
 * that is not a zip. Each test closes the packages it opens, since the first test expects the open
 * list to be empty after its own close.
 */
package ru.ixravik.xbrl.core.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.hamcrest.Matchers.containsString;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockMultipartFile;

import ru.ixravik.delta.pped.PpedContextTest;

/**
 * The report package life cycle over xbrl-package (create, list/get, save, close, open, openFile,
 * download, save-reporting-package).
 */
class ReportPackageJobsTest extends PpedContextTest {

    /**
     * The report entry name inside the package; the saved package, the reopened package and the
     * reporting archive all expect exactly this name, and the arch_ and Service_ names below
     * repeat its 1027700000000 and 20241231 parts.
     */
    private static final String REPORT_ENTRY = "XBRL_1027700000000_ep_test_20241231.xml";

    @Test
    void createSaveCloseReopenDownloadAndSaveAsReportingPackage() throws Exception {
        // createTestPackage from the base class returns the new package's id, which the calls
        // below use as the path variable until the package is closed.
        long id = createTestPackage("package-job");
        // Only this package is expected open here, so it sits at index 0 of the list.
        mockMvc.perform(get("/xbrl-package/"))
                .andExpect(jsonPath("$[0].name").value("package-job"));
        // The test report carries the roles GeneralInfo and Balance; containsInAnyOrder accepts
        // them in any order.
        mockMvc.perform(get("/xbrl-package/{id}", id))
                .andExpect(jsonPath("$.nfoType").value("test"))
                .andExpect(jsonPath("$.xbrlReport.xbrlReportRoles[*].roleId", containsInAnyOrder("GeneralInfo", "Balance")));
        // Saving writes the package as package-job.ank into the configured XBRL storage folder,
        // which the next lines read back from disk.
        mockMvc.perform(put("/xbrl-package/{id}/save", id)).andExpect(status().isOk());

        Path saved = Paths.get(ppedProperties.getStorage().getXbrlStorage(), "package-job.ank");
        Map<String, String> entries = zipEntries(Files.readAllBytes(saved));
        // containsOnlyKeys fails on any extra entry, so the archive must hold just info.xml and
        // the one report entry.
        assertThat(entries).containsOnlyKeys("info.xml", REPORT_ENTRY);
        assertThat(entries.get("info.xml")).contains("<name>package-job</name>", "<taxonomyVersion>1.0</taxonomyVersion>");
        assertThat(entries.get(REPORT_ENTRY)).contains("schemaRef", "http://www.ixravik.ru/xbrl/test/ep_test.xsd");

        // After close the open list is an empty JSON array, so reopening below yields a package
        // with a fresh id.
        mockMvc.perform(post("/xbrl-package/{id}/close", id)).andExpect(status().isOk());
        mockMvc.perform(get("/xbrl-package/")).andExpect(content().json("[]"));

        // Opening by file name looks the archive up in the storage folder and restores the name,
        // ogrn and report file name from its content.
        String reopened = mockMvc.perform(post("/xbrl-package/open").param("fileName", "package-job.ank"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.name").value("package-job"))
                .andExpect(jsonPath("$.ogrn").value("1027700000000"))
                .andExpect(jsonPath("$.xbrlReport.fileName").value(REPORT_ENTRY))
                .andReturn().getResponse().getContentAsString();
        // Later calls use the id from this response instead of the one returned at creation.
        id = objectMapper.readTree(reopened).get("id").asLong();
        // without a file name the current package is sent, under the package extension
        mockMvc.perform(get("/xbrl-package/download"))
                .andExpect(header().string(HttpHeaders.CONTENT_DISPOSITION, containsString("package-job.ank")))
                .andExpect(content().bytes(Files.readAllBytes(saved)));

        // packageDate is 0 here; the reporting archive is written to the storage folder next to
        // the saved package.
        mockMvc.perform(post("/xbrl-package/{id}/save-reporting-package", id).param("packageDate", "0"))
                .andExpect(status().isOk());
        Map<String, String> reporting = zipEntries(Files.readAllBytes(
                Paths.get(ppedProperties.getStorage().getXbrlStorage(), "arch_1027700000000_ep_test_20241231.zip")));
        assertThat(reporting).containsOnlyKeys(REPORT_ENTRY, "Service_1027700000000_ep_test_20241231.xml");
        // the period end of the package, not the given date, is the report date
        assertThat(reporting.get("Service_1027700000000_ep_test_20241231.xml"))
                .contains("<ReportDate>2024-12-31</ReportDate>", REPORT_ENTRY);
        // Closing keeps this package out of the open list seen by other tests in the shared
        // context.
        mockMvc.perform(post("/xbrl-package/{id}/close", id)).andExpect(status().isOk());
    }

    @Test
    void createsAndReadsAPackageWhoseNameEndsWithAnUnderscore() throws Exception {
        // A trailing underscore must survive create and get unchanged.
        long id = createTestPackage("package-end_");
        mockMvc.perform(get("/xbrl-package/{id}", id)).andExpect(jsonPath("$.name").value("package-end_"));
        mockMvc.perform(post("/xbrl-package/{id}/close", id)).andExpect(status().isOk());
    }

    @Test
    void refusesAnExistingNameWithoutAllowOverwriteAnUnknownFileAndAForeignFile() throws Exception {
        long id = createTestPackage("package-twice");
        // The first package is still open; a second create of the same name with allowOverwrite
        // false is refused with 409 and the reason FILE_ALREADY_EXISTS.
        mockMvc.perform(post("/xbrl-package/").param("allowOverwrite", "false")
                        .contentType(MediaType.APPLICATION_JSON).content("{\"name\":\"package-twice\"}"))
                .andExpect(status().isConflict())
                .andExpect(status().reason("FILE_ALREADY_EXISTS"));
        mockMvc.perform(post("/xbrl-package/{id}/close", id)).andExpect(status().isOk());

        // The saved archive is re-uploaded under the name copy.ank; the package name inside it is
        // still package-twice.
        byte[] saved = Files.readAllBytes(Paths.get(ppedProperties.getStorage().getXbrlStorage(), "package-twice.ank"));
        // With the package already closed, the upload still conflicts when overwriting is not
        // allowed.
        mockMvc.perform(multipart("/xbrl-package/openFile").file(new MockMultipartFile("file", "copy.ank", null, saved))
                        .param("allowOverwrite", "false"))
                .andExpect(status().isConflict());
        // With overwriting allowed the same bytes open, and the name comes from the archive
        // content rather than the upload name copy.ank.
        String opened = mockMvc.perform(multipart("/xbrl-package/openFile").file(new MockMultipartFile("file", "copy.ank", null, saved))
                        .param("allowOverwrite", "true"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.name").value("package-twice"))
                .andReturn().getResponse().getContentAsString();
        mockMvc.perform(post("/xbrl-package/{id}/close", objectMapper.readTree(opened).get("id").asLong()))
                .andExpect(status().isOk());

        // An unknown file name gives 404 on open but 400 on download.
        mockMvc.perform(post("/xbrl-package/open").param("fileName", "no-such.ank"))
                .andExpect(status().isNotFound());
        mockMvc.perform(get("/xbrl-package/download").param("fileName", "no-such.ank"))
                .andExpect(status().isBadRequest());
        // A body that is not a zip archive is refused as INCORRECT_PACKAGE even with overwriting
        // allowed.
        mockMvc.perform(multipart("/xbrl-package/openFile").file(new MockMultipartFile("file", "note.ank", null, "not a zip".getBytes()))
                        .param("allowOverwrite", "true"))
                .andExpect(status().isBadRequest())
                .andExpect(status().reason("INCORRECT_PACKAGE"));
    }
}
