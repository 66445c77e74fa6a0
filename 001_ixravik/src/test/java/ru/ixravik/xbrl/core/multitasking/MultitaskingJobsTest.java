/*
 * Drives MultitaskingApplication through MockMvc, signing requests with HTTP Basic credentials for
 * the user held in SecurityProperties. One test starts an XSD validation, reads its threadId from
 * the JSON reply, and checks that the id appears in /test/processes. It then stops that thread and
 * polls the list until the id leaves it. The other test checks that an unsigned request gets 401
 * and that stopping an unknown thread id fails. Every request except the 401 check goes through
 * signedIn, and runningThreadIds reuses it.
 */
package ru.ixravik.xbrl.core.multitasking;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.hamcrest.Matchers.hasItem;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.security.SecurityProperties;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import com.jayway.jsonpath.JsonPath;

/**
 * The second start, MultitaskingApplication, in a context of its own. Its routes ask for the
 * user Spring Boot makes at start (name and password in SecurityProperties, printed in the log).
 */
@SpringBootTest(classes = MultitaskingApplication.class)
@AutoConfigureMockMvc
class MultitaskingJobsTest {

    @Autowired
    private MockMvc mockMvc;

    @Autowired
    private SecurityProperties securityProperties;

    @Test
    void startsListsAndStopsAProcess() throws Exception {
        String started = mockMvc.perform(signedIn(get("/test/validateByXSD").param("name", "report.xml")))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.processDescription").value("Валидация по XSD. Файл report.xml"))
                .andExpect(jsonPath("$.threadName").value("Validate by XSD 'report.xml'"))
                .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
        // JsonPath may hand back an Integer or a Long depending on the size of the value, so it is
        // read as Number before longValue.
        long threadId = ((Number) JsonPath.read(started, "$.threadId")).longValue();

        // The id is cast to int because JsonPath yields Integer for ids that fit, and hasItem
        // compares with equals, so a Long would never match.
        mockMvc.perform(signedIn(get("/test/processes"))).andExpect(jsonPath("$[*].threadId", hasItem((int) threadId)));
        mockMvc.perform(signedIn(get("/test/stop").param("threadId", String.valueOf(threadId)))).andExpect(status().isOk());
        // Stopping finishes asynchronously, so the loop polls up to 50 times at 100 ms, about 5
        // seconds, before the final assertion fails.
        for (int i = 0; i < 50 && runningThreadIds().contains((int) threadId); i++) {
            Thread.sleep(100);
        }
        assertThat(runningThreadIds()).doesNotContain((int) threadId);
    }

    @Test
    void asksForTheUserAndStopsNoUnknownProcess() throws Exception {
        mockMvc.perform(get("/test/processes")).andExpect(status().isUnauthorized());
        // MockMvc wraps the exception thrown by the handler, so the root cause message is matched;
        // no thread has id -1.
        assertThatThrownBy(() -> mockMvc.perform(signedIn(get("/test/stop").param("threadId", "-1"))))
                .hasRootCauseMessage("process not found by thread id -1");
    }

    private List<Integer> runningThreadIds() throws Exception {
        // Returns the ids as JsonPath parses them, which is why callers compare against (int)
        // casts.
        return JsonPath.read(mockMvc.perform(signedIn(get("/test/processes"))).andReturn().getResponse().getContentAsString(), "$[*].threadId");
    }

    private MockHttpServletRequestBuilder signedIn(MockHttpServletRequestBuilder request) {
        // For a name "user" and password "pw" the string "user:pw" encodes to "dXNlcjpwdw==", sent
        // as "Basic dXNlcjpwdw==".
        String user = securityProperties.getUser().getName() + ":" + securityProperties.getUser().getPassword();
        return request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(user.getBytes(StandardCharsets.UTF_8)));
    }
}
