package com.garravan.irt.testing.polling;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.garravan.integration.standin.PiMessageMonitorState;
import com.garravan.irt.common.dto.apiproxytesting.ApiProxyRecordMessageRequest;
import com.garravan.irt.common.jobs.Constants;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.dao.daowrapper.MessageDao;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.camel.ProducerTemplate;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;

/**
 * Recording: a started recording request records the messages its system logged, through the
 * polling endpoint or the scheduled polling, until it has them all; the recorded payloads download
 * as they were sent.
 */
class RecordingTest extends AbstractRecordingTest {

    @Autowired
    private ProducerTemplate producerTemplate;

    @Autowired
    private MessageDao messageDao;

    @Test
    void pollingRecordsTheTracedMessagesOfACpiFlowAndTheirPayloadsDownloadUnchanged() throws Exception {
        String agentId = insertCpiAgentWithTracedFlow();
        // A null test run id makes this an ordinary recording rather than a test run one.
        String recordingRequestId = insertRecordingRequest(insertCpiObject(DEFAULT_ORGANIZATION, agentId), null);
        // The non-ASCII character shows, at the byte comparison below, that the payload keeps its
        // UTF-8 bytes.
        tenant(agentId).processMessage("/http/flow", new HttpEntity<>("<Order>é</Order>".getBytes(StandardCharsets.UTF_8)));
        HttpHeaders headers = logInAsSuperUser();

        // The call only returns the polling request id; the polling itself finishes later, hence
        // awaitFinished.
        String pollingRequestId = post("/api/polling/poll-messages", Map.of("recordingRequestIds", List.of(recordingRequestId)), headers)
            .path("data").path("pollingRequestId").asText();
        JsonNode result = awaitFinished(pollingRequestId, headers);

        // The result nests agent, integration object and recording request; each has one entry
        // here, so index 0 is used at every level.
        JsonNode recording = result.path("agentPollingRequests").get(0).path("integrationObjectPollingRequests").get(0).path("recordingRequestPollingRequests").get(0);
        assertThat(recording.path("status").asText()).isEqualTo("FINISHED");
        // The per-recording result endpoint lists the polled groups; the only one must be
        // COMPLETED.
        assertThat(get("/api/polling/result/" + pollingRequestId + "/" + recordingRequestId, headers).path("data").get(0).path("status").asText())
            .isEqualTo("COMPLETED");
        assertThat(jdbc.queryForObject("SELECT state FROM recording_request WHERE id = ?", String.class, recordingRequestId)).isEqualTo("FINISHED");
        // Directions sort as text, so INBOUND comes before OUTBOUND and index 0 below is the
        // inbound message carrying the sent body.
        List<String> messageIds = jdbc.queryForList("SELECT id FROM message WHERE recording_request_id = ? ORDER BY direction", String.class, recordingRequestId);
        assertThat(messageIds).hasSize(2);
        // The download endpoint returns raw bytes, so any media type is accepted.
        headers.setAccept(List.of(MediaType.ALL));
        byte[] downloaded = restTemplate.exchange("/api/download/" + messageIds.get(0), HttpMethod.GET, new HttpEntity<>(headers), byte[].class).getBody();
        assertThat(downloaded).isEqualTo("<Order>é</Order>".getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void scheduledPollingRecordsThePiMessageGroupsOfAStartedRecordingRequest() throws Exception {
        String agentId = insertAgent("PRO", piSystem().getPort(), PI_AGENT_DATA);
        String recordingRequestId = insertRecordingRequest(insertPiObject(agentId, "RecordedOut", "EXACTLY_ONCE"), null);
        addPiMessage("RecordedOut");

        // The route takes no body; there is no polling request id to follow, so the wait below
        // watches the stored state instead.
        producerTemplate.sendBody(Constants.CoreRoutes.WS_POLLING_PREPARE_GLOBAL_POLLING_REQUEST_ROUTE.sourceChannel, null);

        await(() -> "FINISHED".equals(jdbc.queryForObject("SELECT state FROM recording_request WHERE id = ?", String.class, recordingRequestId)));
        assertThat(jdbc.queryForList("SELECT direction FROM message WHERE recording_request_id = ? ORDER BY direction", String.class, recordingRequestId))
            .containsExactly("INBOUND", "OUTBOUND");
    }

    @Test
    void piPollingFilesAndCountsEveryGroupItStored() throws Exception {
        String agentId = insertAgent("PRO", piSystem().getPort(), PI_AGENT_DATA);
        String recordingRequestId = insertRecordingRequest(insertPiObject(agentId, "CountedOut", "EXACTLY_ONCE"), null);
        // A message count of 2 keeps the request from finishing after the first group, so both
        // groups are polled.
        jdbc.update("UPDATE recording_request SET message_count = 2 WHERE id = ?", recordingRequestId);
        addPiMessage("CountedOut");
        addPiMessage("CountedOut");
        HttpHeaders headers = logInAsSuperUser();

        String pollingRequestId = post("/api/polling/poll-messages", Map.of("recordingRequestIds", List.of(recordingRequestId)), headers)
            .path("data").path("pollingRequestId").asText();
        JsonNode result = awaitFinished(pollingRequestId, headers);

        JsonNode recording = result.path("agentPollingRequests").get(0).path("integrationObjectPollingRequests").get(0).path("recordingRequestPollingRequests").get(0);
        // Counts stored groups rather than messages: two entries, each with an inbound and an
        // outbound message, give 2.
        assertThat(recording.path("countOfPolledMessagesOrGroups").asInt()).isEqualTo(2);
        // The result endpoint lists one entry per stored group.
        assertThat(get("/api/polling/result/" + pollingRequestId + "/" + recordingRequestId, headers).path("data")).hasSize(2);
    }

    /**
     * A baseline test run records through a recording request of the run: its messages are kept
     * as temp messages until the temp message route turns them into results of the run; one that
     * no expected result waits for becomes an unexpected result.
     */
    @Test
    void baselineRecordingsBecomeTestRunResultsThroughTheTempMessageRoute() throws Exception {
        String agentId = insertAgent("PRO", piSystem().getPort(), PI_AGENT_DATA);
        String objectId = insertPiObject(agentId, "BaselineOut", "EXACTLY_ONCE");
        String testRunId = UUID.randomUUID().toString();
        // A minimal test run row for the object, so the recording request below belongs to a test
        // run.
        jdbc.update("INSERT INTO test_run (id, organization_id, test_object_id, has_confidential_data) VALUES (?, ?, ?, FALSE)", testRunId, DEFAULT_ORGANIZATION, objectId);
        String recordingRequestId = insertRecordingRequest(objectId, testRunId);
        addPiMessage("BaselineOut");
        producerTemplate.sendBody(Constants.CoreRoutes.WS_POLLING_PREPARE_GLOBAL_POLLING_REQUEST_ROUTE.sourceChannel, null);
        await(() -> "FINISHED".equals(jdbc.queryForObject("SELECT state FROM recording_request WHERE id = ?", String.class, recordingRequestId)));
        // Every message recorded for a test run's request is stored as a temp message.
        assertThat(jdbc.queryForList("SELECT temp_message FROM message WHERE recording_request_id = ?", Boolean.class, recordingRequestId)).containsOnly(true);

        // The route reads the fireTime header; the body is empty.
        producerTemplate.sendBodyAndHeader(Constants.CoreRoutes.TEMP_MESSAGE_TEST_RUN_RESULTS_ROUTE.sourceChannel, null, "fireTime", new java.util.Date());

        // Results appear asynchronously, so the test waits until any row exists for the run.
        await(() -> !jdbc.queryForList("SELECT result_status FROM test_run_result WHERE test_run_id = ?", String.class, testRunId).isEmpty());
        // No expected result row exists, so the recorded group can only become UNEXPECTED.
        assertThat(jdbc.queryForList("SELECT result_status FROM test_run_result WHERE test_run_id = ?", String.class, testRunId)).containsExactly("UNEXPECTED");
    }

    /**
     * A group of temp messages that fails (its inbound message names no stored recording request)
     * keeps neither the other group of the organization from being received nor its audit and
     * comparison.
     */
    @Test
    void aFailingTempMessageGroupDoesNotStopTheOtherGroupsOfItsOrganization() throws Exception {
        String agentId = insertAgent("PRO", piSystem().getPort(), PI_AGENT_DATA);
        String objectId = insertPiObject(agentId, "TwoGroupsOut", "EXACTLY_ONCE");
        String testRunId = UUID.randomUUID().toString();
        jdbc.update("INSERT INTO test_run (id, organization_id, test_object_id, has_confidential_data) VALUES (?, ?, ?, FALSE)", testRunId, DEFAULT_ORGANIZATION, objectId);
        String recordingRequestId = insertRecordingRequest(objectId, testRunId);
        // Two groups are expected, so the request finishes only after both are stored.
        jdbc.update("UPDATE recording_request SET message_count = 2 WHERE id = ?", recordingRequestId);
        addPiMessage("TwoGroupsOut");
        addPiMessage("TwoGroupsOut");
        producerTemplate.sendBody(Constants.CoreRoutes.WS_POLLING_PREPARE_GLOBAL_POLLING_REQUEST_ROUTE.sourceChannel, null);
        await(() -> "FINISHED".equals(jdbc.queryForObject("SELECT state FROM recording_request WHERE id = ?", String.class, recordingRequestId)));
        List<String> inboundIds = jdbc.queryForList("SELECT id FROM message WHERE recording_request_id = ? AND direction = 'INBOUND'", String.class, recordingRequestId);
        assertThat(inboundIds).hasSize(2);
        // The first inbound message is the good group. Its hash, order number and stage fill an
        // expected result row in NOT_RECEIVED for the route to match.
        Message good = messageDao.selectById(inboundIds.get(0));
        String expectedResultId = UUID.randomUUID().toString();
        jdbc.update("INSERT INTO test_run_result (id, organization_id, test_run_id, receiver_hash, order_number, stage, result_status) VALUES (?, ?, ?, ?, ?, ?, 'NOT_RECEIVED')",
            expectedResultId, DEFAULT_ORGANIZATION, testRunId, Message.buildHash(good), good.getOrderNumber(), good.getStage().name());
        // Moving the second inbound message to a random recording request id that has no row makes
        // its group fail.
        jdbc.update("UPDATE message SET recording_request_id = ? WHERE id = ?", UUID.randomUUID().toString(), inboundIds.get(1));

        producerTemplate.sendBodyAndHeader(Constants.CoreRoutes.TEMP_MESSAGE_TEST_RUN_RESULTS_ROUTE.sourceChannel, null, "fireTime", new java.util.Date());

        String changedAudits = "SELECT COUNT(*) FROM audit_entry a JOIN entity_to_audit_entry_link l ON l.audit_entry_id = a.id WHERE l.entity_id = ? AND a.event_name = 'CHANGED'";
        // More than one CHANGED audit entry on the expected result, together with a status beyond
        // NOT_RECEIVED and RECEIVED, shows the good group was received and compared despite the
        // failing one.
        await(() -> jdbc.queryForObject(changedAudits, Integer.class, expectedResultId) > 1);
        assertThat(jdbc.queryForObject(changedAudits, Integer.class, expectedResultId)).isGreaterThan(1);
        assertThat(jdbc.queryForObject("SELECT result_status FROM test_run_result WHERE id = ?", String.class, expectedResultId)).isNotIn("NOT_RECEIVED", "RECEIVED");
        // The moved message no longer carries the recording request id, so it is deleted by its
        // own id; this leaves none of this test's temp messages behind.
        jdbc.update("DELETE FROM message WHERE recording_request_id = ? OR id = ?", recordingRequestId, inboundIds.get(1));
    }

    @Test
    void apiProxyRequestsAreRecordedUntilTheRecordingRequestHasItsMessages() throws Exception {
        // An API management agent on port 443 with CPI agent data; the object is then retyped as
        // an API proxy.
        String objectId = insertCpiObject(DEFAULT_ORGANIZATION, insertAgent("API_MANAGEMENT", 443, CPI_AGENT_DATA));
        jdbc.update("UPDATE integration_object SET object_type = 'API_PROXY' WHERE id = ?", objectId);
        String recordingRequestId = insertRecordingRequest(objectId, null);
        ApiProxyRecordMessageRequest request = new ApiProxyRecordMessageRequest();
        request.setRequestBody("{\"order\":1}");
        request.setRequestHeaders(Map.of("Content-Type", "application/json"));
        request.setResponseBody("{\"accepted\":true}");
        request.setResponseHeaders(Map.of());

        // One request holds both the request and the response, so a single message on the seda
        // queue yields an inbound and an outbound message for the object in the header.
        producerTemplate.sendBodyAndHeader("seda:recordApiProxyMessage", request, "integrationObjectId", objectId);

        await(() -> "FINISHED".equals(jdbc.queryForObject("SELECT state FROM recording_request WHERE id = ?", String.class, recordingRequestId)));
        assertThat(jdbc.queryForList("SELECT direction FROM message WHERE recording_request_id = ? ORDER BY direction", String.class, recordingRequestId))
            .containsExactly("INBOUND", "OUTBOUND");
    }

    @Test
    void anUnknownPollingResultIsRefused() throws Exception {
        // An unknown polling request id yields only an error message.
        assertThat(get("/api/polling/result/unknown", logInAsSuperUser()).path("message").asText()).isEqualTo("Polling result unknown wasn't found!");
    }

    /**
     * Adds one root entry with a receiver and both BI and AM versions; each call is one group with
     * an inbound and an outbound message.
     */
    private void addPiMessage(String interfaceName) {
        PiMessageMonitorState.MessageEntry entry = piMessageEntry(UUID.randomUUID().toString(), null, interfaceName);
        entry.setReceiverName("Receiver");
        entry.getVersions().put("BI", "<In/>".getBytes(StandardCharsets.UTF_8));
        entry.getVersions().put("AM", "<Out/>".getBytes(StandardCharsets.UTF_8));
        PiMessageMonitorState.of(piSystem().getURL()).addMessageEntry(entry);
    }

    private JsonNode awaitFinished(String pollingRequestId, HttpHeaders headers) throws Exception {
        // A one-element array lets the lambda keep the last response, since a captured local
        // variable cannot be reassigned.
        JsonNode[] result = new JsonNode[1];
        await(() -> {
            try {
                result[0] = get("/api/polling/result/" + pollingRequestId, headers).path("data");
                return result[0].path("finished").asBoolean();
            } catch (Exception ex) {
                // The lambda cannot throw the checked exception that get declares, so it is
                // wrapped.
                throw new IllegalStateException(ex);
            }
        });
        // Checked again, so a result that never reported finished fails here with a clear
        // assertion.
        assertThat(result[0].path("finished").asBoolean()).isTrue();
        return result[0];
    }
}
