/*
 * Records one proxied API call, a request and its response, against the oldest STARTED recording
 * request of an integration object. Callers hand the payload to a seda queue through
 * sendRequestToSedaRoute, and recordMessages takes the payload and the object id as the Camel body
 * and header. recordMessages stores the request as an inbound message and the response as an
 * outbound message under one group id. It then counts the inbound messages and marks the recording
 * FINISHED once the requested number is reached. A per-object lock serialises these steps, and
 * tracing is switched off when no other recording remains started.
 */
package com.garravan.irt.service.apiproxytesting;

import com.garravan.integration.apimgmt.client.KeyMapEntriesClient;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.irt.common.dto.apiproxytesting.ApiProxyRecordMessageRequest;
import com.garravan.irt.common.dto.criteria.RecordingRequestSearchCriteria;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.integration.dto.ReceivedMessage;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.RecordingRequest;
import com.garravan.irt.common.model.enumeration.Direction;
import com.garravan.irt.common.model.enumeration.RecordingStatus;
import com.garravan.irt.common.model.projection.Counter;
import com.garravan.irt.common.util.Validator;
import com.garravan.irt.common.util.lock.Locker;
import com.garravan.irt.common.utils.HttpHeadersFilterUtils;
import com.garravan.irt.dao.daowrapper.IntegrationObjectDao;
import com.garravan.irt.dao.daowrapper.MessageDao;
import com.garravan.irt.dao.daowrapper.RecordingRequestDao;
import com.garravan.irt.service.IntegrationObjectService;
import com.garravan.irt.service.apiproxytesting.dto.ApiManagementReceivedMessage;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Body;
import org.apache.camel.Header;
import org.apache.camel.ProducerTemplate;
import org.springframework.http.HttpHeaders;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;

@Service
@Slf4j
@AllArgsConstructor
public class ApiProxyRecordingService {

    private final IntegrationObjectDao integrationObjectDao;
    private final RecordingRequestDao recordingRequestDao;
    private final MessageDao messageDao;
    private final IntegrationObjectService integrationObjectService;
    private final RequestContextCreationService requestContextCreationService;
    private final ApiManagementMessageHandler apiManagementMessageHandler;
    private final KeyMapEntriesClient keyMapEntriesClient;
    private final ProducerTemplate producerTemplate;
    /**
     * One Locker per service instance, so every call on this Spring singleton shares it and calls
     * for the same integration object wait for each other.
     */
    private final Locker locker = new Locker();

    @Transactional
    public void sendRequestToSedaRoute(ApiProxyRecordMessageRequest requestPayload, String integrationObjectId) {
        // Rejects a blank id before anything is queued, because recordMessages uses it as its lock
        // key and lookup key.
        Validator.argValidator().requireStringIsNotBlank(integrationObjectId, "integrationObjectId can't be blank");
        // The header name must match the @Header name on recordMessages, or the consumer receives
        // a null object id.
        producerTemplate.sendBodyAndHeader(
            "seda:recordApiProxyMessage",
            requestPayload,
            "integrationObjectId",
            integrationObjectId
        );
    }


    @Transactional
    public void recordMessages(
        @Body ApiProxyRecordMessageRequest requestPayload,
        @Header("integrationObjectId") String integrationObjectId
    ) {
        log.debug("#recordMessages: requestPayload = {}, integrationObjectId = {}", requestPayload, integrationObjectId);
        // Passed unchanged to every DAO and service call below, so all lookups here run with the
        // multi-tenant setting off.
        boolean isMultiTenantSetting = false;

        // Keyed by integration object id and held across search, record, count and FINISHED
        // update until the transaction has ended, so two payloads for the same object cannot both
        // see a count below the limit. Released also when an exception rolls it back.
        locker.lock(integrationObjectId);
        try {
            // The organization is read from the object id, because the caller supplies only the id
            // and later calls are scoped by organization.
            String organizationId = integrationObjectDao.getOrganizationIdByIntegrationObjectId(integrationObjectId, isMultiTenantSetting);

            IntegrationObject integrationObject = integrationObjectService.getIntegrationObjectById(
                integrationObjectId, organizationId, true, false, isMultiTenantSetting
            );

            RecordingRequestSearchCriteria recordingRequestSearchCriteria = new RecordingRequestSearchCriteria(organizationId);
            recordingRequestSearchCriteria.setIntegrationObjectIds(Collections.singletonList(integrationObjectId));
            recordingRequestSearchCriteria.setRecordingStatuses(Collections.singletonList(RecordingStatus.STARTED));

            // Sorted by creation date ascending, so index 0 is the oldest STARTED recording and
            // receives this payload.
            List<RecordingRequest> recordingRequests = recordingRequestDao.searchByCriteria(
                recordingRequestSearchCriteria, isMultiTenantSetting
            ).stream().sorted(Comparator.comparing(RecordingRequest::getCreationDate)).toList();

            if (recordingRequests.isEmpty()) {
                // With no STARTED recording the payload is dropped, and the finally block still
                // arranges the unlock.
                return;
            }
            RecordingRequest recordingRequest = recordingRequests.get(0);

            // A fresh group id is shared by the inbound and outbound messages so the request and
            // its response stay linked as one exchange.
            String groupId = UUID.randomUUID().toString();
            ApiManagementReceivedMessage inboundMessage = prepareInboundMessage(requestPayload, groupId, recordingRequest);
            apiManagementMessageHandler.handleMessage(inboundMessage, organizationId);

            ApiManagementReceivedMessage outboundMessage = prepareOutboundMessage(requestPayload, groupId, recordingRequest);
            apiManagementMessageHandler.handleMessage(outboundMessage, organizationId);

            // Counts only inbound messages, so each request/response pair counts once toward the
            // limit.
            Counter inboundMessageCount = messageDao.selectInboundCountByRecordingRequestIds(
                Collections.singletonList(recordingRequest.getId()), isMultiTenantSetting
            ).get(0);

            // Example: messageCount 5 and this is the fifth stored request, so the count is 5 and
            // the recording becomes FINISHED.
            if (inboundMessageCount.getCount() >= recordingRequest.getMessageCount()) {
                recordingRequest.setState(RecordingStatus.FINISHED);
                recordingRequestDao.update(recordingRequest, isMultiTenantSetting);
                // Tracing stays on while another STARTED recording for the same object still needs
                // messages.
                if (recordingRequests.size() == 1) {
                    disableTracing(integrationObject, isMultiTenantSetting);
                }
            }
        } finally {
            // The unlock is registered to run after commit or rollback rather than run here, so a
            // second call can't read the count before this call's inserts are visible.
            TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
                @Override
                public void afterCompletion(int status) {
                    locker.unlock(integrationObjectId);
                }
            });
        }
    }

    private ApiManagementReceivedMessage prepareInboundMessage(
        ApiProxyRecordMessageRequest requestPayload,
        String groupId,
        RecordingRequest recordingRequest
    ) {
        ApiManagementReceivedMessage inboundMessage = new ApiManagementReceivedMessage();
        inboundMessage.setType(ReceivedMessage.Type.RECORDED_MESSAGE);
        inboundMessage.setGroupId(groupId);
        inboundMessage.setRecordingRequest(recordingRequest);
        inboundMessage.setDirection(Direction.INBOUND);
        // The request body is stored as UTF-8 bytes.
        inboundMessage.setPayload(requestPayload.getRequestBody().getBytes(StandardCharsets.UTF_8));
        HttpHeaders requestHttpHeaders = HttpHeadersFilterUtils.filterHeaders(requestPayload.getRequestHeaders());
        // Headers are filtered first, and toSingleValueMap keeps only the first value of a header
        // that repeats.
        inboundMessage.setHeaders(requestHttpHeaders.toSingleValueMap());

        return inboundMessage;
    }

    private ApiManagementReceivedMessage prepareOutboundMessage(
        ApiProxyRecordMessageRequest requestPayload,
        String groupId,
        RecordingRequest recordingRequest
    ) {
        ApiManagementReceivedMessage outboundMessage = new ApiManagementReceivedMessage();
        outboundMessage.setType(ReceivedMessage.Type.RECORDED_MESSAGE);
        outboundMessage.setGroupId(groupId);
        outboundMessage.setRecordingRequest(recordingRequest);
        outboundMessage.setDirection(Direction.OUTBOUND);
        // The response body and headers fill the outbound message, mirroring
        // prepareInboundMessage.
        outboundMessage.setPayload(requestPayload.getResponseBody().getBytes(StandardCharsets.UTF_8));
        HttpHeaders responseHttpHeaders = HttpHeadersFilterUtils.filterHeaders(requestPayload.getResponseHeaders());
        outboundMessage.setHeaders(responseHttpHeaders.toSingleValueMap());

        return outboundMessage;
    }

    /**
     * Writes "false" under the key "<technical name>.tracingEnabled" in the GarravanTestingToolKVM
     * key-value map through the agent's request context.
     */
    private void disableTracing(IntegrationObject integrationObject, boolean isMultiTenantSetting) {
        try {
            RequestContext requestContext = requestContextCreationService.createRequestContext(integrationObject.getAgent());
            keyMapEntriesClient.createOrUpdateKeyMapEntryValue(
                "GarravanTestingToolKVM",
                String.format("%s.tracingEnabled", integrationObject.getCpiIntegrationObjectData().getTechnicalName()),
                "false",
                requestContext
            );
        } catch (Exception ex) {
            // Failures are only logged, so the FINISHED update in the caller's transaction still
            // commits.
            log.warn("Can't disable tracing: ", ex);
        }
    }
}
