/*
 * Stores preferences through the single and list PUT routes, and reads them back by name and as a
 * full list. Names carry a prefs-job prefix.
 */
package ru.ixravik.delta.pped.controller;

import static org.hamcrest.Matchers.hasItems;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

import ru.ixravik.delta.pped.PpedContextTest;

/**
 * User preferences stored and read by name, one at a time or as a list.
 */
class UserPreferencesJobsTest extends PpedContextTest {

    @Test
    void storesAndReadsPreferencesOneByOneAndAsAList() throws Exception {
        // A single preference is stored by name and the route answers with the text ok.
        mockMvc.perform(put("/user-preferences/preference").contentType(MediaType.APPLICATION_JSON)
                        .content("{\"name\":\"prefs-job.theme\",\"value\":\"dark\"}"))
                .andExpect(content().string("ok"));
        mockMvc.perform(get("/user-preferences/preference").param("name", "prefs-job.theme"))
                .andExpect(jsonPath("$.value").value("dark"));

        // a list sets each by name: the existing one is overwritten, not doubled
        mockMvc.perform(put("/user-preferences/preference-list").contentType(MediaType.APPLICATION_JSON)
                        .content("[{\"name\":\"prefs-job.theme\",\"value\":\"light\"},{\"name\":\"prefs-job.pageSize\",\"value\":\"50\"}]"))
                .andExpect(content().string("ok"));
        // The theme value light, not dark, and the presence of both names show that the list call
        // overwrote one entry and added the other.
        mockMvc.perform(get("/user-preferences/preference-list"))
                .andExpect(jsonPath("$[?(@.name == 'prefs-job.theme')].value").value("light"))
                .andExpect(jsonPath("$[*].name", hasItems("prefs-job.theme", "prefs-job.pageSize")));
        mockMvc.perform(get("/user-preferences/preference").param("name", "prefs-job.pageSize"))
                .andExpect(jsonPath("$.value").value("50"));
    }

    @Test
    void anUnknownNameGivesAnEmptyAnswer() throws Exception {
        // An unknown name answers 200 with an empty body, not 404.
        mockMvc.perform(get("/user-preferences/preference").param("name", "prefs-job.unknown"))
                .andExpect(status().isOk())
                .andExpect(content().string(""));
    }
}
