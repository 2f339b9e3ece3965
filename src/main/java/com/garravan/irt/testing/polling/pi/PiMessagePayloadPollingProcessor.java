/*
 * Downloads the payload of one logged message version and records the outcome in a
 * MessagePollingResult. It skips messages whose external id is already stored and those without a
 * caption. The download goes either through the adapter message monitor client or, for agents
 * configured for web page scraping, through the polling HTTP client. Loading comes first. Later,
 * persistMessageFromResults sends the downloaded testing results to the message handler, and
 * processHandleMessageResult folds each handling outcome back into the same result. The result and
 * its received message are mutated in place throughout, gaining the payload, content type, status
 * and entity id as they go.
 */
package com.garravan.irt.testing.polling.pi;

import com.garravan.irt.common.dto.wspolling.MessagePollingResult;
import com.garravan.irt.common.dto.wspolling.MessagePollingStatus;
import com.garravan.irt.common.integration.dto.HandleMessageResult;
import com.garravan.irt.common.integration.dto.ReceivedMessage;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.enumeration.ProMessagesDownloadingWay;
import com.garravan.irt.common.model.enumeration.ProcessingType;
import com.garravan.irt.dao.daowrapper.MessageDao;
import com.garravan.irt.pro.adaptermessagemonitor.AdapterMessageMonitorClient;
import com.garravan.irt.pro.integration.ProReceivedMessage;
import com.garravan.irt.pro.integration.client.PollingHttpClient;
import com.garravan.irt.pro.integration.recording.ProMessageHandler;
import com.garravan.irt.pro.integration.util.IntegrationDirectoryUtils;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.springframework.stereotype.Service;

/**
 * Loads the payload of one logged version (caption) of a PI message, through the adapter message
 * monitoring service or, when the agent says so, the message monitor's web pages. A message whose
 * external id is already stored (as a recorded message or a test run result) is not loaded again.
 * Testing results are handed to the message handler here; recorded messages are handled by the
 * caller.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class PiMessagePayloadPollingProcessor {

    private final AdapterMessageMonitorClient adapterMessageMonitorClient;
    /**
     * Used only for the duplicate check on the external id before any download.
     */
    private final MessageDao messageDao;
    private final ProMessageHandler proMessageHandler;

    /**
     * Delegates with multi-message splitting off.
     */
    public MessagePollingResult loadMessagePayload(Agent agent, ProReceivedMessage proReceivedMessage, ProcessingType processingType,
                                                   PollingHttpClient pollingHttpClient) {
        return loadMessagePayload(agent, proReceivedMessage, processingType, pollingHttpClient, false);
    }

    /**
     * The result is DOWNLOADED with the payload in its received message, MESSAGE_ALREADY_EXISTS,
     * PAYLOAD_NOT_FOUND when the caption isn't logged, or CANT_GET_PAYLOAD when the system can't
     * be read. A payload to be split into its messages later (splitMultiMessageEnabled) is loaded
     * whole as well.
     */
    public MessagePollingResult loadMessagePayload(Agent agent, ProReceivedMessage proReceivedMessage, ProcessingType processingType,
                                                   PollingHttpClient pollingHttpClient, boolean splitMultiMessageEnabled) {
        // The result is built before any check, so every return path carries the message's
        // identity fields. The interface name is null when the message has no interface info.
        MessagePollingResult messagePollingResult = MessagePollingResult.builder()
            .externalId(proReceivedMessage.getExternalId())
            .messageEntryId(proReceivedMessage.getMessageId())
            .startTime(proReceivedMessage.getRemoteProcessingDate())
            .messageInterface(proReceivedMessage.getInterfaceInfo() != null ? proReceivedMessage.getInterfaceInfo().getName() : null)
            .messageProcessingStage(proReceivedMessage.getStage())
            .proReceivedMessage(proReceivedMessage)
            .build();
        // The duplicate check runs before any network call. Any stored message or test run result
        // with the same external id makes the result MESSAGE_ALREADY_EXISTS.
        if (CollectionUtils.isNotEmpty(messageDao.selectMessageIdOrTestRunResultIdByExternalId(proReceivedMessage.getExternalId()))) {
            messagePollingResult.setStatus(MessagePollingStatus.MESSAGE_ALREADY_EXISTS);
            messagePollingResult.setAdditionalMessage("Message was already loaded in the past");
            return messagePollingResult;
        }
        // A logged version is selected by caption, so without one there is nothing to fetch and
        // the result is NO_NEED_TO_DOWNLOAD.
        if (proReceivedMessage.getCaption() == null) {
            messagePollingResult.setStatus(MessagePollingStatus.NO_NEED_TO_DOWNLOAD);
            return messagePollingResult;
        }
        try {
            byte[] payload;
            // Only the WEB_PAGE_SCRAPING setting uses the monitor pages. Any other setting,
            // including none, goes through the adapter message monitor with connection properties
            // taken from the agent.
            if (ProMessagesDownloadingWay.WEB_PAGE_SCRAPING.equals(agent.getDeserializedAdditionalData().getProMessagesDownloadingWay())) {
                payload = loadThroughMessageMonitorPages(proReceivedMessage, pollingHttpClient);
            } else {
                payload = adapterMessageMonitorClient.getLoggedMessageBytes(
                    IntegrationDirectoryUtils.extractConnectionPropertiesFromAgent(agent), proReceivedMessage.getMessageKey(), proReceivedMessage.getCaption()
                );
            }
            // Both download routes signal a missing version with null.
            if (payload == null) {
                messagePollingResult.setStatus(MessagePollingStatus.PAYLOAD_NOT_FOUND);
                messagePollingResult.setAdditionalMessage(String.format("Version %s of message %s is not logged", proReceivedMessage.getCaption(), proReceivedMessage.getMessageId()));
            } else {
                // The payload is set on the received message itself, which is the object the
                // message handler later reads.
                proReceivedMessage.setPayload(payload);
                messagePollingResult.setStatus(MessagePollingStatus.DOWNLOADED);
            }
        } catch (Exception ex) {
            log.debug("Couldn't load version {} of message {} ({} scenario): {}", proReceivedMessage.getCaption(), proReceivedMessage.getMessageId(), processingType, ExceptionUtils.getMessage(ex));
            // Failures are classified by the exception's message text. Text containing "No logged
            // version" means the version isn't logged (PAYLOAD_NOT_FOUND). Anything else, such as
            // a connection error, is CANT_GET_PAYLOAD. In both cases the root cause text is kept
            // as the additional message.
            boolean notLogged = ExceptionUtils.getMessage(ex).contains("No logged version");
            messagePollingResult.setStatus(notLogged ? MessagePollingStatus.PAYLOAD_NOT_FOUND : MessagePollingStatus.CANT_GET_PAYLOAD);
            messagePollingResult.setAdditionalMessage(ExceptionUtils.getRootCauseMessage(ex));
        }
        return messagePollingResult;
    }

    /**
     * Hands the loaded testing results to the message handler, which stores them as results of
     * their test run; recorded messages are left to the caller.
     */
    public void persistMessageFromResults(List<MessagePollingResult> messagePollingResults, Agent agent) {
        for (MessagePollingResult messagePollingResult : messagePollingResults) {
            ProReceivedMessage proReceivedMessage = messagePollingResult.getProReceivedMessage();
            // Missing messages, results that weren't downloaded, and types other than
            // TESTING_RESULT (such as recorded messages) are skipped and keep their status.
            if (proReceivedMessage == null || !MessagePollingStatus.DOWNLOADED.equals(messagePollingResult.getStatus())
                || !ReceivedMessage.Type.TESTING_RESULT.equals(proReceivedMessage.getType())) {
                continue;
            }
            // Each message is handled for the agent's organization, and its outcome is folded into
            // the result straight away.
            processHandleMessageResult(messagePollingResult, proMessageHandler.handleMessage(proReceivedMessage, agent.getOrganizationId()));
        }
    }

    /**
     * A handled message is SUCCESSFUL and carries the id of the stored entity. A message the
     * handler refused is CANT_GET_PAYLOAD with the reason. The payload and the handled entity are
     * dropped from the result, which is kept in the polling caches.
     */
    public void processHandleMessageResult(MessagePollingResult messagePollingResult, HandleMessageResult handleMessageResult) {
        ProReceivedMessage proReceivedMessage = messagePollingResult.getProReceivedMessage();
        if (handleMessageResult.isSuccessful()) {
            messagePollingResult.setStatus(MessagePollingStatus.SUCCESSFUL);
            // The inserted entity id and the unexpected-result flag are read from the received
            // message, not from the handle result.
            messagePollingResult.setIrtInsertedEntityId(proReceivedMessage.getIrtInsertedEntityId());
            messagePollingResult.setUnexpectedTestRunResult(proReceivedMessage.isUnexpectedTestRunResult());
        } else {
            messagePollingResult.setStatus(MessagePollingStatus.CANT_GET_PAYLOAD);
            messagePollingResult.setAdditionalMessage(handleMessageResult.getErrorMessage());
        }
        // The payload and handle result are cleared only after the status and ids have been read
        // from them.
        proReceivedMessage.setPayload(null);
        messagePollingResult.setHandleMessageResult(null);
    }

    /**
     * Returns null when the caption isn't among the logged versions or the page gives no payload,
     * which the caller reports as PAYLOAD_NOT_FOUND.
     */
    private static byte[] loadThroughMessageMonitorPages(ProReceivedMessage proReceivedMessage, PollingHttpClient pollingHttpClient) throws Exception {
        // Captions are checked against the adapter framework data page only when the client
        // reports that page is needed for this message key. Otherwise the payload is requested
        // directly.
        if (pollingHttpClient.needLoadAdapterFrameworkDataPage(proReceivedMessage.getMessageKey())) {
            Map<String, Integer> captions = pollingHttpClient.getLoggedMessageCaptionsForAdapterFrameworkData(proReceivedMessage.getMessageKey());
            if (captions == null || !captions.containsKey(proReceivedMessage.getCaption())) {
                return null;
            }
        }
        Pair<String, String> payloadAndContentType = pollingHttpClient.getPayloadAndContentType(proReceivedMessage.getCaption());
        if (payloadAndContentType == null) {
            return null;
        }
        // The content type reported by the page is kept on the received message.
        proReceivedMessage.setContentType(payloadAndContentType.getRight());
        // The payload text is encoded as UTF-8 bytes whatever content type was reported.
        return payloadAndContentType.getLeft().getBytes(StandardCharsets.UTF_8);
    }
}
