/*
 * Exercises the reporting-period endpoints through MockMvc in the Spring context that
 * PpedContextTest provides. The first test builds a package, adds a period from the Balance table,
 * edits it at package and table level, switches it per table and per presentation view, then
 * deletes it. The second test opens a saved package whose year holds facts, and checks that
 * deleting that period needs confirmation and strips its facts from the saved archive. The json
 * helper requires status 200 and parses the body. activeByTitle turns a period list into
 * title-to-active flags, so assertions do not depend on list order.
 */
package ru.ixravik.xbrl.core.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.RequestBuilder;

import ru.ixravik.delta.pped.PpedContextTest;

/**
 * Reporting periods of a package (xbrl-package/{id}/period...) and of its tables (xbrl-report/role/...,
 * rolepd/...).
 */
class ReportingPeriodJobsTest extends PpedContextTest {

    /**
     * Title the package's own reporting-year period is expected to carry; it is the first and,
     * until another is added, the only entry of the package period list.
     */
    private static final String YEAR = "2024-01-01 - 2024-12-31";
    /**
     * Full role URIs: the rolepd endpoints take a role by this URI, and the delete answer lists
     * roles by it in tblRoles.
     */
    private static final String BALANCE = "http://www.ixravik.ru/xbrl/test/role/Balance";
    private static final String GENERAL_INFO = "http://www.ixravik.ru/xbrl/test/role/GeneralInfo";

    @Test
    void addsChangesSwitchesOffAndDeletesPeriodsOfAPackageAndItsTables() throws Exception {
        long id = createTestPackage("period-job");
        // Maps each role's short roleId to its numeric id, because the xbrl-report/role endpoints
        // address a table by that numeric id.
        Map<String, Long> roles = new HashMap<>();
        json(get("/xbrl-package/{id}", id)).get("xbrlReport").get("xbrlReportRoles")
                .forEach(role -> roles.put(role.get("roleId").asText(), role.get("id").asLong()));
        long generalInfo = roles.get("GeneralInfo");
        long balance = roles.get("Balance");
        // the package starts with its reporting year, which cannot be edited
        mockMvc.perform(get("/xbrl-package/{id}/periods", id))
                .andExpect(jsonPath("$[*].title", contains(YEAR)))
                .andExpect(jsonPath("$[0].isEditablePeriod").value(false));

        // a previous half-year added from the Balance table is active there
        Map<String, Boolean> active = activeByTitle(json(post("/xbrl-package/{id}/period/{roleId}", id, balance)
                .contentType(MediaType.APPLICATION_JSON).content(period("2023-01-01", "2023-06-30", "2023 H1"))));
        // The POST answers the Balance table's period list, where both the existing year and the
        // new half-year come out active.
        assertThat(active).containsEntry(YEAR, true).containsEntry("2023 H1", true);
        // Index 1 is the new period, because the year was the single entry before the POST.
        JsonNode added = json(get("/xbrl-package/{id}/periods", id)).get(1);
        long previous = added.get("id").asLong();
        assertThat(added.get("isEditablePeriod").asBoolean()).isTrue();

        // Editing through the package endpoint answers the package list; the end date comes back
        // as a midnight-UTC timestamp, so "2023-12-31" reads "2023-12-31T00:00:00.000+00:00".
        mockMvc.perform(put("/xbrl-package/{id}/period/{periodId}", id, previous)
                        .contentType(MediaType.APPLICATION_JSON).content(period("2023-01-01", "2023-12-31", "2023")))
                .andExpect(jsonPath("$[1].title").value("2023"))
                .andExpect(jsonPath("$[1].end").value("2023-12-31T00:00:00.000+00:00"));
        // The table endpoint edits the same package period by the same periodId, so the new title
        // shows at the same index.
        mockMvc.perform(put("/xbrl-report/role/{roleId}/period/{periodId}", balance, previous)
                        .contentType(MediaType.APPLICATION_JSON).content(period("2023-01-01", "2023-09-30", "2023 9M")))
                .andExpect(jsonPath("$[1].title").value("2023 9M"));

        // switched off in the Balance table only, then in its presentation view
        assertThat(activeByTitle(json(put("/xbrl-report/role/{roleId}/period/{periodId}/toggle", balance, previous))))
                .containsEntry("2023 9M", false).containsEntry(YEAR, true);
        // GeneralInfo still has the period on, so the Balance toggle changed only that table's
        // state.
        assertThat(activeByTitle(json(get("/xbrl-report/role/{roleId}/periods", generalInfo)))).containsEntry("2023 9M", true);
        // back on in the table; the package toggle answers its periods
        assertThat(activeByTitle(json(put("/xbrl-report/role/{roleId}/period/{periodId}/toggle", balance, previous))))
                .containsEntry("2023 9M", true);
        // The package-wide toggle answers the package periods in their order, year first.
        mockMvc.perform(put("/xbrl-package/{id}/period/toggle/{state}", id, true))
                .andExpect(jsonPath("$[*].title", contains(YEAR, "2023 9M")));
        // The rolepd toggle names the role by URI rather than numeric id, and switches the period
        // off in the presentation view even though the Balance table has it on again.
        assertThat(activeByTitle(json(post("/xbrl-report/rolepd/toggle-period").param("roleSystemId", BALANCE)
                .param("periodId", String.valueOf(previous))))).containsEntry("2023 9M", false);
        // Reading the presentation view back shows the off state was kept there, while the year
        // stays on.
        assertThat(activeByTitle(json(post("/xbrl-report/rolepd/periods").param("roleSystemId", BALANCE))))
                .containsEntry("2023 9M", false).containsEntry(YEAR, true);

        // no table holds facts in it, so it goes without confirmation
        mockMvc.perform(delete("/xbrl-package/{id}/period/{periodId}", id, previous))
                .andExpect(content().json("{\"pdRoles\":[],\"tblRoles\":[]}"));
        // After the delete the year is again the only period.
        mockMvc.perform(get("/xbrl-package/{id}/periods", id)).andExpect(jsonPath("$[*].title", contains(YEAR)));
        // Each test closes the package it opened.
        mockMvc.perform(post("/xbrl-package/{id}/close", id)).andExpect(status().isOk());
    }

    @Test
    void aPeriodHoldingFactsGoesOnlyWhenConfirmedAndMistakesAreRefused() throws Exception {
        // Saves a package file holding facts into storage, then opens it by file name to get its
        // working id.
        saveTestReportPackage("period-facts");
        long id = json(post("/xbrl-package/open").param("fileName", "period-facts.ank")).get("id").asLong();
        // The year is the first entry of the package's period list.
        long year = json(get("/xbrl-package/{id}/periods", id)).get(0).get("id").asLong();

        // Without confirm the answer only names the tables holding facts in the period; the next
        // check shows nothing was removed.
        mockMvc.perform(delete("/xbrl-package/{id}/period/{periodId}", id, year))
                .andExpect(jsonPath("$.tblRoles", containsInAnyOrder(BALANCE, GENERAL_INFO)));
        mockMvc.perform(get("/xbrl-package/{id}/periods", id)).andExpect(jsonPath("$[*].title", contains(YEAR)));
        // With confirm=true the period goes, leaving the list empty.
        mockMvc.perform(delete("/xbrl-package/{id}/period/{periodId}", id, year).param("confirm", "true"))
                .andExpect(status().isOk());
        mockMvc.perform(get("/xbrl-package/{id}/periods", id)).andExpect(content().json("[]"));
        // its facts went with it
        mockMvc.perform(put("/xbrl-package/{id}/save", id)).andExpect(status().isOk());
        // Saving writes the package back under the same file name in xbrl storage, where the
        // archive is read back.
        Path saved = Paths.get(ppedProperties.getStorage().getXbrlStorage(), "period-facts.ank");
        // The instance document inside the archive no longer mentions CashAmount, so the period's
        // facts were dropped along with it.
        assertThat(zipEntries(Files.readAllBytes(saved)).get("XBRL_1027700000000_ep_test_20241231.xml")).doesNotContain("CashAmount");

        // A period body without a start is answered with 400.
        mockMvc.perform(post("/xbrl-package/{id}/period", id)
                        .contentType(MediaType.APPLICATION_JSON).content("{\"end\":\"2023-12-31\",\"title\":\"no start\"}"))
                .andExpect(status().isBadRequest());
        // An unknown period id is answered with 404.
        mockMvc.perform(delete("/xbrl-package/{id}/period/{periodId}", id, 999999))
                .andExpect(status().isNotFound());
        mockMvc.perform(post("/xbrl-package/{id}/close", id)).andExpect(status().isOk());
    }

    /**
     * Puts the values into the JSON without escaping, so a title holding a quote would break the
     * body; for example ("2023-01-01", "2023-06-30", "2023 H1") gives
     * {"start":"2023-01-01","end":"2023-06-30","title":"2023 H1"}.
     */
    private static String period(String start, String end, String title) {
        return String.format("{\"start\":\"%s\",\"end\":\"%s\",\"title\":\"%s\"}", start, end, title);
    }

    /**
     * Fails the test on any status other than 200, reads the body as UTF-8 so Cyrillic text
     * survives, and parses it into a tree.
     */
    private JsonNode json(RequestBuilder request) throws Exception {
        return objectMapper.readTree(mockMvc.perform(request).andExpect(status().isOk())
                .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
    }

    /**
     * When two periods share a title, the later one's flag wins.
     */
    private static Map<String, Boolean> activeByTitle(JsonNode periods) {
        Map<String, Boolean> active = new HashMap<>();
        periods.forEach(period -> active.put(period.get("title").asText(), period.get("active").asBoolean()));
        return active;
    }
}
