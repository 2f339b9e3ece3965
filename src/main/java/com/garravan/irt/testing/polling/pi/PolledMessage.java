/*
 * Records a recording request's polled message groups in two steps, and the first step must come
 * before the second. The first step marks each downloaded message with the request's ids and type,
 * numbers outbound messages, and runs the handler without storing. The handler's outcome is kept
 * on each polling result. The second step reads those outcomes group by group. A group is stored
 * only when every handled message in it succeeded. Every handled result is then reported to the
 * processor.
 */
package com.garravan.irt.testing.polling.pi;

import com.garravan.irt.common.dto.wspolling.IntegrationObjectPollingRequest;
import com.garravan.irt.common.dto.wspolling.MessageEntryPollingRequest;
import com.garravan.irt.common.dto.wspolling.MessagePollingResult;
import com.garravan.irt.common.dto.wspolling.MessagePollingStatus;
import com.garravan.irt.common.integration.dto.HandleMessageResult;
import com.garravan.irt.common.integration.dto.ReceivedMessage;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.RecordingRequest;
import com.garravan.irt.common.model.enumeration.Direction;
import com.garravan.irt.pro.integration.ProReceivedMessage;

import java.util.List;
import java.util.function.BiConsumer;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * The message groups polled for a recording request: their downloaded messages are first handled
 * (turned into recorded messages) without being stored, then stored together, so a group is only
 * stored when all its messages could be handled.
 */
@Getter
@RequiredArgsConstructor
public class PolledMessage {

    private final IntegrationObjectPollingRequest integrationObjectPollingRequest;
    /**
     * Each entry request is one message group, and its polling results are the group's messages.
     */
    private final List<MessageEntryPollingRequest> messageEntryPollingRequests;

    /**
     * Handles a received message for an organization, storing it or not.
     */
    @FunctionalInterface
    public interface ReceivedMessageHandler {
        /**
         * The persistence flag lets a caller handle a message without storing it; the first step
         * always passes false.
         */
        HandleMessageResult handleMessage(ProReceivedMessage receivedMessage, String organizationId, boolean persistInDb);
    }

    /**
     * Each downloaded message becomes a recorded message of the recording request; the outbound
     * messages of a group are numbered in the order they were polled.
     */
    public void tryToHandleMessagesInContextOfSpecifiedRecordingRequestWithoutPersistence(RecordingRequest recordingRequest, ReceivedMessageHandler handler) {
        for (MessageEntryPollingRequest messageEntryPollingRequest : messageEntryPollingRequests) {
            // The outbound counter restarts for each group, and inbound messages get no order
            // number. Outbound, inbound, outbound in polled order gives "1", none, "2".
            int outboundNumber = 0;
            for (MessagePollingResult messagePollingResult : messageEntryPollingRequest.getMessagePollingResults()) {
                ProReceivedMessage proReceivedMessage = messagePollingResult.getProReceivedMessage();
                // Results that weren't downloaded get no handle result, so the second step ignores
                // them.
                if (proReceivedMessage == null || !MessagePollingStatus.DOWNLOADED.equals(messagePollingResult.getStatus())) {
                    continue;
                }
                proReceivedMessage.setRecordingRequestId(recordingRequest.getId());
                proReceivedMessage.setTestRunId(recordingRequest.getTestRunId());
                // A request tied to a test run records baseline testcase testing results; any
                // other request records plain recorded messages.
                proReceivedMessage.setType(recordingRequest.getTestRunId() != null
                    ? ReceivedMessage.Type.BASELINE_TESTCASE_TESTING_RESULT : ReceivedMessage.Type.RECORDED_MESSAGE);
                if (Direction.OUTBOUND.equals(proReceivedMessage.getDirection())) {
                    proReceivedMessage.setOrderNum(String.valueOf(++outboundNumber));
                }
                // The outcome is kept on the polling result for persistHandledMessages.
                messagePollingResult.setHandleMessageResult(handler.handleMessage(proReceivedMessage, recordingRequest.getOrganizationId(), false));
            }
        }
    }

    /**
     * Stores the handled messages of the groups in which every handled message succeeded, then
     * passes each result with its handling outcome to the processor.
     */
    public void persistHandledMessages(BiConsumer<Message, ReceivedMessage> persister, BiConsumer<MessagePollingResult, HandleMessageResult> processor) {
        for (MessageEntryPollingRequest messageEntryPollingRequest : messageEntryPollingRequests) {
            // Only results with a handle result count toward the group check. A group with none
            // has an empty list and does nothing.
            List<MessagePollingResult> handledResults = messageEntryPollingRequest.getMessagePollingResults().stream()
                .filter(result -> result.getHandleMessageResult() != null)
                .toList();
            boolean allHandled = handledResults.stream().allMatch(result -> result.getHandleMessageResult().isSuccessful());
            for (MessagePollingResult messagePollingResult : handledResults) {
                HandleMessageResult handleMessageResult = messagePollingResult.getHandleMessageResult();
                // In a group with any failure, even successful messages are reported as failed and
                // aren't stored. Messages that already failed keep their own error.
                if (!allHandled && handleMessageResult.isSuccessful()) {
                    handleMessageResult = HandleMessageResult.failed("Another message of the group couldn't be handled");
                } else if (handleMessageResult.getMessage() != null && !handleMessageResult.isMessagePersistedInDb()) {
                    persister.accept(handleMessageResult.getMessage(), messagePollingResult.getProReceivedMessage());
                }
                // Every handled result reaches the processor, whether or not its message was
                // stored.
                processor.accept(messagePollingResult, handleMessageResult);
            }
        }
    }
}
