/*
 * Tracks one message entry picked up by polling, together with the per-message results gathered
 * under it, and offers static helpers that work over a list of such entries. The factory methods
 * fill the three constructor-bound identifiers, then set the start time, owner, status and
 * source-specific fields. The skipped-root variants fix the entry as initial and SKIPPED. After
 * polling, updateMessageEntryPollingRequests turns each entry's results into a final status and
 * hands it to the integration object request. The check, count and error helpers scan the same
 * result lists to decide success, missing payloads and error text.
 */
package com.garravan.irt.common.dto.wspolling;

import com.garravan.irt.common.integration.dto.ReceivedMessage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.collections4.CollectionUtils;

import static com.garravan.irt.common.dto.wspolling.MessageEntryPollingRequestStatus.COMPLETED;
import static com.garravan.irt.common.dto.wspolling.MessageEntryPollingRequestStatus.PROCESSED_EARLIER;
import static com.garravan.irt.common.dto.wspolling.MessagePollingStatus.MESSAGE_ALREADY_EXISTS;
import static com.garravan.irt.common.dto.wspolling.MessagePollingStatus.SUCCESSFUL;

/**
 * Lombok generates the constructor only for the three final fields that are not initialized
 * inline, so entityCreationDate is left out of it and, being final, gets no setter.
 */
@Getter
@Setter
@ToString
@RequiredArgsConstructor
public class MessageEntryPollingRequest implements Serializable {

    private final String messageEntryId;
    private final String integrationObjectId;
    private final boolean initialMessageEntry;

    private String ownerEntityId;

    private MessageEntryPollingRequestStatus status;
    /**
     * Stamped with the moment the object is constructed, independent of startTime, which the
     * factory methods take from their callers.
     */
    private final Date entityCreationDate = new Date();
    private Date startTime;
    /**
     * Starts as an empty mutable list, so the static helpers below can iterate it even before any
     * result is recorded.
     */
    private List<MessagePollingResult> messagePollingResults = new ArrayList<>();
    private String messageInterface;
    private String additionalMessage;

    private String runId;
    private String runtimeLocationId;


    /**
     * Covers the case without run data: runId, runtimeLocationId, messageInterface and
     * additionalMessage stay null.
     */
    public static MessageEntryPollingRequest create(String messageEntryId,
                                                    String integrationObjectId,
                                                    boolean initialMessageEntry,
                                                    String ownerEntityId,
                                                    MessageEntryPollingRequestStatus status,
                                                    Date startTime) {
        MessageEntryPollingRequest messageEntryPollingRequest = new MessageEntryPollingRequest(
            messageEntryId,
            integrationObjectId,
            initialMessageEntry
        );
        messageEntryPollingRequest.setStartTime(startTime);
        messageEntryPollingRequest.setOwnerEntityId(ownerEntityId);
        messageEntryPollingRequest.setStatus(status);
        return messageEntryPollingRequest;
    }

    /**
     * Same as the other create, but it also records runId and runtimeLocationId; logStart becomes
     * the startTime.
     */
    public static MessageEntryPollingRequest create(String messageEntryId,
                                                    String integrationObjectId,
                                                    boolean initialMessageEntry,
                                                    String ownerEntityId,
                                                    MessageEntryPollingRequestStatus status,
                                                    String runId,
                                                    Date logStart,
                                                    String runtimeLocationId) {
        MessageEntryPollingRequest messageEntryPollingRequest = new MessageEntryPollingRequest(
            messageEntryId,
            integrationObjectId,
            initialMessageEntry
        );
        messageEntryPollingRequest.setStartTime(logStart);
        messageEntryPollingRequest.setOwnerEntityId(ownerEntityId);
        messageEntryPollingRequest.setStatus(status);
        messageEntryPollingRequest.setRunId(runId);
        messageEntryPollingRequest.setRuntimeLocationId(runtimeLocationId);
        return messageEntryPollingRequest;
    }

    /**
     * Builds a SKIPPED root entry: initialMessageEntry is forced to true and the owner is the
     * integration object itself. Only this skipped variant keeps a messageInterface.
     */
    public static MessageEntryPollingRequest createForSkippedRootEntryForPro(String messageEntryId,
                                                                             String integrationObjectId,
                                                                             String messageInterface,
                                                                             String additionalMessage,
                                                                             Date startTime) {
        MessageEntryPollingRequest messageEntryPollingRequest = new MessageEntryPollingRequest(
            messageEntryId,
            integrationObjectId,
            true
        );
        messageEntryPollingRequest.setStartTime(startTime);
        messageEntryPollingRequest.setOwnerEntityId(integrationObjectId);
        messageEntryPollingRequest.setStatus(MessageEntryPollingRequestStatus.SKIPPED);
        messageEntryPollingRequest.setMessageInterface(messageInterface);
        messageEntryPollingRequest.setAdditionalMessage(additionalMessage);
        return messageEntryPollingRequest;
    }

    /**
     * Skipped root entry that carries runId and runtimeLocationId instead of a message interface;
     * logStart becomes the startTime.
     */
    public static MessageEntryPollingRequest createForSkippedRootEntryForCpi(String messageEntryId,
                                                                             String integrationObjectId,
                                                                             String runId,
                                                                             String additionalMessage,
                                                                             Date logStart,
                                                                             String runtimeLocationId) {
        MessageEntryPollingRequest messageEntryPollingRequest = new MessageEntryPollingRequest(
            messageEntryId,
            integrationObjectId,
            true);
        messageEntryPollingRequest.setStartTime(logStart);
        messageEntryPollingRequest.setOwnerEntityId(integrationObjectId);
        messageEntryPollingRequest.setStatus(MessageEntryPollingRequestStatus.SKIPPED);
        messageEntryPollingRequest.setRunId(runId);
        messageEntryPollingRequest.setRuntimeLocationId(runtimeLocationId);
        messageEntryPollingRequest.setAdditionalMessage(additionalMessage);
        return messageEntryPollingRequest;
    }

    /**
     * Smallest skipped root entry: besides the common SKIPPED fields it carries only the
     * additional message and start time.
     */
    public static MessageEntryPollingRequest createForSkippedRootEntryForB2BScenario(String messageEntryId,
                                                                             String integrationObjectId,
                                                                             String additionalMessage,
                                                                             Date logStart) {
        MessageEntryPollingRequest messageEntryPollingRequest = new MessageEntryPollingRequest(
            messageEntryId,
            integrationObjectId,
            true
        );
        messageEntryPollingRequest.setStartTime(logStart);
        messageEntryPollingRequest.setOwnerEntityId(integrationObjectId);
        messageEntryPollingRequest.setStatus(MessageEntryPollingRequestStatus.SKIPPED);
        messageEntryPollingRequest.setAdditionalMessage(additionalMessage);
        return messageEntryPollingRequest;
    }

    /**
     * Decides each entry's final status from its results and passes it to
     * integrationObjectPollingRequest, one call per entry in list order. For example, results
     * [SUCCESSFUL, MESSAGE_ALREADY_EXISTS] give PROCESSED_EARLIER, while [SUCCESSFUL,
     * CANT_GET_PAYLOAD] give COMPLETED, because only MESSAGE_ALREADY_EXISTS is tested. An empty
     * list makes no calls.
     */
    public static void updateMessageEntryPollingRequests(List<MessageEntryPollingRequest> messageEntryPollingRequestList,
                                                         String ownerEntityId,
                                                         IntegrationObjectPollingRequest integrationObjectPollingRequest,
                                                         ReceivedMessage.Type receivedMessageType) {
        for (MessageEntryPollingRequest messageEntryPollingRequest : messageEntryPollingRequestList) {
            // This default stands whenever no result reports an existing message, including for an
            // entry with no results at all.
            MessageEntryPollingRequestStatus messageEntryPollingRequestStatus = COMPLETED;
            // if at least one message was processed earlier then the whole request is marked as 'PROCESSED_EARLIER'
            for (MessagePollingResult messagePollingResult : messageEntryPollingRequest.getMessagePollingResults()) {
                if (MESSAGE_ALREADY_EXISTS.equals(messagePollingResult.getStatus())) {
                    messageEntryPollingRequestStatus = PROCESSED_EARLIER;
                    break;
                }
            }
            // The entry is updated before it is passed on, so the call below receives it already
            // carrying the new status.
            messageEntryPollingRequest.setStatus(messageEntryPollingRequestStatus);
            integrationObjectPollingRequest.updateIntegrationPollingRequest(
                messageEntryPollingRequest,
                ownerEntityId,
                receivedMessageType,
                null,
                messageEntryPollingRequestStatus
            );
        }
    }

    /**
     * Returns true once any entry has a result in CANT_GET_PAYLOAD, PAYLOAD_NOT_FOUND or
     * NOT_READY_FOR_DOWNLOAD, as judged by MessagePollingResult. An empty list gives false.
     */
    public static boolean checkIfMessageEntryPollingRequestHasNotLoadedMessages(List<MessageEntryPollingRequest> messageEntryPollingRequestList) {
        boolean hasNotLoadedMessages = false;
        for (MessageEntryPollingRequest messageEntryPollingRequest : messageEntryPollingRequestList) {
            // Stops at the first entry that reported unloaded messages; without this break a later
            // entry would overwrite the flag with false.
            if (hasNotLoadedMessages) {
                break;
            }
            hasNotLoadedMessages = MessagePollingResult.checkIfMessagePollingRequestsHaveNotLoadedMessages(messageEntryPollingRequest.getMessagePollingResults());
        }
        return hasNotLoadedMessages;
    }

    /**
     * Skips null entries and returns true on the first SUCCESSFUL result anywhere in the
     * hierarchy. It returns false for an empty list or when there is none.
     */
    public static boolean checkIfAtLeastOneMessageWasDownloadedSuccessfully(List<MessageEntryPollingRequest> messageEntryPollingRequestList) {
        for (MessageEntryPollingRequest messageEntryPollingRequest : messageEntryPollingRequestList) {
            if (messageEntryPollingRequest == null) {
                continue;
            }
            for (MessagePollingResult messagePollingResult : messageEntryPollingRequest.getMessagePollingResults()) {
                if (SUCCESSFUL.equals(messagePollingResult.getStatus())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Counts SUCCESSFUL results across all non-null entries. For example, entries with results
     * [SUCCESSFUL, PAYLOAD_NOT_FOUND] and [SUCCESSFUL, SUCCESSFUL] give 3.
     */
    public static int getCountOfSuccessfullyDownloadedPayloads(List<MessageEntryPollingRequest> messageEntryPollingRequestList) {
        int count = 0;
        for (MessageEntryPollingRequest messageEntryPollingRequest : messageEntryPollingRequestList) {
            if (messageEntryPollingRequest == null) {
                continue;
            }
            for (MessagePollingResult messagePollingResult : messageEntryPollingRequest.getMessagePollingResults()) {
                if (SUCCESSFUL.equals(messagePollingResult.getStatus())) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Builds the text from the AFD id and the root entry rendered through its Lombok toString,
     * which includes every field and its results. The download summary is appended only when
     * nothing succeeded.
     */
    public static String buildErrorMessageForAfdThatWasNotHandledSuccessfully(String messageEntryId,
                                                                              MessageEntryPollingRequest rootMessageEntryPollingRequest,
                                                                              boolean atLeastOneMessageWasDownloadedSuccessfully,
                                                                              List<MessageEntryPollingRequest> messageEntryPollingRequestList) {
        StringBuilder errorBuilder = new StringBuilder(String.format("AFD %s was not handled successfully, ", messageEntryId));
        errorBuilder.append("rootMessageEntryPollingRequest = ").append(rootMessageEntryPollingRequest);
        if (!atLeastOneMessageWasDownloadedSuccessfully) {
            // CollectionUtils.size returns 0 for a null list, so a missing list yields "None of 0
            // messages" instead of an exception.
            errorBuilder.append(String.format(
                "None of %s messages in hierarchy were downloaded successfully",
                CollectionUtils.size(messageEntryPollingRequestList)
            ));
        }
        return errorBuilder.toString();
    }

}
