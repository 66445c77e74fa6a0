/*
 * Drives the metadata-pack routes through MockMvc on the application context from PpedContextTest,
 * using a zip that metadataPack builds in memory. The first test installs a pack and finds the
 * taxonomy's dataId in the /metadata-pack registry. It checks that the same bytes uploaded as a
 * taxonomy resolve to that id, then deletes by metadata version and expects the taxonomy, its
 * templates and both registry rows to be gone. The second test covers registry items keyed by
 * fileName. The third checks that a refused pack leaves no registry row with ouid 101.
 */
package ru.ixravik.delta.pped.controller;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.hamcrest.Matchers.empty;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.hasSize;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.jayway.jsonpath.JsonPath;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockMultipartFile;

import ru.ixravik.delta.pped.PpedContextTest;

/**
 * Install a metadata pack (the test taxonomy and one print-form archive in one zip) and keep the pack registry.
 */
class MetadataPackJobsTest extends PpedContextTest {

    /**
     * The metadata-info.xml descriptor of the pack. Its complect names must equal the entry names
     * that metadataPack writes, test-taxonomy.zip and Package_ep_test.zip. Its version 1.0 is the
     * value the first test expects back as taxonomyPackageVersion and as the template's
     * description version.
     */
    private static final String METADATA_INFO = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><metadata>"
            + "<ouid>101</ouid><metadata_name>test</metadata_name><name_rus>Тестовый пакет</name_rus><version>1.0</version>"
            + "<date_version>2024-01-01</date_version><complects><complect_metadata>test-taxonomy.zip</complect_metadata>"
            + "<complect_printform>Package_ep_test.zip</complect_printform><complect_nsi/><complect_query/></complects>"
            + "<req_nsi/><req_query/></metadata>";

    @Test
    void installPackThenRemoveItsTaxonomyWithTemplates() throws Exception {
        // One byte array is reused for both uploads, so the /meta/v2/packs/load route and the
        // taxonomy route see identical content.
        byte[] pack = metadataPack(METADATA_INFO);
        mockMvc.perform(multipart("/meta/v2/packs/load").file(new MockMultipartFile("metadataZip", "pack.zip", "application/zip", pack)))
                .andExpect(status().isOk())
                .andExpect(content().string("Загрузка матаданных прошла успешно."));
        // A JsonPath filter always yields a list, even for one matching row, so the checks use
        // hasItem rather than a plain value.
        String registry = mockMvc.perform(get("/metadata-pack"))
                .andExpect(jsonPath("$[?(@.fileName == 'test-taxonomy.zip')].ouid").value(hasItem("101")))
                .andReturn().getResponse().getContentAsString();
        // The dataId of the taxonomy row is the taxonomy id used by every later route in this
        // test; get(0) throws if the install registered no such row.
        Number id = JsonPath.<List<Number>>read(registry, "$[?(@.fileName == 'test-taxonomy.zip')].dataId").get(0);
        mockMvc.perform(get("/taxonomy/{id}/addTemplates", id))
                .andExpect(jsonPath("$.taxonomyPackageVersion").value("1.0"))
                .andExpect(jsonPath("$.templates[?(@.name == 'Форма пакета')].taxonomyDescriptionVersion").value(hasItem("1.0")));

        // the same pack through the taxonomy upload of the UI lands on the same taxonomy
        mockMvc.perform(multipart("/taxonomy/").file(new MockMultipartFile("taxonomyFile", "pack.zip", "application/zip", pack)))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.id").value(id));

        // the shell registers the pack's print forms under the same metadata version; they go with the taxonomy
        mockMvc.perform(put("/metadata-pack/item").contentType(MediaType.APPLICATION_JSON)
                .content("{\"ouid\":\"101\",\"dataId\":71,\"fileName\":\"Package_ep_test.zip\",\"fileType\":\"printform\",\"metadataVersion\":\"1.0\"}"));
        // The metadata version and the print-form row registered just above share version 1.0, so
        // this single delete has to remove the taxonomy, its templates and both registry rows.
        mockMvc.perform(delete("/taxonomy/metadataVersion/{id}", id)).andExpect(status().isOk());
        // The repeated delete answering 404 shows that the first delete already removed the
        // version, so the order of these two calls matters.
        mockMvc.perform(delete("/taxonomy/metadataVersion/{id}", id)).andExpect(status().isNotFound());
        mockMvc.perform(get("/taxonomy/{id}", id)).andExpect(status().isNotFound());
        // The template named in printFormFiles came from the pack's print-form archive and must
        // not outlive the taxonomy.
        mockMvc.perform(get("/template/")).andExpect(jsonPath("$[?(@.name == 'Форма пакета')]").value(empty()));
        mockMvc.perform(get("/metadata-pack")).andExpect(jsonPath("$[?(@.fileName == 'test-taxonomy.zip')]").value(empty()));
        mockMvc.perform(get("/metadata-pack")).andExpect(jsonPath("$[?(@.fileName == 'Package_ep_test.zip')]").value(empty()));
    }

    @Test
    void registryItemIsCreatedReadAndDeletedByFileName() throws Exception {
        // The first PUT creates the row and answers with the text ok.
        mockMvc.perform(put("/metadata-pack/item").contentType(MediaType.APPLICATION_JSON)
                        .content("{\"ouid\":\"7\",\"dataId\":70,\"fileName\":\"Package_x.zip\",\"fileType\":\"printform\",\"metadataVersion\":\"2.0\"}"))
                .andExpect(status().isOk())
                .andExpect(content().string("ok"));
        // Same fileName with another ouid and version: the row is replaced, which the hasSize(1)
        // check below confirms.
        mockMvc.perform(put("/metadata-pack/item").contentType(MediaType.APPLICATION_JSON)
                        .content("{\"ouid\":\"8\",\"dataId\":70,\"fileName\":\"Package_x.zip\",\"fileType\":\"printform\",\"metadataVersion\":\"2.1\"}"))
                .andExpect(status().isOk());
        mockMvc.perform(get("/metadata-pack/item").param("fileName", "Package_x.zip"))
                .andExpect(jsonPath("$.ouid").value("8"))
                .andExpect(jsonPath("$.metadataVersion").value("2.1"));
        mockMvc.perform(get("/metadata-pack")).andExpect(jsonPath("$[?(@.fileName == 'Package_x.zip')]").value(hasSize(1)));
        mockMvc.perform(delete("/metadata-pack/item").param("fileName", "Package_x.zip")).andExpect(status().isOk());
        // A missing item answers 200 with an empty body, not 404.
        mockMvc.perform(get("/metadata-pack/item").param("fileName", "Package_x.zip"))
                .andExpect(status().isOk())
                .andExpect(content().string(""));
        // Deleting a name that is already gone is not mapped to an HTTP status, so the
        // IllegalArgumentException escapes MockMvc wrapped, and only its cause is checked.
        assertThatThrownBy(() -> mockMvc.perform(delete("/metadata-pack/item").param("fileName", "Package_x.zip")))
                .hasCauseInstanceOf(IllegalArgumentException.class);
    }

    @Test
    void packWithInvalidMetadataInfoOrWrongExtensionIsRefused() throws Exception {
        // Dropping the required <req_nsi/> element makes the descriptor invalid, and the load is
        // refused with the reason LOAD_METADATA_EXCEPTION.
        byte[] withoutRequiredNsi = metadataPack(METADATA_INFO.replace("<req_nsi/>", ""));
        mockMvc.perform(multipart("/meta/v2/packs/load").file(new MockMultipartFile("metadataZip", "pack.zip", "application/zip", withoutRequiredNsi)))
                .andExpect(status().isInternalServerError())
                .andExpect(status().reason("LOAD_METADATA_EXCEPTION"));
        // The content is valid and the media type is still application/zip; only the .rar file
        // name differs, yet the load is still refused.
        mockMvc.perform(multipart("/meta/v2/packs/load").file(new MockMultipartFile("metadataZip", "pack.rar", "application/zip", metadataPack(METADATA_INFO))))
                .andExpect(status().isInternalServerError());
        // Neither refused load may leave a registry row with the descriptor's ouid 101.
        mockMvc.perform(get("/metadata-pack")).andExpect(jsonPath("$[?(@.ouid == '101')]").value(empty()));
    }

    /**
     * Builds the pack as a zip of the descriptor, the shared test taxonomy and one print-form
     * archive holding a template named Форма пакета. Map.of fixes no iteration order, so the order
     * of entries in the archive varies from run to run.
     */
    private static byte[] metadataPack(String metadataInfo) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Map.Entry<String, byte[]> file : Map.of(
                    "metadata-info.xml", metadataInfo.getBytes(UTF_8),
                    "test-taxonomy.zip", resource("/xbrl/test-taxonomy.zip"),
                    "Package_ep_test.zip", printFormArchive(printFormFiles("Форма пакета"))).entrySet()) {
                zip.putNextEntry(new ZipEntry(file.getKey()));
                zip.write(file.getValue());
            }
        }
        // The bytes are read only after try-with-resources has closed the ZipOutputStream, which
        // writes the central directory; reading them inside the block would yield an incomplete
        // archive.
        return out.toByteArray();
    }
}
