/*
 * Sends one stored inbound message to an SAP PI/PO test system as a test message, over HTTP to the
 * XI SOAP adapter servlet of the sender channel chosen for the test run. sendMessage filters the
 * message's dynamic configuration, builds the servlet URL, then picks one of two routes by the
 * test run's retrieving way. One route posts the decompressed payload with its properties as SOAP
 * header records. The other packs everything into a compressed, serialized TestRunningRequest for
 * an agent component and then queues a rollback of receiver channels. Both routes mark the message
 * run as sent before posting and record an error status on a non-200 reply or on any exception.
 */
package com.garravan.irt.testing.testmessagesending.application;

import com.garravan.commons.ZipUtils;
import com.garravan.diff.core.enumeration.FileType;
import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.integration.directory.dto.CommunicationChannelID;
import com.garravan.integration.directory.dto.MessageHeaderID;
import com.garravan.irt.common.dto.criteria.MessageSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestRunResultSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.DynamicProperty;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.TestRunResult;
import com.garravan.irt.common.model.enumeration.MessageProcessingStage;
import com.garravan.irt.common.model.enumeration.ProMessagesDownloadingWay;
import com.garravan.irt.common.model.enumeration.ProcessingType;
import com.garravan.irt.common.model.util.CompoundPropertyParser;
import com.garravan.irt.common.model.util.WebApplicationIdSupplier;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.MessageDao;
import com.garravan.irt.dao.daowrapper.MessageRunDao;
import com.garravan.irt.dao.daowrapper.TestRunResultDao;
import com.garravan.irt.pro.dto.prodcomponent.TestRunningRequest;
import com.garravan.irt.pro.integration.recording.StoredMessageClient;
import com.garravan.irt.pro.integration.recording.ws.GetUploadedMessageOut;
import com.garravan.irt.pro.integration.recording.ws.StoredMessage;
import com.garravan.irt.pro.integration.util.IntegrationConstants;
import com.garravan.irt.testing.AggregationTestingCorrelationIdEnricher;
import com.garravan.irt.util.ProBaseClientUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import lombok.extern.slf4j.Slf4j;

import org.apache.camel.ProducerTemplate;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.SerializationUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.apache.commons.text.StringEscapeUtils;
import org.apache.hc.client5.http.classic.HttpClient;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.entity.mime.ByteArrayBody;
import org.apache.hc.client5.http.entity.mime.FormBodyPart;
import org.apache.hc.client5.http.entity.mime.FormBodyPartBuilder;
import org.apache.hc.client5.http.entity.mime.MultipartEntityBuilder;
import org.apache.hc.client5.http.ssl.TlsSocketStrategy;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Spring service that implements TestMessageSender; blobStoreEntryDao and messageRunDao come from
 * AbstractTestMessageSender, and the other collaborators are the final fields below.
 */
@Slf4j
@Service
public class ProTestMessageSender extends AbstractTestMessageSender implements TestMessageSender {

    private final ProducerTemplate producerTemplate;
    /**
     * Factory for the HTTP client of every post; a new client is created per send, always with
     * tlsSocketStrategy.
     */
    private final HttpClientsFactory httpClientsFactoryForOnPremiseIntegration;
    private final TlsSocketStrategy tlsSocketStrategy;
    private final AggregationTestingCorrelationIdEnricher aggregationTestingCorrelationIdEnricher;
    /**
     * Prefix stripped from a test run result's order number before it is injected into the payload
     * as the aggregation correlation id; the property defaults to an empty string when not
     * configured.
     */
    private final String aggregationTestingDynamicCorrelationIdPrefixForIrtDb;
    private final WebApplicationIdSupplier webApplicationIdSupplier;
    private final MessageDao messageDao;
    private final TestRunResultDao testRunResultDao;
    private final StoredMessageClient storedMessageClient;

    /**
     * Constructor injection only; the HTTP factory is the bean qualified for on-premise
     * integration, and the two DAOs go to the superclass.
     */
    public ProTestMessageSender(
        BlobStoreEntryDao blobStoreEntryDao,
        MessageRunDao messageRunDao,
        ProducerTemplate producerTemplate,
        @Qualifier("httpClientsFactoryForOnPremiseIntegration") HttpClientsFactory httpClientsFactoryForOnPremiseIntegration,
        @Value("${irt.testing.aggregation-testing.dynamic-correlation-id-prefix-for-irt-db:}") String aggregationTestingDynamicCorrelationIdPrefixForIrtDb,
        TlsSocketStrategy tlsSocketStrategy,
        AggregationTestingCorrelationIdEnricher aggregationTestingCorrelationIdEnricher,
        WebApplicationIdSupplier webApplicationIdSupplier,
        MessageDao messageDao,
        TestRunResultDao testRunResultDao,
        StoredMessageClient storedMessageClient
    ) {
        super(blobStoreEntryDao, messageRunDao);
        this.producerTemplate = producerTemplate;
        this.httpClientsFactoryForOnPremiseIntegration = httpClientsFactoryForOnPremiseIntegration;
        this.tlsSocketStrategy = tlsSocketStrategy;
        this.aggregationTestingCorrelationIdEnricher = aggregationTestingCorrelationIdEnricher;
        this.aggregationTestingDynamicCorrelationIdPrefixForIrtDb = aggregationTestingDynamicCorrelationIdPrefixForIrtDb;
        this.webApplicationIdSupplier = webApplicationIdSupplier;
        this.messageDao = messageDao;
        this.testRunResultDao = testRunResultDao;
        this.storedMessageClient = storedMessageClient;
    }

    /**
     * Entry point for one message: reads payload and properties, routes by
     * ProMessagesRetrievingWay, and turns any exception into an error status on the message run
     * instead of throwing to the caller.
     */
    @Override
    public void sendMessage(Message inboundMessage, TestRun testRun, Agent agentToConnect, RequestContext requestContext, boolean batchMode) {
        log.debug(
            "#sendMessage: inboundMessage={}, testRun={}, agent={}, requestContext={}",
            inboundMessage, testRun, agentToConnect, requestContext
        );
        // Host, port, protocol and base URL of the test system come from the request context, not
        // from the agent, which only supplies the Basic auth credentials.
        ConnectionProperties testSystemProperties = requestContext.getConnectionProperties();

        // Declared outside the try so the catch block can put the generated message id into the
        // monitoring link; a failure before the id is assigned leaves it null there.
        String xiMessageId = null;
        String testRunId = testRun.getId();
        String inboundMessageId = inboundMessage.getId();

        TestRun.AdditionalData testRunAdditionalData = testRun.getDeserializedAdditionalData();
        Message.AdditionalData inboundMessageAdditionalData = inboundMessage.getDeserializedAdditionalData();
        try {
            // The payload is loaded within the test run's organization, and batchMode is passed
            // through to the DAO.
            BlobStoreEntry inboundMessagePayload = blobStoreEntryDao.getByIdAndOrganizationId(inboundMessage.getPayloadId(), testRun.getOrganizationId(), batchMode);

            List<DynamicProperty> originDynamicConfiguration = prepareDynamicProperties(testRunAdditionalData, inboundMessageAdditionalData);

            CommunicationChannelID xiChannelId = testRunAdditionalData.getTargetXiSenderChannel();
            // The test message id is derived from the test run id and inbound message id, with the
            // confidential-data flag passed in; the same id goes into the SOAP header and the
            // error link.
            String externalMessageId = TestRunResult.generateTestMessageIdFromTestRunIdAndInboundMessageId(testRunId, inboundMessage.getId(), testRun.isHasConfidentialData());
            xiMessageId = externalMessageId;

            String url = String.format(
                "%s://%s:%s/XISOAPAdapter/MessageServlet?channel=%s:%s:%s",
                testSystemProperties.getProtocol().toLowerCase(),
                testSystemProperties.getHost(),
                testSystemProperties.getPort(),
                StringUtils.isBlank(xiChannelId.getPartyID()) ? "" : xiChannelId.getPartyID(),
                xiChannelId.getComponentID(),
                xiChannelId.getChannelID()
            );

            // PI_MESSAGE_LOG and SAP_LOG_MODULE share one route; a value not listed here sends
            // nothing and records no status.
            switch (testRunAdditionalData.getProMessagesRetrievingWay()) {
                case AGENT_COMPONENT:
                    sendProMessageViaAgentComponent(inboundMessage, testRun, inboundMessagePayload, externalMessageId, url, originDynamicConfiguration, agentToConnect, testSystemProperties, batchMode);
                    break;
                case PI_MESSAGE_LOG:
                case SAP_LOG_MODULE:
                    sendProMessageViaSapLogModuleOrPiMessageLog(inboundMessage, testRun, inboundMessagePayload, externalMessageId, url, originDynamicConfiguration, agentToConnect, batchMode);
                    break;
            }
        } catch (Exception ex) {
            // The error text embeds a link to the message monitor of the test system for the
            // generated message id, followed by the test run id and the exception message.
            String errorMessage = String.format(
                "Error occurred while sending message %s for test run %s: %s",
                String.format(
                    "%s/webdynpro/resources/sap.com/tc~lm~itsam~ui~mainframe~wd/FloorPlanApp?applicationID=com.sap.itsam.mon.xi.msg&msgid=%s",
                    testSystemProperties.getURL(), xiMessageId
                ),
                testRunId,
                ex.getMessage()
            );
            log.error(errorMessage, ex);
            // The message run is marked as sent with error, with false as the batch flag whatever
            // batchMode was.
            messageRunDao.setSentWithErrorStatusAndSaveErrorMessageByTestRunIdAndInboundMessageId(testRunId, inboundMessageId, errorMessage, false);
        }
    }

    /**
     * Returns the inbound message's dynamic configuration minus ignored entries; each entry is
     * matched as namespace + "/" + name, ignoring case.
     */
    private List<DynamicProperty> prepareDynamicProperties(TestRun.AdditionalData testRunAdditionalData, Message.AdditionalData inboundMessageAdditionalData) {
        // Parsed into a list that the iterator below shrinks in place, and that list is returned.
        List<DynamicProperty> originDynamicConfiguration = CompoundPropertyParser.parseDynamicConfigurationFully(inboundMessageAdditionalData.getSerializedDynamicConfiguration());
        String serializedMessagePropertiesIgnoreExpressions = testRunAdditionalData.getUsedTestConfiguration().getMessagePropertiesIgnoreExpressions();
        // Example: "ns/a;;ns/b" splits into [ns/a, ns/b], since StringUtils.split drops empty
        // tokens; a blank setting gives an empty list, which matches nothing.
        final List<String> customDcIgnoreList = StringUtils.isNotBlank(serializedMessagePropertiesIgnoreExpressions)
            ? Arrays.asList(StringUtils.split(serializedMessagePropertiesIgnoreExpressions, ";"))
            : new ArrayList<>();

        // An explicit ListIterator is used so entries can be removed while looping without a
        // ConcurrentModificationException.
        ListIterator<DynamicProperty> originDcIterator = originDynamicConfiguration.listIterator();
        originDcLoop:
        while (originDcIterator.hasNext()) {
            DynamicProperty originDynamicProperty = originDcIterator.next();
            String originDcProperty = originDynamicProperty.getNamespace() + "/" + originDynamicProperty.getName();
            // Default prefixes and names are skipped unless the test configuration explicitly
            // keeps adapter-specific properties; the custom list below applies in both cases.
            if (!testRunAdditionalData.getUsedTestConfiguration().isDontSkipAdapterSpecificPropertiesByDefaultDuringMessageSending()) {
                for (String ignoredPropertyPrefix : IntegrationConstants.ProTestingConstants.DEFAULT_IGNORED_PROPERTY_PREFIXES) {
                    if (StringUtils.startsWithIgnoreCase(originDcProperty, ignoredPropertyPrefix)) {
                        originDcIterator.remove();
                        // Jumps to the next entry right after removal; going on to the later
                        // checks could call remove twice on the same element, which ListIterator
                        // forbids.
                        continue originDcLoop;
                    }
                }
                // Exact-name defaults, compared ignoring case after the prefix check.
                if (StringUtils.equalsAnyIgnoreCase(originDcProperty, IntegrationConstants.ProTestingConstants.DEFAULT_IGNORED_PROPERTIES)) {
                    originDcIterator.remove();
                    continue;
                }
            }
            // Array form of the custom list, needed by the varargs equalsAnyIgnoreCase; an empty
            // list yields an empty array and no removal.
            String[] customDcIgnoreListArr = new String[customDcIgnoreList.size()];
            if (StringUtils.equalsAnyIgnoreCase(originDcProperty, customDcIgnoreList.toArray(customDcIgnoreListArr))) {
                originDcIterator.remove();
            }
        }
        return originDynamicConfiguration;
    }

    /**
     * Log-based route: sends the real payload with its dynamic properties written as sap:Record
     * entries in the SOAP header, after optional aggregation correlation id injection.
     */
    private void sendProMessageViaSapLogModuleOrPiMessageLog(
        Message inboundMessage,
        TestRun testRun,
        BlobStoreEntry inboundMessagePayload,
        String externalMessageId,
        String url,
        List<DynamicProperty> originDynamicConfiguration,
        Agent agentToConnect,
        boolean batchMode
    ) throws IOException {
        TestRun.AdditionalData testRunAdditionalData = testRun.getDeserializedAdditionalData();
        MessageHeaderID testObjectHeader = testRunAdditionalData.getTargetTestObjectHeader();
        ProcessingType testCaseProcessingType = testRunAdditionalData.getTestCaseProcessingType();
        // UNDEFINED on the test run falls back to the processing type recorded on the inbound
        // message; this resolved value only drives the quality of service.
        if (ProcessingType.UNDEFINED.equals(testCaseProcessingType)) {
            testCaseProcessingType = inboundMessage.getProcessingType();
        }
        String testRunId = testRun.getId();
        String inboundMessageId = inboundMessage.getId();
        Message.AdditionalData inboundMessageAdditionalData = inboundMessage.getDeserializedAdditionalData();
        // Called before the correlation id injection and before getPayload() goes into the request
        // body, so both work on the payload after decompress().
        inboundMessagePayload.decompress();

        // Aggregation tests need the correlation id written into the payload, which this route
        // rejects for WEB_PAGE_SCRAPING and performs for every other downloading way.
        if (inboundMessage.isTestWithAggregator()) {
            if (ProMessagesDownloadingWay.WEB_PAGE_SCRAPING.equals(testRunAdditionalData.getProMessagesDownloadingWay())) {
                throw new ApplicationException(String.format("Inbound message %s should be tested with aggregator which is not possible to do " + "with 'WEB_PAGE_SCRAPING' downloading way", inboundMessage.getEntityTitle()));
            } else {
                findAndReplaceValueInPayloadUsingInboundMessageCorrelationIdRegex(testRun, inboundMessage, testRunId, inboundMessagePayload);
            }
        }

        // Configured additional properties are written first and remembered, so an equal entry
        // from the origin configuration is not written a second time.
        StringBuilder dynamicPropertiesBuilder = new StringBuilder();
        Set<DynamicProperty> addedDynamicProperties = new HashSet<>();
        testRunAdditionalData.getUsedTestConfiguration().getAdditionalMessagePropertiesToSendWithTestMessage()
            .forEach(dynamicProperty -> {
                // Values are XML 1.0 escaped because they are placed as element text inside the
                // SOAP header.
                dynamicPropertiesBuilder.append(String.format("<sap:Record namespace=\"%s\" name=\"%s\">%s</sap:Record>\n",
                    dynamicProperty.getNamespace(), dynamicProperty.getName(), StringEscapeUtils.escapeXml10(dynamicProperty.getValue())));
                addedDynamicProperties.add(dynamicProperty);
            });
        originDynamicConfiguration.stream()
            .filter(dynamicProperty -> !addedDynamicProperties.contains(dynamicProperty))
            .forEach(dynamicProperty -> dynamicPropertiesBuilder.append(String.format("<sap:Record namespace=\"%s\" name=\"%s\">%s</sap:Record>\n",
                dynamicProperty.getNamespace(), dynamicProperty.getName(), StringEscapeUtils.escapeXml10(dynamicProperty.getValue()))));

        // An explicit content type on the inbound message wins; otherwise it follows the message
        // type, e.g. an XML payload with encoding UTF-8 gives text/xml;charset=UTF-8, a binary one
        // application/octet-stream, and anything else text/plain with the payload encoding.
        String contentType = inboundMessageAdditionalData.getContentType();
        if (StringUtils.isBlank(contentType)) {
            if (inboundMessage.getMessageType().equals(FileType.XML)) {
                contentType = "text/xml;charset=" + inboundMessagePayload.getEncoding();
            } else if (inboundMessage.getMessageType().equals(FileType.BINARY)) {
                contentType = "application/octet-stream";
            } else {
                contentType = "text/plain;charset=" + inboundMessagePayload.getEncoding();
            }
        }


        // The current time in milliseconds serves as the reliable messaging QueueId, and the
        // InboundMessageId and TestRunId records are placed ahead of the other properties.
        HttpEntity sendXiMessageRequestEntity = createProRegressionHttpTestRequest(
            testObjectHeader,
            testCaseProcessingType,
            externalMessageId,
            inboundMessageId,
            String.valueOf(System.currentTimeMillis()),
            testRunAdditionalData.getUsedTestConfiguration().isStopMessageWhenProcessingIsFinished(),
            testRunAdditionalData.getUsedTestConfiguration().isTestWithMockData(),
            String.format("<sap:Record namespace=\"http://garravan.com/irt/\" name=\"InboundMessageId\">%s</sap:Record>" +
                "<sap:Record namespace=\"http://garravan.com/irt/\" name=\"TestRunId\">%s</sap:Record>\n%s", inboundMessageId, testRunId,
                dynamicPropertiesBuilder.toString()),
            inboundMessagePayload.getPayload(),
            contentType
        );
        // Sent status and send date are stored before the post, so a later failure overwrites this
        // status rather than the other way round.
        messageRunDao.setSentStatusAndClearErrorMessageByTestRunIdAndInboundMessageId(testRunId, inboundMessageId, new Date(), batchMode);

        HttpClient httpClient = httpClientsFactoryForOnPremiseIntegration.createHttpClient(tlsSocketStrategy);
        HttpPost sendXiMessageRequest = new HttpPost(url);
        sendXiMessageRequest.setEntity(sendXiMessageRequestEntity);
        sendXiMessageRequest.setHeader(ProBaseClientUtils.createBasicAuthHeader(agentToConnect));


        // The response handler returns null because only the status matters; an I/O failure throws
        // out of this method to the catch in sendMessage.
        httpClient.execute(
            sendXiMessageRequest,
            response -> {
                // Any code other than 200 stores the response body, read as UTF-8, as the error
                // message with the sent-with-error status.
                if (response.getCode() != 200) {
                    String errorMessage = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
                    messageRunDao.setSentWithErrorStatusAndSaveErrorMessageByTestRunIdAndInboundMessageId(testRunId, inboundMessageId, errorMessage, batchMode);
                }
                return null;
            }
        );
    }

    /**
     * Builds a two-part multipart body: an XI 3.0 SOAP envelope named metadata, then the payload
     * named body, linked by the manifest href cid:inboundMessageId.
     */
    private HttpEntity createProRegressionHttpTestRequest(
        MessageHeaderID testObjectHeader,
        ProcessingType testCaseProcessingType,
        String messageId,
        String inboundMessageId,
        String queueId,
        boolean stopMessage,
        boolean useExpectedThirdStageMessage,
        String dynamicConfiguration,
        byte[] content,
        String inboundMessageContentType
    ) {
        ProcessingType processingType;
        // Bridge scenarios are sent with the quality of service of their asynchronous side:
        // SYNC_ASYNC_BRIDGE as BEST_EFFORT, ASYNC_SYNC_BRIDGE_EO as EXACTLY_ONCE,
        // ASYNC_SYNC_BRIDGE_EOIO as EXACTLY_ONCE_IN_ORDER; other types pass through.
        switch (testCaseProcessingType) {
            case SYNC_ASYNC_BRIDGE:
                processingType = ProcessingType.BEST_EFFORT;
                break;
            case ASYNC_SYNC_BRIDGE_EO:
                processingType = ProcessingType.EXACTLY_ONCE;
                break;
            case ASYNC_SYNC_BRIDGE_EOIO:
                processingType = ProcessingType.EXACTLY_ONCE_IN_ORDER;
                break;
            default:
                processingType = testCaseProcessingType;
                break;
        }

        // TimeSent is formatted in GMT to whole seconds with a literal Z suffix.
        FastDateFormat sdf = FastDateFormat.getInstance("yyyy-MM-dd'T'HH:mm:ss'Z'", TimeZone.getTimeZone("GMT"));
        log.debug("createProRegressionTestRequest with messageId = {}", messageId);
        // Processing mode is always asynchronous and a Mode=TEST record is always present; the
        // Receiver element is left out only when both receiver party and component are blank.
        // Example: party "*" and component R give an empty Party and Service R.
        String filledTemplate = String.format(
            "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Header><sap:Main xmlns:sap='http://sap.com/xi/XI/Message/30' " +
                "versionMajor='3' " +
                "versionMinor='1' soapenv:mustUnderstand='1'><sap:MessageClass>ApplicationMessage</sap:MessageClass><sap:ProcessingMode>asynchronous" +
                "</sap:ProcessingMode><sap:MessageId>%s</sap:MessageId><sap:TimeSent>%s</sap:TimeSent><sap:Sender><sap:Party agency='http://sap" +
                ".com/xi/XI' scheme='XIParty'>%s</sap:Party><sap:Service>%s</sap:Service></sap:Sender>%s<sap:Interface namespace='%s'>%s</sap" +
                ":Interface></sap:Main><sap:ReliableMessaging xmlns:sap='http://sap.com/xi/XI/Message/30' soapenv:mustUnderstand='1'><sap:QualityOfService>%s</sap:QualityOfService><sap:QueueId>%s</sap:QueueId></sap:ReliableMessaging><sap:DynamicConfiguration xmlns:SOAP=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:sap=\"http://sap.com/xi/XI/Message/30\"><sap:Record namespace=\"http://garravan.com/irt/\" name=\"Mode\">TEST</sap:Record><sap" +
                ":Record namespace=\"http://garravan.com/irt/\" name=\"StopMessage\">%s</sap:Record><sap:Record namespace=\"http://garravan.com/irt/\" name=" +
                "\"UseExpectedThirdStageMessage\">%s</sap:Record>%s</sap:DynamicConfiguration></soapenv:Header><soapenv:Body><sap:Manifest " +
                "xmlns:sap=\"http://sap.com/xi/XI/Message/30\" xmlns:xlink=\"http://www.w3.org/1999/xlink\"><sap:Payload " +
                "xlink:type=\"simple\" xlink:href=\"cid:%s\"><sap:Name>MainDocument</sap:Name><sap:Description/><sap:Type>Application" +
                "</sap:Type></sap:Payload></sap:Manifest></soapenv:Body></soapenv:Envelope>",
            messageId,
            sdf.format(new Date()),
            StringUtils.isBlank(testObjectHeader.getSenderPartyID()) ? "" : testObjectHeader.getSenderPartyID(),
            testObjectHeader.getSenderComponentID(),
            // for reciever party and comp - use '' to indicate no party or component
            (StringUtils.isBlank(testObjectHeader.getReceiverPartyID()) && StringUtils.isBlank(testObjectHeader.getReceiverComponentID())) ? ""
                : String.format(
                "<sap:Receiver><sap:Party agency='' scheme=''>%s</sap:Party><sap:Service>%s</sap:Service></sap:Receiver>",
                !StringUtils.isBlank(testObjectHeader.getReceiverPartyID()) && !"*".equals(testObjectHeader.getReceiverPartyID())
                    ? testObjectHeader.getReceiverPartyID() : "",
                !StringUtils.isBlank(testObjectHeader.getReceiverComponentID()) && !"*".equals(testObjectHeader.getReceiverComponentID())
                    ? testObjectHeader.getReceiverComponentID() : ""
            ),
            testObjectHeader.getInterfaceNamespace(),
            testObjectHeader.getInterfaceName(),
            processingType.getTitle(),
            queueId,
            stopMessage,
            useExpectedThirdStageMessage,
            dynamicConfiguration,
            inboundMessageId
        );

        MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();

        // The envelope is UTF-8 encoded and typed text/xml, independent of the payload's own
        // encoding.
        ByteArrayBody soapEnvelopBody = new ByteArrayBody(filledTemplate.getBytes(StandardCharsets.UTF_8), ContentType.TEXT_XML, "metadata");
        FormBodyPart soapEnvelopBodyPart = FormBodyPartBuilder.create("metadataBodyPart", soapEnvelopBody).build();
        multipartEntityBuilder.addPart(soapEnvelopBodyPart);

        // ContentType.parse takes the full header value, so the charset part of strings such as
        // text/xml;charset=UTF-8 is kept on the part.
        ByteArrayBody payloadBody = new ByteArrayBody(content, ContentType.parse(inboundMessageContentType), "body");
        // The Content-ID field is set to the inbound message id so it matches the cid reference in
        // the envelope's manifest; both parts use the same form name.
        FormBodyPart payloadBodyPart = FormBodyPartBuilder.create("metadataBodyPart", payloadBody).addField("Content-ID", inboundMessageId).build();
        multipartEntityBuilder.addPart(payloadBodyPart);

        return multipartEntityBuilder.build();
    }

    /**
     * Agent-component route: sends a compressed, serialized TestRunningRequest as the payload,
     * then always queues a receiver channel rollback for this run and message.
     */
    private void sendProMessageViaAgentComponent(Message inboundMessage, TestRun testRun, BlobStoreEntry inboundMessagePayload, String externalMessageId, String url, List<DynamicProperty> originDynamicConfiguration, Agent agentToConnect, ConnectionProperties testSystemProperties, boolean batchMode) throws IOException {
        TestRun.AdditionalData testRunAdditionalData = testRun.getDeserializedAdditionalData();
        MessageHeaderID testObjectHeader = testRunAdditionalData.getTargetTestObjectHeader();
        ProcessingType testCaseProcessingType = testRunAdditionalData.getTestCaseProcessingType();
        if (ProcessingType.UNDEFINED.equals(testCaseProcessingType)) {
            testCaseProcessingType = inboundMessage.getProcessingType();
        }
        String testRunId = testRun.getId();
        String inboundMessageId = inboundMessage.getId();

        // Aggregation correlation id injection is not done on this route, so such messages fail
        // here and end up as an error status in sendMessage.
        if (inboundMessage.isTestWithAggregator()) {
            throw new ApplicationException(String.format(
                "Inbound message %s should be tested with aggregator which is not possible to do with 'AGENT_COMPONENT'",
                inboundMessage.getEntityTitle()
            ));
        }

        byte[] messagePayload;
        // The payload is compressed only when it is not stored compressed, so the request always
        // carries compressed bytes.
        if (!inboundMessagePayload.isCompressed()) {
            messagePayload = ZipUtils.compress(inboundMessagePayload.getPayload());
        } else {
            messagePayload = inboundMessagePayload.getPayload();
        }
        TestRunningRequest testRunningRequest = createProTestRunningRequest(
            inboundMessage,
            testRun,
            inboundMessagePayload,
            messagePayload,
            externalMessageId,
            originDynamicConfiguration,
            testSystemProperties
        );

        // The dynamic configuration header argument is empty because properties travel inside the
        // request's map. The whole request object is serialized and compressed again as the body,
        // typed with the inbound message's content type.
        HttpEntity sendXiMessageRequestEntity = createProRegressionHttpTestRequest(
            testObjectHeader,
            testCaseProcessingType,
            testRunningRequest.getMessageId(),
            testRunningRequest.getInboundMessageId(),
            String.valueOf(System.currentTimeMillis()),
            testRunAdditionalData.getUsedTestConfiguration().isStopMessageWhenProcessingIsFinished(),
            testRunAdditionalData.getUsedTestConfiguration().isTestWithMockData(),
            "",
            ZipUtils.compress(SerializationUtils.serialize(testRunningRequest)),
            testRunningRequest.getContentType()
        );
        // Status goes to sent before the post, as on the other route.
        messageRunDao.setSentStatusAndClearErrorMessageByTestRunIdAndInboundMessageId(testRunId, inboundMessageId, new Date(), batchMode);
        // The finally block queues the rollback even when the post throws; the exception then
        // still reaches sendMessage.
        try {
            HttpClient httpClient = httpClientsFactoryForOnPremiseIntegration.createHttpClient(tlsSocketStrategy);
            HttpPost sendXiMessageRequest = new HttpPost(url);
            sendXiMessageRequest.setEntity(sendXiMessageRequestEntity);
            sendXiMessageRequest.setHeader(ProBaseClientUtils.createBasicAuthHeader(agentToConnect));

            httpClient.execute(
                sendXiMessageRequest,
                response -> {
                    if (response.getCode() != 200) {
                        String errorMessage = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
                        // A non-200 reply whose text reports that propagation was stopped by the
                        // test configuration is not stored as an error, so the run stays sent.
                        if (!errorMessage.contains("Message propagation was stopped by Integration object test configuration")) {
                            messageRunDao.setSentWithErrorStatusAndSaveErrorMessageByTestRunIdAndInboundMessageId(testRunId, inboundMessageId, errorMessage, batchMode);
                        }
                    }
                    return null;
                }
            );
        } finally {
            Map<String, Object> headers = new HashMap<>();
            headers.put("agentId", testRun.getTestSystemAgentId());
            headers.put("testIntegrationObjectId", testRun.getTestObjectId());
            headers.put("testRunId", testRun.getId());
            headers.put("inboundMessageId", inboundMessageId);
            headers.put("organizationId", testRun.getOrganizationId());
            // Asynchronous hand-off on a Camel SEDA endpoint with a null body; the receiver needs
            // agent, test object, run, inbound message and organization ids as headers.
            producerTemplate.sendBodyAndHeaders("seda:testing/rollbackBeReceiverChannelsIfNecessary", null, headers);
        }
    }

    /**
     * Fills the request the agent component needs: web application id, run and message ids,
     * compressed payload, content type, dynamic properties and possibly a third-stage payload.
     */
    private TestRunningRequest createProTestRunningRequest(Message inboundMessage, TestRun testRun, BlobStoreEntry inboundMessagePayload, byte[] messagePayload, String externalMessageId, List<DynamicProperty> originDynamicConfiguration, ConnectionProperties testSystemProperties) {
        TestRun.AdditionalData testRunAdditionalData = testRun.getDeserializedAdditionalData();
        Message.AdditionalData inboundMessageAdditionalData = inboundMessage.getDeserializedAdditionalData();

        String testRunId = testRun.getId();
        String inboundMessageId = inboundMessage.getId();

        TestRunningRequest testRunningRequest = new TestRunningRequest();
        testRunningRequest.setWebAppId(webApplicationIdSupplier.getWebApplicationId(testRun.getOrganizationId(), false));
        testRunningRequest.setTestRunId(testRunId);
        testRunningRequest.setInboundMessageId(inboundMessageId);

        testRunningRequest.setMessageId(externalMessageId);
        // Stores the raw test run processing type name, without the UNDEFINED fallback used for
        // the envelope's quality of service.
        testRunningRequest.setTestCaseProcessingType(testRunAdditionalData.getTestCaseProcessingType().name());
        testRunningRequest.setMessagePayload(messagePayload);

        // Same content type fallback as the log-based route, stored on the request instead of a
        // local variable.
        if (StringUtils.isBlank(inboundMessageAdditionalData.getContentType())) {
            if (inboundMessage.getMessageType().equals(FileType.XML)) {
                testRunningRequest.setContentType("text/xml;charset=" + inboundMessagePayload.getEncoding());
            } else if (inboundMessage.getMessageType().equals(FileType.BINARY)) {
                testRunningRequest.setContentType("application/octet-stream");
            } else {
                testRunningRequest.setContentType("text/plain;charset=" + inboundMessagePayload.getEncoding());
            }
        } else {
            testRunningRequest.setContentType(inboundMessageAdditionalData.getContentType());
        }
        Map<String, String> dynamicConfigurationMapForAgentComponent = new HashMap<>();
        Set<DynamicProperty> addedDynamicProperties = new HashSet<>();
        testRunAdditionalData.getUsedTestConfiguration().getAdditionalMessagePropertiesToSendWithTestMessage()
            .forEach(dynamicProperty -> {
                // Keys join name and namespace with "#endKN#", e.g. name A and namespace urn:x
                // give A#endKN#urn:x; a later put with the same key replaces the earlier value.
                dynamicConfigurationMapForAgentComponent.put(
                    dynamicProperty.getName() + "#endKN#" + dynamicProperty.getNamespace(),
                    dynamicProperty.getValue()
                );
                addedDynamicProperties.add(dynamicProperty);
            });
        originDynamicConfiguration.stream()
            .filter(dynamicProperty -> !addedDynamicProperties.contains(dynamicProperty))
            .forEach(dynamicProperty -> {
                dynamicConfigurationMapForAgentComponent.put(
                    dynamicProperty.getName() + "#endKN#" + dynamicProperty.getNamespace(),
                    dynamicProperty.getValue()
                );
            });
        testRunningRequest.setDynamicConfiguration(dynamicConfigurationMapForAgentComponent);

        // Must run after the other fields are set; it may add the third-stage payload and its
        // checksum.
        fillThirdStageMessagePayload(testRunningRequest, inboundMessage, testRun, testSystemProperties);
        return testRunningRequest;
    }

    /**
     * Writes the aggregation correlation id into the inbound payload, taken from the single test
     * run result of the message's group in this run.
     */
    private void findAndReplaceValueInPayloadUsingInboundMessageCorrelationIdRegex(TestRun testRun, Message inboundMessage, String testRunId, BlobStoreEntry inboundMessagePayload) {
        TestRunResultSearchCriteria testRunResultSearchCriteria = new TestRunResultSearchCriteria(testRun.getOrganizationId());
        testRunResultSearchCriteria.setGroupId(inboundMessage.getGroupId());
        testRunResultSearchCriteria.setTestRunIds(Collections.singletonList(testRunId));

        // Searches within the run's organization by group id and this one test run id.
        List<TestRunResult> testRunResults = testRunResultDao.searchByCriteria(testRunResultSearchCriteria, false);
        // No result and more than one result both abort, since the order number must come from
        // exactly one result.
        if (CollectionUtils.size(testRunResults) == 0) {
            throw new ApplicationException(String.format(
                "Cannot find test run results for groupId %s and testRunId %s",
                inboundMessage.getGroupId(),
                testRunId
            ));
        }
        if (CollectionUtils.size(testRunResults) > 1) {
            throw new ApplicationException(String.format(
                "%d test run results found for groupId %s and testRunId %s but only one is needed",
                CollectionUtils.size(testRunResults),
                inboundMessage.getGroupId(),
                testRunId
            ));
        }

        TestRunResult testRunResult = testRunResults.get(0);

        // Aggregation settings and a non-blank inbound correlation id regex are both required;
        // either missing aborts the send with a message naming the test object.
        IntegrationObject.TestConfiguration.AggregationSettings aggregationSettings = testRun.getDeserializedAdditionalData().getUsedTestConfiguration().getAggregationSettings();
        if (aggregationSettings == null) {
            throw new ApplicationException(String.format(
                "Inbound message %s can't be sent because aggregation settings are not configured on the test object %s (%s), testRunId %s",
                inboundMessage.getId(),
                testRun.getTestObjectTitle(),
                testRun.getAgentSystemId(),
                testRunId
            ));
        }
        if (StringUtils.isBlank(aggregationSettings.getInboundMessageCorrelationIdRegex())) {
            throw new ApplicationException(String.format(
                "Inbound message %s can't be sent because aggregation settings are not configured properly on the test object %s (%s), testRunId %s: " +
                    "Inbound message correlation id regex is not defined",
                inboundMessage.getId(),
                testRun.getTestObjectTitle(),
                testRun.getAgentSystemId(),
                testRunId
            ));
        }
        // Example: with prefix P- and order number P-17 the id injected is 17; the payload entry
        // is changed in place before being sent.
        aggregationTestingCorrelationIdEnricher.injectAggregationCorrelationIdToTheInboundMessagePayload(inboundMessage, inboundMessagePayload, aggregationSettings, testRunResult.getOrderNumber().replace(aggregationTestingDynamicCorrelationIdPrefixForIrtDb, ""));
    }

    /**
     * For best-effort runs with mock data, attaches the recorded synchronous response unless the
     * agent already holds a copy with the same checksum.
     */
    private void fillThirdStageMessagePayload(TestRunningRequest testRunningRequest, Message inboundMessage, TestRun testRun, ConnectionProperties testSystemProperties) {
        // Checks the raw test run processing type, so UNDEFINED never takes this branch even when
        // the inbound message is best effort.
        if (testRun.getDeserializedAdditionalData().getTestCaseProcessingType().equals(ProcessingType.BEST_EFFORT)
            && testRun.getDeserializedAdditionalData().getUsedTestConfiguration().isTestWithMockData()) {
            MessageSearchCriteria messageSearchCriteria = new MessageSearchCriteria(testRun.getOrganizationId());
            messageSearchCriteria.setGroupIds(Collections.singletonList(inboundMessage.getGroupId()));
            messageSearchCriteria.setStage(MessageProcessingStage.SYNC_SERVICE_RESPONSE);
            // Looks up the response-stage message of the inbound message's group; none found only
            // logs a warning and the request goes without it.
            List<Message> outboundMessages = messageDao.searchByCriteria(messageSearchCriteria, false);
            if (CollectionUtils.isEmpty(outboundMessages)) {
                log.warn("Outbound message with 3rd  stage and group id {} was not found.", inboundMessage.getGroupId());
            } else {
                // Only the first match is used when several messages share the group.
                Message outboundMessage = outboundMessages.get(0);
                BlobStoreEntry outboundMessagePayload = blobStoreEntryDao.getById(outboundMessage.getPayloadId(), false);
                BlobStoreEntry.AdditionalData additionalData = outboundMessagePayload.getDeserializedAdditionalData();
                // Asks the test system for the message already uploaded under the inbound message
                // id, using this organization's web application id.
                GetUploadedMessageOut getUploadedMessageOut = storedMessageClient.getUploadedMessage(testSystemProperties, webApplicationIdSupplier.getWebApplicationId(testRun.getOrganizationId(), false), inboundMessage.getId(), true, false);
                StoredMessage outboundStoredMessage = getUploadedMessageOut.getStoredMessage();
                // Payload and its hash are attached when nothing is stored or its checksum differs
                // from the stored hash; a matching checksum leaves both fields unset.
                if (outboundStoredMessage == null || !outboundStoredMessage.getChecksum().equals(additionalData.getPayloadHash())) {
                    testRunningRequest.setChecksum(additionalData.getPayloadHash());
                    testRunningRequest.setThirdStageMessagePayload(outboundMessagePayload.getPayload());
                }
            }
        }
    }
}
