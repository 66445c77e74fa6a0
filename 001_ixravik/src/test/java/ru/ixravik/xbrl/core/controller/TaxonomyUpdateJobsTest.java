/*
 * Tests taxonomy updates against a JDK HttpServer on a free loopback port. The server serves the
 * bytes of the static FILES map under /taxonomies/ and answers 404 for any other name. Everything
 * is built once before all tests: an Update.xml listing an actual version 2.0, the test taxonomy
 * rewritten to 2.0 with its matching .md5, a broken pair whose .md5 does not match, and a slow
 * pair whose download pauses halfway. The tests save the update URL, list descriptions, load
 * archives and cancel a running download. Two latches tie the server's handler thread to the test
 * thread, so the cancel arrives mid-transfer.
 */
package ru.ixravik.xbrl.core.controller;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.hasItem;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import com.jayway.jsonpath.JsonPath;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import ru.ixravik.delta.pped.PpedContextTest;
import ru.ixravik.delta.pped.config.PpedProperties;

/**
 * Update taxonomies from an update server, here a small HTTP server on 127.0.0.1 serving Update.xml, a
 * taxonomy package of a new version and its .md5.
 */
class TaxonomyUpdateJobsTest extends PpedContextTest {

    /**
     * Keys are file names relative to /taxonomies/; the handler reads the map from the server's
     * threads.
     */
    private static final Map<String, byte[]> FILES = new ConcurrentHashMap<>();
    /**
     * Counted down by the handler once the first half of slow.zip is flushed; the cancel test
     * waits on it before cancelling.
     */
    private static final CountDownLatch SLOW_STARTED = new CountDownLatch(1);
    /**
     * Counted down by the test after the cancel, which lets the handler finish; the handler's
     * 30-second wait bounds the hang if that never happens.
     */
    private static final CountDownLatch SLOW_RELEASED = new CountDownLatch(1);
    private static HttpServer server;
    private static String baseUrl;

    /**
     * Gives the taxonomy storage folder, where the cancel test checks that no partial file is
     * left.
     */
    @Autowired
    private PpedProperties ppedProperties;

    @BeforeAll
    static void startUpdateServer() throws IOException {
        // Version 2.0 differs from the 1.0 of the bundled resource, so it counts as a new version.
        byte[] newTaxonomy = taxonomyOfVersion("2.0");
        // One actual description, version 2.0, whose archive is named without a path; the load
        // test later passes that bare name.
        FILES.put("Update.xml", ("<TaxonomyDescriptions><TaxonomyDescription><Version>2.0</Version>"
                + "<Comments>Новая версия</Comments><Archive>test-taxonomy-2.zip</Archive><Actual>true</Actual>"
                + "</TaxonomyDescription></TaxonomyDescriptions>").getBytes(UTF_8));
        FILES.put("test-taxonomy-2.zip", newTaxonomy);
        // Hex MD5 of the archive, served beside it with the same base name and a .md5 suffix.
        FILES.put("test-taxonomy-2.md5", DigestUtils.md5Hex(newTaxonomy).getBytes(UTF_8));
        FILES.put("broken.zip", newTaxonomy);
        // MD5 of different bytes, so the checksum of broken.zip cannot match and the load is
        // refused.
        FILES.put("broken.md5", DigestUtils.md5Hex("other".getBytes(UTF_8)).getBytes(UTF_8));
        FILES.put("slow.zip", newTaxonomy);
        FILES.put("slow.md5", DigestUtils.md5Hex(newTaxonomy).getBytes(UTF_8));

        // Port 0 lets the system pick a free port, and backlog 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/taxonomies/", exchange -> {
            // The name is the path after the context, so /taxonomies/slow.md5 gives slow.md5.
            String name = exchange.getRequestURI().getPath().substring("/taxonomies/".length());
            byte[] body = FILES.get(name);
            if (body == null) {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.getResponseHeaders().add("Content-Type", name.endsWith(".xml") ? "application/xml" : "application/octet-stream");
            // The full length is declared even for slow.zip, so a client that stops reading sees a
            // truncated body.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // Splits the body at body.length / 2; a 1001-byte archive goes out as 500 bytes,
                // then 501 after the release.
                if (name.equals("slow.zip")) {
                    // half the archive, then wait until the test has asked to cancel
                    out.write(body, 0, body.length / 2);
                    out.flush();
                    SLOW_STARTED.countDown();
                    // If the wait times out, the second half is still written.
                    SLOW_RELEASED.await(30, TimeUnit.SECONDS);
                    out.write(body, body.length / 2, body.length - body.length / 2);
                } else {
                    out.write(body);
                }
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set for the server thread.
                Thread.currentThread().interrupt();
            }
        });
        server.start();
        // The trailing slash lets file names be appended directly.
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/taxonomies/";
    }

    @AfterAll
    static void stopUpdateServer() {
        // Stops at once without waiting for open exchanges.
        server.stop(0);
    }

    @Test
    void listDownloadAndCheckTheNewVersion() throws Exception {
        // Saves the update URL and the auto-update flag, which the params endpoint then echoes.
        mockMvc.perform(post("/taxonomy/taxonomy-form-settings").param("taxonomyUrl", baseUrl).param("taxonomyAutoUpdate", "true"))
                .andExpect(status().isOk());
        mockMvc.perform(get("/taxonomy/params"))
                .andExpect(jsonPath("$.TAXONOMY_UPDATE_RESOURCE_URL").value(baseUrl))
                .andExpect(jsonPath("$.TAXONOMY_AUTO_UPDATE").value(true));
        // checkUpdate=true reads the server's list, where 2.0 shows as not yet loaded.
        mockMvc.perform(post("/taxonomy/descriptions").param("checkUpdate", "true").param("taxonomyUpdateUrl", baseUrl))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$[?(@.version == '2.0')].archive").value(hasItem("test-taxonomy-2.zip")))
                .andExpect(jsonPath("$[?(@.version == '2.0')].loaded").value(hasItem(false)));
        // An actual version that is not loaded yet makes has-new-actual true.
        mockMvc.perform(get("/taxonomy/has-new-actual")).andExpect(content().string("true"));

        mockMvc.perform(post("/taxonomy/load").param("filePath", "test-taxonomy-2.zip")).andExpect(status().isOk());

        // After loading, no newer actual version is pending, and the description now reports
        // loaded.
        mockMvc.perform(get("/taxonomy/has-new-actual")).andExpect(content().string("false"));
        String descriptions = mockMvc.perform(post("/taxonomy/descriptions").param("checkUpdate", "true").param("taxonomyUpdateUrl", baseUrl))
                .andExpect(jsonPath("$[?(@.version == '2.0')].loaded").value(hasItem(true)))
                .andReturn().getResponse().getContentAsString();
        // The loaded taxonomy's id comes from its description, for the version check and for
        // cleanup.
        Number id = JsonPath.<List<Number>>read(descriptions, "$[?(@.version == '2.0')].id").get(0);
        mockMvc.perform(get("/taxonomy/{id}", id)).andExpect(jsonPath("$.taxonomyPackageVersion").value("2.0"));
        mockMvc.perform(delete("/taxonomy/{id}", id)).andExpect(status().isOk());
    }

    @Test
    void checksumMismatchAndBadAddressesAreRefused() throws Exception {
        // The MD5 mismatch is answered with 409 and WRONG_TAXONOMY_HASH.
        mockMvc.perform(post("/taxonomy/load").param("filePath", baseUrl + "broken.zip"))
                .andExpect(status().isConflict())
                .andExpect(status().reason("WRONG_TAXONOMY_HASH"));
        // A value that is not a URL is refused with 400 when the settings are saved.
        mockMvc.perform(post("/taxonomy/taxonomy-form-settings").param("taxonomyUrl", "no address").param("taxonomyAutoUpdate", "false"))
                .andExpect(status().isBadRequest())
                .andExpect(status().reason("INCORRECT_TAXONOMY_UPDATE_URL"));
        // No key in FILES starts with missing/, so the server answers 404 there, and the endpoint
        // maps that to 503 SERVER_UNAVAILABLE.
        mockMvc.perform(post("/taxonomy/descriptions").param("checkUpdate", "true").param("taxonomyUpdateUrl", baseUrl + "missing/"))
                .andExpect(status().isServiceUnavailable())
                .andExpect(status().reason("SERVER_UNAVAILABLE"));
    }

    @Test
    void cancelStopsARunningDownloadAndRemovesTheFile() throws Exception {
        // Holds the load's status code or the exception it threw, handed back from the background
        // thread.
        AtomicReference<Object> answer = new AtomicReference<>();
        // The load runs on its own thread because perform blocks until the download ends, and the
        // download is held back by SLOW_RELEASED.
        Thread load = new Thread(() -> {
            try {
                answer.set(mockMvc.perform(post("/taxonomy/load").param("filePath", baseUrl + "slow.zip")).andReturn().getResponse().getStatus());
            } catch (Exception e) {
                answer.set(e);
            }
        });
        load.start();
        // Cancelling only after half the archive is sent makes sure a download is actually
        // running.
        assertThat(SLOW_STARTED.await(30, TimeUnit.SECONDS)).isTrue();
        mockMvc.perform(post("/taxonomy/cancel")).andExpect(status().isOk());
        // Releasing the server after the cancel lets the handler finish and the load request
        // return.
        SLOW_RELEASED.countDown();
        load.join(30_000);

        // A cancelled load answers 409; a thrown exception stored instead fails this comparison.
        assertThat(answer.get()).isEqualTo(409);
        // The cancelled download leaves no partial archive in taxonomy storage.
        assertThat(Path.of(ppedProperties.getStorage().getTaxonomyStorage(), "slow.zip")).doesNotExist();
    }

    /**
     * Copies each entry of the bundled taxonomy, replacing every element text that is exactly 1.0
     * with the given version in taxonomyPackage.xml and description.xml.
     */
    private static byte[] taxonomyOfVersion(String version) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(resource("/xbrl/test-taxonomy.zip")));
             ZipOutputStream zip = new ZipOutputStream(out)) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                byte[] bytes = in.readAllBytes();
                if (entry.getName().endsWith("/taxonomyPackage.xml") || entry.getName().endsWith("/description.xml")) {
                    bytes = new String(bytes, UTF_8).replace(">1.0<", ">" + version + "<").getBytes(UTF_8);
                }
                // A fresh entry holding only the name, so size and CRC are worked out again for
                // the rewritten bytes.
                zip.putNextEntry(new ZipEntry(entry.getName()));
                zip.write(bytes);
            }
        }
        // Read only after the try block has closed the zip stream, which writes the central
        // directory the archive needs.
        return out.toByteArray();
    }
}
