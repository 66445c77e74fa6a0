package ru.ixravik.delta.pped;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.junit.jupiter.api.Test;

/**
 * Starts the real PpedApplication context against H2 in memory and the Delta shell stand-in.
 */
class PpedApplicationStartTest extends PpedContextTest {

    @Test
    void answersPingAndSettings() throws Exception {
        mockMvc.perform(get("/ping"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.code").value(0))
                .andExpect(jsonPath("$.message").value("ping success"));
        mockMvc.perform(get("/settings"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.packageExtension").value(".ank"))
                .andExpect(jsonPath("$.appVersion").isNotEmpty());
        mockMvc.perform(delete("/plugin-pped/delete-database-data"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.code").value(0));
    }

    @Test
    void startActionReachesTheShell() {
        assertThat(DELTA_SHELL.getOutput())
                .anyMatch(line -> line.contains("log-action-begin") && line.contains("actionTypeId=PPED_START"))
                .anyMatch(line -> line.contains("log-action-end") && line.contains("Запуск расширения ППЭД выполнен."));
    }
}
