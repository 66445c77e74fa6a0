/*
 * Drives the report endpoints of a package through MockMvc and checks the report files in the xbrl
 * storage. The first test adds a report from a local file to a package made by createTestPackage,
 * browses it and its role tables, and deletes it. The second deletes the report of a package
 * reopened from its saved .ank file and then adds another one. The third expects 404 for ids that
 * match nothing.
 */
package ru.ixravik.xbrl.core.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.hamcrest.Matchers.containsString;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.http.MediaType;

import ru.ixravik.delta.pped.PpedContextTest;

/**
 * The report of a package: add one from a local file (xbrl-report/topackage), browse it and its tables,
 * delete it.
 */
class PackageReportJobsTest extends PpedContextTest {

    @Test
    void addsBrowsesAndDeletesTheReportOfAPackage(@TempDir Path folder) throws Exception {
        // The inherited helper returns the new package's id as a long.
        long id = createTestPackage("report-job");
        // The package starts with a report file under this name in the xbrl storage.
        Path emptyReport = Paths.get(ppedProperties.getStorage().getXbrlStorage(), "XBRL_1027700000000_ep_test_20241231.xml");
        assertThat(emptyReport).exists();

        Path local = Files.write(folder.resolve("annual.xml"), resource("/xbrl/test-report.xml"));
        // The local file is copied in under its own name, which the response returns as fileName.
        JsonNode added = objectMapper.readTree(mockMvc.perform(post("/xbrl-report/topackage")
                        .param("xbrlPackageId", String.valueOf(id)).param("localPath", local.toString()))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.fileName").value("annual.xml"))
                .andReturn().getResponse().getContentAsString());
        // The report id is used below for the package link, the listing, the report lookup and the
        // delete.
        long reportId = added.get("id").asLong();
        // the new report replaces the package's empty one, file and all
        assertThat(emptyReport).doesNotExist();
        assertThat(Paths.get(ppedProperties.getStorage().getXbrlStorage(), "annual.xml")).exists();
        // The package now points at the added report.
        mockMvc.perform(get("/xbrl-package/{id}", id)).andExpect(jsonPath("$.xbrlReport.id").value(reportId));

        // With one expected id, containsInAnyOrder means the list holds exactly that report; the
        // long id is cast to int to match the number JsonPath yields.
        mockMvc.perform(get("/xbrl-report/"))
                .andExpect(jsonPath("$[*].id", containsInAnyOrder((int) reportId)));
        JsonNode report = objectMapper.readTree(mockMvc.perform(get("/xbrl-report/{id}", reportId))
                .andExpect(jsonPath("$.xbrlReportRoles[*].roleId", containsInAnyOrder("GeneralInfo", "Balance")))
                .andReturn().getResponse().getContentAsString());
        // Index 1 is taken as the Balance role, which the next request confirms by its systemId.
        long roleId = report.get("xbrlReportRoles").get(1).get("id").asLong();
        mockMvc.perform(get("/xbrl-report/role/{id}", roleId))
                .andExpect(jsonPath("$.systemId").value("http://www.ixravik.ru/xbrl/test/role/Balance"))
                .andExpect(jsonPath("$.json", containsString("dim-int:CurrencyAxis")));
        // A role can also be fetched by its full systemId, and the answer carries its short
        // roleId.
        mockMvc.perform(get("/xbrl-report/role/by-systemid").param("systemId", "http://www.ixravik.ru/xbrl/test/role/GeneralInfo"))
                .andExpect(jsonPath("$.roleId").value("GeneralInfo"));

        // Deleting the report empties the report list, detaches the report from the package and
        // removes its file.
        mockMvc.perform(delete("/xbrl-report/{id}", reportId)).andExpect(status().isOk());
        mockMvc.perform(get("/xbrl-report/")).andExpect(content().json("[]"));
        mockMvc.perform(get("/xbrl-package/{id}", id)).andExpect(jsonPath("$.xbrlReport").doesNotExist());
        assertThat(Paths.get(ppedProperties.getStorage().getXbrlStorage(), "annual.xml")).doesNotExist();
        mockMvc.perform(post("/xbrl-package/{id}/close", id)).andExpect(status().isOk());
    }

    @Test
    void deletesTheReportOfAPackageOpenedFromItsFileThenAddsAnother(@TempDir Path folder) throws Exception {
        // The inherited helper leaves report-open.ank in the xbrl storage, and the next line opens
        // it by name.
        saveTestReportPackage("report-open");
        long created = objectMapper.readTree(mockMvc.perform(post("/xbrl-package/open").param("fileName", "report-open.ank"))
                .andReturn().getResponse().getContentAsString()).get("id").asLong();
        // opened, the tables get a link to each period other than the package's own, the facts a link to their roles
        mockMvc.perform(post("/xbrl-package/{id}/period", created).contentType(MediaType.APPLICATION_JSON)
                .content("{\"start\":\"2023-01-01\",\"end\":\"2023-12-31\",\"title\":\"2023\"}")).andExpect(status().isOk());
        // Saving and closing here makes the next open read a package that holds the extra period.
        mockMvc.perform(put("/xbrl-package/{id}/save", created)).andExpect(status().isOk());
        mockMvc.perform(post("/xbrl-package/{id}/close", created)).andExpect(status().isOk());
        JsonNode opened = objectMapper.readTree(mockMvc.perform(post("/xbrl-package/open").param("fileName", "report-open.ank"))
                .andReturn().getResponse().getContentAsString());
        long id = opened.get("id").asLong();
        // The report of the freshly opened package is deleted using the id from the open response.
        mockMvc.perform(delete("/xbrl-report/{id}", opened.get("xbrlReport").get("id").asLong())).andExpect(status().isOk());
        // /xbrl-package/last returns the reopened package, which now has no report.
        mockMvc.perform(get("/xbrl-package/last")).andExpect(jsonPath("$.id").value(id)).andExpect(jsonPath("$.xbrlReport").doesNotExist());

        Path local = Files.write(folder.resolve("again.xml"), resource("/xbrl/test-report.xml"));
        // The same package accepts a new report right after the delete.
        mockMvc.perform(post("/xbrl-report/topackage").param("xbrlPackageId", String.valueOf(id)).param("localPath", local.toString()))
                .andExpect(status().isOk());
        mockMvc.perform(get("/xbrl-package/{id}", id)).andExpect(jsonPath("$.xbrlReport.fileName").value("again.xml"));
        mockMvc.perform(post("/xbrl-package/{id}/close", id)).andExpect(status().isOk());
    }

    @Test
    void anUnknownPackageOrReportIsNotFound() throws Exception {
        // The package id 999999 is expected to be unknown, so the request ends in 404.
        mockMvc.perform(post("/xbrl-report/topackage").param("xbrlPackageId", "999999").param("localPath", "annual.xml"))
                .andExpect(status().isNotFound());
        // The same id is expected to be unknown as a report and as a role.
        mockMvc.perform(get("/xbrl-report/{id}", 999999)).andExpect(status().isNotFound());
        mockMvc.perform(get("/xbrl-report/role/{id}", 999999)).andExpect(status().isNotFound());
        mockMvc.perform(delete("/xbrl-report/{id}", 999999)).andExpect(status().isNotFound());
    }
}
