package com.garravan.irt.testing.polling;

import static org.assertj.core.api.Assertions.assertThat;

import com.garravan.integration.standin.PiMessageMonitorState;
import com.garravan.irt.common.dto.wspolling.IntegrationObjectPollingRequest;
import com.garravan.irt.common.dto.wspolling.MessagePollingResult;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.RecordingRequest;
import com.garravan.irt.common.model.enumeration.MessageProcessingStage;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.service.IntegrationObjectService;
import com.garravan.irt.testing.polling.pi.PiMessageGroupPollingProcessor;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The processing type of a PI scenario chooses how its message groups are polled; each strategy
 * takes the messages of its stages from other message entries of the group.
 */
class PiMessageGroupPollingStrategiesTest extends AbstractRecordingTest {

    @Autowired
    private PiMessageGroupPollingProcessor piMessageGroupPollingProcessor;

    @Autowired
    private IntegrationObjectService integrationObjectService;

    @Autowired
    private AgentDao agentDao;

    /**
     * Without a receiver of its own the root carries no outbound message: the outbound messages
     * come from its successors.
     */
    @Test
    void asyncScenarioTakesTheOutboundMessagesFromTheSuccessorsOfARootWithoutReceiver() {
        // The arguments are parent id, reference id, receiver and versions: a root with no
        // receiver and only its BI version.
        String root = entry(null, null, null, "BI");
        // A successor of the root through its parent id, holding an AM version, which supplies the
        // outbound stage.
        entry(root, null, null, "AM");

        assertThat(stages(poll("EXACTLY_ONCE", false, root))).containsExactly(MessageProcessingStage.BEFORE_SENDER_MAPPING, MessageProcessingStage.AFTER_SENDER_MAPPING);
    }

    /**
     * With an EDI splitter each branch (a message referring to the root) adds its message
     * converted to XML and its outbound message.
     */
    @Test
    void asyncScenarioWithEdiSplitterPollsEachBranch() {
        String root = entry(null, null, null, "BI");
        // This branch refers to the root by reference id rather than parent id. Its BI version
        // becomes the INBOUND_EDI_XML stage and its AM version the outbound one.
        entry(null, root, null, "BI", "AM");

        // True sets runOnSenderScenario on the object's test configuration, which selects the EDI
        // splitter path.
        assertThat(stages(poll("EXACTLY_ONCE", true, root)))
            .containsExactly(MessageProcessingStage.BEFORE_SENDER_MAPPING, MessageProcessingStage.INBOUND_EDI_XML, MessageProcessingStage.AFTER_SENDER_MAPPING);
    }

    /**
     * The response refers to the request: the request after mapping goes to the sync service,
     * the response reaches the sender (3rd stage left out unless configured).
     */
    @Test
    void syncScenarioTakesTheFinalResponseFromTheMessageReferringToTheRoot() {
        // The root has a receiver and both versions, so it supplies the first two stages itself.
        String root = entry(null, null, "Receiver", "BI", "AM");
        // The message that refers to the root supplies the third stage, the response after
        // mapping.
        entry(null, root, null, "AM", "BI");

        assertThat(stages(poll("BEST_EFFORT", false, root)))
            .containsExactly(MessageProcessingStage.BEFORE_SENDER_MAPPING, MessageProcessingStage.AFTER_SENDER_MAPPING, MessageProcessingStage.AFTER_RESPONSE_MAPPING);
    }

    /**
     * The child scenario of a bridge is found by the correlation id of the parent's message.
     */
    @Test
    void asyncSyncBridgeFindsTheChildScenarioByCorrelation() {
        String root = entry(null, null, "Receiver", "BI", "AM");
        PiMessageMonitorState.MessageEntry child = newEntry(null, null, null, "BI");
        // The correlation id is the root's message id; that is the only link between parent and
        // child here.
        child.setCorrelationId(root);
        PiMessageMonitorState.of(piSystem().getURL()).addMessageEntry(child);

        assertThat(stages(poll("ASYNC_SYNC_BRIDGE_EO", false, root)))
            .containsExactly(MessageProcessingStage.BEFORE_SENDER_MAPPING, MessageProcessingStage.AFTER_SENDER_MAPPING, MessageProcessingStage.AFTER_RESPONSE_MAPPING);
    }

    private List<MessagePollingResult> poll(String processingType, boolean ediSplitter, String rootId) {
        String agentId = insertAgent("PRO", piSystem().getPort(), PI_AGENT_DATA);
        // A random suffix gives each poll its own object title.
        IntegrationObject integrationObject = integrationObjectService.getIntegrationObjectById(
            insertPiObject(agentId, "Strategy" + UUID.randomUUID(), processingType), DEFAULT_ORGANIZATION, false);
        // Set on the loaded object before polling, because the processor receives the object
        // through the polling request.
        integrationObject.getTestConfiguration().setRunOnSenderScenario(ediSplitter);
        IntegrationObjectPollingRequest integrationObjectPollingRequest = new IntegrationObjectPollingRequest();
        integrationObjectPollingRequest.setIntegrationObject(integrationObject);
        RecordingRequest recordingRequest = new RecordingRequest();
        recordingRequest.setId(UUID.randomUUID().toString());
        // The recording request is never stored; it only carries a default recording configuration
        // in its additional data.
        recordingRequest.getDeserializedAdditionalData().setUsedRecordingConfiguration(new IntegrationObject.RecordingConfiguration());
        return piMessageGroupPollingProcessor.pollMessageGroup(rootId, null, recordingRequest, agentDao.getById(agentId), integrationObjectPollingRequest, null)
            .getMessagePollingResults();
    }

    private static List<MessageProcessingStage> stages(List<MessagePollingResult> results) {
        // Every result must be DOWNLOADED, so a stage that failed to load fails the test here
        // instead of only dropping out of the list.
        assertThat(results).extracting(MessagePollingResult::getStatus).allMatch(status -> status.name().equals("DOWNLOADED"));
        return results.stream().map(MessagePollingResult::getMessageProcessingStage).toList();
    }

    private String entry(String parentId, String referenceId, String receiver, String... versions) {
        return PiMessageMonitorState.of(piSystem().getURL()).addMessageEntry(newEntry(parentId, referenceId, receiver, versions)).getMessageId();
    }

    private PiMessageMonitorState.MessageEntry newEntry(String parentId, String referenceId, String receiver, String... versions) {
        // Each entry gets a random message id and the interface name StrategyOut.
        PiMessageMonitorState.MessageEntry entry = piMessageEntry(UUID.randomUUID().toString(), parentId, "StrategyOut");
        entry.setReferenceId(referenceId);
        entry.setReceiverName(receiver);
        for (String version : versions) {
            // Each version name maps to a tiny XML document named after it; for example, "BI" maps
            // to the bytes of "<BI/>".
            entry.getVersions().put(version, ("<" + version + "/>").getBytes(StandardCharsets.UTF_8));
        }
        return entry;
    }
}
