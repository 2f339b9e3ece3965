/*
 * Sends requests to the adapter message monitoring service of a PI/PO system. Every operation
 * builds its request object, fills it from the arguments and goes through call. call hands the
 * request, the connection properties and the service path to the extractor and returns a response
 * of the expected type. Lists of ids or keys are appended to the request's own lists, so a null
 * argument leaves that filter empty. getMessageList pages by time: callers pass each returned date
 * as the next upper bound until it returns null.
 */
package com.garravan.irt.pro.adaptermessagemonitor;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.irt.pro.adaptermessagemonitor.ws.AdapterFrameworkData;
import com.garravan.irt.pro.adaptermessagemonitor.ws.AdminActionResult;
import com.garravan.irt.pro.adaptermessagemonitor.ws.adaptermessagemonitoringvi.CancelMessages;
import com.garravan.irt.pro.adaptermessagemonitor.ws.adaptermessagemonitoringvi.CancelMessagesResponse;
import com.garravan.irt.pro.adaptermessagemonitor.ws.adaptermessagemonitoringvi.FailEoioMessage;
import com.garravan.irt.pro.adaptermessagemonitor.ws.adaptermessagemonitoringvi.FailEoioMessageResponse;
import com.garravan.irt.pro.adaptermessagemonitor.ws.adaptermessagemonitoringvi.GetLoggedMessageBytes;
import com.garravan.irt.pro.adaptermessagemonitor.ws.adaptermessagemonitoringvi.GetLoggedMessageBytesResponse;
import com.garravan.irt.pro.adaptermessagemonitor.ws.adaptermessagemonitoringvi.GetMessageList;
import com.garravan.irt.pro.adaptermessagemonitor.ws.adaptermessagemonitoringvi.GetMessageListResponse;
import com.garravan.irt.pro.adaptermessagemonitor.ws.adaptermessagemonitoringvi.GetMessagesByIDs;
import com.garravan.irt.pro.adaptermessagemonitor.ws.adaptermessagemonitoringvi.GetMessagesByIDsResponse;
import com.garravan.irt.pro.adaptermessagemonitor.ws.adaptermessagemonitoringvi.GetMessagesWithSuccessors;
import com.garravan.irt.pro.adaptermessagemonitor.ws.adaptermessagemonitoringvi.GetMessagesWithSuccessorsResponse;
import com.garravan.irt.pro.adaptermessagemonitor.ws.adaptermessagemonitoringvi.ResendMessages;
import com.garravan.irt.pro.adaptermessagemonitor.ws.adaptermessagemonitoringvi.ResendMessagesResponse;
import com.garravan.irt.pro.adaptermessagemonitor.ws.defaultnamespace.AdminActionResultMap;
import com.garravan.irt.pro.adaptermessagemonitor.ws.defaultnamespace.MessageSearchReturnValue;
import com.garravan.irt.pro.util.BasicAuthWebServiceTemplateFactory;
import com.garravan.irt.pro.util.SpringWebServiceExtractor;

import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import lombok.RequiredArgsConstructor;

/**
 * Client of the adapter message monitoring service of a PI system: message lists, messages by id
 * with their successors, logged message versions and admin actions (cancel, resend, fail EOIO).
 * When the correlation id lookup is disabled, successors are not searched by correlation id.
 */
@RequiredArgsConstructor
public class AdapterMessageMonitorClient {

    /**
     * Every operation is sent to this path through call.
     */
    static final String SERVICE_PATH = "/AdapterMessageMonitoring/basic?style=document";
    /** Entries asked for per page of a message list. */
    static final int MAX_MESSAGES_IN_PAGE = 1000;

    /**
     * Passed to the extractor on every call together with the connection properties.
     */
    private final BasicAuthWebServiceTemplateFactory templateFactory;
    private final HttpClientsFactory httpClientsFactory;
    /**
     * Read only by getMessagesByIDs.
     */
    private final boolean disableCorrelationIdLookup;
    /**
     * Created with the client rather than injected, and call is its only user.
     */
    private final SpringWebServiceExtractor extractor = new SpringWebServiceExtractor();

    /**
     * Adds to result one page of the entries started between dateFrom and dateTo (newest first) that
     * match the given filters (null matches all) and returns the upper bound of the next page: the
     * start time of the page's oldest entry when the page is full, else null (no more pages).
     */
    public Date getMessageList(ConnectionProperties connectionProperties, Date dateFrom, Date dateTo,
                               String senderInterfaceName, String senderInterfaceNamespace, String senderParty, String senderName,
                               String status, String qualityOfService, String receiverParty, String receiverName,
                               String receiverInterfaceName, String receiverInterfaceNamespace, String scenarioIdentifier,
                               boolean includeOutbound, boolean includeInbound, boolean includeLogLocations,
                               List<AdapterFrameworkData> result) {
        GetMessageList request = new GetMessageList();
        request.setFromTime(dateFrom);
        request.setToTime(dateTo);
        request.setSenderInterfaceName(senderInterfaceName);
        request.setSenderInterfaceNamespace(senderInterfaceNamespace);
        request.setSenderParty(senderParty);
        request.setSenderName(senderName);
        request.setStatus(status);
        request.setQualityOfService(qualityOfService);
        request.setReceiverParty(receiverParty);
        request.setReceiverName(receiverName);
        request.setReceiverInterfaceName(receiverInterfaceName);
        request.setReceiverInterfaceNamespace(receiverInterfaceNamespace);
        request.setScenarioIdentifier(scenarioIdentifier);
        request.setIncludeOutbound(includeOutbound);
        request.setIncludeInbound(includeInbound);
        request.setIncludeLogLocations(includeLogLocations);
        // The page size set here is also what decides below whether another page exists.
        request.setMaxMessages(MAX_MESSAGES_IN_PAGE);
        // A response without a list counts as an empty page, which ends the paging.
        List<AdapterFrameworkData> page = entries(call(connectionProperties, request, GetMessageListResponse.class).getResponse());
        result.addAll(page);
        // A shorter page is the last one. With exactly 1000 matching entries the first page is
        // full, so one more call follows, and that call ends the paging.
        if (page.size() < MAX_MESSAGES_IN_PAGE) {
            return null;
        }
        // The oldest start time of a full page becomes the next upper bound. Entries that started
        // at that instant may therefore come again on the next page, and callers must drop the
        // repeats, as PollingService does by message id. Entries without a start time are ignored;
        // if none has one, null ends the paging.
        return page.stream().map(AdapterFrameworkData::getStartTimeAsDate).filter(Objects::nonNull).min(Comparator.naturalOrder()).orElse(null);
    }

    public MessageSearchReturnValue getMessagesByIDs(ConnectionProperties connectionProperties, List<String> messageIds) {
        // Filters by message ids only, with no reference or correlation id filter.
        return getMessagesByIDs(connectionProperties, messageIds, null, null);
    }

    /**
     * The entries with the given ids, those that refer to referenceIds and those with correlationIds
     * (left out when the correlation id lookup is disabled); a null list is no filter.
     */
    public MessageSearchReturnValue getMessagesByIDs(ConnectionProperties connectionProperties, List<String> messageIds,
                                                     List<String> referenceIds, List<String> correlationIds) {
        GetMessagesByIDs request = new GetMessagesByIDs();
        // addAll appends to the request's own lists, and a null list adds nothing.
        addAll(request.getMessageIds(), messageIds);
        addAll(request.getReferenceIds(), referenceIds);
        // When the lookup is disabled, the correlation ids are dropped without notice, and only
        // message ids and reference ids are sent.
        if (!disableCorrelationIdLookup) {
            addAll(request.getCorrelationIds(), correlationIds);
        }
        return call(connectionProperties, request, GetMessagesByIDsResponse.class).getResponse();
    }

    public MessageSearchReturnValue getMessagesWithSuccessors(ConnectionProperties connectionProperties, List<String> messageIds) {
        GetMessagesWithSuccessors request = new GetMessagesWithSuccessors();
        addAll(request.getMessageIds(), messageIds);
        return call(connectionProperties, request, GetMessagesWithSuccessorsResponse.class).getResponse();
    }

    /**
     * Admin actions take message keys, not message ids; a message's key can be read from the entry
     * getMessagesByIDs returns, as downloadPayloads does.
     */
    public AdminActionResultMap cancelMessages(ConnectionProperties connectionProperties, List<String> messageKeys) {
        CancelMessages request = new CancelMessages();
        addAll(request.getMessageKeys(), messageKeys);
        return call(connectionProperties, request, CancelMessagesResponse.class).getResponse();
    }

    /**
     * Delivers the messages with the keys again; one result per key.
     */
    public AdminActionResultMap resendMessages(ConnectionProperties connectionProperties, List<String> messageKeys) {
        ResendMessages request = new ResendMessages();
        addAll(request.getMessageKeys(), messageKeys);
        return call(connectionProperties, request, ResendMessagesResponse.class).getResponse();
    }

    /**
     * Unlike cancel and resend, this takes one key and gives one result.
     */
    public AdminActionResult failEoioMessage(ConnectionProperties connectionProperties, String messageKey) {
        FailEoioMessage request = new FailEoioMessage();
        request.setMessageKey(messageKey);
        return call(connectionProperties, request, FailEoioMessageResponse.class).getResponse();
    }

    /**
     * The bytes of a logged version (e.g. "BI", "AM") of the message with the key.
     */
    public byte[] getLoggedMessageBytes(ConnectionProperties connectionProperties, String messageKey, String version) {
        // The version string is passed as given and is not checked against known versions.
        GetLoggedMessageBytes request = new GetLoggedMessageBytes();
        request.setMessageKey(messageKey);
        request.setVersion(version);
        return call(connectionProperties, request, GetLoggedMessageBytesResponse.class).getResponse();
    }

    /**
     * All operations pass through here, and the response class tells the extractor what to read
     * the answer into.
     */
    private <T> T call(ConnectionProperties connectionProperties, Object request, Class<T> responseType) {
        return extractor.marshalSendAndReceive(templateFactory, connectionProperties, SERVICE_PATH, request, responseType);
    }

    /**
     * Null-safe unwrapping of the result list: a missing value or list gives an empty immutable
     * list, which callers only read.
     */
    private static List<AdapterFrameworkData> entries(MessageSearchReturnValue value) {
        return value == null || value.getList() == null ? List.of() : value.getList().getValue().getAdapterFrameworkData();
    }

    /**
     * A null list means no filter, so the target stays as it is.
     */
    private static void addAll(List<String> target, List<String> values) {
        if (values != null) {
            target.addAll(values);
        }
    }
}
