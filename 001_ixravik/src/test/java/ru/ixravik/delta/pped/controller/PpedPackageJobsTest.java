/*
 * Exercises the /pped-package routes, which build an XBRL package from the shell's requisites. The
 * first test uploads the test taxonomy rewritten by taxonomyWithParameters as version 1.1 with two
 * declared parameters. It creates two packages, updates the current one, closes it, then changes
 * it while closed through updateClosed, and reads the stored .ank zip and the /xbrl-package
 * listings to see the effects. The second test creates a package and imports a saved package's
 * report in one call, including the failing case in which the new package stays open. Packages are
 * closed and the uploaded taxonomy deleted before each test ends.
 */
package ru.ixravik.delta.pped.controller;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.hamcrest.Matchers.startsWith;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.ResultActions;

import ru.ixravik.delta.pped.PpedContextTest;

/**
 * The pped-package routes: a package from the shell's requisites, updated open and closed, and a package created
 * with a saved package's report imported in one step.
 */
class PpedPackageJobsTest extends PpedContextTest {

    /** Parameters as the regulator's taxonomies declare them (params-rend.xml). */
    private static final String PARAMS_REND = "<link:linkbase xmlns:link=\"http://www.xbrl.org/2003/linkbase\""
            + " xmlns:gen=\"http://xbrl.org/2008/generic\" xmlns:variable=\"http://xbrl.org/2008/variable\""
            + " xmlns:xlink=\"http://www.w3.org/1999/xlink\" xmlns:xs=\"http://www.w3.org/2001/XMLSchema\""
            + " xmlns:par=\"http://www.ixravik.ru/xbrl/test/par\"><gen:link xlink:type=\"extended\">"
            + "<variable:parameter xlink:type=\"resource\" xlink:label=\"p1\" name=\"par:refPeriodEnd\" as=\"xs:date\" required=\"true\"/>"
            + "<variable:parameter xlink:type=\"resource\" xlink:label=\"p2\" name=\"par:OutgoingNumber\" as=\"xs:string\"/>"
            + "</gen:link></link:linkbase>";

    @Test
    void createsAPackageFromTheShellsRequisitesAndUpdatesItOpenAndClosed() throws Exception {
        // The file name mentions 1.1, but it is the edited taxonomyPackage.xml inside the zip that
        // makes the later calls with taxonomy=1.1 match this upload; the content type is left
        // null.
        String taxonomy = mockMvc.perform(multipart("/taxonomy/").file(
                        new MockMultipartFile("taxonomyFile", "test-taxonomy-1.1.zip", null, taxonomyWithParameters())))
                .andExpect(status().isOk())
                .andReturn().getResponse().getContentAsString();
        // PARAMS_REND declares refPeriodEnd with required="true" and OutgoingNumber with no
        // required attribute, hence one true and one false in either order.
        mockMvc.perform(get("/xbrl-package/taxonomy/parameters").param("taxonomy", "1.1"))
                .andExpect(jsonPath("$[*].required", containsInAnyOrder(true, false)));
        // an unknown version leaves the parameters of the loaded one
        mockMvc.perform(get("/xbrl-package/taxonomy/parameters").param("taxonomy", "9.9"))
                .andExpect(status().isNotFound());
        // Repeated after the 404 to show that asking for an unknown version did not disturb the
        // parameters of the loaded one.
        mockMvc.perform(get("/xbrl-package/taxonomy/parameters").param("taxonomy", "1.1"))
                .andExpect(jsonPath("$[*].required", containsInAnyOrder(true, false)));

        // From the document date 2024-12-31 the package gets year 2024 and a period titled with
        // that date at both ends; outgoingNumber and packInfo are echoed from the requisites.
        JsonNode created = json(mockMvc.perform(post("/pped-package/").param("allowOverwrite", "false")
                        .contentType(MediaType.APPLICATION_JSON).content(requisites("1.1", "2024-12-31", "42")))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.name", startsWith("IssDoc0_")))
                .andExpect(jsonPath("$.outgoingNumber").value("42"))
                .andExpect(jsonPath("$.packInfo").value("из Дельты"))
                .andExpect(jsonPath("$.year").value(2024))
                .andExpect(jsonPath("$.contextPeriod.title").value("2024-12-31 - 2024-12-31")));
        // refPeriodEnd is filled from the document date and OutgoingNumber from the outgoing
        // number, so the requisites become the package's XBRL parameters.
        assertThat(parameters(created)).containsEntry("par:OutgoingNumber", "42").containsEntry("par:refPeriodEnd", "2024-12-31");
        // The package is saved at once into the XBRL storage under its name plus .ank.
        assertThat(Files.exists(storage(created.get("name").asText() + ".ank"))).isTrue();

        // a second package while the first is current takes the parameters over as its own
        JsonNode second = json(mockMvc.perform(post("/pped-package/").param("allowOverwrite", "false")
                        .contentType(MediaType.APPLICATION_JSON).content(requisites("1.1", "2024-12-31", "41")))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.outgoingNumber").value("41")));
        // A second create with allowOverwrite=false makes a new package with its own id rather
        // than reusing the first one.
        assertThat(second.get("id").asLong()).isNotEqualTo(created.get("id").asLong());
        assertThat(parameters(second)).containsEntry("par:OutgoingNumber", "41").containsEntry("par:refPeriodEnd", "2024-12-31");
        // /xbrl-package/last now returns the second package, carrying its own outgoing number 41.
        JsonNode last = json(mockMvc.perform(get("/xbrl-package/last")).andExpect(status().isOk()));
        assertThat(last.get("id").asLong()).isEqualTo(second.get("id").asLong());
        assertThat(parameters(last)).containsEntry("par:OutgoingNumber", "41").containsEntry("par:refPeriodEnd", "2024-12-31");
        // The stored file of the second package is the one that updateClosed later addresses by
        // name.
        String fileName = second.get("name").asText() + ".ank";

        // a new report date moves the period; the package list shows the new one
        mockMvc.perform(post("/pped-package/update").contentType(MediaType.APPLICATION_JSON)
                        .content(requisites("1.1", "2024-06-30", "43")))
                .andExpect(status().isOk());
        // get(0) takes the first listed package, which is the current one updated just above.
        JsonNode updated = json(mockMvc.perform(get("/xbrl-package/")))
                .get(0);
        assertThat(updated.get("contextPeriod").get("title").asText()).isEqualTo("2024-06-30 - 2024-06-30");
        assertThat(parameters(updated)).containsEntry("par:OutgoingNumber", "43").containsEntry("par:refPeriodEnd", "2024-06-30");
        // The package must be closed before the updateClosed calls below address it by file name.
        mockMvc.perform(post("/xbrl-package/{id}/close", updated.get("id").asLong())).andExpect(status().isOk());

        // closed: the same report date changes only info.xml, another one opens, updates, saves and closes
        mockMvc.perform(post("/pped-package/updateClosed").param("fileName", fileName)
                        .contentType(MediaType.APPLICATION_JSON).content(requisites("1.1", "2024-06-30", "44")))
                .andExpect(status().isOk());
        // With the report date unchanged, only info.xml inside the stored zip changes, so the new
        // number is read straight from that entry.
        assertThat(zipEntries(Files.readAllBytes(storage(fileName))).get("info.xml")).contains("<outgoingNumber>44</outgoingNumber>");
        // A different report date, 2024-03-31, takes the longer path that opens, updates, saves
        // and closes the package.
        mockMvc.perform(post("/pped-package/updateClosed").param("fileName", fileName)
                        .contentType(MediaType.APPLICATION_JSON).content(requisites("1.1", "2024-03-31", "45")))
                .andExpect(status().isOk());
        // The empty list shows that updateClosed closed the package again after saving it.
        mockMvc.perform(get("/xbrl-package/")).andExpect(jsonPath("$").isEmpty());
        // Reopening the saved file shows that both the number 45 and the moved period reached
        // storage.
        JsonNode reopened = json(mockMvc.perform(post("/xbrl-package/open").param("fileName", fileName))
                .andExpect(jsonPath("$.outgoingNumber").value("45"))
                .andExpect(jsonPath("$.contextPeriod.title").value("2024-03-31 - 2024-03-31")));
        assertThat(parameters(reopened)).containsEntry("par:refPeriodEnd", "2024-03-31");
        mockMvc.perform(post("/xbrl-package/{id}/close", reopened.get("id").asLong())).andExpect(status().isOk());
        // Removes the 1.1 taxonomy uploaded at the start of this test.
        mockMvc.perform(delete("/taxonomy/{id}", objectMapper.readTree(taxonomy).get("id").asLong())).andExpect(status().isOk());
    }

    @Test
    void createsAPackageAndImportsTheReportOfASavedPackageInOneStep() throws Exception {
        // An inherited helper saves a package under the file name import-source; the import below
        // names it with .ank appended.
        saveTestReportPackage("import-source");
        // The requisites use the shared test taxonomy version, and with dateFromFile=false the
        // asserted outgoing number 7 is the one from the requisites.
        JsonNode created = json(mockMvc.perform(post("/pped-package/createAndImport")
                        .param("importFileName", "import-source.ank").param("dateFromFile", "false").param("allowOverwrite", "false")
                        .contentType(MediaType.APPLICATION_JSON).content(requisites(TEST_TAXONOMY_VERSION, "2024-12-31", "7")))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.outgoingNumber").value("7")));
        // the new package is saved with the imported facts, under its own identifier
        String report = zipEntries(Files.readAllBytes(storage(created.get("name").asText() + ".ank")))
                .get("XBRL_1111111111111_ep_test_20241231.xml");
        // The imported facts, the identifier 1111111111111 and the organisation name must all be
        // present in the new package's report entry.
        assertThat(report).contains(">1111111111111<", "mem-int:RubMember", ">1000</test:CashAmount>", ">250</test:CashAmount>",
                ">500</test:LoansAmount>", "ООО «Тест»");
        mockMvc.perform(post("/xbrl-package/{id}/close", created.get("id").asLong())).andExpect(status().isOk());

        // an unknown package to import from fails after the new package is made; that one stays open
        mockMvc.perform(post("/pped-package/createAndImport")
                        .param("importFileName", "no-such.ank").param("dateFromFile", "false").param("allowOverwrite", "false")
                        .contentType(MediaType.APPLICATION_JSON).content(requisites(TEST_TAXONOMY_VERSION, "2024-12-31", "8")))
                .andExpect(status().isInternalServerError())
                .andExpect(status().reason("ZIP_EXTRACT_FILE_ERROR"));
        // The package left behind by the failed call is listed first with number 8 and is closed
        // here.
        JsonNode left = json(mockMvc.perform(get("/xbrl-package/"))
                .andExpect(jsonPath("$[0].outgoingNumber").value("8"))).get(0);
        mockMvc.perform(post("/xbrl-package/{id}/close", left.get("id").asLong())).andExpect(status().isOk());
    }

    /**
     * Builds the JSON body of the requisites; the entry point always comes from TEST_ENTRY_POINT.
     */
    private String requisites(String metadataVersion, String documentDate, String outgoingNumber) throws IOException {
        return objectMapper.writeValueAsString(Map.of("metadataVersion", metadataVersion, "entryPointPath", TEST_ENTRY_POINT,
                "documentDate", documentDate, "outgoingNumber", outgoingNumber, "packInfo", "из Дельты"));
    }

    private JsonNode json(ResultActions result) throws Exception {
        // The body is read as UTF-8 explicitly because the responses carry Cyrillic text.
        return objectMapper.readTree(result.andReturn().getResponse().getContentAsString(UTF_8));
    }

    /** Package parameters by name: dates as yyyy-MM-dd, others as text. */
    private static Map<String, String> parameters(JsonNode xbrlPackage) {
        Map<String, String> parameters = new HashMap<>();
        // If value is null, stringValue is taken as text. Otherwise value is cut to its first 10
        // characters, so a date value gives yyyy-MM-dd; a value shorter than 10 characters would
        // throw here.
        xbrlPackage.get("xbrlParameters").forEach(p -> parameters.put(p.get("qname").asText(),
                p.get("value").isNull() ? p.get("stringValue").asText() : p.get("value").asText().substring(0, 10)));
        return parameters;
    }

    private Path storage(String fileName) {
        // Resolves a package file name against the configured XBRL storage directory.
        return Paths.get(ppedProperties.getStorage().getXbrlStorage(), fileName);
    }

    /** The test taxonomy as version 1.1 with a params-rend.xml, as the regulator's taxonomies have. */
    private static byte[] taxonomyWithParameters() throws IOException {
        Map<String, String> entries = zipEntries(resource("/xbrl/test-taxonomy.zip"));
        // Replaces every ">1.0<" in each taxonomyPackage.xml entry, not only the version element,
        // and leaves all other entries unchanged.
        entries.replaceAll((name, text) -> name.endsWith("taxonomyPackage.xml") ? text.replace(">1.0<", ">1.1<") : text);
        entries.put("test-taxonomy/www.ixravik.ru/xbrl/test/params-rend.xml", PARAMS_REND);
        return zip(entries);
    }
}
