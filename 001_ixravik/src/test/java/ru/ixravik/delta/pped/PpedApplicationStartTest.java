package ru.ixravik.delta.pped;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.io.IOException;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;

/**
 * Starts the real PpedApplication context against H2 in memory and the Delta shell stand-in.
 */
@SpringBootTest(classes = PpedApplication.class)
@AutoConfigureMockMvc
@ActiveProfiles("test")
class PpedApplicationStartTest {

    private static final DeltaShellStandIn DELTA_SHELL = DeltaShellStandIn.start();

    @Autowired
    private MockMvc mockMvc;

    @DynamicPropertySource
    static void properties(DynamicPropertyRegistry registry) throws IOException {
        String dataFolder = Files.createTempDirectory("pped-test").toString();
        registry.add("delta.shell.port", DELTA_SHELL::getPort);
        registry.add("data-folder", () -> dataFolder);
    }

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
