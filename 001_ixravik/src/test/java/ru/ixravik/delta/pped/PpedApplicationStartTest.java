package ru.ixravik.delta.pped;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.junit.jupiter.api.Test;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;

import ru.ixravik.delta.pped.controller.AppController;

/**
 * Starts the real PpedApplication context against H2 in memory and the Delta shell stand-in.
 */
class PpedApplicationStartTest extends PpedContextTest {

    @Test
    void answersPingSettingsAndHealthChecks() throws Exception {
        // Ping answers with code 0 and a fixed message.
        mockMvc.perform(get("/ping"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.code").value(0))
                .andExpect(jsonPath("$.message").value("ping success"));
        // Only the extension is fixed; the version and date are checked just for being present.
        mockMvc.perform(get("/settings"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.packageExtension").value(".ank"))
                .andExpect(jsonPath("$.appVersion").isNotEmpty())
                .andExpect(jsonPath("$.appDate").isNotEmpty());
        mockMvc.perform(get("/config/check-alive")).andExpect(status().isOk());
        // The backend route returns the bare text true.
        mockMvc.perform(get("/system/backend")).andExpect(status().isOk()).andExpect(content().string("true"));
    }

    @Test
    void clearCacheEmptiesTheCacheDatabase() throws Exception {
        mockMvc.perform(get("/config/clear-cache")).andExpect(status().isOk());
        // An empty package list after clearing stands as proof that the cache database was
        // emptied.
        mockMvc.perform(get("/xbrl-package/")).andExpect(status().isOk()).andExpect(jsonPath("$").isEmpty());
    }

    @Test
    void deleteDatabaseDataEmptiesBothDatabases() throws Exception {
        // Uploads the test taxonomy and creates a package, so both lists checked below hold data
        // before the delete.
        createTestPackage("delete-data");
        mockMvc.perform(delete("/plugin-pped/delete-database-data"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.code").value(0));
        mockMvc.perform(get("/taxonomy/")).andExpect(status().isOk()).andExpect(jsonPath("$").isEmpty());
        mockMvc.perform(get("/xbrl-package/")).andExpect(status().isOk()).andExpect(jsonPath("$").isEmpty());
    }

    /**
     * The stop route closes the application context it runs in; the shared test context must stay open, so the
     * controller gets a context of its own here.
     */
    @Test
    void stopClosesTheApplicationContext() throws Exception {
        GenericApplicationContext context = new GenericApplicationContext();
        // Refresh makes the context active first; without it isActive would already be false and
        // the assertion below would prove nothing.
        context.refresh();
        AppController controller = new AppController();
        // The controller closes whatever context it is handed, here the throwaway one.
        controller.setApplicationContext(context);
        MockMvcBuilders.standaloneSetup(controller).build()
                .perform(get("/plugin-pped/stop"))
                .andExpect(status().isOk());
        assertThat(context.isActive()).isFalse();
    }

    @Test
    void startActionReachesTheShell() {
        // Each anyMatch must find its own matching line; both come from the start action logged
        // while the shared context started up.
        assertThat(DELTA_SHELL.getOutput())
                .anyMatch(line -> line.contains("log-action-begin") && line.contains("actionTypeId=PPED_START"))
                .anyMatch(line -> line.contains("log-action-end") && line.contains("Запуск расширения ППЭД выполнен."));
    }
}
