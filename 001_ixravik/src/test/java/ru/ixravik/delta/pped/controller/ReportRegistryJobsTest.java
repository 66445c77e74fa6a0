/*
 * Checks that closing a package registers it both in the local report registry and in the Delta
 * shell's registry. It reads the local side through /xbrlreport-reestr and the shell side over
 * HTTP through the shell helper. The second test deletes a package's entry in the shell so that
 * its sends fail, and plants a queue row by hand through DtoDeltaReestrRepository. It then shows
 * that a later successful send drains the queue, except for rows whose own send still fails.
 */
package ru.ixravik.delta.pped.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import ru.ixravik.delta.pped.PpedContextTest;
import ru.ixravik.delta.pped.model.dto.DtoDeltaReestr;
import ru.ixravik.delta.pped.repository.DtoDeltaReestrRepository;

/**
 * The report registry kept in step with the Delta shell (its /report-reestr-api, here the stand-in). A send
 * the shell does not take is queued and resent with the next one it takes.
 */
class ReportRegistryJobsTest extends PpedContextTest {

    /**
     * A single client is reused by every direct call to the shell.
     */
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    /**
     * The queue of sends the shell did not take, read and written directly by the tests.
     */
    @Autowired
    private DtoDeltaReestrRepository queue;

    @Test
    void aSavedPackageIsRegisteredHereAndInTheShellAndCanBeMarkedClosed() throws Exception {
        // Registration has happened once the close call returns, so the entry can be read right
        // away.
        closePackage(createTestPackage("registry-job"));
        JsonNode entry = registryEntry("registry-job.ank");
        assertThat(entry.get("userDefinedId").asText()).isEqualTo("1027700000000");
        assertThat(entry.get("metadataVersion").asText()).isEqualTo(TEST_TAXONOMY_VERSION);
        assertThat(entry.get("fileExists").asBoolean()).isTrue();

        // deltaRegistryId is the local entry's id in the shell, and the shell helper passes it on
        // as reportId.
        JsonNode inShell = objectMapper.readTree(shell("GET", entry.get("deltaRegistryId").asText()).body());
        assertThat(inShell.get("fileName").asText()).isEqualTo("registry-job.ank");
        assertThat(inShell.get("dateReport").asText()).isEqualTo("2024-01-01");
        // The shell's statusReport must mirror the local state.
        assertThat(inShell.get("statusReport").asInt()).isEqualTo(entry.get("state").asInt());

        // switchReportClosed toggles: the first call sets reportClosedDate and the second clears
        // it; an unknown file name answers an empty array.
        mockMvc.perform(post("/xbrlreport-reestr/switchReportClosed").param("fileName", "registry-job.ank"))
                .andExpect(jsonPath("$[?(@.fileName == 'registry-job.ank')].reportClosedDate").isNotEmpty());
        assertThat(registryEntry("registry-job.ank").get("reportClosedDate").isNull()).isFalse();
        mockMvc.perform(post("/xbrlreport-reestr/switchReportClosed").param("fileName", "registry-job.ank"));
        assertThat(registryEntry("registry-job.ank").get("reportClosedDate").isNull()).isTrue();
        mockMvc.perform(post("/xbrlreport-reestr/switchReportClosed").param("fileName", "no-such.ank"))
                .andExpect(content().json("[]"));
    }

    @Test
    void sendsTheShellDoesNotTakeAreQueuedAndResentWithTheNextItTakes() throws Exception {
        // the shell has lost one entry: every send for that package fails, as when the shell is down
        closePackage(createTestPackage("registry-lost"));
        // Removing the entry in the shell makes every later send for registry-lost fail.
        assertThat(shell("DELETE", registryEntry("registry-lost.ank").get("deltaRegistryId").asText()).statusCode()).isEqualTo(200);
        // another package's send failed earlier and waits in the queue
        closePackage(createTestPackage("registry-queued"));
        String queuedId = registryEntry("registry-queued.ank").get("deltaRegistryId").asText();
        // A queue row is built by hand with the shell's existing id and a distinctive repName, so
        // a resend can be recognised later in the shell by that repName.
        DtoDeltaReestr waiting = new DtoDeltaReestr();
        waiting.setId(Integer.valueOf(queuedId));
        waiting.setFileName("registry-queued.ank");
        waiting.setRepName("отправлено из очереди");
        queue.save(waiting);

        // By the time the open call returns, the failed send for registry-lost has been queued
        // next to the planted row.
        long lost = objectMapper.readTree(mockMvc.perform(post("/xbrl-package/open").param("fileName", "registry-lost.ank"))
                .andReturn().getResponse().getContentAsString()).get("id").asLong();
        assertThat(queuedFileNames()).contains("registry-lost.ank", "registry-queued.ank");
        closePackage(lost);

        // the next send the shell takes resends the queue; the lost entry stays queued
        closePackage(createTestPackage("registry-next"));
        // The successful send for registry-next resent the planted row and removed it from the
        // queue, while registry-lost stays queued because its send still fails.
        assertThat(queuedFileNames()).contains("registry-lost.ank").doesNotContain("registry-queued.ank", "registry-next.ank");
        assertThat(objectMapper.readTree(shell("GET", queuedId).body()).get("repName").asText()).isEqualTo("отправлено из очереди");
        // Removes the row that is still failing, so the queue is left empty for other tests.
        queue.deleteByFileNameEqualsAllIgnoreCase("registry-lost.ank");
    }

    private void closePackage(long id) throws Exception {
        mockMvc.perform(post("/xbrl-package/{id}/close", id)).andExpect(status().isOk());
    }

    /** The registry entry of a package file, as the UI lists them for the test entry point. */
    private JsonNode registryEntry(String fileName) throws Exception {
        JsonNode entries = objectMapper.readTree(mockMvc.perform(get("/xbrlreport-reestr/schema/{type}", "ep_test.xsd"))
                .andExpect(status().isOk())
                .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
        return StreamSupport.stream(entries.spliterator(), false)
                .filter(entry -> entry.get("fileName").asText().equals(fileName))
                .findFirst().orElseThrow();
    }

    private List<String> queuedFileNames() {
        return queue.findAll().stream().map(DtoDeltaReestr::getFileName).collect(Collectors.toList());
    }

    /** A call straight to the shell's registry, by entry id. */
    private static HttpResponse<String> shell(String method, String reportId) throws Exception {
        return HTTP.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + DELTA_SHELL.getPort() + "/report-reestr-api?reportId=" + reportId))
                .method(method, HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString());
    }
}
