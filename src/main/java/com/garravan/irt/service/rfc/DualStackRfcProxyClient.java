/*
 * Runs RFC operations against a dual-stack system by POSTing to an RFC proxy integration flow on
 * the CPI agent. Each public operation optionally wraps its parameters in a request DTO and names
 * the operation. It passes both to executeRequest, which sends JSON with routing headers and a
 * fresh correlation id. A 4xx answer triggers one deployment of the proxy flow and a single retry.
 * Any other HTTP status error is turned into an ApplicationException. Its message comes from the
 * message processing log found by the correlation id, if one can be read. Response bodies are
 * parsed as JSON or, for XI messages, taken as UTF-8 bytes.
 */
package com.garravan.irt.service.rfc;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.commons.xi.XiMessage;
import com.garravan.integration.common.client.HttpMessageSender;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.client.MessageProcessingLogClient;
import com.garravan.integration.cpi.entity.message_processing.MessageProcessingLog;
import com.garravan.integration.directory.dto.MessageHeaderID;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.service.RapidRuntimePackageManagerService;
import com.garravan.irt.service.rfc.dto.DualStackRfcContext;
import com.garravan.irt.service.rfc.dto.GetMessagesFromDualStackByReferenceMessageIdRequest;
import com.garravan.irt.service.rfc.dto.GetMessagesFromDualStackRequest;
import com.garravan.irt.service.rfc.dto.GetMessagesFromDualStackResponse;
import com.garravan.irt.service.rfc.dto.GetXiMessageRequest;
import com.garravan.irt.service.rfc.dto.TestDualStackPollingRequest;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.HttpStatusCodeException;

@Slf4j
@Service
@AllArgsConstructor
class DualStackRfcProxyClient implements DualStackRfcClient {

    private static final String RFC_IFLOW_ENDPOINT = "/http/RfcExecutor";

    private final RequestContextCreationService requestContextCreationService;
    private final RapidRuntimePackageManagerService rapidRuntimePackageManagerService;
    private final HttpMessageSender httpMessageSender;
    private final MessageProcessingLogClient messageProcessingLogClient;
    private final ObjectMapper jsonMapper;

    @Override
    public void testDualStackPing(DualStackRfcContext dualStackRfcContext) {
        // Ping sends no body; the null request entity makes executeRequest build a header-only
        // entity.
        executeRequest(dualStackRfcContext, null, "testDualStackPing");
    }

    @Override
    public void testDualStackPolling(DualStackRfcContext dualStackRfcContext) {
        // The timezone comes from the PI agent, while the request itself is still sent to the CPI
        // agent.
        TestDualStackPollingRequest request = new TestDualStackPollingRequest(dualStackRfcContext.getPiAgent().getDeserializedAdditionalData().getTimezone());
        executeRequest(dualStackRfcContext, request, "testDualStackPolling");
    }

    @Override
    public GetMessagesFromDualStackResponse requestMessagesFromDualStack(
        DualStackRfcContext dualStackRfcContext,
        MessageHeaderID receiverDeterminationHeader,
        String fromDate,
        String toDate,
        int maxMessageCountInResult
    ) {
        GetMessagesFromDualStackRequest getMessagesFromDualStackRequest = new GetMessagesFromDualStackRequest(
            receiverDeterminationHeader, fromDate, toDate, maxMessageCountInResult
        );

        ResponseEntity<String> responseEntity = executeRequest(dualStackRfcContext, getMessagesFromDualStackRequest, "requestMessagesFromDualStack");
        try {
            // The raw response body is parsed here; on failure the exception message carries that
            // body to show what came back.
            return jsonMapper.readValue(responseEntity.getBody(), GetMessagesFromDualStackResponse.class);
        } catch (JsonProcessingException e) {
            throw new ApplicationException(String.format("Can't parse JSON: %s", responseEntity.getBody()), e);
        }
    }

    @Override
    public GetMessagesFromDualStackResponse requestMessagesFromDualStackByReferenceMessageId(
        DualStackRfcContext dualStackRfcContext,
        String referenceMessageId
    ) {
        GetMessagesFromDualStackByReferenceMessageIdRequest request = new GetMessagesFromDualStackByReferenceMessageIdRequest(referenceMessageId);
        ResponseEntity<String> responseEntity = executeRequest(dualStackRfcContext, request, "requestMessagesFromDualStackByReferenceMessageId");
        try {
            return jsonMapper.readValue(responseEntity.getBody(), GetMessagesFromDualStackResponse.class);
        } catch (JsonProcessingException e) {
            throw new ApplicationException(String.format("Can't parse JSON: %s", responseEntity.getBody()), e);
        }
    }

    @Override
    public XiMessage getXiMessage(
        DualStackRfcContext dualStackRfcContext,
        String msgGuid,
        String pid,
        int version
    ) {
        GetXiMessageRequest request = new GetXiMessageRequest(
            msgGuid, pid, version
        );
        ResponseEntity<String> responseEntity = executeRequest(dualStackRfcContext, request, "getXiMessage");

        // The body string is re-encoded as UTF-8 bytes to build the XiMessage.
        return new XiMessage(responseEntity.getBody().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Appends RFC_IFLOW_ENDPOINT to the base URL from Agent.buildUrl, so a base B becomes
     * B/http/RfcExecutor. The host is the agent's message processing host, not a general host
     * field.
     */
    private String getUrl(Agent agent) {
        String iflmapUrl = Agent.buildUrl(
            agent.getProtocol(),
            agent.getDeserializedAdditionalData().getMessageProcessingHost(),
            agent.getPort()
        );
        return String.format("%s%s", iflmapUrl, RFC_IFLOW_ENDPOINT);
    }

    /**
     * Entry point for all operations; a call always starts as the first attempt, which allows
     * exactly one deploy-and-retry.
     */
    private ResponseEntity<String> executeRequest(DualStackRfcContext dualStackRfcContext, Object requestEntity, String operationName) {
        return executeRequest(dualStackRfcContext, requestEntity, operationName, true);
    }

    private ResponseEntity<String> executeRequest(DualStackRfcContext dualStackRfcContext, Object requestEntity, String operationName, boolean firstAttempt) {
        Agent cpiAgent = dualStackRfcContext.getCpiAgent();
        String url = getUrl(dualStackRfcContext.getCpiAgent());

        // A new correlation id is generated for every attempt, so a retry's log entry is looked up
        // under its own id, not the first attempt's.
        String correlationId = UUID.randomUUID().toString();
        HttpHeaders headers = new HttpHeaders();
        // destinationName and operationName headers tell the proxy flow which destination to use
        // and which operation to run.
        headers.set("destinationName", dualStackRfcContext.getDestinationName());
        headers.set("operationName", operationName);
        headers.set("SAP_MplCorrelationId", correlationId);

        HttpEntity<byte[]> request;
        if (requestEntity != null) {
            try {
                request = new HttpEntity<>(jsonMapper.writeValueAsBytes(requestEntity), headers);
            } catch (JsonProcessingException ex) {
                throw new ApplicationException(String.format("Can't serialize JSON for %s", requestEntity), ex);
            }
        } else {
            request = new HttpEntity<>(headers);
        }
        // The request context is created for each attempt, so after a redeploy the retry uses a
        // freshly built context.
        RequestContext requestContext = requestContextCreationService.createRequestContext(cpiAgent);

        try {
            return httpMessageSender.sendMessage(requestContext, url, HttpMethod.POST, request);
        } catch (HttpStatusCodeException ex) {
            // Only HttpStatusCodeException is handled here; other client exceptions, such as
            // connection failures, propagate unchanged.
            if (ex.getStatusCode().is4xxClientError()) {
                // the RFC proxy iFlow may be missing: deploy it and retry once
                if (firstAttempt) {
                    rapidRuntimePackageManagerService.deployRfcProxyIFlow(cpiAgent);
                    return executeRequest(dualStackRfcContext, requestEntity, operationName, false);
                } else {
                    throw ex;
                }
            } else {
                // For non-4xx status errors the flow's own error text is preferred. If none is
                // found, the HTTP exception's message is used instead.
                String errorInformation = tryToFindErrorInformation(dualStackRfcContext, correlationId);
                if (errorInformation != null) {
                    throw new ApplicationException(errorInformation);
                } else {
                    throw new ApplicationException(ExceptionUtils.getMessage(ex));
                }
            }
        }
    }

    /**
     * Returns the error information recorded for the first log entry matching the correlation id,
     * or null when there is no entry or any step fails. Because of this, it never throws and the
     * caller can fall back to the HTTP message.
     */
    private String tryToFindErrorInformation(
        DualStackRfcContext dualStackRfcContext,
        String correlationId
    ) {
        try {
            try {
                // Waits two seconds before querying, giving the log a chance to be written for the
                // failed call.
                Thread.sleep(2000);
            } catch (InterruptedException interruptedException) {
                // An interrupt only logs and the lookup continues without the full wait.
                log.error("InterruptedException: ", interruptedException);
            }
            RequestContext requestContext = requestContextCreationService.createRequestContext(dualStackRfcContext.getCpiAgent());
            List<MessageProcessingLog> messageProcessingLogs =
                messageProcessingLogClient.getMessageProcessingLogsByCorrelationId(requestContext, correlationId);
            if (CollectionUtils.isNotEmpty(messageProcessingLogs)) {
                // When several logs match, only the first one in the returned list is used.
                String messageProcessingLogId = messageProcessingLogs.get(0).getMessageGuid();
                return messageProcessingLogClient.getErrorInformationValue(requestContext, messageProcessingLogId);
            } else {
                return null;
            }
        } catch (Exception ex) {
            log.warn("Can't find error information for message with correlationId {}: ", correlationId, ex);
            return null;
        }
    }
}
