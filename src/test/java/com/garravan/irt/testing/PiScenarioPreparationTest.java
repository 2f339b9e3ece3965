/*
 * Runs two PI paths of the program against the PI system's directory state, with database rows
 * written directly: the scenario preparation route for one integrated configuration, and the test
 * suite runner for a test case of that kind. Both tests use a new organization, a PI agent row
 * pointing at the PI system's port, and an integration object that insertIco builds from a message
 * header. The first test reads the preparation outcome from a Hazelcast map and checks the saved
 * integrated configuration; the second reads the created test run and the sender channel it names.
 */
package com.garravan.irt.testing;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.integration.directory.dto.CommunicationChannelID;
import com.garravan.integration.directory.dto.IntegratedConfiguration750;
import com.garravan.integration.directory.dto.MessageHeaderID;
import com.garravan.integration.standin.DirectorySystemState;
import com.garravan.irt.AbstractApplicationTest;
import com.garravan.irt.common.dto.criteria.TestRunSearchCriteria;
import com.garravan.irt.common.jobs.Constants;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.enumeration.BlobStoreEntryType;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TestRunDao;
import com.garravan.irt.pro.integration.util.CommonIntegratedConfiguration;
import com.garravan.irt.testing.pi.ScenarioPreparationRequest;
import com.garravan.irt.testing.pi.UpdateLoggingConfigurationRequest;
import com.garravan.irt.util.cipher.GarravanCipher;
import com.hazelcast.core.HazelcastInstance;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.camel.ExchangePattern;
import org.apache.camel.ProducerTemplate;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * PI scenarios are prepared in the directory of their system: the logging that message polling
 * needs is switched on, and test messages get the program's sender channel.
 */
class PiScenarioPreparationTest extends AbstractApplicationTest {

    @Autowired JdbcTemplate jdbc;
    @Autowired ProducerTemplate producerTemplate;
    @Autowired BlobStoreEntryDao blobStoreEntryDao;
    @Autowired TestRunDao testRunDao;
    @Autowired HazelcastInstance hazelcastInstance;

    @Test
    void preparationSwitchesOnTheLoggingOfTheIntegratedConfiguration() throws Exception {
        String org = newOrganization();
        // The empty receiver matches the '' receiver column that insertIco writes, and the same
        // header object later finds the saved configuration by equals.
        MessageHeaderID header = MessageHeaderID.builder().senderComponentID("BS_LOG").interfaceName("SI_Log").interfaceNamespace("urn:x").receiverComponentID("").build();
        String agentId = insertPiAgent(org);
        String objectId = insertIco(org, agentId, header);
        UpdateLoggingConfigurationRequest request = new UpdateLoggingConfigurationRequest();
        request.setAgentId(agentId);
        request.setIntegrationObjectId(objectId);
        // With activateChangeList set, the test expects the new logging to be in the directory's
        // saved configuration, not only in a change list.
        request.setActivateChangeList(true);
        ScenarioPreparationRequest preparation = new ScenarioPreparationRequest();
        preparation.getRequests().add(request);
        String requestId = UUID.randomUUID().toString();

        // Sent InOut, so the call blocks until the route replies, and the result is already in the
        // map when it is read right after; requestId is the key under which the test reads that
        // result.
        producerTemplate.sendBodyAndHeaders("direct:integrationScenarioPreparationRoute", ExchangePattern.InOut, preparation,
            Map.of("requestId", requestId, "organizationId", org, "executedBy", "tester", "batchMode", false));

        ScenarioPreparationResult result = (ScenarioPreparationResult) hazelcastInstance.getMap("scenarioPreparationResultMap").get(requestId);
        assertThat(result.isFinished()).isTrue();
        assertThat(result.getErrorMessage()).isNull();
        assertThat(result.getSuccessfullyUpdatedIntegrationObjectIds()).containsExactly(objectId);
        IntegratedConfiguration750 saved = DirectorySystemState.of(piSystem()).getIntegratedConfigurations().stream()
            .filter(ico -> header.equals(ico.getIntegratedConfigurationID())).findFirst().orElseThrow();
        // The configuration must stop using the global logging setting and carry its own specific
        // string instead.
        assertThat(saved.getLogging().isUseGlobal()).isFalse();
        assertThat(saved.getLogging().getSpecificConfiguration()).isEqualTo("BI=2,MS=0,AM=2");
    }

    @Test
    void theTestSuiteRunnerSendsPiTestMessagesThroughTheProgramsSenderChannel() {
        String org = newOrganization();
        MessageHeaderID header = MessageHeaderID.builder().senderComponentID("BS_TEST").interfaceName("SI_Test").interfaceNamespace("urn:x").receiverComponentID("").build();
        String agentId = insertPiAgent(org);
        String objectId = insertIco(org, agentId, header);
        String suiteId = UUID.randomUUID().toString();
        // scheduled is TRUE so that the runner route picks up this suite for the organization.
        jdbc.update("INSERT INTO testing_template (id, organization_id, title, scheduled, email_notification, use_default_test_systems) VALUES (?, ?, 'Suite', TRUE, FALSE, FALSE)", suiteId, org);
        String recordingRequestId = UUID.randomUUID().toString();
        jdbc.update("INSERT INTO recording_request (id, organization_id, agent_object_id, testing_template_id, state, message_count, has_confidential_data)"
            + " VALUES (?, ?, ?, ?, 'FINISHED', 1, FALSE)", recordingRequestId, org, objectId, suiteId);
        String testCaseId = UUID.randomUUID().toString();
        jdbc.update("INSERT INTO test_case (id, organization_id, title, agent_object_id, processing_type, has_confidential_data) VALUES (?, ?, 'case', ?, 'EXACTLY_ONCE', FALSE)",
            testCaseId, org, objectId);
        // Only an inbound ICO message row is needed, with no payload, because the test checks the
        // channel chosen for the run, not what is sent.
        jdbc.update("INSERT INTO message (id, organization_id, test_case_id, recording_request_id, group_id, object_type, direction, processing_type)"
            + " VALUES (?, ?, ?, ?, 'g1', 'ICO', 'INBOUND', 'EXACTLY_ONCE')", UUID.randomUUID().toString(), org, testCaseId, recordingRequestId);

        producerTemplate.requestBodyAndHeader(Constants.CoreRoutes.TEMPLATE_RUNNER_ROUTE.sourceChannel, null, "organizationId", org);

        // The organization is new, so the single test run found is the one this runner call
        // created.
        TestRun testRun = testRunDao.searchByCriteria(new TestRunSearchCriteria(org), false).get(0);
        CommunicationChannelID channel = testRun.getDeserializedAdditionalData().getTargetXiSenderChannel();
        assertThat(channel.getComponentID()).isEqualTo("BS_TEST");
        assertThat(channel.getChannelID()).isEqualTo("CC_IRT_TestMessage_SOAP_Sender");
        // The named sender channel must also exist in the PI system's directory, not only on the
        // test run.
        assertThat(DirectorySystemState.of(piSystem()).getCommunicationChannels(List.of(channel))).hasSize(1);
    }

    /**
     * system_id PO with platform PRO, NEO additional data and the PI system's port; the password
     * is encrypted like every agent password these tests write.
     */
    private String insertPiAgent(String org) {
        String agentId = UUID.randomUUID().toString();
        jdbc.update("INSERT INTO agent (id, organization_id, system_id, platform, protocol, host, port, username, password, additional_data)"
            + " VALUES (?, ?, 'PO', 'PRO', 'HTTP', '127.0.0.1', ?, 'pi-user', ?, '{\"cloudPlatformType\":\"NEO\"}')", agentId, org, piSystem().getPort(), GarravanCipher.create().encrypt("pi-password"));
        return agentId;
    }

    /**
     * The integrated configuration as change tracking keeps it (tracked object with its payload) and
     * as integration object.
     */
    private String insertIco(String org, String agentId, MessageHeaderID header) {
        IntegratedConfiguration750 ico = new IntegratedConfiguration750();
        ico.setIntegratedConfigurationID(header);
        BlobStoreEntry payload = new BlobStoreEntry();
        payload.setOrganizationId(org);
        payload.setEntryType(BlobStoreEntryType.TRACKED_OBJECT_PAYLOAD);
        try {
            // The payload is the JSON of the integrated configuration wrapped in
            // CommonIntegratedConfiguration, compressed before it is stored. writeValueAsBytes
            // throws a checked exception, which is why it is wrapped here.
            payload.setPayload(new ObjectMapper().writeValueAsBytes(new CommonIntegratedConfiguration(ico)));
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
        payload.compress();
        blobStoreEntryDao.insert(payload);
        String trackedObjectId = UUID.randomUUID().toString();
        // The tracked object is its own group, since group_id equals its id, and it is named by
        // the header's text form; payload_id links it to the blob above.
        jdbc.update("INSERT INTO tracked_object (id, organization_id, agent_id, group_id, name, object_type, deleted, payload_id) VALUES (?, ?, ?, ?, ?, 'ICO', FALSE, ?)",
            trackedObjectId, org, agentId, trackedObjectId, header.toString(), payload.getId());
        String dataId = UUID.randomUUID().toString();
        // The object data repeats the header's fields and reaches the tracked object through the
        // trackedObjectId in its additional data JSON.
        jdbc.update("INSERT INTO pro_integration_object_data (id, organization_id, sender_component_id, interface_name, interface_namespace, receiver_component_id, additional_data)"
            + " VALUES (?, ?, ?, ?, ?, '', ?)", dataId, org, header.getSenderComponentID(), header.getInterfaceName(), header.getInterfaceNamespace(),
            "{\"trackedObjectId\":\"" + trackedObjectId + "\"}");
        String objectId = UUID.randomUUID().toString();
        // Links the agent and the object data through pro_object_data_id; the returned id is what
        // the preparation request and the test case refer to.
        jdbc.update("INSERT INTO integration_object (id, organization_id, agent_id, title, object_type, deleted, pro_object_data_id) VALUES (?, ?, ?, 'ICO', 'ICO', FALSE, ?)",
            objectId, org, agentId, dataId);
        return objectId;
    }
}
