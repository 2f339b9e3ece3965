/*
 * Polls one PI message group per call for the Camel routes, either for a regression test message
 * run or for a recording request root message id. Both entry points go through pollMessageGroup,
 * which builds a MessageEntryPollingRequest and checks the shared MessageEntriesCache by root AFD
 * id. It then asks PiMessageGroupPollingProcessor for the group and turns caught exceptions into a
 * FAILED or SKIPPED status rather than rethrowing. The recording path then wraps the polled entry
 * in a PolledMessage so ProMessageHandler can handle it and then persist it. Every attempt that
 * reaches the polling try block is written back to the cache.
 */
package com.garravan.irt.testing.polling.pi.pipeline;

import com.garravan.irt.common.dto.wspolling.IntegrationObjectPollingRequest;
import com.garravan.irt.common.dto.wspolling.MessageEntryPollingRequest;
import com.garravan.irt.common.dto.wspolling.MessageEntryPollingRequestStatus;
import com.garravan.irt.common.dto.wspolling.MessagePollingResult;
import com.garravan.irt.common.dto.wspolling.MessagePollingStatus;
import com.garravan.irt.common.dto.wspolling.RecordingRequestPollingRequest;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.MessageRun;
import com.garravan.irt.common.model.ProIntegrationObjectData;
import com.garravan.irt.common.model.RecordingRequest;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.enumeration.MessageProcessingStage;
import com.garravan.irt.pro.integration.recording.ProMessageHandler;
import com.garravan.irt.testing.polling.MessageEntriesCache;
import com.garravan.irt.testing.polling.pi.PiMessageGroupPollingProcessor;
import com.garravan.irt.testing.polling.pi.PiMessagePayloadPollingProcessor;
import com.garravan.irt.testing.polling.pi.PolledMessage;
import com.garravan.irt.testing.polling.pi.dto.MessageGroupPollingResult;
import com.garravan.irt.testing.polling.pi.dto.PiMessageGroup;
import com.garravan.irt.testing.polling.pi.exception.AfdNotFoundException;
import com.garravan.irt.testing.polling.pi.exception.MessageIsNotDownloadedSuccessfullyException;
import com.garravan.irt.testing.polling.pi.utils.AdapterFrameworkDataUtils;

import java.util.Collections;

import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Body;
import org.apache.camel.Header;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.stereotype.Service;

@Slf4j
@Service
class PiMessagePollingService {

    private final PiMessageGroupPollingProcessor piMessageGroupPollingProcessor;
    private final ProMessageHandler proMessageHandler;
    private final PiMessagePayloadPollingProcessor piMessagePayloadPollingProcessor;
    /**
     * Shared across all calls and keyed by root AFD id: a poll reads it and may clear it at the
     * start, and writes to it when it ends.
     */
    private final MessageEntriesCache messageEntriesCache;

    public PiMessagePollingService(
        PiMessageGroupPollingProcessor piMessageGroupPollingProcessor,
        ProMessageHandler proMessageHandler,
        PiMessagePayloadPollingProcessor piMessagePayloadPollingProcessor,
        MessageEntriesCache messageEntriesCache
    ) {
        this.piMessageGroupPollingProcessor = piMessageGroupPollingProcessor;
        this.proMessageHandler = proMessageHandler;
        this.piMessagePayloadPollingProcessor = piMessagePayloadPollingProcessor;
        this.messageEntriesCache = messageEntriesCache;
    }

    /**
     * Finds the test run through the context map using the message run's test run id; if that id
     * has no entry, get returns null and the call throws a NullPointerException, which the route's
     * doCatch logs. The message run is passed on, with a null recording request.
     */
    public MessageGroupPollingResult pollTestMessageGroup(
        @Body MessageRun messageRun,
        @Header(value = PiMessagesPollingPipeline.PI_TEST_MESSAGES_POLLING_CONTEXT_HEADER) PiTestMessagesPollingContext piTestMessagesPollingContext
    ) {
        log.trace("Polling {} message for test run {}", messageRun.getExternalMessageId(), messageRun.getTestRunId());
        TestRun testRun = piTestMessagesPollingContext.getTestRunPollingRequests().get(messageRun.getTestRunId()).getTestRun();
        return pollMessageGroup(messageRun.getExternalMessageId(), piTestMessagesPollingContext, testRun.getId(), messageRun, null);
    }

    /**
     * The body is one root message id from the split list. The context map gives the recording
     * request whose root ids include it, and that request's entity id becomes the owner of the
     * entry.
     */
    public MessageGroupPollingResult pollMessageGroupForRecordingRequest(
        @Body String rootMessageId,
        @Header(value = PiMessagesPollingPipeline.PI_RECORDING_REQUEST_POLLING_CONTEXT_HEADER) PiRecordingRequestPollingContext piRecordingRequestPollingContext
    ) {
        log.trace("Polling {} message for recording request", rootMessageId);

        RecordingRequestPollingRequest recordingRequestPollingRequest = piRecordingRequestPollingContext.getRootMessageIdToRecordingRequestPollingRequest().get(rootMessageId);

        MessageGroupPollingResult messageGroupPollingResult =
            pollMessageGroup(rootMessageId, piRecordingRequestPollingContext, recordingRequestPollingRequest.getEntityId(), null, recordingRequestPollingRequest.getRecordingRequest());
        // A group already processed earlier is returned without being handled again, so a root id
        // is not recorded twice while its cache entry stands; every other status, including FAILED
        // and SKIPPED, goes on to handling.
        if (!MessageEntryPollingRequestStatus.PROCESSED_EARLIER.equals(messageGroupPollingResult.getMessageEntryPollingRequest().getStatus())) {
            PolledMessage polledMessage = new PolledMessage(
                piRecordingRequestPollingContext.getIntegrationObjectPollingRequest(),
                Collections.singletonList(messageGroupPollingResult.getMessageEntryPollingRequest())
            );
            // Handling runs first without persistence, then the handled messages are persisted.
            // The payload processor's result callback is given to the persistence step.
            polledMessage.tryToHandleMessagesInContextOfSpecifiedRecordingRequestWithoutPersistence(
                recordingRequestPollingRequest.getRecordingRequest(),
                proMessageHandler::handleMessage
            );

            polledMessage.persistHandledMessages(
                proMessageHandler::persistRecordedMessage,
                piMessagePayloadPollingProcessor::processHandleMessageResult
            );
        }

        return messageGroupPollingResult;
    }

    /**
     * Shared by both callers, exactly one of which passes a non-null messageRun or
     * recordingRequest. Only the success path returns a result that carries the root AFD; every
     * other path returns just the entry and its status.
     */
    private MessageGroupPollingResult pollMessageGroup(
        String rootAfdId,
        PiMessagesPollingContext piMessagesPollingContext,
        String ownerEntityId,
        MessageRun messageRun,
        RecordingRequest recordingRequest
    ) {
        IntegrationObjectPollingRequest integrationObjectPollingRequest = piMessagesPollingContext.getIntegrationObjectPollingRequest();
        IntegrationObject integrationObject = integrationObjectPollingRequest.getIntegrationObject();
        ProIntegrationObjectData proIntegrationObjectData = integrationObject.getConcreteObjectData(ProIntegrationObjectData.class);
        log.debug(
            "Integration object: {}, ownerEntityId {}, AFD: {}, messageRun: {}, recordingRequest: {}",
            proIntegrationObjectData.getCompressedHeader(),
            ownerEntityId,
            rootAfdId,
            messageRun,
            recordingRequest
        );
        // The new entry is keyed by the root AFD id and owned by the test run or recording entity.
        // It starts IN_PROGRESS, and each branch below replaces that status.
        MessageEntryPollingRequest messageEntryPollingRequest = MessageEntryPollingRequest.create(
            rootAfdId,
            integrationObject.getId(),
            false,
            ownerEntityId,
            MessageEntryPollingRequestStatus.IN_PROGRESS,
            null
        );

        // a cached entry is ignored when the cache is bypassed or in debug mode
        MessageEntryPollingRequest messageEntryPollingRequestInCache = messageEntriesCache.get(rootAfdId);
        if (
            messageEntryPollingRequestInCache != null &&
                (integrationObjectPollingRequest.isIgnoreMessagesCache() || integrationObjectPollingRequest.isDebugMode())
        ) {
            messageEntriesCache.remove(rootAfdId);
            messageEntryPollingRequestInCache = null;
        }

        // A cached entry blocks polling again unless its status is SOME_PAYLOADS_NOT_LOADED. So a
        // group with missing payloads is retried, while a cached COMPLETED, FAILED or SKIPPED
        // entry makes this call return PROCESSED_EARLIER.
        if (
            messageEntryPollingRequestInCache != null
                && !MessageEntryPollingRequestStatus.SOME_PAYLOADS_NOT_LOADED.equals(messageEntryPollingRequestInCache.getStatus())
        ) {
            String errorMessage = String.format("AFD with id %s was already processed earlier for test runs or recording requests", rootAfdId);
            messageEntryPollingRequest.setStatus(MessageEntryPollingRequestStatus.PROCESSED_EARLIER);
            messageEntryPollingRequest.setAdditionalMessage(errorMessage);
            // This return comes before the try, so the finally block does not run: the cache keeps
            // its earlier entry and the progress is logged here instead.
            integrationObjectPollingRequest.logProgress(messageEntryPollingRequest.getAdditionalMessage());

            return new MessageGroupPollingResult(
                rootAfdId,
                messageEntryPollingRequest
            );
        }

        try {
            PiMessageGroup piMessageGroup = piMessageGroupPollingProcessor.pollMessageGroup(
                rootAfdId,
                messageRun,
                recordingRequest,
                piMessagesPollingContext.getAgent(),
                integrationObjectPollingRequest,
                piMessagesPollingContext.getPollingHttpClient()
            );
            messageEntryPollingRequest.setMessagePollingResults(piMessageGroup.getMessagePollingResults());
            messageEntryPollingRequest.setStartTime(piMessageGroup.getRootAfd().getStartTime());
            messageEntryPollingRequest.setMessageInterface(
                AdapterFrameworkDataUtils.createMessageInterfaceFromAdapterFrameworkIrtData(piMessageGroup.getRootAfd()));

            // If any payload did not load, the entry becomes SOME_PAYLOADS_NOT_LOADED, which the
            // cache check above lets a later poll retry.
            boolean hasNotLoadedMessages =
                MessagePollingResult.checkIfMessagePollingRequestsHaveNotLoadedMessages(messageEntryPollingRequest.getMessagePollingResults());
            messageEntryPollingRequest.setStatus(
                hasNotLoadedMessages
                    ? MessageEntryPollingRequestStatus.SOME_PAYLOADS_NOT_LOADED
                    : MessageEntryPollingRequestStatus.COMPLETED
            );

            return new MessageGroupPollingResult(
                rootAfdId,
                piMessageGroup.getRootAfd(),
                messageEntryPollingRequest
            );
        } catch (AfdNotFoundException ex) {
            String errorMessage = String.format("Couldn't load message group: %s", ex.getMessage());
            log.debug(errorMessage);
            messageEntryPollingRequest.setStatus(MessageEntryPollingRequestStatus.FAILED);
            messageEntryPollingRequest.setAdditionalMessage(errorMessage);

            return new MessageGroupPollingResult(
                rootAfdId,
                messageEntryPollingRequest
            );
        } catch (MessageIsNotDownloadedSuccessfullyException ex) {
            // A message that already exists at the BEFORE_SENDER_MAPPING stage counts as SKIPPED
            // rather than FAILED. Any other pairing of status and stage is logged as an error. In
            // both cases the failing message's polling result is added to the entry's results.
            if (
                ex.getMessagePollingResult().getStatus() == MessagePollingStatus.MESSAGE_ALREADY_EXISTS
                && ex.getMessagePollingResult().getMessageProcessingStage() == MessageProcessingStage.BEFORE_SENDER_MAPPING
            ) {
                messageEntryPollingRequest.setStatus(MessageEntryPollingRequestStatus.SKIPPED);
                messageEntryPollingRequest.setAdditionalMessage("Inbound message was already loaded in the past");
            } else {
                log.error(ex.getMessage());
                messageEntryPollingRequest.setStatus(MessageEntryPollingRequestStatus.FAILED);
                messageEntryPollingRequest.setAdditionalMessage(ex.getMessage());
            }
            messageEntryPollingRequest.getMessagePollingResults().add(ex.getMessagePollingResult());
            return new MessageGroupPollingResult(
                rootAfdId,
                messageEntryPollingRequest
            );
        } catch (Exception ex) {
            log.error("Error occurred during polling of message group: ", ex);
            messageEntryPollingRequest.setStatus(MessageEntryPollingRequestStatus.FAILED);
            messageEntryPollingRequest.setAdditionalMessage(String.format("Error occurred during polling of message group: %s", ExceptionUtils.getMessage(ex)));

            return new MessageGroupPollingResult(
                rootAfdId,
                messageEntryPollingRequest
            );
        } finally {
            // Runs after every return inside the try, including those in the catch blocks. Only
            // entries with a non-blank additional message are reported, each prefixed with its
            // message entry id.
            if (StringUtils.isNotBlank(messageEntryPollingRequest.getAdditionalMessage())) {
                integrationObjectPollingRequest.logProgress(String.format("%s: %s", messageEntryPollingRequest.getMessageEntryId(), messageEntryPollingRequest.getAdditionalMessage()));
            }
            // Saving here puts every attempt that reached the try into the cache, whatever its
            // status, and the check at the start of later calls then reads it.
            messageEntriesCache.save(messageEntryPollingRequest);
        }
    }
}
