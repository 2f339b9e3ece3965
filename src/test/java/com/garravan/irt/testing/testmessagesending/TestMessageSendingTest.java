package com.garravan.irt.testing.testmessagesending;

import static org.assertj.core.api.Assertions.assertThat;

import com.garravan.diff.core.enumeration.FileType;
import com.garravan.integration.directory.dto.CommunicationChannelID;
import com.garravan.integration.directory.dto.MessageHeaderID;
import com.garravan.integration.standin.PiMessageMonitorState;
import com.garravan.irt.AbstractApplicationTest;
import com.garravan.irt.common.dto.criteria.TestRunSearchCriteria;
import com.garravan.irt.common.jobs.Constants;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.DynamicProperty;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.enumeration.BlobStoreEntryType;
import com.garravan.irt.common.model.enumeration.Direction;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.ProMessagesRetrievingWay;
import com.garravan.irt.common.model.enumeration.ProcessingType;
import com.garravan.irt.dao.TestRunMapper;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.MessageDao;
import com.garravan.irt.dao.daowrapper.TestRunDao;
import com.garravan.irt.util.cipher.GarravanCipher;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.camel.ProducerTemplate;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The inbound messages of a test run go through the sending routes to the PI system the test run tests; the test
 * suite runner creates the runs of the scheduled suites and hands them to sending.
 */
class TestMessageSendingTest extends AbstractApplicationTest {

    @Autowired JdbcTemplate jdbc;
    @Autowired ProducerTemplate producerTemplate;
    @Autowired TestRunMapper testRunMapper;
    @Autowired MessageDao messageDao;
    @Autowired BlobStoreEntryDao blobStoreEntryDao;
    @Autowired TestRunDao testRunDao;

    @Test
    void notSentMessagesOfATestRunAreSentToThePiSystem() throws Exception {
        String org = newOrganization();
        String agentId = insertPiAgent(org);
        String testCaseId = UUID.randomUUID().toString();
        jdbc.update("INSERT INTO test_case (id, organization_id, title) VALUES (?, ?, 'case')", testCaseId, org);
        // The random id makes the payload unique, so the monitor search below finds only this
        // test's message.
        String payload = "<Order><Id>" + UUID.randomUUID() + "</Id></Order>";
        // No recording request; the message belongs only to the test case.
        Message inbound = insertInboundMessage(org, testCaseId, null, payload);

        TestRun testRun = new TestRun();
        testRun.setOrganizationId(org);
        testRun.setTestCaseId(testCaseId);
        // Changes to this object reach the stored row only through serializeAdditionalData below,
        // which runs before the insert.
        TestRun.AdditionalData additionalData = testRun.getDeserializedAdditionalData();
        additionalData.setIdOfAgentToConnect(agentId);
        additionalData.setTestSystemAgentId(agentId);
        additionalData.setTestSystemPlatform(Platform.PRO);
        additionalData.setTestCaseProcessingType(ProcessingType.EXACTLY_ONCE);
        additionalData.setTargetTestObjectHeader(MessageHeaderID.builder().senderComponentID("Sender").interfaceName("SI_Order").interfaceNamespace("urn:x").build());
        additionalData.setTargetXiSenderChannel(CommunicationChannelID.builder().componentID("Sender").channelID("CC_Test").build());
        additionalData.setProMessagesRetrievingWay(ProMessagesRetrievingWay.SAP_LOG_MODULE);
        // a dynamic property whose value the XI envelope must escape
        additionalData.setUsedTestConfiguration(IntegrationObject.TestConfiguration.builder()
            .additionalMessagePropertiesToSendWithTestMessage(List.of(new DynamicProperty("urn:x", "Partner", "A&B"))).build());
        testRun.serializeAdditionalData();
        testRunMapper.insert(testRun);
        // Links the test run to the inbound message under group g1, the group id
        // insertInboundMessage gives the message; NOT_SENT is the status the test expects to
        // become SENT.
        jdbc.update("INSERT INTO message_run (id, organization_id, test_run_id, inbound_message_id, message_group_id, run_status, aggregation)"
            + " VALUES (?, ?, ?, ?, 'g1', 'NOT_SENT', FALSE)", UUID.randomUUID().toString(), org, testRun.getId(), inbound.getId());

        // The body is the set of test run ids; the headers select the organization, non-batch
        // mode, resending and automatic polling left on.
        producerTemplate.sendBodyAndHeaders("direct:testing/sendRegressionTestMessageForTestRunsAndSubstituteBeReceiverChannelsIfNecessary",
            Set.of(testRun.getId()), Map.of("organizationId", org, "batchMode", false, "resendingMessages", true, "disableAutomaticPolling", false));

        PiMessageMonitorState monitor = PiMessageMonitorState.of("http://127.0.0.1:" + piSystem().getPort());
        List<PiMessageMonitorState.MessageEntry> sent = List.of();
        // Sending is asynchronous: up to 100 tries of 100 ms, about 10 seconds.
        for (int i = 0; i < 100 && sent.isEmpty(); i++) {
            Thread.sleep(100);
            // An entry without a BI version decodes to an empty string, which never equals the
            // payload.
            sent = monitor.findMessageEntries(entry -> payload.equals(new String(entry.getVersions().getOrDefault("BI", new byte[0]), StandardCharsets.UTF_8)));
        }
        assertThat(sent).hasSize(1);
        assertThat(sent.get(0).getSenderInterfaceName()).isEqualTo("SI_Order");
        // The EXACTLY_ONCE processing type of the run arrives as the ExactlyOnce quality of
        // service.
        assertThat(sent.get(0).getQualityOfService()).isEqualTo("ExactlyOnce");
        assertThat(jdbc.queryForObject("SELECT run_status FROM message_run WHERE test_run_id = ?", String.class, testRun.getId())).isEqualTo("SENT");
    }

    @Test
    void theTestSuiteRunnerRunsScheduledSuitesAndHandsTheirMessagesToSending() throws Exception {
        String org = newOrganization();
        String agentId = insertPiAgent(org);
        String objectId = UUID.randomUUID().toString();
        jdbc.update("INSERT INTO integration_object (id, organization_id, agent_id, title, object_type, deleted) VALUES (?, ?, ?, 'ICO', 'ICO', FALSE)", objectId, org, agentId);
        String templateId = UUID.randomUUID().toString();
        // Only this template is scheduled; the manual one below must produce no suite run.
        jdbc.update("INSERT INTO testing_template (id, organization_id, title, scheduled, email_notification, use_default_test_systems) VALUES (?, ?, 'Suite', TRUE, FALSE, FALSE)", templateId, org);
        jdbc.update("INSERT INTO testing_template (id, organization_id, title, scheduled, email_notification, use_default_test_systems) VALUES (?, ?, 'Manual', FALSE, FALSE, FALSE)", UUID.randomUUID().toString(), org);
        String recordingRequestId = UUID.randomUUID().toString();
        // A finished recording request links the template to the object, with one message.
        jdbc.update("INSERT INTO recording_request (id, organization_id, agent_object_id, testing_template_id, state, message_count, has_confidential_data)"
            + " VALUES (?, ?, ?, ?, 'FINISHED', 1, FALSE)", recordingRequestId, org, objectId, templateId);
        String testCaseId = UUID.randomUUID().toString();
        jdbc.update("INSERT INTO test_case (id, organization_id, title, agent_object_id, processing_type, has_confidential_data) VALUES (?, ?, 'case', ?, 'EXACTLY_ONCE', FALSE)",
            testCaseId, org, objectId);
        // The inbound message belongs to both the test case and the template's recording request.
        Message inbound = insertInboundMessage(org, testCaseId, recordingRequestId, "<Order/>");

        // requestBodyAndHeader waits for the route's reply, so the rows checked below exist once
        // it returns.
        producerTemplate.requestBodyAndHeader(Constants.CoreRoutes.TEMPLATE_RUNNER_ROUTE.sourceChannel, null, "organizationId", org);

        // queryForMap requires exactly one row, which proves the manual template got no run;
        // column keys come back in upper case.
        Map<String, Object> suiteRun = jdbc.queryForMap("SELECT id, testing_template_id, test_case_count, result_status FROM testing_template_run WHERE organization_id = ?", org);
        assertThat(suiteRun).containsEntry("TESTING_TEMPLATE_ID", templateId).containsEntry("TEST_CASE_COUNT", 1).containsEntry("RESULT_STATUS", "UNFINISHED");
        // The organization is new, so the first test run found is the one the runner created.
        TestRun testRun = testRunDao.searchByCriteria(new TestRunSearchCriteria(org), false).get(0);
        assertThat(testRun.getTestingTemplateRunId()).isEqualTo(suiteRun.get("ID"));
        assertThat(testRun.getTestCaseId()).isEqualTo(testCaseId);
        // The agent to connect is the agent of the template's integration object.
        assertThat(testRun.getIdOfAgentToConnect()).isEqualTo(agentId);
        String status = "NOT_SENT";
        // Sending continues after the runner returns; up to about 10 seconds of polling until the
        // status changes.
        for (int i = 0; i < 100 && "NOT_SENT".equals(status); i++) {
            Thread.sleep(100);
            status = jdbc.queryForObject("SELECT run_status FROM message_run WHERE test_run_id = ? AND inbound_message_id = ?", String.class, testRun.getId(), inbound.getId());
        }
        assertThat(status).isNotEqualTo("NOT_SENT");
    }

    private String insertPiAgent(String org) {
        String agentId = UUID.randomUUID().toString();
        jdbc.update("INSERT INTO agent (id, organization_id, system_id, platform, protocol, host, port, username, password, additional_data)"
            + " VALUES (?, ?, 'PO', 'PRO', 'HTTP', '127.0.0.1', ?, 'pi-user', ?, '{\"cloudPlatformType\":\"NEO\"}')", agentId, org, piSystem().getPort(), GarravanCipher.create().encrypt("pi-password"));
        return agentId;
    }

    private Message insertInboundMessage(String org, String testCaseId, String recordingRequestId, String payload) {
        BlobStoreEntry entry = new BlobStoreEntry();
        entry.setOrganizationId(org);
        entry.setEntryType(BlobStoreEntryType.MESSAGE_PAYLOAD);
        entry.setEncoding("UTF-8");
        entry.setPayload(payload.getBytes(StandardCharsets.UTF_8));
        // Compressed before the insert, so the stored payload is the compressed form.
        entry.compress();
        blobStoreEntryDao.insert(entry);
        Message message = new Message();
        message.setOrganizationId(org);
        message.setTestCaseId(testCaseId);
        message.setRecordingRequestId(recordingRequestId);
        // Must match the message_group_id of the message run rows inserted by the tests.
        message.setGroupId("g1");
        message.setObjectType(IntegrationObjectType.ICO);
        message.setDirection(Direction.INBOUND);
        message.setMessageType(FileType.XML);
        message.setProcessingType(ProcessingType.EXACTLY_ONCE);
        // Links the message to the payload row inserted just above.
        message.setPayloadId(entry.getId());
        messageDao.insert(message);
        return message;
    }
}
