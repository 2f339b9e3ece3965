/*
 * Runs the test-run-result flow against a fresh organization per test. CpiRegressionScenario sets
 * up a flow, a test case and an expected message, and running the test suite through Camel leaves
 * the expected result NOT_RECEIVED. A hand-made UNEXPECTED result is then mapped onto it. The
 * comparison after mapping happens later, so mapManually polls until a comparison id appears.
 * Every request goes through exchange with the admin headers made in the BeforeEach method; call
 * additionally demands 200 and parses the JSON.
 */
package com.garravan.irt.rest;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.diff.core.enumeration.FileType;
import com.garravan.irt.AbstractApplicationTest;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.TestRunResult;
import com.garravan.irt.common.model.enumeration.BlobStoreEntryType;
import com.garravan.irt.common.model.enumeration.MessageProcessingStage;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.ProcessingType;
import com.garravan.irt.common.model.enumeration.TestRunResultStatus;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.MessageDao;
import com.garravan.irt.dao.daowrapper.TestRunResultDao;
import com.garravan.irt.testing.CpiRegressionScenario;

import groovy.lang.GroovyShell;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

import org.apache.camel.ProducerTemplate;
import org.junit.jupiter.api.BeforeEach;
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
 * The results of test runs at /api/test-run-result: a test suite run gives a test run whose expected
 * result is not received, while the tenant's output arrived as an unexpected result (its interface
 * changed); the user maps it onto the expected one, and the result is compared and shown.
 */
class TestRunResultControllerTest extends AbstractApplicationTest {

    @Autowired JdbcTemplate jdbc;
    @Autowired ProducerTemplate producerTemplate;
    @Autowired MessageDao messageDao;
    @Autowired BlobStoreEntryDao blobStoreEntryDao;
    @Autowired TestRunResultDao testRunResultDao;


    /**
     * Used only to read response bodies as JSON trees.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();
    private String organizationId;
    /**
     * Set anew before each test; exchange sends these headers with every request.
     */
    private HttpHeaders headers;

    /**
     * An administrator of an organization of its own, which has a licence.
     */
    @BeforeEach
    void logInToNewOrganization() throws Exception {
        // The licence is inserted before the login, and the admin headers made here are reused by
        // every request of the test.
        organizationId = newOrganization();
        insertLicense(organizationId);
        headers = logInAsAdminOf(organizationId);
        headers.setContentType(MediaType.APPLICATION_JSON);
    }

    @Test
    void anUnexpectedResultMappedOntoTheExpectedOneIsReceivedComparedAndListed() throws Exception {
        // The scenario expects the same payload the unexpected result will carry, so the
        // comparison after mapping finds no difference.
        CpiRegressionScenario scenario = scenario("<Order><Id>1</Id></Order>");
        TestRunResult expected = notReceivedResult(scenario);
        TestRunResult unexpected = unexpectedResult(scenario, expected, "<Order><Id>1</Id></Order>");

        // Unexpected results are listed by test run and group. Only the inserted one appears, with
        // its renamed step id.
        JsonNode items = call(HttpMethod.POST, "/unexpected-test-run-results", Map.of("testRunId", expected.getTestRunId(), "groupId", expected.getGroupId()))
            .path("data").path("items");
        assertThat(items).hasSize(1);
        assertThat(items.get(0).path("testRunResultId").asText()).isEqualTo(unexpected.getId());
        assertThat(items.get(0).path("modelStepId").asText()).isEqualTo("EndEvent_Renamed");

        // Equal payloads give SUCCESS, and after the mapping the unexpected result can no longer
        // be fetched by its id.
        assertThat(mapManually(expected, unexpected).getResultStatus()).isEqualTo(TestRunResultStatus.SUCCESS);
        assertThat(testRunResultDao.getById(unexpected.getId(), false)).isNull();
        // Asks for up to 10 results with none skipped; the run has a single result, which is now
        // SUCCESS.
        JsonNode filtered = call(HttpMethod.POST, "/filter", Map.of("testRunId", expected.getTestRunId(), "countOfObjectsOnPage", 10, "countOfSkippedObjects", 0)).path("data");
        assertThat(filtered.path("totalCount").asInt()).isEqualTo(1);
        assertThat(filtered.path("testRunResults").get(0).path("resultStatus").asText()).isEqualTo("SUCCESS");
        assertThat(call(HttpMethod.POST, "/search", Map.of("testRunIds", new String[]{expected.getTestRunId()})).path("data")).hasSize(1);
        // With returnEncodedPayload=false the payload comes back as readable text. The expected
        // result now carries the renamed step id in its additional data.
        JsonNode result = call(HttpMethod.GET, "/" + expected.getId() + "?returnEncodedPayload=false", null).path("data");
        assertThat(result.path("payloadEntry").path("stringifiedPayload").asText()).isEqualTo("<Order><Id>1</Id></Order>");
        assertThat(result.path("additionalData").asText()).contains("EndEvent_Renamed");
    }

    @Test
    void aDifferentResultIsShownWithItsStoredComparisonAndComparedAgainAsBinaryAndAsLines() throws Exception {
        // Expected Id 3 against received Id 4 makes the comparison end in ERROR.
        CpiRegressionScenario scenario = scenario("<Order><Id>3</Id></Order>");
        TestRunResult expected = notReceivedResult(scenario);
        TestRunResult received = mapManually(expected, unexpectedResult(scenario, expected, "<Order><Id>4</Id></Order>"));
        assertThat(received.getResultStatus()).isEqualTo(TestRunResultStatus.ERROR);

        // The stored comparison marks the change as CHANGED in oldVersion, while
        // oldVersionDifferences stays empty.
        JsonNode stored = call(HttpMethod.GET, "/" + received.getId() + "/comparison-result?returnEncodedPayload=false", null).path("data");
        assertThat(stored.path("testRunResultStatus").asText()).isEqualTo("ERROR");
        assertThat(stored.path("differences").path("oldVersion").findValuesAsText("diffType")).contains("CHANGED");
        assertThat(stored.path("differences").path("oldVersionDifferences")).isEmpty();
        // Compared again as bytes, the payloads are typed BINARY and a difference is found.
        JsonNode binary = call(HttpMethod.POST, "/" + received.getId() + "/compare-as-binary", null).path("data");
        assertThat(binary.path("differences").path("fileType").asText()).isEqualTo("BINARY");
        assertThat(binary.path("differences").path("diffExists").asBoolean()).isTrue();
        assertThat(binary.path("differences").path("oldVersionDifferences").toString()).contains("33");
        // The diff-utils comparison returns lines marked in unified-diff style: the expected
        // payload with '-' and the received one with '+'.
        assertThat(call(HttpMethod.POST, "/" + received.getId() + "/compare-using-diff-utils", null).path("data").asText())
            .contains("-<Order><Id>3</Id></Order>", "+<Order><Id>4</Id></Order>");
    }

    /**
     * The script is served to anyone holding a token of the result's organization, without a login,
     * and sets the body the result received.
     */
    @Test
    void theGroovyScriptOfAResultIsDownloadedWithATemporaryToken() throws Exception {
        CpiRegressionScenario scenario = scenario("<Order><Id>5</Id></Order>");
        TestRunResult expected = notReceivedResult(scenario);
        // The payload holds single and double quotes, so the generated script must keep both
        // intact for the body to match exactly.
        TestRunResult received = mapManually(expected, unexpectedResult(scenario, expected, "<Order id='5'>\"x\"</Order>"));
        // The token is issued with the admin's headers for the organization and the received
        // result's id.
        String token = objectMapper.readTree(restTemplate.exchange("/api/temporary-token/organization-id-and-object-id/" + received.getId(), HttpMethod.POST,
            new HttpEntity<>(headers), String.class).getBody()).path("data").asText();

        // getForEntity sends no login headers; the token in the path is the only credential.
        ResponseEntity<String> script = restTemplate.getForEntity("/api/test-run-result/groovy-script/" + token, String.class);
        assertThat(script.getHeaders().getFirst("Content-Disposition")).contains(received.getId() + ".groovy");
        // Binds a message variable, evaluates the downloaded script followed by a call of
        // processData, and then checks the body it set.
        GroovyShell shell = new GroovyShell();
        com.sap.gateway.ip.core.customdev.util.Message message = new com.sap.gateway.ip.core.customdev.util.Message();
        shell.getContext().setVariable("message", message);
        shell.evaluate(script.getBody() + "\nprocessData(message)");
        assertThat(message.getBody(String.class)).isEqualTo("<Order id='5'>\"x\"</Order>");

        // A random token answers 404.
        assertThat(restTemplate.getForEntity("/api/test-run-result/groovy-script/" + UUID.randomUUID(), String.class).getStatusCode())
            .isEqualTo(HttpStatus.NOT_FOUND);
    }

    @Test
    void inboundCorrelationRewritesTheOrderNumbersOfABaselineRunOnly() throws Exception {
        CpiRegressionScenario scenario = scenario("<Order/>");
        // This regression run is used only to show that a run that isn't a baseline is refused.
        TestRunResult regression = notReceivedResult(scenario);
        String baselineRunId = UUID.randomUUID().toString();
        // A BASELINE run for the same test case and object, pointing at the scenario's agent, with
        // one NOT_RECEIVED result whose order number is OLD.
        jdbc.update("INSERT INTO test_run (id, organization_id, test_case_id, test_object_id, test_case_type, has_confidential_data, additional_data)"
            + " VALUES (?, ?, ?, ?, 'BASELINE', FALSE, ?)", baselineRunId, scenario.organizationId, scenario.testCaseId, scenario.objectId,
            "{\"idOfAgentToConnect\":\"" + scenario.agentId + "\",\"testObjectId\":\"" + scenario.objectId + "\"}");
        String resultId = UUID.randomUUID().toString();
        jdbc.update("INSERT INTO test_run_result (id, organization_id, test_run_id, expected_message_id, order_number, result_status) VALUES (?, ?, ?, ?, 'OLD', 'NOT_RECEIVED')",
            resultId, scenario.organizationId, baselineRunId, scenario.inboundMessage.getId());

        // without startPollingAfterCorrelation, polling starts (its documented default)
        JsonNode pollingRequestId = call(HttpMethod.PUT, "/inbound-correlation", Map.of("testRunId", baselineRunId, "oldCorrelationIdToNew", Map.of("OLD", "NEW")))
            .path("data");
        // The entry mapping OLD to NEW rewrote the stored order number, and the reply's data is a
        // non-blank polling request id.
        assertThat(testRunResultDao.getById(resultId, false).getOrderNumber()).isEqualTo("NEW");
        assertThat(pollingRequestId.textValue()).isNotBlank();

        // The same call on the regression run is refused for not being BASELINE. exchange is used
        // because call would fail on the error status.
        ResponseEntity<String> refused = exchange(HttpMethod.PUT, "/inbound-correlation", Map.of("testRunId", regression.getTestRunId(), "oldCorrelationIdToNew", Map.of("1", "2")));
        assertThat(refused.getBody()).contains("is not of type BASELINE");
    }

    @Test
    void aMissingResultIsNotFound() {
        String id = UUID.randomUUID().toString();
        // A missing result answers 500 with a not-found message rather than 404. The GET and
        // compare-as-binary endpoints each use their own wording.
        ResponseEntity<String> get = exchange(HttpMethod.GET, "/" + id + "?returnEncodedPayload=false", null);
        assertThat(get.getStatusCode()).isEqualTo(HttpStatus.INTERNAL_SERVER_ERROR);
        assertThat(get.getBody()).contains("Test Run Result with id " + id + " wasn't found!");
        assertThat(exchange(HttpMethod.POST, "/" + id + "/compare-as-binary", null).getBody()).contains("Cannot find TestRunResult by id " + id);
    }

    /**
     * A test case of the flow "Flow" with one expected outbound message; the flow traces no
     * payloads, so the results polled after sending are left to each test.
     */
    private CpiRegressionScenario scenario(String expectedPayload) {
        // The inbound payload is always <Order/>; only the expected payload differs between tests.
        CpiRegressionScenario scenario = new CpiRegressionScenario(jdbc, messageDao, blobStoreEntryDao, organizationId, "<Order/>", expectedPayload);
        scenario.tenant().setLogLevel("Flow", "INFO");
        return scenario;
    }

    /**
     * The result of the expected message in the test run that the test suite runner starts; its
     * message is marked for a manual interface mapping.
     */
    private TestRunResult notReceivedResult(CpiRegressionScenario scenario) {
        // Runs the suite through Camel, which creates the test run and its result. The expected
        // message is then flagged for manual interface mapping and updated before any mapping call
        // is made.
        scenario.runTestSuite(producerTemplate);
        Message expectedMessage = scenario.expectedMessage;
        expectedMessage.getDeserializedAdditionalData().setInterfaceShouldBeMappedManually(true);
        expectedMessage.serializeAdditionalData();
        messageDao.update(expectedMessage);
        // queryForObject demands exactly one row, so the run must have produced a single result.
        String id = jdbc.queryForObject("SELECT id FROM test_run_result WHERE test_run_id = ?", String.class, scenario.testRunId());
        return testRunResultDao.getById(id, false);
    }

    /**
     * What the tenant sent from another step than the expected message's, stored as the message
     * handler stores a result it can't match.
     */
    private TestRunResult unexpectedResult(CpiRegressionScenario scenario, TestRunResult expected, String payload) {
        // Stores the payload blob first, typed XML in UTF-8 and compressed. Then it stores a
        // result that shares run, inbound message and group with the expected one, with status
        // UNEXPECTED and step EndEvent_Renamed.
        BlobStoreEntry entry = new BlobStoreEntry();
        entry.setOrganizationId(scenario.organizationId);
        entry.setEntryType(BlobStoreEntryType.MESSAGE_PAYLOAD);
        entry.setPayload(payload.getBytes(StandardCharsets.UTF_8));
        entry.getDeserializedAdditionalData().setFileType(FileType.XML);
        entry.getDeserializedAdditionalData().setEncoding("UTF-8");
        entry.serializeAdditionalData();
        entry.compress();
        blobStoreEntryDao.insert(entry);
        TestRunResult result = new TestRunResult();
        result.setOrganizationId(scenario.organizationId);
        result.setTestRunId(expected.getTestRunId());
        result.setInboundMessageId(expected.getInboundMessageId());
        result.setGroupId(expected.getGroupId());
        result.setResultStatus(TestRunResultStatus.UNEXPECTED);
        result.setMessageType(FileType.XML);
        result.setProcessingType(ProcessingType.UNDEFINED);
        result.setStage(MessageProcessingStage.NONE);
        result.setPayloadId(entry.getId());
        result.getDeserializedAdditionalData().setSourceSystemPlatform(Platform.CPI);
        result.getDeserializedAdditionalData().setIflowTechnicalName("Flow");
        result.getDeserializedAdditionalData().setModelStepId("EndEvent_Renamed");
        result.serializeAdditionalData();
        testRunResultDao.insert(result);
        return result;
    }

    /**
     * Maps the unexpected result onto the expected one; the expected one once it is compared.
     */
    private TestRunResult mapManually(TestRunResult expected, TestRunResult unexpected) throws Exception {
        // Posts the mapping, then re-reads the expected result every 100 ms up to 100 times, about
        // 10 seconds, and returns it as soon as its comparison id is set.
        call(HttpMethod.POST, "/change-interface-metadata-for-test-case-messages",
            Map.of("manuallyMappedTestRunResultId", expected.getId(), "unexpectedTestRunResultId", unexpected.getId()));
        for (int i = 0; i < 100; i++) {
            TestRunResult result = testRunResultDao.getById(expected.getId(), false);
            if (result.getCompareResultId() != null) {
                return result;
            }
            Thread.sleep(100);
        }
        // If no comparison appears within the polls, the test fails with the result's id.
        throw new AssertionError("Result " + expected.getId() + " was not compared");
    }

    /**
     * Fails with the body as the description unless the status is 200, then parses the whole body;
     * callers pick the data field themselves.
     */
    private JsonNode call(HttpMethod method, String path, Object body) throws Exception {
        ResponseEntity<String> response = exchange(method, path, body);
        assertThat(response.getStatusCode()).as(response.getBody()).isEqualTo(HttpStatus.OK);
        return objectMapper.readTree(response.getBody());
    }

    /**
     * Sends the current test's admin headers with every request. Error statuses are returned
     * rather than thrown, so tests can assert on them.
     */
    private ResponseEntity<String> exchange(HttpMethod method, String path, Object body) {
        return restTemplate.exchange("/api/test-run-result" + path, method, new HttpEntity<>(body, headers), String.class);
    }
}
