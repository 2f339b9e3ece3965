/*
 * Sends a test run's inbound message to the agent the run connects to, records failures against
 * the run and message, and afterwards clears that send from a shared per-agent list of in-progress
 * sends. Parameters are bound from Camel exchange headers by name. In sendMessage, an optional
 * delay comes first, then the agent lookup and request context creation; any failure there is
 * stored through MessageRunDao and stops the send. Otherwise the actual transport is left to the
 * adapter that the factory picks for the message. finishMessageSending works on the Hazelcast map
 * keyed by agent id, changing an agent's list only through HazelcastUtils' synchronized callback.
 */
package com.garravan.irt.testing.testmessagesending.application;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.testcaserunning.SendMessageData;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.MessageRunDao;
import com.garravan.irt.framework.util.HazelcastUtils;
import com.garravan.irt.testing.testmessagesending.application.factory.MessageSenderAdapterFactory;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import java.util.List;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Header;
import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class TestMessageSenderService {

    /**
     * Milliseconds to pause before each send; the property defaults to 0, which skips the pause
     * entirely.
     */
    private final int delayDuringMessageSending;
    private final AgentDao agentDao;
    private final MessageRunDao messageRunDao;
    private final RequestContextCreationService requestContextCreationService;
    private final HazelcastInstance hazelcastInstance;
    private final MessageSenderAdapterFactory messageSenderAdapterFactory;

    public TestMessageSenderService(@Value("${irt.testing.delay-during-message-sending:0}") int delayDuringMessageSending,
                                    AgentDao agentDao,
                                    MessageRunDao messageRunDao,
                                    RequestContextCreationService requestContextCreationService,
                                    MessageSenderAdapterFactory messageSenderAdapterFactory,
                                    HazelcastInstance hazelcastInstance) {
        this.delayDuringMessageSending = delayDuringMessageSending;
        this.agentDao = agentDao;
        this.messageRunDao = messageRunDao;
        this.requestContextCreationService = requestContextCreationService;
        this.messageSenderAdapterFactory = messageSenderAdapterFactory;
        this.hazelcastInstance = hazelcastInstance;
    }

    /**
     * Is used to send the inbound message to the agent of the test run, after an optional configured delay
     *
     * @param testRun  test run, which holds the id of the agent to connect
     * @param message  inbound message, which is sent
     */

    public void sendMessage(@Header("testRun") TestRun testRun, @Header("inboundMessage") Message message) {
        log.debug("#sendMessage(TestRun testRun, Message inboundMessage): {}, {}", testRun, message);
        // Always false in this class, and passed unchanged to every DAO and adapter call below.
        boolean headlessModeTurnedOn = false;
        // Only a positive value sleeps, e.g. 500 pauses the thread for half a second; zero or a
        // negative value sends at once.
        if (delayDuringMessageSending > 0) {
            try {
                Thread.sleep(delayDuringMessageSending);
            } catch (InterruptedException ex) {
                // An interrupt is only logged, and sending goes on as if the delay had finished.
                log.error("InterruptedException: ", ex);
            }
        }
        Agent testSystemAgent;
        RequestContext requestContext;
        try {
            testSystemAgent = agentDao.getById(testRun.getIdOfAgentToConnect(), headlessModeTurnedOn);
            // A missing agent is recorded as an error message for this run and message pair, and
            // nothing is sent.
            if (testSystemAgent == null) {
                String errorMessage = String.format("Agent with id %s not found", testRun.getIdOfAgentToConnect());
                log.error(errorMessage);
                messageRunDao.saveErrorMessageByTestRunIdAndInboundMessageId(testRun.getId(), message.getId(), errorMessage, headlessModeTurnedOn);
                return;
            }
            requestContext = requestContextCreationService.createRequestContext(testSystemAgent);
        } catch (Exception ex) {
            String errorMessage = String.format("Unexpected error occurred in sendMessage method: %s", ex.getMessage());
            log.error(errorMessage, ex);
            messageRunDao.saveErrorMessageByTestRunIdAndInboundMessageId(testRun.getId(), message.getId(), errorMessage, headlessModeTurnedOn);
            return;
        }

        // Exceptions from the adapter lookup or from the send itself are not caught here and reach
        // the caller.
        TestMessageSender messageSenderAdapter = messageSenderAdapterFactory.getMessageSenderAdapter(message);
        messageSenderAdapter.sendMessage(message, testRun, testSystemAgent, requestContext, headlessModeTurnedOn);
    }

    /**
     * Is used to handle error during message sending
     *
     * @param testRunId          id of the test run
     * @param inboundMessageId   id of the inbound message
     * @param errorMessage       message of the error, which occurred during message sending
     */

    public void handleErrorDuringMessageSending(@Header("testRunId") String testRunId, @Header("inboundMessageId") String inboundMessageId,
                                                @Header("errorMessage") String errorMessage) {
        // Unlike the failures in sendMessage, this path also marks the message run as sent with
        // error; the last argument is false, matching the mode used by sendMessage.
        messageRunDao.setSentWithErrorStatusAndSaveErrorMessageByTestRunIdAndInboundMessageId(testRunId, inboundMessageId, errorMessage, false);
    }

    /**
     * Is used to finish message sending: removes the matching send message data from the list of currently processed
     * send message data of the agent in the hazelcast map
     *
     * @param testRun                          test run, which holds the agent to connect
     * @param message                          inbound message, which was sent
     * @param automaticMessagePollingRequestId id of the automatic message polling request
     */

    public void finishMessageSending(@Header("testRun") TestRun testRun,
                                     @Header("inboundMessage") Message message,
                                     @Header("automaticMessagePollingRequestId") String automaticMessagePollingRequestId) {
        log.debug("#finishMessageSending(TestRun testRun, Message inboundMessage, String automaticMessagePollingRequestId): {}, {}, {}", testRun, message, automaticMessagePollingRequestId);
        // One cluster-wide map shared by all agents: each key is an agent id and each value lists
        // the sends still in progress for that agent.
        IMap<String, List<SendMessageData>> currentlyProcessedSendMessageDataQueue = hazelcastInstance.getMap("currentlyProcessedSendMessageDataQueue");
        String agentId = testRun.getIdOfAgentToConnect();
        String systemIdOfAgentToConnect = testRun.getSystemIdOfAgentToConnect();
        // Checked before locking, so an agent with no list or an empty one skips the lock
        // entirely.
        if (CollectionUtils.isNotEmpty(currentlyProcessedSendMessageDataQueue.get(agentId))) {
            HazelcastUtils.processSynchronizedCallbackWithHazelcastMap(currentlyProcessedSendMessageDataQueue, agentId, (currentlyProcessedSendMessageDataList, synchronizedMap) -> {
                // The entry is built from the run id, message group and id, polling request id and
                // false, and List.remove matches it by equals against the stored entries.
                SendMessageData sendMessageData =
                        new SendMessageData(testRun.getId(), message.getGroupId(), message.getId(), automaticMessagePollingRequestId, false);
                currentlyProcessedSendMessageDataList.remove(sendMessageData);
                log.debug("currentlyProcessedSendMessageDataList size for agent {} after deleting: {}", systemIdOfAgentToConnect, currentlyProcessedSendMessageDataList.size());
                // Stores the shortened list back in the distributed map under the same agent id.
                currentlyProcessedSendMessageDataQueue.put(agentId, currentlyProcessedSendMessageDataList);
            }, 5L, TimeUnit.MINUTES,
                    String.format("Couldn't acquire a lock for currentlyProcessedSendMessageDataQueue key %s while doing removeEntryFromCurrentlyProcessedSendMessageDataQueue. Time elapsed.",
                            agentId),
                    String.format("Interrupted exception occurred while doing removeEntryFromCurrentlyProcessedSendMessageDataQueue. agentId: %s.",
                            agentId));
        }
    }


}
