/*
 * Exercises the /api/groovy-ide endpoints end to end as a super user: listing a script's
 * functions, running Groovy and XSLT scripts on an agent's tenant, writing scripts into an
 * integration flow's artifact, building testing data from traced messages, and saving, comparing
 * and deleting script test cases. Each test inserts its own agents, tracked objects and messages
 * under the one organization id ORG, through JdbcTemplate or the DAOs. Every request goes through
 * call, which logs in again and prefixes the API path. data asserts status 200 before it returns
 * the response's "data" member, so a failed request shows its body in the assertion.
 */
package com.garravan.irt.rest;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.groups.Tuple.tuple;

import com.garravan.integration.standin.CpiSystemState;
import com.garravan.irt.AbstractApplicationTest;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.enumeration.BlobStoreEntryType;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.MessageDao;
import com.garravan.irt.util.cipher.GarravanCipher;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The Groovy IDE of /api/groovy-ide, its scripts run on the Cloud Integration stand-in of the agent.
 */
class GroovyIdeControllerTest extends AbstractApplicationTest {

    private static final String ORG = "00000000-0000-0000-0000-000000000001";
    /**
     * incrementAndGet hands out 45001 first, then 45002 and so on, so no two agents inserted
     * during one test run share a port.
     */
    private static final AtomicInteger PORT = new AtomicInteger(45000);
    /**
     * Upper-cases the body, copies property "order" into header "checked" and the Id element's
     * text into header "id": body <Order><Id>1</Id></Order> with order=7 gives
     * <ORDER><ID>1</ID></ORDER>, checked=7 and id=1, which the run test expects.
     */
    private static final String SCRIPT = """
        import com.sap.gateway.ip.core.customdev.util.Message
        import groovy.xml.XmlSlurper
        def Message processData(Message message) {
            def order = new XmlSlurper().parseText(message.getBody(String))
            message.setBody(message.getBody(String).toUpperCase())
            message.setHeader('checked', message.getProperties().get('order'))
            message.setHeader('id', order.Id.text())
            return message
        }
        """;

    @Autowired JdbcTemplate jdbc;
    @Autowired RequestContextCreationService requestContextCreationService;
    @Autowired MessageDao messageDao;
    @Autowired AgentDao agentDao;
    @Autowired BlobStoreEntryDao blobStoreEntryDao;

    @Test
    void parseListsTheFunctionsAndRefusesAScriptThatDoesNotParse() {
        // The appended concat follows processData in the list, because functions are listed in the
        // order they are written.
        ResponseEntity<Map> parsed = call(HttpMethod.POST, "/parse", SCRIPT + "\ndef concat(a, b) { a + b }", MediaType.TEXT_PLAIN);
        assertThat((List<Map<String, Object>>) parsed.getBody().get("data")).extracting(function -> function.get("name"), function -> function.get("parameters"))
            .containsExactly(tuple("processData", List.of("message")), tuple("concat", List.of("a", "b")));

        // a dependency a script grabs is only named, not fetched
        ResponseEntity<Map> grabbing = call(HttpMethod.POST, "/parse", "@Grab('org.example:absent:1.0')\nimport org.example.Absent\ndef f(x) { x }", MediaType.TEXT_PLAIN);
        // Only f comes back, and the request still succeeds even though neither the grabbed
        // artifact nor the imported class exists.
        assertThat((List<Map<String, Object>>) grabbing.getBody().get("data")).extracting(function -> function.get("name")).containsExactly("f");

        ResponseEntity<Map> refused = call(HttpMethod.POST, "/parse", "def broken( {", MediaType.TEXT_PLAIN);
        // A parse failure reaches the client as status 500, with the parser's message in the
        // body's "message".
        assertThat(refused.getStatusCode()).isEqualTo(HttpStatus.INTERNAL_SERVER_ERROR);
        assertThat(refused.getBody().get("message").toString()).contains("can't be parsed");
    }

    /**
     * Scripts run on the script executor iFlow once it is deployed; a script that fails is told with
     * the tenant's error, and results are compared with the expected ones.
     */
    @Test
    void groovyScriptRunsOnTheDeployedScriptExecutorAndItsResultIsCompared() {
        String agentId = insertAgent();
        Map<String, Object> run = Map.of("agentId", agentId, "scriptType", "GROOVY", "script", SCRIPT, "functionName", "processData",
            "body", "<Order><Id>1</Id></Order>", "properties", Map.of("order", "7"));
        // The run is refused before the executor is deployed, so this call must come before the
        // deploy request.
        assertThat(call(HttpMethod.POST, "/run", run, MediaType.APPLICATION_JSON).getBody().get("message").toString()).contains("isn't deployed");

        assertThat(call(HttpMethod.POST, "/deploy-script-executor/" + agentId, null, null).getStatusCode()).isEqualTo(HttpStatus.OK);
        // The same request map is sent again, now that the deploy call returned 200.
        Map<String, Object> result = data(call(HttpMethod.POST, "/run", run, MediaType.APPLICATION_JSON));
        assertThat(result).containsEntry("body", "<ORDER><ID>1</ID></ORDER>").containsEntry("headers", Map.of("checked", "7", "id", "1"))
            .containsEntry("properties", Map.of("order", "7"));

        // The map is copied because Map.of is immutable. Only the script changes: it calls a
        // method that doesn't exist on the message, and the reply's message must name both the
        // failure and that method.
        Map<String, Object> failing = new HashMap<>(run);
        failing.put("script", "def processData(message) { message.missing() }");
        assertThat(call(HttpMethod.POST, "/run", failing, MediaType.APPLICATION_JSON).getBody().get("message").toString())
            .contains("failed", "missing");

        // Only header "checked" differs (8 expected, 7 actual), so it is the one header
        // difference. No properties are given, so there are none to differ. The bodies are equal,
        // so diffExists is false.
        Map<String, Object> comparison = data(call(HttpMethod.POST, "/compare-results", Map.of("expectedBody", "<ORDER><ID>1</ID></ORDER>",
            "expectedHeaders", Map.of("checked", "8", "id", "1"), "actualBody", result.get("body"), "actualHeaders", result.get("headers")), MediaType.APPLICATION_JSON));
        assertThat(comparison.get("headersDifferences")).isEqualTo(List.of("Header 'checked': expected '8', actual '7'"));
        assertThat(comparison.get("propertiesDifferences")).isEqualTo(List.of());
        assertThat((Map<String, Object>) comparison.get("bodyDifferences")).containsEntry("diffExists", false);
    }

    @Test
    void xsltMappingRunsOnTheXsltExecutor() {
        String mapping = """
            <xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
                <xsl:template match="/order"><invoice><xsl:value-of select="@id"/></invoice></xsl:template>
            </xsl:stylesheet>""";
        // The stylesheet turns the order's id attribute into the invoice's text: id="7" gives
        // <invoice>7</invoice>. endsWith ignores whatever the executor puts before the element.
        Map<String, Object> result = data(call(HttpMethod.POST, "/run", Map.of("agentId", insertAgent(), "scriptType", "XSLT", "script", mapping,
            "body", "<order id=\"7\"/>"), MediaType.APPLICATION_JSON));
        assertThat(result.get("body").toString()).endsWith("<invoice>7</invoice>");
    }

    @Test
    void scriptsOfAnIntegrationFlowAreCreatedAndUpdated() throws IOException {
        String agentId = insertAgent();
        // The tenant state built from the agent's request context is where entry later reads the
        // flow's designtime artifact.
        CpiSystemState tenant = CpiSystemState.of(requestContextCreationService.createRequestContext(agentDao.getById(agentId)));
        deployCpiFlow(tenant, "Flow", "/flow");
        String trackedObjectId = UUID.randomUUID().toString();
        // The row ties the flow "Flow" to the agent. Its name and external_id must match the
        // artifact that entry reads, and additional_data names the package the flow belongs to.
        jdbc.update("INSERT INTO tracked_object (id, organization_id, agent_id, group_id, name, displayed_name, object_type, registry_type, external_id, additional_data)"
                + " VALUES (?, ?, ?, ?, 'Flow', 'Flow', 'CPI_IFLOW', 'CLOUD_INTEGRATION', 'Flow', ?)", trackedObjectId, ORG, agentId, UUID.randomUUID().toString(),
            "{\"packageTechnicalName\":\"FlowPackage\",\"packageDisplayedName\":\"FlowPackage\",\"packageExternalId\":\"FlowPackage\"}");

        call(HttpMethod.POST, "/create", Map.of("trackedObjectId", trackedObjectId, "scriptName", "Check.groovy", "scriptType", "GROOVY",
            "script", "def a() {}"), MediaType.APPLICATION_JSON);
        // A created script is stored in the artifact's zip under src/main/resources/script/ with
        // exactly the text that was sent.
        assertThat(entry(tenant, "src/main/resources/script/Check.groovy")).isEqualTo("def a() {}");
        call(HttpMethod.PUT, "/update", Map.of("trackedObjectId", trackedObjectId, "scriptName", "Check.groovy", "script", "def b() {}"),
            MediaType.APPLICATION_JSON);
        assertThat(entry(tenant, "src/main/resources/script/Check.groovy")).isEqualTo("def b() {}");

        // Updating a script the flow doesn't contain is refused, and the message names the script.
        assertThat(call(HttpMethod.PUT, "/update", Map.of("trackedObjectId", trackedObjectId, "scriptName", "Unknown.groovy", "script", "x"),
            MediaType.APPLICATION_JSON).getBody().get("message").toString()).contains("has no script Unknown.groovy");
    }

    /**
     * The message traced at a script's step is its input; the one traced at the next step of the run
     * the expected result.
     */
    @Test
    void recordedMessagesOfAScriptStepGiveItsTestingData() {
        String mpl = UUID.randomUUID().toString();
        // Both messages share one processing log and run. CallActivity_1 is the script's step, and
        // EndEvent_1 follows it with childCount 3 against 2. The input carries trace header h=1
        // and the next step carries exchange property p=2, which come back as headers and
        // expectedProperties.
        String input = insertMessage(mpl, "CallActivity_1", 2, "<a/>", "[{\"name\":\"h\",\"value\":\"1\",\"propertyType\":\"TRACE_MESSAGE_HEADER\"}]");
        insertMessage(mpl, "EndEvent_1", 3, "<A/>", "[{\"name\":\"p\",\"value\":\"2\",\"propertyType\":\"TRACE_EXCHANGE_PROPERTY\"}]");

        List<Map<String, Object>> related = (List<Map<String, Object>>) call(HttpMethod.POST, "/search-messages-related-to-script",
            Map.of("iflowTechnicalName", "Flow", "modelStepId", "CallActivity_1"), MediaType.APPLICATION_JSON).getBody().get("data");
        // The search by flow and step returns only the message traced at CallActivity_1, not the
        // one at EndEvent_1.
        assertThat(related).extracting(message -> message.get("id")).containsExactly(input);

        Map<String, Object> testingData = data(call(HttpMethod.POST, "/build-groovy-script-testing-data/" + input, null, null));
        assertThat(testingData).containsEntry("body", "<a/>").containsEntry("headers", Map.of("h", "1")).containsEntry("expectedBody", "<A/>")
            .containsEntry("expectedProperties", Map.of("p", "2"));
        // An id with no message behind it gives 404.
        assertThat(call(HttpMethod.POST, "/build-groovy-script-testing-data/" + UUID.randomUUID(), null, null).getStatusCode())
            .isEqualTo(HttpStatus.NOT_FOUND);
    }

    @Test
    void scriptTestCasesAreSavedComparedAndDeleted() {
        String group = UUID.randomUUID().toString();
        // The function hash "h" is only stored with the test case. The expected result is body
        // <a>1</a> and no headers.
        Map<String, Object> saved = data(call(HttpMethod.POST, "/script-test-case/save", Map.of("name", "Upper", "trackedObjectGroupId", group,
            "functionHash", "h", "arguments", List.of(Map.of("name", "message", "value", "<a/>")),
            "expectedResult", Map.of("body", "<a>1</a>", "headers", Map.of())), MediaType.APPLICATION_JSON));
        String id = saved.get("id").toString();
        assertThat((List<Map<String, Object>>) call(HttpMethod.GET, "/script-test-case/" + group, null, null).getBody().get("data"))
            .extracting(testCase -> testCase.get("name")).containsExactly("Upper");

        // Actual body <a>2</a> differs from <a>1</a>, so diffExists is true. Header x isn't
        // expected at all, so it is reported with its actual value.
        Map<String, Object> comparison = data(call(HttpMethod.POST, "/script-test-case/compare/" + id, Map.of("body", "<a>2</a>", "headers", Map.of("x", "1")),
            MediaType.APPLICATION_JSON));
        assertThat((Map<String, Object>) comparison.get("bodyDifferences")).containsEntry("diffExists", true);
        assertThat(comparison.get("headersDifferences")).isEqualTo(List.of("Header 'x' is not expected (actual '1')"));

        call(HttpMethod.DELETE, "/script-test-case/delete/" + id, null, null);
        // After deletion the group lists no test cases, and deleting the same id again gives 404.
        assertThat((List<?>) call(HttpMethod.GET, "/script-test-case/" + group, null, null).getBody().get("data")).isEmpty();
        assertThat(call(HttpMethod.DELETE, "/script-test-case/delete/" + id, null, null).getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
    }

    private ResponseEntity<Map> call(HttpMethod method, String path, Object body, MediaType contentType) {
        // Logs in on every call. contentType is null for requests without a body.
        HttpHeaders headers = logInAsSuperUser();
        headers.setContentType(contentType);
        return restTemplate.exchange("/api/groovy-ide" + path, method, new HttpEntity<>(body, headers), Map.class);
    }

    private static Map<String, Object> data(ResponseEntity<Map> response) {
        // The response body is the assertion's description, so a non-200 failure shows the
        // server's reply.
        assertThat(response.getStatusCode()).as(String.valueOf(response.getBody())).isEqualTo(HttpStatus.OK);
        return (Map<String, Object>) response.getBody().get("data");
    }

    private String insertAgent() {
        String id = UUID.randomUUID().toString();
        // The password is stored as GarravanCipher output, so it decrypts to "secret" only with
        // the key create() derives in this JVM.
        jdbc.update("INSERT INTO agent (id, organization_id, system_id, platform, protocol, host, port, username, password, additional_data)"
                + " VALUES (?, ?, ?, 'CPI', 'HTTPS', 'localhost', ?, 'user', ?, ?)", id, ORG, "CPI-" + id, PORT.incrementAndGet(),
            GarravanCipher.create().encrypt("secret"), "{\"cloudPlatformType\":\"CLOUD_FOUNDRY\",\"messageProcessingHost\":\"localhost\"}");
        return id;
    }

    private String insertMessage(String mpl, String modelStepId, int childCount, String payload, String traceProperties) {
        BlobStoreEntry payloadEntry = new BlobStoreEntry();
        payloadEntry.setOrganizationId(ORG);
        payloadEntry.setEntryType(BlobStoreEntryType.MESSAGE_PAYLOAD);
        payloadEntry.setPayload(payload.getBytes(StandardCharsets.UTF_8));
        payloadEntry.setCreationDate(new Date());
        // The payload is compressed before the insert, so the entry is stored in compressed form.
        payloadEntry.compress();
        blobStoreEntryDao.insert(payloadEntry);
        Message message = new Message();
        message.setId(UUID.randomUUID().toString());
        message.setOrganizationId(ORG);
        message.setCreationDate(new Date());
        message.setPayloadId(payloadEntry.getId());
        Message.AdditionalData additionalData = message.getDeserializedAdditionalData();
        additionalData.setIflowTechnicalName("Flow");
        additionalData.setModelStepId(modelStepId);
        additionalData.setMessageProcessingLogId(mpl);
        additionalData.setRunId("run");
        additionalData.setChildCount(childCount);
        additionalData.setSerializedTraceMessageProperties(traceProperties);
        // The additional data has to be serialized back into the message before the insert, or the
        // fields set above would not be stored.
        message.serializeAdditionalData();
        messageDao.insert(message);
        return message.getId();
    }

    private static String entry(CpiSystemState tenant, String path) throws IOException {
        // Reads Flow's designtime artifact as a zip and returns the text of the entry at path, or
        // null when no entry has that name.
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(tenant.getDesigntimeArtifact("Flow").getContent()))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                if (entry.getName().equals(path)) {
                    return new String(zip.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
        }
        return null;
    }
}
