package com.garravan.irt.testing.polling;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.integration.cpi.entity.designtime_artifacts.CpiArtifactType;
import com.garravan.integration.standin.CpiSystemState;
import com.garravan.integration.standin.PiMessageMonitorState;
import com.garravan.irt.AbstractApplicationTest;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.jobs.Constants;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.util.cipher.GarravanCipher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.camel.ProducerTemplate;
import org.apache.commons.lang3.time.DateUtils;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Recording: a started recording request records the messages its system logged, through the
 * polling endpoint or the scheduled polling; the recorded payloads download as they were sent.
 */
class RecordingTest extends AbstractApplicationTest {

    static final String DEFAULT_ORGANIZATION = "00000000-0000-0000-0000-000000000001";
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final AtomicInteger PORT = new AtomicInteger(27000);

    @Autowired
    private JdbcTemplate jdbc;

    @Autowired
    private AgentDao agentDao;

    @Autowired
    private RequestContextCreationService requestContextCreationService;

    @Autowired
    private ProducerTemplate producerTemplate;

    @Test
    void pollingRecordsTheTracedMessagesOfACpiFlowAndTheirPayloadsDownloadUnchanged() throws Exception {
        String agentId = insertAgent("CPI", PORT.incrementAndGet(), "{\"cloudPlatformType\":\"CLOUD_FOUNDRY\"}");
        String recordingRequestId = insertRecordingRequest(insertCpiObject(DEFAULT_ORGANIZATION, agentId));
        CpiSystemState tenant = CpiSystemState.of(requestContextCreationService.createRequestContext(agentDao.getById(agentId)));
        deployTracedFlow(tenant);
        tenant.processMessage("/http/flow", new HttpEntity<>("<Order>é</Order>".getBytes(StandardCharsets.UTF_8)));
        HttpHeaders headers = logInAsSuperUser();

        JsonNode polling = post("/api/polling/poll-messages", Map.of("recordingRequestIds", List.of(recordingRequestId)), headers);
        JsonNode result = awaitFinished(polling.path("data").path("pollingRequestId").asText(), headers);

        JsonNode recording = result.path("agentPollingRequests").get(0).path("integrationObjectPollingRequests").get(0).path("recordingRequestPollingRequests").get(0);
        assertThat(recording.path("status").asText()).isEqualTo("FINISHED");
        assertThat(recording.path("messageEntryPollingRequests").get(0).path("status").asText()).isEqualTo("COMPLETED");
        assertThat(jdbc.queryForObject("SELECT state FROM recording_request WHERE id = ?", String.class, recordingRequestId)).isEqualTo("FINISHED");
        List<String> messageIds = jdbc.queryForList("SELECT id FROM message WHERE recording_request_id = ? ORDER BY direction", String.class, recordingRequestId);
        assertThat(messageIds).hasSize(2);
        headers.setAccept(List.of(MediaType.ALL));
        byte[] downloaded = restTemplate.exchange("/api/download/" + messageIds.get(0), HttpMethod.GET, new HttpEntity<>(headers), byte[].class).getBody();
        assertThat(downloaded).isEqualTo("<Order>é</Order>".getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void scheduledPollingRecordsThePiMessageGroupsOfAStartedRecordingRequest() throws Exception {
        String agentId = insertAgent("PRO", piSystem().getPort(), "{\"proMessagesRetrievingWay\":\"PI_MESSAGE_LOG\"}");
        String recordingRequestId = insertRecordingRequest(insertPiObject(agentId));
        PiMessageMonitorState.MessageEntry entry = piMessageEntry(UUID.randomUUID().toString(), null, "RecordedOut");
        entry.setReceiverName("Receiver");
        entry.getVersions().put("BI", "<In/>".getBytes(StandardCharsets.UTF_8));
        entry.getVersions().put("AM", "<Out/>".getBytes(StandardCharsets.UTF_8));
        PiMessageMonitorState.of(piSystem().getURL()).addMessageEntry(entry);

        producerTemplate.sendBody(Constants.CoreRoutes.WS_POLLING_PREPARE_GLOBAL_POLLING_REQUEST_ROUTE.sourceChannel, null);

        long deadline = System.currentTimeMillis() + 30_000;
        while (!"FINISHED".equals(jdbc.queryForObject("SELECT state FROM recording_request WHERE id = ?", String.class, recordingRequestId))
            && System.currentTimeMillis() < deadline) {
            Thread.sleep(200);
        }
        assertThat(jdbc.queryForList("SELECT direction FROM message WHERE recording_request_id = ? ORDER BY direction", String.class, recordingRequestId))
            .containsExactly("INBOUND", "OUTBOUND");
    }

    private JsonNode awaitFinished(String pollingRequestId, HttpHeaders headers) throws Exception {
        long deadline = System.currentTimeMillis() + 30_000;
        JsonNode result = get("/api/polling/result/" + pollingRequestId, headers).path("data");
        while (!result.path("finished").asBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(200);
            result = get("/api/polling/result/" + pollingRequestId, headers).path("data");
        }
        assertThat(result.path("finished").asBoolean()).isTrue();
        return result;
    }

    JsonNode post(String path, Object body, HttpHeaders headers) throws IOException {
        HttpHeaders jsonHeaders = new HttpHeaders();
        jsonHeaders.putAll(headers);
        jsonHeaders.setContentType(MediaType.APPLICATION_JSON);
        return JSON.readTree(restTemplate.exchange(path, HttpMethod.POST, new HttpEntity<>(body, jsonHeaders), String.class).getBody());
    }

    JsonNode get(String path, HttpHeaders headers) throws IOException {
        return JSON.readTree(restTemplate.exchange(path, HttpMethod.GET, new HttpEntity<>(headers), String.class).getBody());
    }

    /**
     * An agent of the default organization on the given port of this machine.
     */
    String insertAgent(String platform, int port, String additionalData) {
        String id = UUID.randomUUID().toString();
        jdbc.update("INSERT INTO agent (id, organization_id, system_id, platform, protocol, host, port, username, password, additional_data)"
                + " VALUES (?, ?, ?, ?, 'HTTP', '127.0.0.1', ?, 'pi-user', ?, ?)",
            id, DEFAULT_ORGANIZATION, platform + "-" + id, platform, port, GarravanCipher.create().encrypt("pi-password"), additionalData);
        return id;
    }

    private String insertPiObject(String agentId) {
        String objectDataId = UUID.randomUUID().toString();
        String objectId = UUID.randomUUID().toString();
        jdbc.update("INSERT INTO pro_integration_object_data (id, organization_id, title, sender_party_id, sender_component_id, interface_name,"
                + " interface_namespace, additional_data) VALUES (?, ?, 'RecordedOut', 'Party', 'Sender', 'RecordedOut', 'urn:x', ?)",
            objectDataId, DEFAULT_ORGANIZATION, "{\"scenarioProcessingType\":\"EXACTLY_ONCE\"}");
        jdbc.update("INSERT INTO integration_object (id, organization_id, agent_id, title, object_type, deleted, pro_object_data_id) VALUES (?, ?, ?, 'RecordedOut', 'ICO', FALSE, ?)",
            objectId, DEFAULT_ORGANIZATION, agentId, objectDataId);
        return objectId;
    }

    /**
     * A recording request of one message group, started a minute ago, as its creation would have
     * stored it.
     */
    private String insertRecordingRequest(String objectId) {
        String id = UUID.randomUUID().toString();
        jdbc.update("INSERT INTO recording_request (id, organization_id, agent_object_id, state, message_count, creation_date, has_confidential_data, additional_data)"
                + " VALUES (?, ?, ?, 'STARTED', 1, ?, FALSE, ?)",
            id, DEFAULT_ORGANIZATION, objectId, DateUtils.addMinutes(new Date(), -1), "{\"usedRecordingConfiguration\":{},\"fetchPolicy\":\"FUTURE_MESSAGES\"}");
        return id;
    }

    /**
     * Deploys "Flow" with an HTTPS sender at /flow, its log level TRACE.
     */
    static void deployTracedFlow(CpiSystemState tenant) throws IOException {
        String model;
        try (InputStream template = CpiSystemState.class.getResourceAsStream("/standin/iflow.iflw")) {
            model = new String(template.readAllBytes(), StandardCharsets.UTF_8).replace("${name}", "Flow").replace("${senderProperties}",
                "<ifl:property><key>ComponentType</key><value>HTTPS</value></ifl:property><ifl:property><key>urlPath</key><value>/flow</value></ifl:property>");
        }
        ByteArrayOutputStream bundle = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bundle)) {
            zip.putNextEntry(new ZipEntry("src/main/resources/scenarioflows/integrationflow/Flow.iflw"));
            zip.write(model.getBytes(StandardCharsets.UTF_8));
        }
        tenant.createPackage("Recording", "Recording", null, null, null);
        tenant.createArtifact(CpiArtifactType.INTEGRATION_FLOW, "Flow", "Flow", null, "Recording", "Recording", bundle.toByteArray());
        tenant.deploy("Flow", "test");
        tenant.setLogLevel("Flow", "TRACE");
    }
}
