package com.garravan.irt.common.routes;

import com.garravan.irt.common.dto.criteria.MessageSearchCriteria;
import com.garravan.irt.common.jobs.Constants;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.enumeration.Direction;
import com.garravan.irt.common.model.testcaserunning.SendMessageData;
import com.garravan.irt.common.model.testcaserunning.TestMessageGroupData;
import com.garravan.irt.dao.daowrapper.MessageDao;
import com.garravan.irt.dao.daowrapper.TestRunDao;
import com.garravan.irt.framework.util.HazelcastUtils;
import com.garravan.irt.framework.util.KeyHitCounter;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Exchange;
import org.apache.camel.Header;
import org.apache.camel.LoggingLevel;
import org.apache.camel.builder.RouteBuilder;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Sends the inbound messages of test runs to the test system. The test run ids (body) are split
 * into the message groups that still have messages to send; each inbound message is queued on the
 * Hazelcast queue "testing/sendRegressionTestMessage" (headers organizationId, testRunId,
 * inboundMessageId) and counted in "testMessageSendingCounter" until its sending has finished.
 * When a test run has no message left to send, its results are polled unless the header
 * disableAutomaticPolling is true.
 */
@Slf4j
@Component
public class TestMessageSendingRouter extends RouteBuilder {

    private static final String SEND_REGRESSION_TEST_MESSAGE_QUEUE = "hazelcast-seda:testing/sendRegressionTestMessage";
    private static final String SENT_TEST_RUN_TO_POLL = "sentTestRunToPoll";

    private final int testMessageSendingConcurrentConsumersLimit;
    private final HazelcastInstance hazelcastInstance;
    private final KeyHitCounter testMessageSendingCounter;
    private final TestRunDao testRunDao;
    private final MessageDao messageDao;

    public TestMessageSendingRouter(
        @Value("${irt.testing.test-message-sending-concurrent-consumers-limit:5}") int testMessageSendingConcurrentConsumersLimit,
        HazelcastInstance hazelcastInstance,
        @Qualifier("testMessageSendingCounter") KeyHitCounter testMessageSendingCounter,
        TestRunDao testRunDao,
        MessageDao messageDao
    ) {
        this.testMessageSendingConcurrentConsumersLimit = testMessageSendingConcurrentConsumersLimit;
        this.hazelcastInstance = hazelcastInstance;
        this.testMessageSendingCounter = testMessageSendingCounter;
        this.testRunDao = testRunDao;
        this.messageDao = messageDao;
    }

    @Override
    public void configure() {
        from("direct:testing/sendRegressionTestMessageForTestRunsAndSubstituteBeReceiverChannelsIfNecessary")
            .routeId("testing/sendRegressionTestMessageForTestRunsAndSubstituteBeReceiverChannelsIfNecessaryRoute")
            .to(Constants.CoreRoutes.SEND_REGRESSION_MESSAGE_FOR_TEST_RUNS_ROUTE.sourceChannel);

        from(Constants.CoreRoutes.SEND_REGRESSION_MESSAGE_FOR_TEST_RUNS_ROUTE.sourceChannel)
            .routeId(Constants.CoreRoutes.SEND_REGRESSION_MESSAGE_FOR_TEST_RUNS_ROUTE.routeId)
            .process(exchange -> exchange.getIn().setHeader("testRunIds", new ArrayList<String>(exchange.getIn().getBody(Collection.class))))
            .doTry()
                .split(header("testRunIds")).stopOnException()
                    .setHeader("testRunId", body())
                    .process(this::setAgentAndTestCaseOfTestRun)
                    .setBody(exchange -> Collections.singletonList(exchange.getIn().getHeader("testRunId", String.class)))
                    .bean("testRunService", "getTestMessageGroupDataListForResendMessages")
                    .process(this::countMessagesToSend)
                    .split(body()).stopOnException()
                        .setHeader("groupId", simple("${body.groupId}"))
                        .split(method(this, "getInboundMessageIds")).stopOnException()
                            .setHeader("inboundMessageId", body())
                            .log(LoggingLevel.DEBUG, log, "Inbound message ${header.inboundMessageId} of test run ${header.testRunId} was queued for sending")
                            .to(SEND_REGRESSION_TEST_MESSAGE_QUEUE + "?transferExchange=true")
                        .end()
                    .end()
                .end()
            .endDoTry()
            .doCatch(Exception.class)
                .log(LoggingLevel.ERROR, log, "Messages of test runs ${header.testRunIds} couldn't be sent: ${exception.message}")
                .setHeader("errorMessage", simple("${exception.message}"))
                .bean("testRunService", "handleErrorDuringTestRunning")
            .end();

        fromF("%s?concurrentConsumers=%d&transferExchange=true", SEND_REGRESSION_TEST_MESSAGE_QUEUE, testMessageSendingConcurrentConsumersLimit)
            .routeId("testing/sendRegressionTestMessageRoute")
            .doTry()
                .process(this::prepareMessageSending)
                .bean("testMessageSenderService", "sendMessage")
            .endDoTry()
            .doCatch(Exception.class)
                .log(LoggingLevel.ERROR, log, "Inbound message ${header.inboundMessageId} of test run ${header.testRunId} couldn't be sent: ${exception.message}")
                .setHeader("errorMessage", simple("${exception.message}"))
                .bean("testMessageSenderService", "handleErrorDuringMessageSending")
            .doFinally()
                .process(this::countMessageAsSent)
                .filter(exchange -> exchange.getIn().getHeader("testRun") != null && exchange.getIn().getHeader("inboundMessage") != null)
                    .bean("testMessageSenderService", "finishMessageSending")
                .end()
                .filter(exchangeProperty(SENT_TEST_RUN_TO_POLL))
                    .bean("wsPollingService", "prepareGlobalPollingRequestForSentTestRun")
                    .split(body())
                        .setHeader("globalPollingRequestId", simple("${body.pollingRequestId}"))
                        .to(Constants.CoreRoutes.WS_POLLING_GLOBAL_ROUTE.sourceChannel)
                    .end()
                .end()
            .end();
    }

    /**
     * The agent the test run sends to, and its test case, as headers "agentId" and "testCaseId"
     * (both null when the test run doesn't exist); the test run is read once for all its groups.
     */
    private void setAgentAndTestCaseOfTestRun(Exchange exchange) {
        TestRun testRun = testRunDao.getByIdAndOrganizationId(exchange.getIn().getHeader("testRunId", String.class), exchange.getIn().getHeader("organizationId", String.class));
        exchange.getIn().setHeader("agentId", testRun != null ? testRun.getIdOfAgentToConnect() : null);
        exchange.getIn().setHeader("testCaseId", testRun != null ? testRun.getTestCaseId() : null);
    }

    /**
     * The inbound messages of the group that belong to the test case of the test run.
     */
    public List<String> getInboundMessageIds(@Header("testCaseId") String testCaseId, @Header("organizationId") String organizationId,
                                             @Header("groupId") String groupId) {
        MessageSearchCriteria messageSearchCriteria = new MessageSearchCriteria(organizationId);
        messageSearchCriteria.setGroupIds(Collections.singletonList(groupId));
        messageSearchCriteria.setTestCaseIds(Collections.singletonList(testCaseId));
        messageSearchCriteria.setDirection(Direction.INBOUND);
        return messageDao.searchByCriteria(messageSearchCriteria, false).stream().map(Message::getId).toList();
    }

    /**
     * Puts the test run and the inbound message into the headers and adds the message to the ones
     * the agent is sending right now (removed again by finishMessageSending).
     */
    private void prepareMessageSending(Exchange exchange) {
        String organizationId = exchange.getIn().getHeader("organizationId", String.class);
        TestRun testRun = testRunDao.getByIdAndOrganizationId(exchange.getIn().getHeader("testRunId", String.class), organizationId);
        Message inboundMessage = messageDao.selectByIdAndOrganizationId(exchange.getIn().getHeader("inboundMessageId", String.class), organizationId);
        exchange.getIn().setHeader("testRun", testRun);
        exchange.getIn().setHeader("inboundMessage", inboundMessage);
        String agentId = testRun.getIdOfAgentToConnect();
        SendMessageData sendMessageData = new SendMessageData(testRun.getId(), inboundMessage.getGroupId(), inboundMessage.getId(),
            exchange.getIn().getHeader("automaticMessagePollingRequestId", String.class), false);
        IMap<String, List<SendMessageData>> currentlyProcessedSendMessageDataQueue = hazelcastInstance.getMap("currentlyProcessedSendMessageDataQueue");
        HazelcastUtils.processSynchronizedCallbackWithHazelcastMap(currentlyProcessedSendMessageDataQueue, agentId, (sendMessageDataList, synchronizedMap) -> {
                List<SendMessageData> newSendMessageDataList = sendMessageDataList != null ? sendMessageDataList : new ArrayList<>();
                newSendMessageDataList.add(sendMessageData);
                synchronizedMap.put(agentId, newSendMessageDataList);
            }, 5L, TimeUnit.MINUTES,
            String.format("Couldn't acquire a lock for currentlyProcessedSendMessageDataQueue key %s while adding the message being sent. Time elapsed.", agentId),
            String.format("Interrupted exception occurred while adding the message being sent to currentlyProcessedSendMessageDataQueue. agentId: %s.", agentId));
    }

    /**
     * Counts every inbound message of the test run's groups (body) as queued before the first of
     * them is queued, so the test run doesn't look sent while its later messages are being split.
     */
    private void countMessagesToSend(Exchange exchange) {
        String testCaseId = exchange.getIn().getHeader("testCaseId", String.class);
        String organizationId = exchange.getIn().getHeader("organizationId", String.class);
        List<TestMessageGroupData> testMessageGroupDataList = exchange.getIn().getBody(List.class);
        List<String> counterKeys = new ArrayList<>();
        for (TestMessageGroupData testMessageGroupData : testMessageGroupDataList) {
            for (String inboundMessageId : getInboundMessageIds(testCaseId, organizationId, testMessageGroupData.getGroupId())) {
                counterKeys.add(buildCounterKey(inboundMessageId, exchange.getIn().getHeader("testRunId"), organizationId));
            }
        }
        counterKeys.forEach(testMessageSendingCounter::increment);
    }

    /**
     * Takes the sent message off the counter and, in the same step, tells whether its test run is
     * to be polled now, so of two last messages finishing together only one has it polled.
     */
    private void countMessageAsSent(Exchange exchange) {
        synchronized (testMessageSendingCounter) {
            testMessageSendingCounter.decrement(buildCounterKey(exchange));
            exchange.setProperty(SENT_TEST_RUN_TO_POLL, isSentTestRunToPoll(exchange));
        }
    }

    /**
     * True when the last message of the test run was sent and its results are to be polled
     * (header disableAutomaticPolling false).
     */
    private boolean isSentTestRunToPoll(Exchange exchange) {
        String testRunKey = "|" + exchange.getIn().getHeader("testRunId") + "|";
        return Boolean.FALSE.equals(exchange.getIn().getHeader("disableAutomaticPolling"))
            && testMessageSendingCounter.snapshot().keySet().stream().noneMatch(key -> key.contains(testRunKey));
    }

    private static String buildCounterKey(Exchange exchange) {
        return buildCounterKey(exchange.getIn().getHeader("inboundMessageId"), exchange.getIn().getHeader("testRunId"), exchange.getIn().getHeader("organizationId"));
    }

    private static String buildCounterKey(Object inboundMessageId, Object testRunId, Object organizationId) {
        return "%s|%s|%s".formatted(inboundMessageId, testRunId, organizationId);
    }
}
