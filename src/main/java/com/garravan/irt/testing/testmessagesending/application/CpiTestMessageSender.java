/*
 * Sends one recorded inbound message of a test case to an integration flow on the tenant and
 * records the outcome on its message run. The flow's test scenario is checked and updated first
 * for mock or normal data. Then the first supported sender with a URL is picked from the test
 * running data for that data source. The payload is decompressed, a request context is built for
 * the flow's runtime location, and the adapter for the sender's component type sends the message.
 * Any failure inside the sending steps is caught and saved on the message run as an error instead
 * of being thrown.
 */
package com.garravan.irt.testing.testmessagesending.application;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.integration.cpi.client.MessageSenderFactory;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.CpiIntegrationObjectData;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.RunStepProperty;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.cpiobjectmodel.SenderMetadata;
import com.garravan.irt.common.model.testcaserunning.SourceOfDataForTestCaseRunning;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.MessageRunDao;
import com.garravan.irt.service.CpiTestScenarioManagementService;
import com.garravan.irt.service.IntegrationObjectService;
import com.garravan.irt.service.edgeintegrationcell.EdgeIntegrationCellService;
import com.garravan.irt.testing.IflmapUrlResolver;
import com.garravan.irt.testing.testmessagesending.application.dto.MessageSendingContext;
import com.garravan.irt.testing.testmessagesending.infrastructure.adapters.MessageAdapterFactory;
import com.garravan.irt.testing.testmessagesending.infrastructure.adapters.cpi.MessageSendingResult;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpHeaders;
import org.springframework.stereotype.Service;

/**
 * Sends the inbound message of a test run of an integration flow to the tenant: the flow's test
 * scenario is checked first (the flow itself when its senders can be called directly, else its
 * test copy), then the message goes to the first sender the adapters can call, with the correlation
 * id "IRT|testRunId|inboundMessageId" ("IRT_conf|..." for confidential data) by which the results
 * are found in the tenant's message processing logs.
 */
@Slf4j
@Service
public class CpiTestMessageSender extends AbstractTestMessageSender implements TestMessageSender {

    /**
     * Sender types an adapter is expected for; the flow's own sender order decides which matching
     * sender is used.
     */
    private static final List<String> SUPPORTED_SENDER_TYPES = List.of("HTTPS", "SOAP", "IDOC", "ProcessDirect", "JMS");

    /**
     * Paths handed to the adapters in the sending context; configurable, with defaults set in the
     * constructor.
     */
    private final String httpToDirectChannelUrl;
    private final String httpToJmsChannelUrl;
    private final IntegrationObjectService integrationObjectService;
    private final CpiTestScenarioManagementService cpiTestScenarioManagementService;
    private final EdgeIntegrationCellService edgeIntegrationCellService;
    private final RequestContextCreationService requestContextCreationService;
    /**
     * HTTP client factory chosen by qualifier; each send builds its own MessageSenderFactory from
     * it.
     */
    private final HttpClientsFactory httpClientsFactoryForCloudIntegration;
    private final MessageAdapterFactory messageAdapterFactory;

    public CpiTestMessageSender(BlobStoreEntryDao blobStoreEntryDao,
                                MessageRunDao messageRunDao,
                                @Value("${irt.http-to-direct-channel.url:/IRT/HTTPtoProcessDirect}") String httpToDirectChannelUrl,
                                @Value("${irt.http-to-jms-channel-url:/IRT/HTTPtoJMS}") String httpToJmsChannelUrl,
                                IntegrationObjectService integrationObjectService,
                                CpiTestScenarioManagementService cpiTestScenarioManagementService,
                                EdgeIntegrationCellService edgeIntegrationCellService,
                                RequestContextCreationService requestContextCreationService,
                                @Qualifier("httpClientsFactoryForCloudIntegration") HttpClientsFactory httpClientsFactoryForCloudIntegration,
                                MessageAdapterFactory messageAdapterFactory) {
        super(blobStoreEntryDao, messageRunDao);
        this.httpToDirectChannelUrl = httpToDirectChannelUrl;
        this.httpToJmsChannelUrl = httpToJmsChannelUrl;
        this.integrationObjectService = integrationObjectService;
        this.cpiTestScenarioManagementService = cpiTestScenarioManagementService;
        this.edgeIntegrationCellService = edgeIntegrationCellService;
        this.requestContextCreationService = requestContextCreationService;
        this.httpClientsFactoryForCloudIntegration = httpClientsFactoryForCloudIntegration;
        this.messageAdapterFactory = messageAdapterFactory;
    }

    @Override
    public void sendMessage(Message inboundMessage, TestRun testRun, Agent agentToConnect, RequestContext requestContext, boolean batchMode) {
        log.debug("#sendMessage: inboundMessage={}, testRun={}, agent={}", inboundMessage, testRun, agentToConnect);
        String testRunId = testRun.getId();
        String inboundMessageId = inboundMessage.getId();
        try {
            IntegrationObject testObject = integrationObjectService.getIntegrationObjectWithRelatedObjects(testRun.getTestObjectId(), testRun.getOrganizationId(), batchMode);
            CpiIntegrationObjectData sourceIFlowData = testObject.getCpiIntegrationObjectData();
            // The test configuration used for the run decides between mock and normal data; with
            // no configuration, normal data is used.
            IntegrationObject.TestConfiguration testConfiguration = testRun.getDeserializedAdditionalData().getUsedTestConfiguration();
            SourceOfDataForTestCaseRunning sourceOfData = testConfiguration != null && testConfiguration.isTestWithMockData()
                ? SourceOfDataForTestCaseRunning.RUN_WITH_MOCK_DATA : SourceOfDataForTestCaseRunning.RUN_WITH_NORMAL_DATA;
            // This call comes before the map below is read, because it checks and updates the test
            // running data kept there per data source.
            cpiTestScenarioManagementService.checkAndUpdateIfNeedsTestIntegrationFlow(agentToConnect, sourceIFlowData, sourceOfData, testConfiguration);
            // The entry may be null, and selectSenderMetadata turns that into an error.
            CpiIntegrationObjectData.TestRunningData testRunningData = sourceIFlowData.getTestRunningDataMap().get(sourceOfData);
            SenderMetadata senderMetadata = selectSenderMetadata(testRunningData, sourceIFlowData.getTitle());

            // The payload is read within the run's organization; a missing one ends up in the
            // error path below.
            BlobStoreEntry inboundMessagePayload = blobStoreEntryDao.getByIdAndOrganizationId(inboundMessage.getPayloadId(), testRun.getOrganizationId(), batchMode);
            if (inboundMessagePayload == null) {
                throw new ApplicationException(String.format("Cannot find payload %s of inbound message %s", inboundMessage.getPayloadId(), inboundMessageId));
            }
            // The payload is decompressed before it is placed into the sending context.
            inboundMessagePayload.decompress();
            // The recorded headers and properties feed both the Content-Type fallback and the
            // adapters.
            Map<String, String> runStepPropertyValues = runStepPropertyValues(inboundMessage);

            // The runtime location is fetched from the remote side by the test flow's technical
            // name; it selects the agent's cell settings and the iflmap URL.
            String runtimeLocationId = edgeIntegrationCellService.retrieveRuntimeLocationIdFromRemote(testRunningData.getTestIFlowTechnicalName(), requestContext);
            Agent.EdgeIntegrationCellSettings edgeIntegrationCellSettings = agentToConnect.getEdgeIntegrationCellSettingsByRuntimeLocationId(runtimeLocationId);
            // The sender's CSRF flag shapes the request context and is passed again in the sending
            // context.
            RequestContext requestContextForTesting = requestContextCreationService.createRequestContext(
                agentToConnect, edgeIntegrationCellSettings, runtimeLocationId, senderMetadata.isCsrfProtected()
            );

            MessageSendingContext messageSendingContext = MessageSendingContext.builder()
                .messagePayload(inboundMessagePayload.getPayload())
                .testSystemAgent(agentToConnect)
                .requestContext(requestContextForTesting)
                .iflmapUrl(IflmapUrlResolver.resolveIflmapUrl(edgeIntegrationCellSettings, runtimeLocationId, agentToConnect))
                .httpHeaders(prepareHeaders(inboundMessage, testRun, runStepPropertyValues))
                .senderMetadata(senderMetadata)
                .inboundMessagePayload(inboundMessagePayload)
                .csrfProtected(senderMetadata.isCsrfProtected())
                .messageSenderFactory(new MessageSenderFactory(httpClientsFactoryForCloudIntegration, requestContextForTesting))
                .httpToDirectChannelUrl(httpToDirectChannelUrl)
                .httpToJmsChannelUrl(httpToJmsChannelUrl)
                .runStepPropertyValues(runStepPropertyValues)
                .messageType(inboundMessage.getMessageType())
                .build();

            // The run is marked sent, with any earlier error cleared, before the send; if the send
            // throws, the catch below replaces this with the error status.
            messageRunDao.setSentStatusAndClearErrorMessageByTestRunIdAndInboundMessageId(testRunId, inboundMessageId, new Date(), batchMode);
            // The adapter is chosen by the sender's component type, which selectSenderMetadata has
            // already limited to the supported types.
            MessageSendingResult messageSendingResult = messageAdapterFactory.getMessageAdapter(senderMetadata.getComponentType()).sendMessage(messageSendingContext);
            // The returned message processing log id is saved so that results can be matched to
            // this message run.
            messageRunDao.saveExternalMessageIdByTestRunIdAndInboundMessageId(testRunId, inboundMessageId, messageSendingResult.getMessageProcessingLogId(), batchMode);
        } catch (Exception ex) {
            // Failures from any step in the try block end here and are not rethrown; the message
            // run keeps the error text, which includes the message and test run ids.
            String errorMessage = String.format("Error occurred while sending message %s for test run %s: %s", inboundMessageId, testRunId, ex.getMessage());
            log.error(errorMessage, ex);
            messageRunDao.setSentWithErrorStatusAndSaveErrorMessageByTestRunIdAndInboundMessageId(testRunId, inboundMessageId, errorMessage, batchMode);
        }
    }

    private static SenderMetadata selectSenderMetadata(CpiIntegrationObjectData.TestRunningData testRunningData, String iFlowTitle) {
        // Missing test running data for the data source and an empty sender list fail with the
        // same message.
        if (testRunningData == null || CollectionUtils.isEmpty(testRunningData.getSenderMetadataList())) {
            throw new ApplicationException(String.format("Integration flow %s has no sender the test message can be sent to", iFlowTitle));
        }
        // Senders of an unsupported type or with a blank URL are skipped; e.g. senders [SFTP, SOAP
        // with URL, HTTPS with URL] pick SOAP.
        return testRunningData.getSenderMetadataList().stream()
            .filter(senderMetadata -> SUPPORTED_SENDER_TYPES.contains(senderMetadata.getComponentType()) && StringUtils.isNotBlank(senderMetadata.getUrl()))
            .findFirst()
            .orElseThrow(() -> new ApplicationException(String.format(
                "None of the senders of integration flow %s is of the types %s", iFlowTitle, SUPPORTED_SENDER_TYPES
            )));
    }

    /**
     * The content type of the recorded message (its recorded Content-Type header when it has none
     * of its own) and the correlation id of the test message.
     */
    private static HttpHeaders prepareHeaders(Message inboundMessage, TestRun testRun, Map<String, String> runStepPropertyValues) {
        HttpHeaders httpHeaders = new HttpHeaders();
        // The message's own content type wins; when it is blank, the recorded value stored under
        // the exact name Content-Type is used, and when both are blank no header is set.
        String contentType = StringUtils.defaultIfBlank(inboundMessage.getDeserializedAdditionalData().getContentType(),
            runStepPropertyValues.get(HttpHeaders.CONTENT_TYPE));
        if (StringUtils.isNotBlank(contentType)) {
            httpHeaders.set(HttpHeaders.CONTENT_TYPE, contentType);
        }
        // Built from the run's confidential flag, the test run id and the inbound message id; e.g.
        // run t1 and message m1 without confidential data give IRT|t1|m1.
        httpHeaders.set("SAP_MplCorrelationId", String.format(
            "%s|%s|%s", testRun.isHasConfidentialData() ? "IRT_conf" : "IRT", testRun.getId(), inboundMessage.getId()
        ));
        return httpHeaders;
    }

    /**
     * The headers and properties recorded with the inbound message, by name (CamelHttpPath,
     * CamelHttpQuery, CamelHttpMethod shape the call of an HTTPS sender).
     */
    private static Map<String, String> runStepPropertyValues(Message inboundMessage) {
        Map<String, String> values = new HashMap<>();
        List<RunStepProperty> properties = Message.AdditionalData.deserializeTraceMessageProperties(
            inboundMessage.getDeserializedAdditionalData().getSerializedTraceMessageProperties()
        );
        // The deserialized property list may be null, which yields an empty map.
        if (properties != null) {
            // putIfAbsent keeps the first value of a repeated name; e.g. two CamelHttpMethod
            // entries, POST then GET, leave POST.
            properties.forEach(property -> values.putIfAbsent(property.getName(), property.getValue()));
        }
        return values;
    }
}
