/*
 * Drives the application's own links to the integration tenant end to end. Agents are written
 * straight into the agent table with JDBC, and an iFlow is uploaded and deployed through the
 * client decorator and the flow client. The tests then check the scheduled status-update job, the
 * runtime artifact service, endpoint-based linking of tracked objects, and request-context
 * creation. CpiSystemState, built from an agent's request context, is the read-back view of what
 * the tenant holds. Each test starts from its own newOrganization() value and ties its agents,
 * objects and recordings to it.
 */
package com.garravan.irt.hcp;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.garravan.integration.common.entity.AuthenticationType;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.client.CpiIntegrationFlowClient;
import com.garravan.integration.cpi.entity.runtime_artifacts.IntegrationContent;
import com.garravan.integration.standin.CpiSystemState;
import com.garravan.irt.AbstractApplicationTest;
import com.garravan.irt.common.dto.cpiendpoint.CpiEndpointsLinkingData;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.RecordingRequest;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.RecordingStatus;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.RecordingRequestDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.hcp.integration.client.CpiClientsDecorator;
import com.garravan.irt.service.CpiEndpointService;
import com.garravan.irt.service.CpiRuntimeArtifactService;
import com.garravan.irt.util.cipher.GarravanCipher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.camel.component.quartz.QuartzComponent;
import org.junit.jupiter.api.Test;
import org.quartz.Scheduler;
import org.quartz.impl.matchers.GroupMatcher;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The project's own joins to Cloud Integration: request contexts built from agents, the runtime
 * artifact and endpoint services, and the scheduled iFlow status update, against the tenant stand-in.
 */
class CloudIntegrationJoinsTest extends AbstractApplicationTest {

    /**
     * Static, so it is shared by every test in the JVM. incrementAndGet gives each inserted agent
     * a distinct port, starting at 41001, and that port ends up in the request context's system
     * key.
     */
    private static final AtomicInteger PORT = new AtomicInteger(41000);
    /**
     * An additional-data fragment that switches on trace mode for active recordings; insertAgent
     * splices it into the agent JSON after the cloudPlatformType entry.
     */
    private static final String TRACE_SETTINGS = "\"keepIflowInTraceModeForActiveRecordingAndTesting\":true,\"keepIflowInTraceModeTimeout\":2";

    @Autowired JdbcTemplate jdbc;
    @Autowired AgentDao agentDao;
    @Autowired RecordingRequestDao recordingRequestDao;
    @Autowired TrackedObjectDao trackedObjectDao;
    @Autowired RequestContextCreationService requestContextCreationService;
    @Autowired CpiClientsDecorator cpiClientsDecorator;
    @Autowired CpiIntegrationFlowClient cpiIntegrationFlowClient;
    @Autowired CpiRuntimeArtifactService cpiRuntimeArtifactService;
    @Autowired CpiEndpointService cpiEndpointService;
    @Autowired QuartzComponent quartz;

    @Test
    void scheduledStatusUpdateSetsTraceLevelOnIFlowsOfActiveRecordings() throws Exception {
        String org = newOrganization();
        // Both agents belong to one organization and each gets its own deployed "Flow". Both also
        // get an active recording, but only the first opts into trace mode, so the second shows
        // that the job goes by that setting and not by the recording alone.
        Agent traced = deployFlow(org, TRACE_SETTINGS);
        Agent untraced = deployFlow(org, "\"keepIflowInTraceModeForActiveRecordingAndTesting\":false");
        startRecording(org, traced);
        startRecording(org, untraced);

        // fired as its cron would
        Scheduler scheduler = quartz.getScheduler();
        // The job is found by name among all Quartz job keys and run once now; orElseThrow fails
        // the test if no job with that name was registered.
        scheduler.triggerJob(scheduler.getJobKeys(GroupMatcher.anyJobGroup()).stream()
            .filter(job -> job.getName().equals("cpiIflowStatusUpdatingTimer")).findFirst().orElseThrow());

        // The job runs on a scheduler thread, so the test polls the deployed artifact's log level
        // every 100 ms for up to 20 seconds and only then asserts.
        long deadline = System.currentTimeMillis() + 20_000;
        while (!"TRACE".equals(logLevel(traced)) && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        assertThat(logLevel(traced)).isEqualTo("TRACE");
        // Read once the traced flow has changed, the untraced flow must still report INFO.
        assertThat(logLevel(untraced)).isEqualTo("INFO");
    }

    @Test
    void runtimeArtifactServiceReadsTheDeployedArtifacts() {
        String org = newOrganization();
        Agent agent = deployFlow(org, "");
        // The expected runtime id is read straight from the tenant state for "Flow", apart from
        // the service under test.
        String runtimeId = CpiSystemState.of(requestContextCreationService.createRequestContext(agent)).getRuntimeArtifact("Flow", null).getContent().getId();

        // With a null location, the service lists the one deployed flow by name.
        assertThat(cpiRuntimeArtifactService.getAllRuntimeArtifacts(null, agent)).extracting(IntegrationContent::getName).containsExactly("Flow");
        // with a runtime location the runtime id is looked up first
        IntegrationContent content = cpiRuntimeArtifactService.getIFlowRuntimeArtifact("Flow", "location", agent);
        assertThat(content.getId()).isEqualTo(runtimeId);
        assertThat(content.getStatus()).isEqualTo(CpiSystemState.STARTED);

        // The tracked-object row is inserted before getRuntimeArtifact resolves "Flow" by the
        // agent's system id, object type, name and organization.
        TrackedObject trackedObject = trackedObject(org, agent.getId(), "Flow");
        trackedObjectDao.insert(trackedObject, false);
        assertThat(cpiRuntimeArtifactService.getRuntimeArtifact(agent.getSystemId(), TrackedObjectType.CPI_IFLOW, "Flow", org, true, false).getId())
            .isEqualTo(runtimeId);
        // An unknown name fails with an ApplicationException whose message includes that name;
        // getIFlowRuntimeArtifact with no location also throws for it.
        assertThatThrownBy(() -> cpiRuntimeArtifactService.getRuntimeArtifact(agent.getSystemId(), TrackedObjectType.CPI_IFLOW, "Other", org, false, false))
            .isInstanceOf(ApplicationException.class).hasMessageContaining("Other");
        assertThatThrownBy(() -> cpiRuntimeArtifactService.getIFlowRuntimeArtifact("Other", null, agent))
            .isInstanceOf(ApplicationException.class);
    }

    @Test
    void endpointServiceLinksObjectsOfTheSameAgentByEndpoint() {
        String org = newOrganization();
        // Sender and receiver share one agent, while "Elsewhere" gets a second agent in the same
        // organization.
        String agentId = insertAgent(org, "");
        TrackedObject sender = trackedObject(org, agentId, "Sender");
        TrackedObject receiver = trackedObject(org, agentId, "Receiver");
        TrackedObject elsewhere = trackedObject(org, insertAgent(org, ""), "Elsewhere");
        for (TrackedObject trackedObject : new TrackedObject[]{sender, receiver, elsewhere}) {
            trackedObjectDao.insert(trackedObject, false);
        }
        // All three endpoints are ProcessDirect with the value "/next": the sender's is outbound
        // and the other two are inbound.
        insertEndpoint(sender, "OUTBOUND", "/next");
        insertEndpoint(receiver, "INBOUND", "/next");
        insertEndpoint(elsewhere, "INBOUND", "/next");

        // From the sender, only Receiver is a target and there are no sources; from the receiver,
        // Sender is the only source. "Elsewhere" has a matching inbound endpoint but belongs to
        // another agent and never appears.
        CpiEndpointsLinkingData fromSender = cpiEndpointService.findObjectsLinkedViaCpiEndpoints(sender.getGroupId(), org);
        assertThat(fromSender.getSourceTrackedObjects()).isEmpty();
        assertThat(fromSender.getTargetTrackedObjects()).extracting(linked -> linked.getTrackedObject().getName()).containsExactly("Receiver");
        assertThat(cpiEndpointService.findObjectsLinkedViaCpiEndpoints(receiver.getGroupId(), org).getSourceTrackedObjects())
            .extracting(linked -> linked.getTrackedObject().getName()).containsExactly("Sender");
    }

    @Test
    void requestContextCarriesTheAgentsAddressAndDecryptedCredentials() {
        // Secrets are encrypted with the same cipher type the insert helper uses. The service must
        // therefore decrypt both the password column and the client secrets held in the
        // additional-data JSON.
        GarravanCipher cipher = GarravanCipher.create();
        Agent agent = agentDao.getById(insertAgent(newOrganization(),
            "\"authenticationType\":\"OAUTH\",\"oauthUrl\":\"https://oauth/token\",\"publicApiClientId\":\"api\",\"publicApiClientSecret\":\""
                + cipher.encrypt("apiSecret") + "\",\"clientId\":\"flows\",\"clientSecret\":\"" + cipher.encrypt("flowsSecret")
                + "\",\"defaultRuntimeLocationId\":\"default\""));

        RequestContext context = requestContextCreationService.createRequestContext(agent);
        // The system key follows the row's HTTPS protocol, localhost host and port, and the
        // password comes back decrypted from the column.
        assertThat(context.getSystemKey()).isEqualTo("https://localhost:" + agent.getPort());
        assertThat(context.getUsername()).isEqualTo("user");
        assertThat(context.getPassword()).isEqualTo("secret");
        assertThat(context.getAuthenticationType()).isEqualTo(AuthenticationType.OAUTH);
        // The publicApiClient pair maps to clientId and clientSecret, while the JSON's clientId
        // and clientSecret map to the iflow client fields.
        assertThat(context.getClientId()).isEqualTo("api");
        assertThat(context.getClientSecret()).isEqualTo("apiSecret");
        assertThat(context.getIflowClientId()).isEqualTo("flows");
        assertThat(context.getIflowClientSecret()).isEqualTo("flowsSecret");
        assertThat(context.getRestTemplateWrapperKey()).isEqualTo(agent.getId());
        assertThat(context.getRuntimeLocationId()).isEqualTo("default");
        // An explicit runtime location argument overrides defaultRuntimeLocationId.
        assertThat(requestContextCreationService.createRequestContext(agent, "requested").getRuntimeLocationId()).isEqualTo("requested");
    }

    /**
     * Creates package "Pkg" first, then uploads "Flow" into it from iflowBundle, and only then
     * deploys it by package, id and name.
     */
    private Agent deployFlow(String org, String additionalData) {
        Agent agent = agentDao.getById(insertAgent(org, additionalData));
        cpiClientsDecorator.createIntegrationPackage(agent, "Pkg", "Package", null);
        cpiClientsDecorator.createOrUpdateIflow(agent, "Pkg", "Package", "Pkg", "Flow", "Flow", null, iflowBundle());
        cpiIntegrationFlowClient.deployIFlow(requestContextCreationService.createRequestContext(agent), "Pkg", "Flow", "Flow");
        return agent;
    }

    /**
     * Stores a STARTED recording tied to a newly inserted object row and, through additional data,
     * to the agent. serializeAdditionalData runs after the agent id is set so the insert writes
     * the updated data.
     */
    private void startRecording(String org, Agent agent) {
        String objectId = insertCpiObject(org, agent.getId());
        RecordingRequest recordingRequest = new RecordingRequest();
        recordingRequest.setOrganizationId(org);
        recordingRequest.setAgentObjectId(objectId);
        recordingRequest.setState(RecordingStatus.STARTED);
        recordingRequest.setMessageCount(1);
        recordingRequest.setCreationDate(new Date());
        recordingRequest.getDeserializedAdditionalData().setAgentId(agent.getId());
        recordingRequest.serializeAdditionalData();
        recordingRequestDao.insert(recordingRequest, false);
    }

    /**
     * Queries the tenant afresh on each call, so the polling loop sees the job's change.
     */
    private String logLevel(Agent agent) {
        return CpiSystemState.of(requestContextCreationService.createRequestContext(agent)).getRuntimeArtifact("Flow", null).getContent().getLogLevel();
    }


    /**
     * Inserts the agent with raw SQL and an encrypted password. The caller's fragment is appended
     * after a comma only when it is non-empty: "" gives {"cloudPlatformType":"CLOUD_FOUNDRY"},
     * while TRACE_SETTINGS adds its two entries after that one.
     */
    private String insertAgent(String org, String additionalData) {
        String id = UUID.randomUUID().toString();
        jdbc.update("INSERT INTO agent (id, organization_id, system_id, platform, protocol, host, port, username, password, additional_data)"
                + " VALUES (?, ?, ?, 'CPI', 'HTTPS', 'localhost', ?, 'user', ?, ?)",
            id, org, "CPI-" + id, PORT.incrementAndGet(), GarravanCipher.create().encrypt("secret"),
            "{\"cloudPlatformType\":\"CLOUD_FOUNDRY\"" + (additionalData.isEmpty() ? "" : "," + additionalData) + "}");
        return id;
    }

    /**
     * Builds an unsaved CPI_IFLOW tracked object; callers insert it themselves.
     */
    private TrackedObject trackedObject(String org, String agentId, String name) {
        TrackedObject trackedObject = new TrackedObject();
        trackedObject.setOrganizationId(org);
        trackedObject.setAgentId(agentId);
        trackedObject.setName(name);
        trackedObject.setObjectType(TrackedObjectType.CPI_IFLOW);
        return trackedObject;
    }

    /**
     * Keys the endpoint row by the object's group id, which the tests read only after inserting
     * the object.
     */
    private void insertEndpoint(TrackedObject trackedObject, String direction, String value) {
        jdbc.update("INSERT INTO cpi_endpoint (id, tracked_object_group_id, direction, endpoint_type, endpoint_value) VALUES (?, ?, ?, 'ProcessDirect', ?)",
            UUID.randomUUID().toString(), trackedObject.getGroupId(), direction, value);
    }

    /**
     * Builds an in-memory zip with one .iflw entry for "Flow", holding an empty BPMN definitions
     * element. try-with-resources closes the zip, which finishes the archive before toByteArray;
     * any IOException is rethrown unchecked.
     */
    private static byte[] iflowBundle() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("src/main/resources/scenarioflows/integrationflow/Flow.iflw"));
            zip.write("<definitions xmlns=\"http://www.omg.org/spec/BPMN/20100524/MODEL\"/>".getBytes(StandardCharsets.UTF_8));
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
        return bytes.toByteArray();
    }
}
