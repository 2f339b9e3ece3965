/*
 * The constructor builds the whole database and tenant setup for one CPI regression test, and
 * tests then trigger and inspect a run of it. Rows are written in dependency order: agent,
 * integration object data, integration object, test suite, recording request, test case, then the
 * two messages with their payload blobs. The tenant state at this scenario's own port gets the
 * package, the flow artifact, its deployment and TRACE logging. Tests call runTestSuite, then
 * testRunId, and use tenant() to see what the flow logged.
 */
package com.garravan.irt.testing;

import com.garravan.diff.core.enumeration.FileType;
import com.garravan.integration.cpi.entity.designtime_artifacts.CpiArtifactType;
import com.garravan.integration.standin.CpiSystemState;
import com.garravan.integration.standin.SystemStandIns;
import com.garravan.irt.common.jobs.Constants;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.CpiIntegrationObjectData;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.enumeration.BlobStoreEntryType;
import com.garravan.irt.common.model.enumeration.Direction;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.MessageProcessingStage;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.ProcessingType;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.MessageDao;
import com.garravan.irt.util.cipher.GarravanCipher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.camel.ProducerTemplate;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * A regression test of an integration flow as a user sets it up: a CPI agent whose tenant stand-in
 * runs the flow "Flow" (HTTPS sender "/orders", the message passed through), the flow as integration
 * object, a scheduled test suite and a test case recorded from the flow with one inbound and one
 * expected outbound message.
 */
public class CpiRegressionScenario {

    /**
     * Shared by every scenario in the JVM: incrementAndGet gives the first scenario 47001, the
     * next 47002 and so on, so no two scenarios share a tenant URL or an agent system id.
     */
    private static final AtomicInteger PORT = new AtomicInteger(47000);

    public final String organizationId;
    /**
     * Field initializers run before the constructor body, so the port and all ids below are
     * already set when the inserts use them.
     */
    public final int port = PORT.incrementAndGet();
    public final String agentId = UUID.randomUUID().toString();
    public final String objectId = UUID.randomUUID().toString();
    public final String testSuiteId = UUID.randomUUID().toString();
    public final String testCaseId = UUID.randomUUID().toString();
    public final Message inboundMessage;
    public final Message expectedMessage;
    private final JdbcTemplate jdbc;

    public CpiRegressionScenario(JdbcTemplate jdbc, MessageDao messageDao, BlobStoreEntryDao blobStoreEntryDao, String organizationId,
                                 String inboundPayload, String expectedPayload) {
        this.jdbc = jdbc;
        this.organizationId = organizationId;
        // The agent's host, port and message processing host all point at the local host and this
        // scenario's port, which ties the program's calls to this scenario's tenant state.
        jdbc.update("INSERT INTO agent (id, organization_id, system_id, platform, protocol, host, port, username, password, additional_data)"
                + " VALUES (?, ?, ?, 'CPI', 'HTTP', '127.0.0.1', ?, 'user', ?, ?)", agentId, organizationId, "CPI-" + port, port,
            GarravanCipher.create().encrypt("secret"), "{\"cloudPlatformType\":\"CLOUD_FOUNDRY\",\"messageProcessingHost\":\"127.0.0.1\"}");
        CpiIntegrationObjectData.AdditionalData objectData = new CpiIntegrationObjectData.AdditionalData();
        objectData.setPackageTechnicalName("Pkg");
        objectData.setPackageExternalId("Pkg");
        String objectDataId = UUID.randomUUID().toString();
        // Inserted first because the integration_object row below refers to its id through
        // hcp_object_data_id.
        jdbc.update("INSERT INTO cpi_integration_object_data (id, organization_id, title, technical_name, package_name, external_id, additional_data)"
            + " VALUES (?, ?, 'Flow', 'Flow', 'Pkg', 'Flow', ?)", objectDataId, organizationId, CpiIntegrationObjectData.serializeAdditionalData(objectData));
        jdbc.update("INSERT INTO integration_object (id, organization_id, agent_id, title, object_type, deleted, hcp_object_data_id)"
            + " VALUES (?, ?, ?, 'Flow', 'IFLOW', FALSE, ?)", objectId, organizationId, agentId, objectDataId);
        // The package is created before the artifact that names it as its package, and the
        // artifact is created before it is deployed and its log level is raised.
        tenant().createPackage("Pkg", "Pkg", null, null, null);
        tenant().createArtifact(CpiArtifactType.INTEGRATION_FLOW, "Flow", "Flow", null, "Pkg", "Pkg", flowBundle());
        tenant().deploy("Flow", "user");
        tenant().setLogLevel("Flow", "TRACE");

        // scheduled is TRUE because runTestSuite runs the scheduled suites of the organization.
        jdbc.update("INSERT INTO testing_template (id, organization_id, title, scheduled, email_notification, use_default_test_systems)"
            + " VALUES (?, ?, 'Suite', TRUE, FALSE, FALSE)", testSuiteId, organizationId);
        String recordingRequestId = UUID.randomUUID().toString();
        // A FINISHED recording request ties the integration object to the suite, and both messages
        // below point to it.
        jdbc.update("INSERT INTO recording_request (id, organization_id, agent_object_id, testing_template_id, state, message_count, has_confidential_data)"
            + " VALUES (?, ?, ?, ?, 'FINISHED', 1, FALSE)", recordingRequestId, organizationId, objectId, testSuiteId);
        jdbc.update("INSERT INTO test_case (id, organization_id, title, agent_object_id, message, partner, test_case_type, processing_type, has_confidential_data)"
            + " VALUES (?, ?, 'Orders', ?, 'ORDERS', 'P1', 'REGRESSION', 'EXACTLY_ONCE', FALSE)", testCaseId, organizationId, objectId);
        // The inbound message is the one sent to the flow's start, and the outbound one is the
        // expected result, recorded at the flow's end step.
        inboundMessage = insertMessage(messageDao, blobStoreEntryDao, recordingRequestId, Direction.INBOUND, "MessageFlow_Start", inboundPayload);
        expectedMessage = insertMessage(messageDao, blobStoreEntryDao, recordingRequestId, Direction.OUTBOUND, "EndEvent_End", expectedPayload);
    }

    /**
     * Each call builds the same URL from port and passes CpiSystemState::new as the factory, so
     * the constructor and the tests all address this scenario's tenant state.
     */
    public CpiSystemState tenant() {
        return SystemStandIns.state("http://127.0.0.1:" + port, CpiSystemState.class, CpiSystemState::new);
    }

    /**
     * Runs the scheduled test suites of the organization, as the test suite runner job does.
     */
    public void runTestSuite(ProducerTemplate producerTemplate) {
        // requestBodyAndHeader is request-reply, so this returns once the route has replied. The
        // organizationId header limits the run to this organization, so scenarios that share an
        // organization are all run by one call.
        producerTemplate.requestBodyAndHeader(Constants.CoreRoutes.TEMPLATE_RUNNER_ROUTE.sourceChannel, null, "organizationId", organizationId);
    }

    public String testRunId() {
        // Spring's queryForObject fails unless exactly one row matches, so this works only after a
        // single run of the suite has created the test run.
        return jdbc.queryForObject("SELECT id FROM test_run WHERE test_case_id = ?", String.class, testCaseId);
    }

    private Message insertMessage(MessageDao messageDao, BlobStoreEntryDao blobStoreEntryDao, String recordingRequestId,
                                  Direction direction, String modelStepId, String payload) {
        // The payload goes to the blob store first, because the message refers to it by the
        // entry's id, which is read after the insert.
        BlobStoreEntry entry = new BlobStoreEntry();
        entry.setOrganizationId(organizationId);
        entry.setEntryType(BlobStoreEntryType.MESSAGE_PAYLOAD);
        entry.setEncoding("UTF-8");
        entry.setPayload(payload.getBytes(StandardCharsets.UTF_8));
        entry.getDeserializedAdditionalData().setFileType(FileType.XML);
        // Serializing after setting the file type writes that change into the stored additional
        // data, and compressing before the insert stores the payload compressed.
        entry.serializeAdditionalData();
        entry.compress();
        blobStoreEntryDao.insert(entry);
        Message message = new Message();
        message.setOrganizationId(organizationId);
        message.setTestCaseId(testCaseId);
        message.setRecordingRequestId(recordingRequestId);
        message.setGroupId("g1");
        message.setObjectType(IntegrationObjectType.IFLOW);
        message.setDirection(direction);
        message.setStage(MessageProcessingStage.AFTER_SENDER_MAPPING);
        message.setMessageType(FileType.XML);
        message.setProcessingType(ProcessingType.EXACTLY_ONCE);
        message.setPayloadId(entry.getId());
        message.getDeserializedAdditionalData().setSourceSystemPlatform(Platform.CPI);
        message.getDeserializedAdditionalData().setIflowTechnicalName("Flow");
        message.getDeserializedAdditionalData().setModelStepId(modelStepId);
        // as the recording keeps the run step of the tenant's log and the message's headers
        message.setOrderNumber("1");
        message.getDeserializedAdditionalData().setActivity(direction == Direction.INBOUND ? "StartEvent" : "EndEvent");
        message.getDeserializedAdditionalData().setChildCount(direction == Direction.INBOUND ? 1 : 2);
        message.getDeserializedAdditionalData().setRelatesToFirstMpl(true);
        message.getDeserializedAdditionalData().setSerializedTraceMessageProperties(
            "[{\"name\":\"Content-Type\",\"value\":\"application/xml\",\"propertyType\":\"TRACE_MESSAGE_HEADER\"}]");
        // Serializing last puts every additional-data setting above into the row that messageDao
        // stores.
        message.serializeAdditionalData();
        messageDao.insert(message);
        return message;
    }

    /**
     * Builds an artifact bundle in memory as a zip holding one iflw model: a sender participant
     * whose HTTPS message flow has the URL path /orders, with no further steps.
     */
    private static byte[] flowBundle() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The try-with-resources closes the zip before toByteArray is read, and closing writes the
        // archive's central directory, so reading inside the block would give an incomplete
        // archive.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("src/main/resources/scenarioflows/integrationflow/Flow.iflw"));
            zip.write(("<bpmn2:definitions xmlns:bpmn2='http://www.omg.org/spec/BPMN/20100524/MODEL' xmlns:ifl='http:///com.sap.ifl.model/Ifl.xsd'>"
                + "<bpmn2:collaboration><bpmn2:participant id='Sender' ifl:type='EndpointSender' name='Sender'/>"
                + "<bpmn2:messageFlow id='MessageFlow_1' sourceRef='Sender'><bpmn2:extensionElements>"
                + "<ifl:property><key>ComponentType</key><value>HTTPS</value></ifl:property>"
                + "<ifl:property><key>urlPath</key><value>/orders</value></ifl:property>"
                + "</bpmn2:extensionElements></bpmn2:messageFlow></bpmn2:collaboration></bpmn2:definitions>").getBytes(StandardCharsets.UTF_8));
        } catch (IOException ex) {
            // ZipOutputStream declares IOException even though the writes go to memory, so it is
            // rethrown unchecked and the constructor needs no throws clause.
            throw new IllegalStateException(ex);
        }
        return bytes.toByteArray();
    }
}
