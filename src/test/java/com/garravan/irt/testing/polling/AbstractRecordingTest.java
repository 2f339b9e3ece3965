/*
 * Base for recording tests: it writes agents, PI integration objects and STARTED recording
 * requests straight into the database for the super user's organization. It also sets up a traced
 * CPI flow on an agent's tenant and offers JSON GET and POST helpers and a polling wait. Each
 * insert returns the id that the next one needs: the agent id goes to insertPiObject, and the
 * object id goes to insertRecordingRequest. tenant() reaches the CPI tenant state through the same
 * request context the application builds from the stored agent.
 */
package com.garravan.irt.testing.polling;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.integration.cpi.entity.designtime_artifacts.CpiArtifactType;
import com.garravan.integration.standin.CpiSystemState;
import com.garravan.irt.AbstractApplicationTest;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.util.cipher.GarravanCipher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.lang3.time.DateUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Agents of the default organization (the super user's) on the stand-in systems, their integration
 * objects and started recording requests, and JSON calls as the super user.
 */
abstract class AbstractRecordingTest extends AbstractApplicationTest {

    /**
     * The super user's organization, so that rows inserted here are visible to calls made as that
     * user.
     */
    static final String DEFAULT_ORGANIZATION = "00000000-0000-0000-0000-000000000001";
    /**
     * The minimal additional_data JSON for CPI and PI agents, passed to insertAgent by callers.
     */
    static final String CPI_AGENT_DATA = "{\"cloudPlatformType\":\"CLOUD_FOUNDRY\"}";
    static final String PI_AGENT_DATA = "{\"proMessagesRetrievingWay\":\"PI_MESSAGE_LOG\"}";
    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * insertCpiAgentWithTracedFlow takes the next port (27001, 27002, …), so every traced CPI
     * agent gets a separate tenant.
     */
    private static final AtomicInteger PORT = new AtomicInteger(27000);

    @Autowired
    protected JdbcTemplate jdbc;

    @Autowired
    private AgentDao agentDao;

    @Autowired
    private RequestContextCreationService requestContextCreationService;

    /**
     * Copies the caller's headers and then forces a JSON content type. The body is read as a
     * String and parsed into a tree, with no check of the status code.
     */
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
     * A CPI agent of its own tenant, with "Flow" deployed at /flow and traced.
     */
    String insertCpiAgentWithTracedFlow() throws IOException {
        String agentId = insertAgent("CPI", PORT.incrementAndGet(), CPI_AGENT_DATA);
        // The tenant is resolved from the stored agent row, so it is the state that the
        // application's own calls will reach.
        CpiSystemState tenant = tenant(agentId);
        String model;
        // Fills the iflw template's ${name} and ${senderProperties} placeholders to give an HTTPS
        // sender at /flow.
        try (InputStream template = CpiSystemState.class.getResourceAsStream("/standin/iflow.iflw")) {
            model = new String(template.readAllBytes(), StandardCharsets.UTF_8).replace("${name}", "Flow").replace("${senderProperties}",
                "<ifl:property><key>ComponentType</key><value>HTTPS</value></ifl:property><ifl:property><key>urlPath</key><value>/flow</value></ifl:property>");
        }
        ByteArrayOutputStream bundle = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bundle)) {
            // The flow model sits at this path inside the bundle.
            zip.putNextEntry(new ZipEntry("src/main/resources/scenarioflows/integrationflow/Flow.iflw"));
            zip.write(model.getBytes(StandardCharsets.UTF_8));
        }
        // The package comes before the artifact that names it, then the deployment, and then the
        // TRACE log level on the deployed flow.
        tenant.createPackage("Recording", "Recording", null, null, null);
        tenant.createArtifact(CpiArtifactType.INTEGRATION_FLOW, "Flow", "Flow", null, "Recording", "Recording", bundle.toByteArray());
        tenant.deploy("Flow", "test");
        tenant.setLogLevel("Flow", "TRACE");
        return agentId;
    }

    CpiSystemState tenant(String agentId) {
        return CpiSystemState.of(requestContextCreationService.createRequestContext(agentDao.getById(agentId)));
    }

    /**
     * An agent of the default organization on the given port of this machine, with the PI
     * stand-in's user.
     */
    String insertAgent(String platform, int port, String additionalData) {
        // The systemId is the platform plus the new id, for example "PI-<id>", so it is unique per
        // agent. The password is stored encrypted, matching how agent rows keep it.
        String id = UUID.randomUUID().toString();
        jdbc.update("INSERT INTO agent (id, organization_id, system_id, platform, protocol, host, port, username, password, additional_data)"
                + " VALUES (?, ?, ?, ?, 'HTTP', '127.0.0.1', ?, 'pi-user', ?, ?)",
            id, DEFAULT_ORGANIZATION, platform + "-" + id, platform, port, GarravanCipher.create().encrypt("pi-password"), additionalData);
        return id;
    }

    /**
     * An integrated configuration of sender "Sender" (party "Party") with the interface in
     * namespace urn:x.
     */
    String insertPiObject(String agentId, String interfaceName, String processingType) {
        // interfaceName serves as the data title, the interface name and the object title.
        // processingType goes into scenarioProcessingType in additional_data.
        String objectDataId = UUID.randomUUID().toString();
        String objectId = UUID.randomUUID().toString();
        jdbc.update("INSERT INTO pro_integration_object_data (id, organization_id, title, sender_party_id, sender_component_id, interface_name,"
                + " interface_namespace, additional_data) VALUES (?, ?, ?, 'Party', 'Sender', ?, 'urn:x', ?)",
            objectDataId, DEFAULT_ORGANIZATION, interfaceName, interfaceName, "{\"scenarioProcessingType\":\"" + processingType + "\"}");
        jdbc.update("INSERT INTO integration_object (id, organization_id, agent_id, title, object_type, deleted, pro_object_data_id) VALUES (?, ?, ?, ?, 'ICO', FALSE, ?)",
            objectId, DEFAULT_ORGANIZATION, agentId, interfaceName, objectDataId);
        return objectId;
    }

    /**
     * A recording request of one message group of the object, started a minute ago, as its
     * creation would have stored it.
     */
    String insertRecordingRequest(String objectId, String testRunId) {
        // The request is dated one minute in the past and asks for one message with the
        // FUTURE_MESSAGES fetch policy.
        String id = UUID.randomUUID().toString();
        jdbc.update("INSERT INTO recording_request (id, organization_id, agent_object_id, test_run_id, state, message_count, creation_date, has_confidential_data,"
                + " additional_data) VALUES (?, ?, ?, ?, 'STARTED', 1, ?, FALSE, ?)",
            id, DEFAULT_ORGANIZATION, objectId, testRunId, DateUtils.addMinutes(new Date(), -1), "{\"usedRecordingConfiguration\":{},\"fetchPolicy\":\"FUTURE_MESSAGES\"}");
        return id;
    }

    void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Checks every 200 ms for up to 30 seconds and then returns whether or not the condition
        // holds, so callers have to assert the condition afterwards.
        long deadline = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(200);
        }
    }
}
