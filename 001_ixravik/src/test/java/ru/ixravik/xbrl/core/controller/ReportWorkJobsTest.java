/*
 * Works through one package that createPackageWithTheReport builds and every test reuses: the
 * class is PER_CLASS so the @BeforeAll and @AfterAll methods can use instance fields, and @Order
 * runs the steps from browsing through compare, validation and edits to role deletion and log
 * archiving. HTTP calls go through MockMvc, while progress notifications and validation commands
 * go over a real websocket to the server on the local port through the inner StompClientSession.
 * Helpers import the shared test report, build the JSON of one Balance cell with the current
 * report role id, collect validation events by polling while a run is in flight, and flatten role
 * values and xlsx sheets into strings for assertions. The test taxonomy is uploaded only when no
 * version 1.0 taxonomy is loaded, and deleted at the end only in that case.
 */
package ru.ixravik.xbrl.core.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.hamcrest.Matchers.everyItem;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.is;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.http.MediaType;
import org.springframework.messaging.simp.stomp.StompHeaders;
import org.springframework.messaging.simp.stomp.StompSession;
import org.springframework.messaging.simp.stomp.StompSessionHandlerAdapter;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.messaging.WebSocketStompClient;
import org.springframework.web.socket.sockjs.client.SockJsClient;
import org.springframework.web.socket.sockjs.client.WebSocketTransport;

import com.jayway.jsonpath.JsonPath;

import ru.ixravik.delta.pped.PpedContextTest;
import ru.ixravik.delta.pped.config.PpedProperties;
import ru.ixravik.xbrl.core.exception.NotFoundException;
import ru.ixravik.xbrl.core.exception.UnitsConfigRoleChangesException;
import ru.ixravik.xbrl.core.model.tableLinkBase.AspectNodeMember;
import ru.ixravik.xbrl.core.model.xbrl_content.XbrlValueId;
import ru.ixravik.xbrl.core.repository.AspectNodeMemberRepository;
import ru.ixravik.xbrl.core.service.NamespacesService;
import ru.ixravik.xbrl.core.service.internal.xbrl.XbrlValueCrudService;

/**
 * Work on one package of the shared test taxonomy with the shared report imported:
 * browse, edit, validate (HTTP and STOMP), compare and its event log, archive the logs, notifications.
 * The steps share the package, so they run in order; destructive edits come last.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ReportWorkJobsTest extends PpedContextTest {

    /**
     * System id of the Balance role, used to find its presentation code, its report role id and
     * its search hits.
     */
    private static final String BALANCE = "http://www.ixravik.ru/xbrl/test/role/Balance";
    private static final String STANDARD_LABEL = "http://www.xbrl.org/2003/role/label";
    private static final String DOCUMENTATION_LABEL = "http://www.xbrl.org/2003/role/documentation";
    /**
     * Id of the value assertion, expected both in the validation events and in the role's formula
     * list.
     */
    private static final String ASSERTION = "va_CashCoversLoans";
    /** Validation events as "severity id": a calculation inconsistency is a warning with the id 0. */
    private static final String ASSERTION_EVENT = "ERROR " + ASSERTION;
    private static final String CALCULATION_EVENT = "WARNING 0";
    /** A Balance cell the report leaves empty: loans in foreign currency at the period end. */
    private static final String LOANS_FOREIGN_CELL = "{\"roleId\":%s,\"cellValue\":\"%s\",\"unitId\":\"RUB\",\"decimals\":\"0\",\"aspectDataList\":["
            + "{\"aspect\":\"period\",\"type\":\"PERIOD\",\"aspectValue\":\"2024-12-31\"},"
            + "{\"aspect\":\"dim-int:CurrencyAxis\",\"type\":\"DIMENSION\",\"aspectValue\":\"mem-int:ForeignMember\",\"dimensionType\":\"EXPLICIT_MEMBER\"},"
            + "{\"aspect\":\"concept\",\"type\":\"CONCEPT\",\"aspectValue\":\"test:LoansAmount\",\"conceptPeriodType\":\"INSTANT\",\"xsdType\":\"decimal\",\"conceptDataType\":\"MONETARY\"}]}";

    /**
     * Port of the embedded server started for the test; StompClientSession builds its websocket
     * URL from it.
     */
    @LocalServerPort
    private int port;
    /**
     * The executor of the client inbound channel; inboundIdle reads its active count and queue to
     * tell when all STOMP messages sent so far have been handled.
     */
    @Autowired
    @Qualifier("clientInboundChannelExecutor")
    private ThreadPoolTaskExecutor clientInboundChannelExecutor;
    @Autowired
    private AspectNodeMemberRepository aspectNodeMemberRepository;
    @Autowired
    private PpedProperties ppedProperties;
    @Autowired
    private XbrlValueCrudService xbrlValueCrudService;
    @Autowired
    private NamespacesService namespacesService;

    /**
     * Temporary folder serving as the package path, the home of the previous-period file and the
     * target of xlsx and log exports.
     */
    private Path folder;
    /**
     * Stays null unless this class uploads the test taxonomy itself, so closePackage deletes a
     * taxonomy only in that case.
     */
    private Object uploadedTaxonomyId;
    /**
     * Ids are kept as strings because they are only concatenated into paths and request
     * parameters.
     */
    private String packageId;
    private String reportId;
    /**
     * Presentation code of the Balance role, read once here and reused by every test for the role
     * and role-values endpoints.
     */
    private String balanceCode;

    @BeforeAll
    void createPackageWithTheReport() throws Exception {
        folder = Files.createTempDirectory("report-work");
        // The JsonPath filter keeps the ids of taxonomies with package version 1.0; an empty list
        // means the test taxonomy still has to be uploaded.
        List<Object> taxonomies = JsonPath.read(body(get("/taxonomy/")), "$[?(@.taxonomyPackageVersion == '1.0')].id");
        if (taxonomies.isEmpty()) {
            uploadedTaxonomyId = JsonPath.read(body(multipart("/taxonomy/").file(new MockMultipartFile("taxonomyFile",
                    "test-taxonomy.zip", "application/zip", resource("/xbrl/test-taxonomy.zip")))), "$.id");
        }
        // allowOverwrite true lets creation succeed when a package of this name already exists;
        // backslashes are turned into slashes because a backslash inside a JSON string starts an
        // escape.
        String created = body(post("/xbrl-package/").param("allowOverwrite", "true").contentType(MediaType.APPLICATION_JSON)
                .content("{\"name\":\"report-work\",\"ogrn\":\"1027700000000\",\"year\":2024,\"taxonomyVersion\":\"1.0\","
                        + "\"pathToXsd\":\"../www.ixravik.ru/xbrl/test/ep_test.xsd\",\"pathForPackage\":\"" + folder.toString().replace('\\', '/') + "\","
                        + "\"contextPeriod\":{\"startDate\":\"2024-01-01\",\"endDate\":\"2024-12-31\"}}"));
        packageId = JsonPath.read(created, "$.id").toString();
        reportId = JsonPath.read(created, "$.xbrlReport.id").toString();
        // Imports the shared report so the later tests find its Balance facts, such as cash 1000
        // and 250 and loans 500.
        importReport();
        // The filter matches the one role whose systemId is Balance and takes its code from the
        // one-element list.
        balanceCode = JsonPath.<List<String>>read(body(get("/presentation-definition/roles")), "$[?(@.systemId == '" + BALANCE + "')].code").get(0);
    }

    @AfterAll
    void closePackage() throws Exception {
        mockMvc.perform(post("/xbrl-package/" + packageId + "/close")).andExpect(status().isOk());
        // Only a taxonomy this class uploaded is deleted, so one loaded by other test classes
        // stays in place.
        if (uploadedTaxonomyId != null) {
            mockMvc.perform(delete("/taxonomy/" + uploadedTaxonomyId)).andExpect(status().isOk());
        }
    }

    @Test
    @Order(1)
    void browsesStructureLabelsReferencesDocsAndSearch() throws Exception {
        mockMvc.perform(get("/presentation-definition/roles/" + balanceCode))
                .andExpect(jsonPath("$.systemId").value(BALANCE))
                .andExpect(jsonPath("$.members['dim-int:CurrencyAxis'][*]['mem-int:RubMember'].value").value("Рубли"))
                .andExpect(jsonPath("$.concepts[0]['test:CashAmount']").value("Денежные средства"));
        // cells keys each value by concept and currency member, so three of the report's Balance
        // facts can be checked by name.
        assertThat(cells(body(get("/presentation-definition/role-values/" + balanceCode)))).containsEntry("test:CashAmount mem-int:RubMember", "1000")
                .containsEntry("test:CashAmount mem-int:ForeignMember", "250").containsEntry("test:LoansAmount mem-int:RubMember", "500");
        // With an empty direction the structured view returns one value per Balance fact, three in
        // the shared report.
        mockMvc.perform(post("/presentation-definition/structured-view/role").contentType(MediaType.APPLICATION_JSON)
                        .content("{\"code\":\"" + balanceCode + "\",\"direction\":[]}"))
                .andExpect(jsonPath("$.columns[*].caption", hasItem("Валюта-Рубли")))
                .andExpect(jsonPath("$.values[*].value", hasItem("1000")))
                .andExpect(jsonPath("$.values.length()").value(3));

        mockMvc.perform(get("/label-linkbase/list")).andExpect(jsonPath("$[*].name", containsInAnyOrder(DOCUMENTATION_LABEL, STANDARD_LABEL)));
        // set-active returns the label roles with their active flag; only the documentation role
        // must be active afterwards.
        mockMvc.perform(post("/label-linkbase/set-active").param("labelRoleName", DOCUMENTATION_LABEL))
                .andExpect(jsonPath("$[?(@.active == true)].name").value(DOCUMENTATION_LABEL));
        // With the documentation role active the concept captions switch to the documentation
        // texts.
        mockMvc.perform(get("/presentation-definition/roles/" + balanceCode))
                .andExpect(jsonPath("$.concepts[0]['test:CashAmount']").value("Остаток денежных средств на отчетную дату"))
                .andExpect(jsonPath("$.concepts[1]['test:LoansAmount']").value("Выданные кредиты"));
        // Switching back to the standard label role keeps the captions that the later steps and
        // the compare export expect.
        mockMvc.perform(post("/label-linkbase/set-active").param("labelRoleName", STANDARD_LABEL)).andExpect(status().isOk());

        // the test taxonomy has no reference linkbase; the documentation label is the concept's doc
        mockMvc.perform(get("/reference-linkbase/list")).andExpect(content().json("[]"));
        mockMvc.perform(post("/concept-documentation/by-concept").contentType(MediaType.APPLICATION_JSON).content("[\"test:CashAmount\"]"))
                .andExpect(jsonPath("$[0].text").value("Остаток денежных средств на отчетную дату"));

        // The value 1000 belongs to exactly one fact, the rouble cash amount of the Balance role.
        mockMvc.perform(get("/search/value").param("query", "1000"))
                .andExpect(jsonPath("$.length()").value(1))
                .andExpect(jsonPath("$[0].aspectDataList[*].aspectValue", hasItem("mem-int:RubMember")))
                .andExpect(jsonPath("$[0].tableRoleSystemId").value(BALANCE));
        // A label query returns the matching roles of both the table and the presentation view,
        // here Balance in each.
        mockMvc.perform(get("/search/label").param("query", "Денежные"))
                .andExpect(jsonPath("$.tableRoles").value(BALANCE))
                .andExpect(jsonPath("$.preDefRoles").value(BALANCE));
        mockMvc.perform(get("/xbrl-report/enumerations"))
                .andExpect(jsonPath("$['test:ReportKind'][*].member", containsInAnyOrder("mem-int:AnnualMember", "mem-int:QuarterlyMember")));
        // no open axes, and no namespace of the regulator's table pattern, in the test taxonomy
        mockMvc.perform(get("/xbrl-report/all-filter-axis")).andExpect(content().json("[]"));
        mockMvc.perform(get("/xbrl-report/xbrl-item-xml")).andExpect(content().json("[]"));
    }

    @Test
    @Order(1)
    void browsingMistakes() throws Exception {
        // role values of an unknown role code are null; the role itself is not looked up safely
        mockMvc.perform(get("/presentation-definition/role-values/nope")).andExpect(status().isOk()).andExpect(content().string(""));
        assertThatThrownBy(() -> mockMvc.perform(get("/presentation-definition/roles/nope"))).hasRootCauseInstanceOf(NullPointerException.class);
        // An empty value query is answered with an empty list rather than an error.
        mockMvc.perform(get("/search/value").param("query", "")).andExpect(content().json("[]"));
        // an empty label query gives no result, which the controller then cannot complete
        assertThatThrownBy(() -> mockMvc.perform(get("/search/label").param("query", ""))).hasRootCauseInstanceOf(NullPointerException.class);
    }

    @Test
    @Order(2)
    void notifiesTheUiDuringImportAndSave() throws Exception {
        // Subscribing before the import makes sure the import and save notifications reach this
        // session; the constructor returns only once both subscriptions are confirmed.
        try (StompClientSession session = new StompClientSession("/topic/import", "/topic/save")) {
            importReport();
            mockMvc.perform(put("/xbrl-package/" + packageId + "/save")).andExpect(status().isOk());

            // await searches every message kept so far, so the import stages can be read in any
            // order; the import reports six stages, the check of loaded data first and the cleanup
            // last.
            String first = session.await("/topic/import", "Проверка загружаемых данных");
            assertThat(JsonPath.<Integer>read(first, "$.currentStage")).isEqualTo(1);
            assertThat(JsonPath.<Integer>read(first, "$.totalNumberOfStages")).isEqualTo(6);
            assertThat(JsonPath.<Integer>read(session.await("/topic/import", "Очистка временных данных"), "$.currentStage")).isEqualTo(6);
            // The save notification arrives on its own topic with its own title.
            session.await("/topic/save", "Сохранение документа");
        }
    }

    @Test
    @Order(3)
    void comparesWithThePreviousPeriodAndReadsTheEventLog() throws Exception {
        // The previous-period file is the shared report with 1000 replaced by 900, so exactly one
        // fact differs.
        Path previous = folder.resolve("previous.xml");
        Files.writeString(previous, new String(resource("/xbrl/test-report.xml"), StandardCharsets.UTF_8).replace(">1000<", ">900<"));
        // The period endpoint sets the instant 2024-12-31 as the comparison period and the written
        // file as its source.
        mockMvc.perform(post("/xbrl-package/" + packageId + "/period").contentType(MediaType.APPLICATION_JSON)
                        .content("{\"start\":\"2024-12-31\",\"end\":\"2024-12-31\",\"type\":\"INSTANT\",\"filePath\":\"" + previous.toString().replace('\\', '/') + "\"}"))
                .andExpect(status().isOk());

        mockMvc.perform(get("/xbrl-report/" + reportId + "/compare")).andExpect(status().isOk());
        // Page 0 of the COMPARE_XBRL log holds just that one difference: rouble cash, current 1000
        // against compared 900.
        mockMvc.perform(get("/event-log/" + reportId + "/COMPARE_XBRL/page/0"))
                .andExpect(jsonPath("$.totalElements").value(1))
                .andExpect(jsonPath("$.content[0].concept").value("test:CashAmount"))
                .andExpect(jsonPath("$.content[0].dimensions").value("dim-int:CurrencyAxis -> mem-int:RubMember"))
                .andExpect(jsonPath("$.content[0].currentValue").value("1000"))
                .andExpect(jsonPath("$.content[0].compareValue").value("900"));
        // The export writes compare.xlsx into the folder; sheetTexts joins each row's cells with
        // |, so the row text checks label, date, dimension caption and both values together.
        mockMvc.perform(post("/event-log/export-xlsx").param("xbrlReportId", reportId).param("tabName", "COMPARE_XBRL")
                .param("filePath", folder.toString()).param("xlsxFileName", "compare.xlsx")).andExpect(status().isOk());
        assertThat(sheetTexts(folder.resolve("compare.xlsx"))).anyMatch(row -> row.contains("Денежные средства|2024-12-31|Валюта -> Рубли|1000|900"));

        // a fact that only the compared file has is a difference too
        Files.writeString(previous, Files.readString(previous).replace("</xbrli:xbrl>",
                "<test:LoansAmount contextRef=\"c1_foreign\" unitRef=\"RUB\" decimals=\"0\">75</test:LoansAmount></xbrli:xbrl>"));
        mockMvc.perform(get("/xbrl-report/" + reportId + "/compare")).andExpect(status().isOk());
        // The filter may match several rows, so hasItem checks that one of them carries the
        // compared value 75.
        mockMvc.perform(get("/event-log/" + reportId + "/COMPARE_XBRL/page/0"))
                .andExpect(jsonPath("$.content[?(@.concept == 'test:LoansAmount')].compareValue").value(hasItem("75")));

        // An unknown tab name is refused with 400.
        mockMvc.perform(get("/event-log/" + reportId + "/NOPE/page/0")).andExpect(status().isBadRequest());
    }

    @Test
    @Order(3)
    void eventLogExportIntoAMissingFolderFails() {
        // The missing folder surfaces as a FileNotFoundException at the root of the exception
        // thrown by perform.
        assertThatThrownBy(() -> mockMvc.perform(post("/event-log/export-xlsx").param("xbrlReportId", reportId).param("tabName", "COMPARE_XBRL")
                .param("filePath", folder.resolve("missing").toString()).param("xlsxFileName", "compare.xlsx")))
                .hasRootCauseInstanceOf(FileNotFoundException.class);
    }

    @Test
    @Order(3)
    void aCancelWhileNoCompareRunsLeavesTheNextRunAlone() throws Exception {
        // A cancel with no compare running returns 200, and the following compare still completes
        // with 200.
        mockMvc.perform(post("/xbrl-report/compare/cancel")).andExpect(status().isOk());
        mockMvc.perform(get("/xbrl-report/" + reportId + "/compare")).andExpect(status().isOk());
    }

    @Test
    @Order(4)
    void validatesTheReport() throws Exception {
        // Balance: the calculation cash = 2 x loans and the value assertion cash >= loans; the shared report keeps both
        try (StompClientSession session = new StompClientSession("/topic/validation-ended")) {
            // No events means the shared report passes both the calculation and the assertion.
            assertThat(validationEvents(get("/xbrl-report/" + reportId + "/validate"))).isEmpty();
            session.await("/topic/validation-ended", null);
        }
        mockMvc.perform(get("/xbrl-report/" + reportId + "/getValidationRoles"))
                .andExpect(jsonPath("$[*].roleId").value("Остатки по счетам"))
                .andExpect(jsonPath("$[0].validationFormulas[*].id").value(ASSERTION));

        // With cash 400 and loans 500 the calculation fails (400 is not 2 x 500 = 1000) and the
        // assertion fails (400 < 500), giving one warning and one error.
        importReport(new String(resource("/xbrl/test-report.xml"), StandardCharsets.UTF_8).replace(">1000<", ">400<").getBytes(StandardCharsets.UTF_8));
        assertThat(validationEvents(get("/xbrl-report/" + reportId + "/validate"))).containsExactlyInAnyOrder(CALCULATION_EVENT, ASSERTION_EVENT);
        // The stop-control page holds the single error and the warnings page the single
        // calculation warning.
        mockMvc.perform(get("/xbrl-report-validation-event/" + reportId + "/stop-control/page/0"))
                .andExpect(jsonPath("$.totalElements").value(1)).andExpect(jsonPath("$.content[0].xbrlRoleNameRus").value("Остатки по счетам"));
        mockMvc.perform(get("/xbrl-report-validation-event/" + reportId + "/warnings/page/0")).andExpect(jsonPath("$.totalElements").value(1));
        // The export writes validation.xlsx with one sheet per event kind; the cells are read back
        // below.
        mockMvc.perform(post("/xbrl-report-validation-event/export-xlsx").param("xbrlReportId", reportId)
                .param("filePath", folder.toString()).param("xlsxFileName", "validation.xlsx")).andExpect(status().isOk());
        try (Workbook workbook = WorkbookFactory.create(folder.resolve("validation.xlsx").toFile())) {
            // a title row and a header row, then the events: message of the stop-control, formula of the warning
            assertThat(workbook.getSheetAt(1).getRow(2).getCell(3).toString()).isEqualTo("Денежные средства меньше выданных кредитов");
            assertThat(workbook.getSheetAt(2).getRow(2).getCell(2).toString()).isEqualTo("$1 = 2$2");
            assertThat(workbook.getSheetAt(2).getRow(2).getCell(3).toString()).startsWith("Показатель");
        }
        // only the given formulas run; the calculation is checked whatever they are
        assertThat(validationEvents(post("/xbrl-report/" + reportId + "/validateFormulas").param("formulaRunIDsList", ASSERTION))).contains(ASSERTION_EVENT);
        assertThat(validationEvents(post("/xbrl-report/" + reportId + "/validateFormulas").param("formulaRunIDsList", "nope"))).containsExactly(CALCULATION_EVENT);
        // Re-imports the shared report so cash is 1000 again and later tests start from valid
        // data.
        importReport();

        // An unknown report id gives 404, as does an unknown tab name of the validation events.
        mockMvc.perform(get("/xbrl-report/999999/validate")).andExpect(status().isNotFound());
        mockMvc.perform(get("/xbrl-report-validation-event/" + reportId + "/errors/page/0")).andExpect(status().isNotFound());
        // export to a folder that does not exist: no file is written, and the request does not end as if it were
        assertThatThrownBy(() -> mockMvc.perform(post("/xbrl-report-validation-event/export-xlsx").param("xbrlReportId", reportId)
                .param("filePath", folder.resolve("missing").toString()).param("xlsxFileName", "validation.xlsx")))
                .hasRootCauseInstanceOf(FileNotFoundException.class);
    }

    @Test
    @Order(5)
    void validatesAndCancelsOverStomp() throws Exception {
        try (StompClientSession session = new StompClientSession("/topic/validation-started", "/topic/cancel")) {
            // The first run must announce its start; waiting for an idle inbound executor lets it
            // finish before the second run is sent.
            session.send("/exec-validation", reportId);
            session.await("/topic/validation-started", null);
            awaitTrue(this::inboundIdle);

            session.send("/exec-validation", reportId);
            // The cancel is sent only after a child process with Arelle.java in its command line
            // has appeared, so it meets a validation that is really running; awaitTrue gives up
            // after 60 seconds.
            awaitTrue(() -> ProcessHandle.current().descendants()
                    .anyMatch(process -> process.info().commandLine().orElse("").contains("Arelle.java")));
            session.send("/cancel-validation", "");
            // The cancel is acknowledged on its own topic, and the idle wait keeps the run from
            // overlapping the next test.
            session.await("/topic/cancel", null);
            awaitTrue(this::inboundIdle);
        }
    }

    @Test
    @Order(6)
    void entersAndEditsData() throws Exception {
        // /edit/ takes a list of cells; cell("777.5") fills the loans cell in foreign currency
        // that the shared report leaves empty.
        mockMvc.perform(post("/edit/").contentType(MediaType.APPLICATION_JSON).content("[" + cell("777.5") + "]")).andExpect(status().isOk());
        assertThat(cells(body(get("/presentation-definition/role-values/" + balanceCode)))).containsEntry("test:LoansAmount mem-int:ForeignMember", "777.5");

        // The true path segment updates the facts as well, so every Balance fact then reports unit
        // USD and decimals -3.
        mockMvc.perform(put("/units-config/report-role/" + balanceRoleId() + "/true").contentType(MediaType.APPLICATION_JSON)
                .content("{\"currency\":\"USD\",\"currencyDecimals\":-3}")).andExpect(jsonPath("$.currency").value("USD"));
        mockMvc.perform(get("/units-config/report-role/" + balanceRoleId())).andExpect(jsonPath("$.xbrlReportRoleSystemId").value(BALANCE));
        mockMvc.perform(get("/presentation-definition/role-values/" + balanceCode))
                .andExpect(jsonPath("$[*].unitId", everyItem(is("USD"))))
                .andExpect(jsonPath("$[*].decimals", everyItem(is("-3"))));

        // The same hash is passed to save-member below; the axis lists its domain and both
        // members.
        mockMvc.perform(get("/aspect-node/members-for-dimension").param("dim", "dim-int:CurrencyAxis").param("reportRoleId", balanceRoleId()).param("hash", "rootx"))
                .andExpect(jsonPath("$.label").value("Валюта"))
                .andExpect(jsonPath("$.members[*].value", containsInAnyOrder("mem-int:CurrencyDomain", "mem-int:RubMember", "mem-int:ForeignMember")));
        // The member is given by its label; the stored closed member is its qualified name
        // mem-int:RubMember, as the next check shows.
        mockMvc.perform(post("/aspect-node/save-member").param("reportRoleId", balanceRoleId()).param("dimension", "dim-int:CurrencyAxis")
                .param("member", "Рубли").param("hash", "rootx")).andExpect(status().isOk());
        assertThat(aspectNodeMembers()).extracting(AspectNodeMember::getClosedMemberValue).containsExactly("mem-int:RubMember");

        // The response is the created footnote as JSON, embedded unchanged in the edit-one body
        // below.
        String footnote = body(post("/xbrl-report/footnote").contentType("text/plain;charset=UTF-8").content("Пояснение к кредитам"));
        // connected true links the footnote to the loans cell given as editingCellData.
        mockMvc.perform(post("/xbrl-report/footnote/fact/edit-one").contentType(MediaType.APPLICATION_JSON)
                .content("{\"connected\":true,\"footnote\":" + footnote + ",\"editingCellData\":" + cell("777.5") + "}")).andExpect(status().isOk());
        mockMvc.perform(post("/xbrl-report/footnote/fact").contentType(MediaType.APPLICATION_JSON).content(cell("777.5")))
                .andExpect(jsonPath("$[0].label").value("Пояснение к кредитам"))
                .andExpect(jsonPath("$[0].elementLabel").value("test:LoansAmount"));
        mockMvc.perform(get("/xbrl-report/footnote").param("page", "0")).andExpect(jsonPath("$.content[*].label", hasItem("Пояснение к кредитам")));
        // the text has two rows now, the free one and the linked one: deleting both deletes the text
        List<String> footnoteIds = JsonPath.read(body(get("/xbrl-report/footnote").param("page", "0")), "$.content[?(@.label == 'Пояснение к кредитам')].id");
        // One row is the free text and one its link to the cell, so both ids are passed to delete.
        assertThat(footnoteIds).hasSize(2);
        mockMvc.perform(post("/xbrl-report/footnote/delete").contentType(MediaType.APPLICATION_JSON)
                .content("[\"" + String.join("\",\"", footnoteIds) + "\"]")).andExpect(status().isOk());
        mockMvc.perform(get("/xbrl-report/footnote").param("page", "0")).andExpect(jsonPath("$.content[?(@.label == 'Пояснение к кредитам')]").isEmpty());
    }

    @Test
    @Order(7)
    void editingRulesAndMistakes() throws Exception {
        // a value of the wrong type is not checked on save: it is stored as typed
        mockMvc.perform(post("/edit/").contentType(MediaType.APPLICATION_JSON).content("[" + cell("abc") + "]")).andExpect(status().isOk());
        assertThat(cells(body(get("/presentation-definition/role-values/" + balanceCode)))).containsEntry("test:LoansAmount mem-int:ForeignMember", "abc");
        // a new fact whose concept prefix has no known namespace fails the save, and the cells saved before it are not kept
        List<NamespacesService.XbrlXmlNamespace> namespaces = namespacesService.getNamespaces();
        namespacesService.save(namespaces.stream().filter(namespace -> !"test".equals(namespace.getPrefix())).collect(Collectors.toList()));
        try {
            // The first cell changes the existing loans fact to 5 and the second is a new fact
            // dated 2023-12-31; the failure of the second also undoes the first, so the value
            // stays abc.
            mockMvc.perform(post("/edit/").contentType(MediaType.APPLICATION_JSON).content("[" + cell("5") + "," + cell("5").replace("2024-12-31", "2023-12-31") + "]"))
                    .andExpect(status().isInternalServerError())
                    .andExpect(status().reason("NAMESPACE_NOT_FOUND"));
        } finally {
            namespacesService.save(namespaces);
        }
        assertThat(cells(body(get("/presentation-definition/role-values/" + balanceCode)))).containsEntry("test:LoansAmount mem-int:ForeignMember", "abc");

        // the report's units differ from the facts of Balance (now USD): without updateFacts nothing changes
        assertThatThrownBy(() -> mockMvc.perform(put("/units-config/report/" + reportId + "/false").contentType(MediaType.APPLICATION_JSON)
                .content("{\"currency\":\"RUB\",\"currencyDecimals\":0}")))
                .hasRootCauseInstanceOf(UnitsConfigRoleChangesException.class).hasMessageContaining("Остатки по счетам");
        // After the refused change the report has no stored units config, so the response has no
        // id.
        mockMvc.perform(get("/units-config/report/" + reportId)).andExpect(jsonPath("$.id").doesNotExist());

        // An unknown dimension gives 404.
        mockMvc.perform(post("/aspect-node/save-member").param("reportRoleId", balanceRoleId()).param("dimension", "dim-int:NoAxis")
                .param("member", "x").param("hash", "rootx")).andExpect(status().isNotFound());
        // the test taxonomy has no typed dimension, so there is no open axis to filter
        assertThatThrownBy(() -> mockMvc.perform(post("/xbrl-report/filter/999999/member").contentType(MediaType.APPLICATION_JSON)
                .content("{\"value\":\"A1\"}"))).hasRootCauseInstanceOf(NullPointerException.class);

        // With delete false the roles are only listed, not cleared: the check below still finds
        // four Balance cells.
        mockMvc.perform(post("/edit/deleteRoleValues").param("delete", "false").contentType(MediaType.APPLICATION_JSON).content("[\"" + BALANCE + "\"]"))
                .andExpect(jsonPath("$[*].systemId").value(BALANCE));
        // An unknown role system id with delete true gives 404 and removes nothing.
        mockMvc.perform(post("/edit/deleteRoleValues").param("delete", "true").contentType(MediaType.APPLICATION_JSON).content("[\"" + BALANCE + "/nope\"]"))
                .andExpect(status().isNotFound());
        // Four cells: the three imported facts plus the loans cell in foreign currency added
        // earlier.
        assertThat(cells(body(get("/presentation-definition/role-values/" + balanceCode)))).hasSize(4);
        // a value that is not stored is not found for deleting
        assertThatThrownBy(() -> xbrlValueCrudService.delete(new XbrlValueId("test:LoansAmount", Long.valueOf(reportId), "nope")))
                .isInstanceOf(NotFoundException.class);
    }

    @Test
    @Order(8)
    void deletesTheValuesOfARole() throws Exception {
        // With delete true the Balance values and the saved currency member are removed, as the
        // two checks below show.
        mockMvc.perform(post("/edit/deleteRoleValues").param("delete", "true").contentType(MediaType.APPLICATION_JSON).content("[\"" + BALANCE + "\"]"))
                .andExpect(status().isOk());
        mockMvc.perform(get("/presentation-definition/role-values/" + balanceCode)).andExpect(content().json("[]"));
        assertThat(aspectNodeMembers()).isEmpty();
    }

    @Test
    @Order(9)
    void archivesTheApplicationLogs() throws Exception {
        Path logs = Paths.get(ppedProperties.getStorage().getAppLogsStorage());
        // Two files follow the application.log naming and one does not; only the first two must
        // land in the archive.
        List<Path> written = List.of(logs.resolve("application.log"), logs.resolve("application.log.1"), logs.resolve("other.log"));
        for (Path file : written) {
            Files.writeString(file, "line");
        }
        try {
            // The archive is written as logs.zip into localPath.
            mockMvc.perform(post("/system/archive-logs").param("localPath", folder.toString())).andExpect(status().isOk());
            try (ZipFile zip = new ZipFile(folder.resolve("logs.zip").toFile())) {
                assertThat(zip.stream().map(ZipEntry::getName)).containsExactlyInAnyOrder("application.log", "application.log.1");
            }
            // a missing target folder is only logged
            mockMvc.perform(post("/system/archive-logs").param("localPath", folder.resolve("missing").toString())).andExpect(status().isOk());
            assertThat(folder.resolve("missing")).doesNotExist();
        } finally {
            // The written log files are deleted even when an assertion fails, so the storage
            // folder keeps only the files it had before.
            for (Path file : written) {
                Files.delete(file);
            }
        }
    }

    private void importReport() throws Exception {
        importReport(resource("/xbrl/test-report.xml"));
    }

    /**
     * Overwriting the data with the given bytes makes each import replace the previous facts; the
     * response is 200 even on failure, so the absence of an error field is checked as well.
     */
    private void importReport(byte[] report) throws Exception {
        mockMvc.perform(multipart("/xbrl-import-export/import-xmlfile")
                        .file(new MockMultipartFile("xmlFile", "test-report.xml", "text/xml", report))
                        .param("xbrlReportId", reportId).param("isOverwriteData", "true").param("isCreateLog", "true")
                        .param("roleID", "").param("isRepairTagselectors", "false"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.error").doesNotExist());
    }

    /** The report's roles are built anew by each import and label switch, so their ids change. */
    private String balanceRoleId() throws Exception {
        // The filter matches the one Balance role of the report, read again on each call because
        // its id changes.
        List<Object> roleIds = JsonPath.read(body(get("/xbrl-report/" + reportId)), "$.xbrlReportRoles[?(@.systemId == '" + BALANCE + "')].id");
        return roleIds.get(0).toString();
    }

    private String cell(String value) throws Exception {
        // The role id fills the first %s and the value the second.
        return String.format(LOANS_FOREIGN_CELL, balanceRoleId(), value);
    }

    /** Runs a validation; its events are taken from new-events while it runs, as the UI does (the run waits until they are). */
    private List<String> validationEvents(MockHttpServletRequestBuilder request) throws Exception {
        // The request runs on another thread because it waits until its events have been taken
        // from new-events.
        CompletableFuture<String> run = CompletableFuture.supplyAsync(() -> {
            try {
                return body(request);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        List<String> events = new ArrayList<>();
        // Every 100 ms the new events are fetched and stored as "severity id"; the loop ends once
        // the request has completed.
        do {
            Thread.sleep(100);
            for (String json : JsonPath.<List<String>>read(body(get("/xbrl-report-validation-event/new-events")), "$[*].json")) {
                events.add(JsonPath.read(json, "$.severity") + " " + JsonPath.read(json, "$.id"));
            }
        } while (!run.isDone());
        // run.get rethrows a failed request, so the test fails instead of returning partial
        // events.
        run.get();
        return events;
    }

    private String body(MockHttpServletRequestBuilder request) throws Exception {
        // Asserts 200 and decodes the body as UTF-8 so that Cyrillic labels compare correctly.
        return mockMvc.perform(request).andExpect(status().isOk()).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
    }

    /** Role values as "concept member" to value. */
    private static Map<String, String> cells(String roleValues) {
        List<Map<String, Object>> items = JsonPath.read(roleValues, "$");
        Map<String, String> cells = new HashMap<>();
        for (Map<String, Object> item : items) {
            List<Map<String, Object>> aspects = (List<Map<String, Object>>) item.get("aspectDataList");
            // toMap throws on a repeated aspect name; a fact without the currency axis gets the
            // key suffix null.
            Map<String, Object> byAspect = aspects.stream().collect(Collectors.toMap(a -> (String) a.get("aspect"), a -> a.get("aspectValue")));
            // A later fact with the same concept and member overwrites the earlier one in the map.
            cells.put(byAspect.get("concept") + " " + byAspect.get("dim-int:CurrencyAxis"), (String) item.get("cellValue"));
        }
        return cells;
    }

    private List<AspectNodeMember> aspectNodeMembers() {
        // Only the saved members of the currency axis are kept, as the edit and delete tests
        // expect.
        return aspectNodeMemberRepository.findAll().stream()
                .filter(member -> "dim-int:CurrencyAxis".equals(member.getDimension())).collect(Collectors.toList());
    }

    private static List<String> sheetTexts(Path xlsx) throws Exception {
        List<String> rows = new ArrayList<>();
        try (InputStream in = Files.newInputStream(xlsx); Workbook workbook = WorkbookFactory.create(in)) {
            // Only the first sheet is read, and each row is joined with | over the cells present
            // in it.
            for (Row row : workbook.getSheetAt(0)) {
                List<String> texts = new ArrayList<>();
                row.forEach(cell -> texts.add(cell.toString()));
                rows.add(String.join("|", texts));
            }
        }
        return rows;
    }

    private boolean inboundIdle() {
        // Idle means no thread is busy and no task is waiting in the queue.
        return clientInboundChannelExecutor.getActiveCount() == 0 && clientInboundChannelExecutor.getThreadPoolExecutor().getQueue().isEmpty();
    }

    private static void awaitTrue(BooleanSupplier condition) throws InterruptedException {
        // Up to 600 tries 100 ms apart, about 60 seconds; the final check turns a timeout into an
        // assertion failure.
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertThat(condition.getAsBoolean()).isTrue();
    }

    /**
     * A STOMP client session over SockJS on the /ws endpoint; the messages of the topics it subscribes to are kept.
     * The broker takes a session's frames on several threads: a probe of its own on each topic shows the
     * subscription is in place.
     */
    private class StompClientSession extends StompSessionHandlerAdapter implements AutoCloseable {
        private static final String PROBE = "probe";
        /**
         * Each message is stored as destination and text, in the order handleFrame receives it.
         */
        private final BlockingQueue<String[]> received = new LinkedBlockingQueue<>();
        /** Messages taken from the queue so far: the broker's executor may hand them over in any order. */
        private final List<String[]> seen = new ArrayList<>();
        /**
         * Destinations whose probe came back, filled on the broker's threads and read by the
         * constructor's wait.
         */
        private final Set<String> subscribed = ConcurrentHashMap.newKeySet();
        private final WebSocketStompClient client = new WebSocketStompClient(new SockJsClient(List.of(new WebSocketTransport(new StandardWebSocketClient()))));
        private final StompSession session;

        StompClientSession(String... destinations) throws Exception {
            // The connect future is awaited for up to 60 seconds.
            session = client.connect("ws://localhost:" + port + "/ws", this).get(60, TimeUnit.SECONDS);
            for (String destination : destinations) {
                session.subscribe(destination, this);
                // The probe is resent on every check until one comes back, since a probe sent
                // before the subscription takes effect is lost.
                awaitTrue(() -> {
                    send(destination, PROBE);
                    return subscribed.contains(destination);
                });
            }
        }

        void send(String destination, String payload) {
            session.send(destination, payload.getBytes(StandardCharsets.UTF_8));
        }

        /** The payload of a message to the destination, with the given title when one is given. */
        String await(String destination, String title) throws InterruptedException {
            // Messages already seen are scanned first; past them the loop polls the queue and
            // appends each new message so a later await can still find it. With two seen messages,
            // indices 0 and 1 are checked from the list and index 2 polls; the bound grows as seen
            // grows.
            for (int i = 0; i <= seen.size(); i++) {
                String[] message = i < seen.size() ? seen.get(i) : received.poll(60, TimeUnit.SECONDS);
                // A poll that times out after 60 seconds ends the search in an AssertionError.
                if (message == null) {
                    break;
                }
                if (i == seen.size()) {
                    seen.add(message);
                }
                // The title is read from the payload's JSON; a null title accepts any message to
                // the destination.
                if (destination.equals(message[0]) && (title == null || title.equals(JsonPath.read(message[1], "$.title")))) {
                    return message[1];
                }
            }
            throw new AssertionError("no message " + title + " to " + destination);
        }

        @Override
        public Type getPayloadType(StompHeaders headers) {
            // Payloads arrive as raw bytes so handleFrame decodes them as UTF-8 itself.
            return byte[].class;
        }

        @Override
        public void handleFrame(StompHeaders headers, Object payload) {
            // an empty body comes as null
            String text = payload == null ? "" : new String((byte[]) payload, StandardCharsets.UTF_8);
            // Probes only mark their topic as subscribed and never enter the queue, so await
            // cannot see them.
            if (PROBE.equals(text)) {
                subscribed.add(headers.getDestination());
            } else {
                received.add(new String[]{headers.getDestination(), text});
            }
        }

        @Override
        public void close() {
            // The session is disconnected before the client is stopped.
            session.disconnect();
            client.stop();
        }
    }
}
