/*
 * Sends a test request message to a CPI integration flow and returns the adapter's sending result.
 * It first finds the sender metadata that matches the request's URL and adapter type, then
 * resolves the URL through the IFlow parameter resolver. It then looks up the flow's runtime
 * location, builds headers that carry a correlation id, and resolves the iflmap URL and a request
 * context for that location. Everything is packed into a MessageSendingContext and sent through
 * the adapter chosen by adapter type. The correlation id and runtime location id are written back
 * into the request's additional data, and failures after the metadata step are wrapped in
 * ApplicationException.
 */
package com.garravan.irt.testing.messagesending.application;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.integration.cpi.client.CpiIntegrationFlowClient;
import com.garravan.integration.cpi.client.MessageSenderFactory;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.cpiobjectmodel.SenderMetadata;
import com.garravan.irt.common.model.testingtool.messagesending.SendMessageRequest;
import com.garravan.irt.service.CpiRuntimeArtifactService;
import com.garravan.irt.service.IntegrationObjectService;
import com.garravan.irt.service.edgeintegrationcell.EdgeIntegrationCellService;
import com.garravan.irt.service.iflowconfiguration.IFlowParameterResolverService;
import com.garravan.irt.testing.IflmapUrlResolver;
import com.garravan.irt.testing.testmessagesending.application.dto.MessageSendingContext;
import com.garravan.irt.testing.testmessagesending.infrastructure.RequestContextSelector;
import com.garravan.irt.testing.testmessagesending.infrastructure.adapters.MessageAdapterFactory;
import com.garravan.irt.testing.testmessagesending.infrastructure.adapters.cpi.MessageSendingResult;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpHeaders;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class CpiFlowSendMessageRequestSender implements SendMessageRequestSender {

    /**
     * The endpoint paths default to /IRT/HTTPtoProcessDirect and /IRT/HTTPtoJMS; both go into
     * every MessageSendingContext unchanged.
     */
    private final String httpToDirectChannelUrl;
    private final String httpToJmsChannelUrl;
    private final EdgeIntegrationCellService edgeIntegrationCellService;
    /**
     * The bean is the one qualified as httpClientsFactoryForCloudIntegration, and it is the
     * factory given to each MessageSenderFactory.
     */
    private final HttpClientsFactory httpClientsFactoryForCloudIntegration;
    private final RequestContextCreationService requestContextCreationService;
    private final CpiRuntimeArtifactService cpiRuntimeArtifactService;
    private final CpiIntegrationFlowClient cpiIntegrationFlowClient;
    private final MessageAdapterFactory messageAdapterFactory;
    private final IntegrationObjectService integrationObjectService;
    private final IFlowParameterResolverService iFlowParameterResolverService;

    /**
     * The header name under which the correlation id is sent; it is looked up in the request
     * headers ignoring case.
     */
    private static String SAP_MPL_CORRELATION_ID="sap_mplcorrelationid";

    public CpiFlowSendMessageRequestSender(@Value("${irt.http-to-direct-channel.url:/IRT/HTTPtoProcessDirect}") String httpToDirectChannelUrl,
                                           @Value("${irt.http-to-jms-channel-url:/IRT/HTTPtoJMS}") String httpToJmsChannelUrl,
                                           EdgeIntegrationCellService edgeIntegrationCellService,
                                           RequestContextCreationService requestContextCreationService,
                                           CpiRuntimeArtifactService cpiRuntimeArtifactService,
                                           CpiIntegrationFlowClient cpiIntegrationFlowClient,
                                           @Qualifier("httpClientsFactoryForCloudIntegration") HttpClientsFactory httpClientsFactoryForCloudIntegration,
                                           MessageAdapterFactory messageAdapterFactory,
                                           IntegrationObjectService integrationObjectService,
                                           IFlowParameterResolverService iFlowParameterResolverService) {
        this.httpToJmsChannelUrl = httpToJmsChannelUrl;
        this.httpToDirectChannelUrl = httpToDirectChannelUrl;
        this.edgeIntegrationCellService = edgeIntegrationCellService;
        this.requestContextCreationService = requestContextCreationService;
        this.httpClientsFactoryForCloudIntegration = httpClientsFactoryForCloudIntegration;
        this.cpiRuntimeArtifactService = cpiRuntimeArtifactService;
        this.cpiIntegrationFlowClient = cpiIntegrationFlowClient;
        this.messageAdapterFactory = messageAdapterFactory;
        this.integrationObjectService = integrationObjectService;
        this.iFlowParameterResolverService = iFlowParameterResolverService;
    }

    /**
     *  Sends message via CPI IFlow.
     *
     * @param sendMessageRequest   the sendMessageRequest push request payload and metadata
     * @param agent                the agent that will send the request
     * @param requestContext       the requestContext for client connecting to remote system for retrieving runtimeId
     * @return {@link MessageSendingResult} - the result of messages sending
     */
    @Override
    public MessageSendingResult sendMessage(SendMessageRequest sendMessageRequest, Agent agent, RequestContext requestContext, boolean batchMode) {
        log.debug("#sendMessage: sendMessageRequest={}, agent={}, requestContext={}, batchMode={}", sendMessageRequest, agent, requestContext, batchMode);
        // Runs before the try, so a missing-metadata ApplicationException reaches the caller as
        // is, without the "Couldn't send message" prefix.
        SenderMetadata senderMetadata = prepareSenderMetadata(sendMessageRequest);
        // The matched metadata keeps its own URL only for matching; from here on, it carries the
        // resolved value, which depends on the agent, the organization and batchMode.
        senderMetadata.setUrl(iFlowParameterResolverService.resolveIFlowParameter(
            senderMetadata.getIFlowTechnicalName(),
            sendMessageRequest.getUrl(),
            agent.getId(),
            sendMessageRequest.getOrganizationId(),
            batchMode
        ));

        try {

            // The selector supplies the context for querying the agent's system, as opposed to the
            // test context built further down.
            RequestContextSelector requestContextSelector = new RequestContextSelector(requestContext);

            String targetIFlowName = senderMetadata.getIFlowTechnicalName();

            // The runtime location id is used for the settings lookup, the iflmap URL and the test
            // request context, and it is stored on the request.
            String runtimeLocationId = edgeIntegrationCellService.retrieveRuntimeLocationIdFromRemote(
                    targetIFlowName,
                    requestContextSelector.getRequestContextForAgent()
            );

            // Each header value is cast to String, so a value of any other type throws
            // ClassCastException, which the catch below wraps.
            HttpHeaders httpHeaders = prepareHeaders(sendMessageRequest.getDeserializedAdditionalData().getRequestHeaders());

            // Reuses the caller's sap_mplcorrelationid header, matched case-insensitively.
            // Otherwise it generates "garravan|" plus a random UUID. A non-String value fails the
            // cast and is wrapped below.
            String sapMplcorrelationid = (String) sendMessageRequest.getDeserializedAdditionalData().getRequestHeaders()
                .entrySet().stream().filter(r-> r.getKey()
                    .equalsIgnoreCase(SAP_MPL_CORRELATION_ID))
                .map(Map.Entry::getValue)
                .findFirst()
                .orElse("garravan|"+UUID.randomUUID());

            // The chosen id is added to the outgoing headers and recorded on the request's
            // additional data together with the runtime location id; the caller sees both changes
            // on its request object.
            httpHeaders.add(SAP_MPL_CORRELATION_ID, sapMplcorrelationid);
            sendMessageRequest.getDeserializedAdditionalData().setCorrelationId(sapMplcorrelationid);
            sendMessageRequest.getDeserializedAdditionalData().setRuntimeLocationId(runtimeLocationId);

            // The Edge Integration Cell settings are chosen per runtime location, and together
            // with the agent they decide the iflmap URL.
            Agent.EdgeIntegrationCellSettings edgeIntegrationCellSettings = agent.getEdgeIntegrationCellSettingsByRuntimeLocationId(runtimeLocationId);
            String iflmapUrl = IflmapUrlResolver.resolveIflmapUrl(edgeIntegrationCellSettings, runtimeLocationId, agent);

            // The context for the actual test call takes its CSRF flag from the matched sender
            // metadata.
            RequestContext requestContextForTesting = requestContextCreationService.createRequestContext(
                    agent, edgeIntegrationCellSettings, runtimeLocationId, senderMetadata.isCsrfProtected()
            );

            MessageSenderFactory messageSenderFactory = new MessageSenderFactory(httpClientsFactoryForCloudIntegration, requestContextForTesting);

            // messagePayload holds the decompressed bytes while inboundMessagePayload keeps the
            // original payload object; run-step property values start as an empty map, and HTTP
            // errors are handled by the adapter.
            MessageSendingContext messageSendingContext = MessageSendingContext.builder()
                    .messagePayload(sendMessageRequest.getRequestPayload().getDecompressedPayload())
                    .testSystemAgent(agent)
                    .requestContext(requestContextForTesting)
                    .iflmapUrl(iflmapUrl)
                    .httpHeaders(httpHeaders)
                    .senderMetadata(senderMetadata)
                    .inboundMessagePayload(sendMessageRequest.getRequestPayload())
                    .csrfProtected(senderMetadata.isCsrfProtected())
                    .messageSenderFactory(messageSenderFactory)
                    .httpToDirectChannelUrl(httpToDirectChannelUrl)
                    .runStepPropertyValues(new HashMap<>())
                    .httpToJmsChannelUrl(httpToJmsChannelUrl)
                    .handleHttpError(true)
                    .build();
            // The adapter is picked by the same technical name that prepareSenderMetadata compared
            // against the metadata's component type.
            return messageAdapterFactory.getMessageAdapter(sendMessageRequest.getAdapterType().getTechnicalName())
                    .sendMessage(messageSendingContext);
        } catch (Exception ex) {
            // Every exception from the try, including an ApplicationException thrown inside it, is
            // rewrapped with this prefix and keeps the original as its cause.
            throw new ApplicationException("Couldn't send message to CPI IFlow: " + ex.getMessage(), ex);
        }
    }

    /**
     * Copies every entry, so an empty map gives empty headers; a header name that appears twice
     * ignoring case ends up with both values.
     */
    private HttpHeaders prepareHeaders(Map<String, Object> headers) {
        HttpHeaders httpHeaders = new HttpHeaders();
        for (Map.Entry<String, Object> es : headers.entrySet()) {
            httpHeaders.add(es.getKey(), (String) es.getValue());
        }
        return httpHeaders;
    }

    private SenderMetadata prepareSenderMetadata(SendMessageRequest sendMessageRequest) {
        // The integration object is loaded for the request's organization, and its metadata list
        // is taken under its own technical name.
        IntegrationObject integrationObjectWithRelatedObjects = integrationObjectService.getIntegrationObjectWithRelatedObjects(sendMessageRequest.getIntegrationObjectId(), sendMessageRequest.getOrganizationId(), false);
        String technicalName = integrationObjectWithRelatedObjects.getCpiIntegrationObjectData().getTechnicalName();
        List<SenderMetadata> senderMetadataList = integrationObjectWithRelatedObjects.getCpiIntegrationObjectData()
                .getDeserializedAdditionalData().getIflowTechnicalNameToSenderMetadataList().get(technicalName);

        // Picks the first metadata whose URL and component type equal the request's URL and
        // adapter type name, compared with Objects.equals so null matches null. For example, a
        // request for "/orders" over "HTTPS" matches an entry with url "/orders" and componentType
        // "HTTPS"; if no entry matches, an ApplicationException names the URL, type and IFlow.
        return senderMetadataList.stream()
                .filter(senderMetadata -> Objects.equals(senderMetadata.getUrl(), sendMessageRequest.getUrl())
                        && Objects.equals(senderMetadata.getComponentType(), sendMessageRequest.getAdapterType().getTechnicalName()))
                .findFirst()
                .orElseThrow(() -> new ApplicationException(String.format(
                        "Sender metadata with url %s and component type %s wasn't found for IFlow %s, please update send message request with the correct endpoint.",
                        sendMessageRequest.getUrl(),
                        sendMessageRequest.getAdapterType().getTechnicalName(),
                        sendMessageRequest.getIntegrationObjectName()
                )));
    }
}
