/*
 * Drives the taxonomy endpoints through MockMvc with the bundled test taxonomy. One test uploads
 * it as a multipart file, reads it back through the list, detail, template and current-taxonomy
 * views, then deletes it. Another test uploads it twice from a local path and expects a single
 * record. The third test checks that a non-zip file, a missing local path and an unknown id are
 * refused. Each test deletes what it uploaded, so the shared store is left as it was found.
 */
package ru.ixravik.xbrl.core.controller;

import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.hamcrest.Matchers.hasItem;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.nio.file.Files;
import java.nio.file.Path;

import com.jayway.jsonpath.JsonPath;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockMultipartFile;

import ru.ixravik.delta.pped.PpedContextTest;
import ru.ixravik.xbrl.core.exception.UploadException;

/**
 * Upload and manage taxonomy packages.
 */
class TaxonomyJobsTest extends PpedContextTest {

    @Test
    void uploadListMakeCurrentAndDeleteTaxonomy() throws Exception {
        // The multipart part must be named taxonomyFile; the answer reports the version read from
        // the package's own metadata.
        String uploaded = mockMvc.perform(multipart("/taxonomy/")
                        .file(new MockMultipartFile("taxonomyFile", "test-taxonomy.zip", "application/zip", resource("/xbrl/test-taxonomy.zip"))))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.taxonomyPackageVersion").value("1.0"))
                .andReturn().getResponse().getContentAsString();
        // JsonPath yields an Integer or a Long depending on size, so the id is read through
        // Number.
        long id = ((Number) JsonPath.read(uploaded, "$.id")).longValue();

        // The filter picks this upload out of any other stored taxonomies; a filter yields an
        // array, hence hasItem rather than value equality.
        mockMvc.perform(get("/taxonomy/"))
                .andExpect(jsonPath("$[?(@.id == " + id + ")].dtoTaxonomyEntryPoints[0].reportType").value(hasItem("test_report")));
        mockMvc.perform(get("/taxonomy/{id}", id))
                .andExpect(jsonPath("$.taxonomyEntryPoints[0].pathToXsd").value("../www.ixravik.ru/xbrl/test/ep_test.xsd"));
        mockMvc.perform(get("/taxonomy/{id}/addTemplates", id))
                .andExpect(jsonPath("$.descriptionVersion").value("1.0"))
                .andExpect(jsonPath("$.templates").isArray());
        mockMvc.perform(get("/taxonomy/listWithTemplates"))
                .andExpect(jsonPath("$[?(@.id == " + id + ")].fileName").value(hasItem("test-taxonomy.zip")));

        // Marking the upload current is then confirmed by reading the current taxonomy back with
        // current set.
        mockMvc.perform(post("/taxonomy/current").param("id", String.valueOf(id))).andExpect(status().isOk());
        mockMvc.perform(get("/taxonomy/current"))
                .andExpect(jsonPath("$.id").value(id))
                .andExpect(jsonPath("$.current").value(true));

        mockMvc.perform(delete("/taxonomy/{id}", id)).andExpect(status().isOk());
        // Once deleted, the id is no longer found.
        mockMvc.perform(get("/taxonomy/{id}", id)).andExpect(status().isNotFound());
    }

    @Test
    void uploadByPathKeepsOneRecordPerPackageVersion() throws Exception {
        // uploadByPath reads from the file system, so the resource is first copied to a temporary
        // file.
        Path local = Files.createTempFile("taxonomy", ".zip");
        Files.write(local, resource("/xbrl/test-taxonomy.zip"));
        String first = mockMvc.perform(post("/taxonomy/uploadByPath").param("localPath", local.toString()))
                .andExpect(status().isOk())
                .andReturn().getResponse().getContentAsString();
        long id = ((Number) JsonPath.read(first, "$.id")).longValue();
        // A second upload of the same package version answers the first record's id instead of
        // creating a new one.
        mockMvc.perform(post("/taxonomy/uploadByPath").param("localPath", local.toString()))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.id").value(id));
        mockMvc.perform(delete("/taxonomy/{id}", id)).andExpect(status().isOk());
        // The temporary copy is removed only after the record that came from it is deleted.
        Files.delete(local);
    }

    @Test
    void wrongFileAndUnknownIdAreRefused() throws Exception {
        // Bytes that are not a zip are answered with 400 and the reason WRONG_TAXONOMY_PACKAGE.
        mockMvc.perform(multipart("/taxonomy/")
                        .file(new MockMultipartFile("taxonomyFile", "wrong.zip", "application/zip", "not a zip".getBytes())))
                .andExpect(status().isBadRequest())
                .andExpect(status().reason("WRONG_TAXONOMY_PACKAGE"));
        // For a missing local path no HTTP status is produced; the UploadException escapes as the
        // cause of the exception perform throws.
        assertThatThrownBy(() -> mockMvc.perform(post("/taxonomy/uploadByPath").param("localPath", "/no/such/taxonomy.zip")))
                .hasCauseInstanceOf(UploadException.class);
        // An unknown id gives 404 on read, on making it current and on delete alike.
        mockMvc.perform(get("/taxonomy/{id}", 999999)).andExpect(status().isNotFound());
        mockMvc.perform(post("/taxonomy/current").param("id", "999999")).andExpect(status().isNotFound());
        mockMvc.perform(delete("/taxonomy/{id}", 999999)).andExpect(status().isNotFound());
    }
}
