/*
 * Builds a variant of the shared test taxonomy in memory, uploads it, creates a package on it and
 * works the filter values of its typed dimension through MockMvc and JsonPath. The first test
 * adds, lists, renames and deletes values that are checked against the domain's pattern, then
 * imports a value from a CSV file into a role's z axis. The second rewrites the taxonomy into a
 * date dimension without a pattern, imports the shared report and deletes a value equal to the
 * report period, then checks that the saved package still holds the facts. Each test closes its
 * package and deletes the uploaded taxonomy.
 */
package ru.ixravik.xbrl.core.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.RequestBuilder;

import com.jayway.jsonpath.JsonPath;

import ru.ixravik.delta.pped.PpedContextTest;

/**
 * Open-axis filters: a package of the test taxonomy with a third role whose hypercube has one typed dimension
 * (dim-int:ContractAxis, domain dim-int:ContractId with a pattern); its values are added, listed, renamed and deleted,
 * then imported into the role's z axis.
 */
class OpenAxisFilterJobsTest extends PpedContextTest {

    /**
     * This is a JsonPath filter expression, so reads through it return lists with one item per
     * matching axis; callers therefore take get(0) or expect a single element.
     */
    private static final String AXIS = "$[?(@.systemId == 'dim-int:ContractAxis')]";

    @Test
    void addsListsRenamesAndDeletesTheValuesOfAnOpenAxis() throws Exception {
        // The taxonomy id is kept so the upload can be removed at the end.
        Object taxonomyId = JsonPath.read(body(multipart("/taxonomy/").file(new MockMultipartFile("taxonomyFile",
                "test-taxonomy-1.5.zip", "application/zip", taxonomyWithTypedDimension()))), "$.id");
        // Version 1.5 matches the one that taxonomyWithTypedDimension writes into
        // taxonomyPackage.xml, and the package goes into a fresh temporary directory.
        String created = body(post("/xbrl-package/").param("allowOverwrite", "true").contentType(MediaType.APPLICATION_JSON)
                .content(objectMapper.writeValueAsString(Map.of("name", "open-axis", "ogrn", "1027700000000", "year", 2024,
                        "taxonomyVersion", "1.5", "pathToXsd", TEST_ENTRY_POINT,
                        "pathForPackage", Files.createTempDirectory("open-axis").toString(),
                        "contextPeriod", Map.of("startDate", "2024-01-01", "endDate", "2024-12-31")))));
        Object packageId = JsonPath.read(created, "$.id");

        String axis = body(get("/xbrl-report/all-filter-axis"));
        // The domain listed for the axis is the typed domain element dim-int:ContractId.
        assertThat(JsonPath.<List<String>>read(axis, AXIS + ".domain")).containsExactly("dim-int:ContractId");
        long axisId = JsonPath.<List<Number>>read(axis, AXIS + ".id").get(0).longValue();

        // A value with spaces around it is accepted, and the listing below shows it stored as C1.
        mockMvc.perform(post("/xbrl-report/filter/{axisId}/member", axisId).contentType(MediaType.APPLICATION_JSON)
                .content("{\"value\":\" C1 \"}")).andExpect(status().isOk());
        // the value must match the pattern of the axis domain
        mockMvc.perform(post("/xbrl-report/filter/{axisId}/member", axisId).contentType(MediaType.APPLICATION_JSON)
                .content("{\"value\":\"X1\"}")).andExpect(status().isBadRequest())
                .andExpect(result -> assertThat(result.getResolvedException()).hasMessage("OPEN_AXIS_VALIDATION_EXCEPTION-^C\\d+$"));
        // Only C1 is listed, so the rejected X1 stored nothing.
        List<Map<String, Object>> members = JsonPath.read(body(get("/xbrl-report/all-filter-axis")), AXIS + ".axisMemberList[*]");
        assertThat(members).extracting(member -> member.get("value")).containsExactly("C1");
        Object memberId = members.get(0).get("id");

        // Renaming answers with the changed member.
        mockMvc.perform(put("/xbrl-report/filter/member/{memberId}", memberId).contentType(MediaType.APPLICATION_JSON)
                .content("{\"value\":\"C2\"}")).andExpect(jsonPath("$.value").value("C2"));
        // The value 2 also fails ^C\d+$, and the next listing shows C2 unchanged.
        mockMvc.perform(put("/xbrl-report/filter/member/{memberId}", memberId).contentType(MediaType.APPLICATION_JSON)
                .content("{\"value\":\"2\"}")).andExpect(status().isBadRequest());
        assertThat(JsonPath.<List<String>>read(body(get("/xbrl-report/all-filter-axis")), AXIS + ".axisMemberList[*].value")).containsExactly("C2");

        mockMvc.perform(delete("/xbrl-report/filter/member/{memberId}", memberId)).andExpect(status().isOk());
        assertThat(JsonPath.<List<Object>>read(body(get("/xbrl-report/all-filter-axis")), AXIS + ".axisMemberList[*]")).isEmpty();

        // The role is found in the creation response by a regex on its systemId, which ends in
        // Contracts for the role the helper adds.
        Object roleId = JsonPath.<List<Object>>read(created, "$.xbrlReport.xbrlReportRoles[?(@.systemId =~ /.*Contracts/)].id").get(0);
        // The first CSV line names the dimension and the second holds C7, a value that was never
        // added as a filter value.
        String csv = Files.writeString(Files.createTempFile("members", ".csv"), "dim-int:ContractAxis\r\nC7\r\n").toString();
        // A hash of rootz with rootAxisType z puts the imported value on the role's z axis.
        mockMvc.perform(post("/aspect-node/import-members").param("reportRoleId", roleId.toString()).param("dimension", "dim-int:ContractAxis")
                .param("filePath", csv).param("hash", "rootz").param("rootAxisType", "z")).andExpect(status().isOk());
        // The role's json field is itself a JSON string, so it is parsed a second time.
        String table = JsonPath.read(body(get("/xbrl-report/role/{id}", roleId)), "$.json");
        // The z axis entry joins the dimension and the value with a dash.
        assertThat(JsonPath.<List<String>>read(table, "$.zAxises")).containsExactly("dim-int:ContractAxis-C7");

        mockMvc.perform(post("/xbrl-package/{id}/close", packageId)).andExpect(status().isOk());
        // Deleting the taxonomy after closing the package undoes the upload.
        mockMvc.perform(delete("/taxonomy/{id}", taxonomyId)).andExpect(status().isOk());
    }

    @Test
    void deletingAnOpenAxisValueLeavesFactsThatCarryItUnderAnotherAspect() throws Exception {
        // a typed dimension of dates: its value 2024-12-31 is also the period of every fact of the shared report
        Map<String, String> entries = zipEntries(taxonomyWithTypedDimension());
        // In every entry the version is raised to 1.6 so the upload counts as a separate taxonomy,
        // ContractAxis becomes DateAxis, and the pattern is dropped so a date is a valid value;
        // ContractId keeps its name.
        entries.replaceAll((name, text) -> text.replace(">1.5<", ">1.6<").replace("ContractAxis", "DateAxis")
                .replace("<xsd:pattern value=\"^C\\d+$\"/>", ""));
        Object taxonomyId = JsonPath.read(body(multipart("/taxonomy/").file(new MockMultipartFile("taxonomyFile",
                "test-taxonomy-1.6.zip", "application/zip", zip(entries)))), "$.id");
        // The package is written to the xbrl storage, so the saved .ank file is where the check
        // below reads it.
        String created = body(post("/xbrl-package/").param("allowOverwrite", "true").contentType(MediaType.APPLICATION_JSON)
                .content(objectMapper.writeValueAsString(Map.of("name", "open-axis-dates", "ogrn", "1027700000000", "year", 2024,
                        "taxonomyVersion", "1.6", "pathToXsd", TEST_ENTRY_POINT,
                        "pathForPackage", ppedProperties.getStorage().getXbrlStorage(),
                        "contextPeriod", Map.of("startDate", "2024-01-01", "endDate", "2024-12-31")))));
        Object packageId = JsonPath.read(created, "$.id");
        // The shared report is imported into the package's report with overwrite on, for no single
        // role and without a log.
        body(multipart("/xbrl-import-export/import-xmlfile")
                .file(new MockMultipartFile("xmlFile", "test-report.xml", "text/xml", resource("/xbrl/test-report.xml")))
                .param("xbrlReportId", JsonPath.read(created, "$.xbrlReport.id").toString()).param("isOverwriteData", "true")
                .param("isCreateLog", "false").param("roleID", "").param("isRepairTagselectors", "false"));
        String axis = "$[?(@.systemId == 'dim-int:DateAxis')]";
        long axisId = JsonPath.<List<Number>>read(body(get("/xbrl-report/all-filter-axis")), axis + ".id").get(0).longValue();
        // The value 2024-12-31 equals the end of the package's context period.
        mockMvc.perform(post("/xbrl-report/filter/{axisId}/member", axisId).contentType(MediaType.APPLICATION_JSON)
                .content("{\"value\":\"2024-12-31\"}")).andExpect(status().isOk());
        Object memberId = JsonPath.<List<Object>>read(body(get("/xbrl-report/all-filter-axis")), axis + ".axisMemberList[*].id").get(0);

        // The list of value ids to delete is sent with confirm=true.
        mockMvc.perform(delete("/xbrl-report/global-filter/member").param("confirm", "true")
                .contentType(MediaType.APPLICATION_JSON).content("[" + memberId + "]")).andExpect(status().isOk());
        mockMvc.perform(put("/xbrl-package/{id}/save", packageId)).andExpect(status().isOk());
        // Both facts of the report body are still in the saved archive, so they were not removed
        // because their period matches the deleted value.
        assertThat(zipEntries(Files.readAllBytes(Paths.get(ppedProperties.getStorage().getXbrlStorage(), "open-axis-dates.ank")))
                .get("XBRL_1027700000000_ep_test_20241231.xml")).contains(">1000</test:CashAmount>", ">500</test:LoansAmount>");

        mockMvc.perform(post("/xbrl-package/{id}/close", packageId)).andExpect(status().isOk());
        mockMvc.perform(delete("/taxonomy/{id}", taxonomyId)).andExpect(status().isOk());
    }

    /**
     * Runs the request, requires status 200 and returns the body text.
     */
    private String body(RequestBuilder request) throws Exception {
        return mockMvc.perform(request).andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
    }

    /** The shared test taxonomy as version 1.5 with a role Contracts whose hypercube has the typed dimension. */
    private static byte[] taxonomyWithTypedDimension() throws Exception {
        // Holds the opening attributes of an extended link for the Contracts role, with locator a
        // for BalanceAbstract and locator l for LoansAmount. Callers put the element name in
        // front, so the one fragment serves both the presentation link and the definition link.
        String link = "xlink:type=\"extended\" xlink:role=\"http://www.ixravik.ru/xbrl/test/role/Contracts\"><link:loc xlink:type=\"locator\""
                + " xlink:href=\"ep_test.xsd#test_BalanceAbstract\" xlink:label=\"a\"/><link:loc xlink:type=\"locator\""
                + " xlink:href=\"ep_test.xsd#test_LoansAmount\" xlink:label=\"l\"/>";
        String arc = " xlink:type=\"arc\" xlink:from=\"a\" xlink:to=\"l\" xlink:arcrole=\"http://";
        // Starts from the shared taxonomy zip, read as a map of entry name to text.
        Map<String, String> entries = zipEntries(resource("/xbrl/test-taxonomy.zip"));
        // Entries are matched by the end of their names. The package version goes from 1.0 to 1.5
        // and the schema gains the Contracts roleType. The presentation linkbase gains a
        // parent-child arc from the abstract to LoansAmount. The definition linkbase gains a
        // closed all arc to BalanceHypercube with a scenario context, a hypercube-dimension arc to
        // ContractAxis and a domain-member arc to LoansAmount. dim-int.xsd gains the typed
        // ContractAxis, whose domain ContractId carries the pattern ^C\d+$, and every other entry
        // stays as it is.
        entries.replaceAll((name, text) -> name.endsWith("taxonomyPackage.xml") ? text.replace(">1.0<", ">1.5<")
                : name.endsWith("ep_test.xsd") ? text.replace("</xsd:appinfo>", "<link:roleType roleURI=\"http://www.ixravik.ru/xbrl/test/role/Contracts\""
                        + " id=\"Contracts\"><link:definition>Договоры</link:definition></link:roleType></xsd:appinfo>")
                : name.endsWith("ep_test-pre.xml") ? text.replace("</link:linkbase>", "<link:presentationLink " + link
                        + "<link:presentationArc" + arc + "www.xbrl.org/2003/arcrole/parent-child\"/></link:presentationLink></link:linkbase>")
                : name.endsWith("ep_test-def.xml") ? text.replace("</link:linkbase>", "<link:definitionLink " + link
                        + "<link:loc xlink:type=\"locator\" xlink:href=\"ep_test.xsd#test_BalanceHypercube\" xlink:label=\"h\"/>"
                        + "<link:loc xlink:type=\"locator\" xlink:href=\"../udr/dim/dim-int.xsd#dim-int_ContractAxis\" xlink:label=\"d\"/>"
                        + "<link:definitionArc" + arc.replace("\"l\"", "\"h\"") + "xbrl.org/int/dim/arcrole/all\" xbrldt:closed=\"true\""
                        + " xbrldt:contextElement=\"scenario\"/><link:definitionArc" + arc.replace("\"a\"", "\"h\"").replace("\"l\"", "\"d\"")
                        + "xbrl.org/int/dim/arcrole/hypercube-dimension\"/><link:definitionArc" + arc
                        + "xbrl.org/int/dim/arcrole/domain-member\"/></link:definitionLink></link:linkbase>")
                : name.endsWith("dim-int.xsd") ? text.replace("</xsd:schema>", "<xsd:element name=\"ContractAxis\" id=\"dim-int_ContractAxis\""
                        + " type=\"xbrli:stringItemType\" substitutionGroup=\"xbrldt:dimensionItem\" abstract=\"true\" xbrli:periodType=\"duration\""
                        + " xbrldt:typedDomainRef=\"#dim-int_ContractId\"/><xsd:element name=\"ContractId\" id=\"dim-int_ContractId\">"
                        + "<xsd:simpleType><xsd:restriction base=\"xsd:string\"><xsd:pattern value=\"^C\\d+$\"/></xsd:restriction>"
                        + "</xsd:simpleType></xsd:element></xsd:schema>")
                : text);
        // Zips the rewritten entries back into bytes for upload.
        return zip(entries);
    }
}
