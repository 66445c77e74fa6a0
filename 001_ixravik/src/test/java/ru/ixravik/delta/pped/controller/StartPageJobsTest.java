/*
 * Checks that the root and the options route forward to the static start page and that index.html
 * serves its expected text.
 */
package ru.ixravik.delta.pped.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.forwardedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import ru.ixravik.delta.pped.PpedContextTest;

/**
 * The web UI page.
 */
class StartPageJobsTest extends PpedContextTest {

    @Test
    void startPageAndOptionsLeadToTheStaticPage() throws Exception {
        // The root forwards to index.html.
        mockMvc.perform(get("/")).andExpect(status().isOk()).andExpect(forwardedUrl("index.html"));
        // /pped-options forwards to the root rather than straight to index.html.
        mockMvc.perform(get("/pped-options")).andExpect(status().isOk()).andExpect(forwardedUrl("/"));
        String page = mockMvc.perform(get("/index.html"))
                .andExpect(status().isOk())
                .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
        assertThat(page).contains("Расширение ППЭД запущено.");
    }
}
