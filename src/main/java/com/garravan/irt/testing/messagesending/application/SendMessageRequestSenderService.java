/*
 * Sends a send-message request to an agent's integration flow and turns the outcome into either a
 * live-run result or an updated stored request. Both public entry points resolve the integration
 * object and its agent, reject production-system agents through the validator, and, when
 * recording, switch the target flow to trace log level. They then delegate to the sender adapter
 * that the factory returns for the integration-flow type. The live-run path maps an incoming DTO
 * to a new request whose body is written to a blob store entry. The stored-request path copies
 * response data into the loaded request and hands it to the management service.
 */
package com.garravan.irt.testing.messagesending.application;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.client.CpiIntegrationFlowClient;
import com.garravan.integration.cpi.entity.runtime_artifacts.IFlowRuntimeData;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.testingtool.messagesending.SendMessageRequest;
import com.garravan.irt.common.model.testingtool.messagesending.dto.SendMessageRequestLiveRunRequest;
import com.garravan.irt.common.model.testingtool.messagesending.utils.Header;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.IntegrationObjectDao;
import com.garravan.irt.service.IntegrationObjectService;
import com.garravan.irt.service.edgeintegrationcell.EdgeIntegrationCellService;
import com.garravan.irt.testing.messagesending.application.dto.SendMessageRequestLiveRunResult;
import com.garravan.irt.testing.messagesending.application.factory.SendMessageRequestAdapterFactory;
import com.garravan.irt.testing.messagesending.application.mapper.SendMessageRequestApplicationMapstructMapper;
import com.garravan.irt.testing.messagesending.application.validator.SendMessageRequestValidator;
import com.garravan.irt.testing.testmessagesending.infrastructure.adapters.cpi.MessageSendingResult;
import com.garravan.irt.testingtool.SendMessageRequestSenderServiceFacade;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpHeaders;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
@Slf4j
public class SendMessageRequestSenderService implements SendMessageRequestSenderServiceFacade {

    private final AgentDao agentDao;
    private final RequestContextCreationService requestContextCreationService;
    private final IntegrationObjectDao integrationObjectDao;
    private final SendMessageRequestAdapterFactory sendMessageRequestAdapterFactory;
    private final SendMessageRequestValidator sendMessageRequestValidator;
    private final SendMessageRequestSearchService sendMessageRequestSearchService;
    private final SendMessageRequestManagementService sendMessageRequestManagementService;
    private final CpiIntegrationFlowClient cpiIntegrationFlowClient;
    private final IntegrationObjectService integrationObjectService;
    private final EdgeIntegrationCellService edgeIntegrationCellService;

    /**
     * Creates a fresh request context for the agent on each call and sends through the adapter
     * obtained for the integration-flow type, with batch mode passed as false.
     */
    public MessageSendingResult sendMessage(SendMessageRequest sendMessageRequest, Agent agent) {
        log.debug("#sendMessage(SendMessageRequest sendMessageRequest): {}", sendMessageRequest);
        boolean batchMode = false;
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);
        SendMessageRequestSender sendMessageRequestSender = sendMessageRequestAdapterFactory.getMessageSenderAdapter(IntegrationObjectType.IFLOW);
        return sendMessageRequestSender.sendMessage(sendMessageRequest, agent, requestContext, false);
    }

    /**
     * The mapping runs before the blob entry is created so that the entry can use the mapped
     * request's id and name; the value returned by the management service becomes the request
     * payload.
     */
    private SendMessageRequest mapToSendMessageRequest(SendMessageRequestLiveRunRequest sendMessageRequestLiveRunRequest, String organizationId) {
        SendMessageRequest sendMessageRequest = SendMessageRequestApplicationMapstructMapper.INSTANCE.transformSendMessageRequestRequest(sendMessageRequestLiveRunRequest);
        sendMessageRequest.setOrganizationId(organizationId);
        sendMessageRequest.setRequestPayload(sendMessageRequestManagementService.createBlobStoreEntry(
            sendMessageRequestLiveRunRequest.getRequestBody(),
            sendMessageRequest.getId(),
            sendMessageRequest.getName(),
            organizationId
        ));
        return sendMessageRequest;
    }

    @Override
    public SendMessageRequestLiveRunResult sendMessage(SendMessageRequestLiveRunRequest sendMessageRequestLiveRunRequest, boolean isForRecording, String organizationId) {
        log.debug("#sendMessage: sendMessageRequestRunRequest={}, isForRecording={}, organizationId={}", sendMessageRequestLiveRunRequest, isForRecording, organizationId);
        // The integration object and agent are loaded first because the production check needs the
        // agent's additional data; both validations run before mapping, so rejected input creates
        // no blob entry.
        IntegrationObject integrationObject = integrationObjectService.getIntegrationObjectWithRelatedObjects(sendMessageRequestLiveRunRequest.getIntegrationObjectId(), organizationId);
        Agent agent = agentDao.getById(integrationObject.getAgentId());
        sendMessageRequestValidator.validateSendMessageRequest(sendMessageRequestLiveRunRequest);
        sendMessageRequestValidator.validateIfAgentIsProductionSystem(agent.getDeserializedAdditionalData().isProductionSystem());
        SendMessageRequest sendMessageRequest = mapToSendMessageRequest(sendMessageRequestLiveRunRequest, organizationId);
        // Trace level is set before sending, so the flow run that this send triggers is already
        // covered.
        if (isForRecording) {
            setTraceLogLevelForIflowsIfRecording(sendMessageRequest, organizationId);
        }
        MessageSendingResult messageSendingResult = sendMessage(sendMessageRequest, agent);
        // The correlation id comes from the mapped request's additional data, not from the sending
        // result.
        return prepareSendMessageRequestLiveRunResult(
            messageSendingResult,
            sendMessageRequest.getDeserializedAdditionalData().getCorrelationId()
        );
    }

    @Override
    public SendMessageRequest sendMessageBySendMessageRequestId(String id, boolean isForRecording, String organizationId) {
        log.debug("#sendMessageBySendMessageRequestId: id={}, isForRecording={},  organizationId={}", id, isForRecording, organizationId);
        SendMessageRequest sendMessageRequest = sendMessageRequestSearchService.getByIdAndOrganizationId(id, organizationId);
        // The integration object is fetched by id alone through the DAO, not through the
        // organization-scoped service call used on the live-run path.
        IntegrationObject integrationObject = integrationObjectDao.selectIntegrationObjectById(sendMessageRequest.getIntegrationObjectId());
        Agent agent = agentDao.getById(integrationObject.getAgentId());
        sendMessageRequestValidator.validateIfAgentIsProductionSystem(agent.getDeserializedAdditionalData().isProductionSystem());
        if (isForRecording) {
            setTraceLogLevelForIflowsIfRecording(sendMessageRequest, organizationId);
        }
        MessageSendingResult messageSendingResult = sendMessage(sendMessageRequest, agent);
        // Response details are written into the request's additional data before the update call,
        // so the management service receives them together with the sending result.
        sendMessageRequest.getDeserializedAdditionalData().setResponseStatus(messageSendingResult.getResponseEntity().getStatusCode().toString());
        sendMessageRequest.getDeserializedAdditionalData().setExecutionUrl(messageSendingResult.getUrl());
        // The execution time is parsed from the first value of the response's date header, not
        // taken from the local clock.
        sendMessageRequest.getDeserializedAdditionalData().setResponseTimeExecution(new Date(messageSendingResult.getResponseEntity().getHeaders().get("date").get(0)));
        sendMessageRequest.getDeserializedAdditionalData().setResponseHeaders(convertHttpHeaders(messageSendingResult.getResponseEntity().getHeaders()));
        sendMessageRequest.getDeserializedAdditionalData().setMessageProcessingLogId(messageSendingResult.getMessageProcessingLogId());
        return sendMessageRequestManagementService.updateSendMessageRequestBasedOnMessageSendingResult(messageSendingResult, sendMessageRequest);
    }

    /**
     * Resolves the flow's runtime location from the edge integration cell service by the flow's
     * technical name, then asks the flow client to set trace log level for that single flow at
     * that location.
     */
    private void setTraceLogLevelForIflowsIfRecording(SendMessageRequest sendMessageRequest, String organizationId) {
        IntegrationObject integrationObject = integrationObjectService.getIntegrationObjectWithRelatedObjects(sendMessageRequest.getIntegrationObjectId(), organizationId);
        Agent agent = agentDao.getById(integrationObject.getAgentId());
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);
        String runtimeLocationId = edgeIntegrationCellService.retrieveRuntimeLocationIdFromRemote(
            integrationObject.getCpiIntegrationObjectData().getTechnicalName(),
            requestContext
        );
        cpiIntegrationFlowClient.setTraceLogLevelForIFlows(
            requestContextCreationService.createRequestContext(agent),
            List.of(new IFlowRuntimeData(integrationObject.getCpiIntegrationObjectData().getTechnicalName(), runtimeLocationId))
        );
    }

    /**
     * Headers are flattened by convertHttpHeaders and wrapped by Header.fromMap, the status code
     * is stored as its string form, and the body is set only when it is non-null, so otherwise the
     * result keeps its default.
     */
    private SendMessageRequestLiveRunResult prepareSendMessageRequestLiveRunResult(MessageSendingResult source, String correlationId) {
        SendMessageRequestLiveRunResult sendMessageRequestLiveRunResult = new SendMessageRequestLiveRunResult();
        sendMessageRequestLiveRunResult.setResponseHeaders(Header.fromMap(convertHttpHeaders(source.getResponseEntity().getHeaders())));
        sendMessageRequestLiveRunResult.setExecutionUrl(source.getUrl());
        sendMessageRequestLiveRunResult.setResponseStatus(source.getResponseEntity().getStatusCode().toString());
        sendMessageRequestLiveRunResult.setCorrelationId(correlationId);
        sendMessageRequestLiveRunResult.setMessageProcessingLogId(source.getMessageProcessingLogId());
        sendMessageRequestLiveRunResult.setResponseTimeExecution(new Date(source.getResponseEntity().getHeaders().get("date").get(0)));
        if (source.getResponseEntity().getBody() != null) {
            sendMessageRequestLiveRunResult.setResponseBody(source.getResponseEntity().getBody());
        }
        return sendMessageRequestLiveRunResult;
    }

    // Single-valued headers are unwrapped, others keep their list
    private Map<String, Object> convertHttpHeaders(HttpHeaders httpHeaders) {
        Map<String, Object> headers = new HashMap<>();
        // Example: a header with values ["a"] maps to "a", one with ["a","b"] keeps the list, and
        // a null or empty list is stored unchanged.
        httpHeaders.forEach((key, value) -> {
            if (value != null && value.size() == 1) {
                headers.put(key, value.get(0));
            } else {
                headers.put(key, value);
            }
        });
        return headers;
    }

}
