/*
 * Manages saved send-message requests: it creates them directly or from a template, updates them,
 * records the response of a sending run and deletes them in bulk. Each request row points to a
 * compressed request-payload blob and may point to a response-payload blob; rows and blobs are
 * written through separate DAOs. Create and update both run a name-uniqueness check, then
 * validation and default filling, which mutate the upsert request before it is mapped or copied
 * onto the entity. Wherever a response blob is dropped, the row is updated first and the blob
 * deleted afterwards, so the row never points at a deleted blob.
 */
package com.garravan.irt.testing.messagesending.application;

import com.garravan.commons.XMLUtils;
import com.garravan.irt.common.dto.criteria.SendMessageRequestSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.enumeration.BlobStoreEntryType;
import com.garravan.irt.common.model.testingtool.messagesending.RequestBodyContentType;
import com.garravan.irt.common.model.testingtool.messagesending.SendMessageRequest;
import com.garravan.irt.common.model.testingtool.messagesending.SupportedAdapterType;
import com.garravan.irt.common.model.testingtool.messagesending.dto.SendMessageRequestDeletionRequest;
import com.garravan.irt.common.model.testingtool.messagesending.dto.SendMessageUpsertRequest;
import com.garravan.irt.common.model.testingtool.messagesending.utils.Header;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.IntegrationObjectDao;
import com.garravan.irt.dao.daowrapper.SendMessageRequestDao;
import com.garravan.irt.testing.messagesending.application.mapper.SendMessageRequestApplicationMapstructMapper;
import com.garravan.irt.testing.messagesending.application.validator.SendMessageRequestValidator;
import com.garravan.irt.testing.testmessagesending.infrastructure.adapters.cpi.MessageSendingResult;
import com.garravan.irt.testingtool.SendMessageRequestManagementServiceFacade;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
@Slf4j
public class SendMessageRequestManagementService implements SendMessageRequestManagementServiceFacade {

    private final SendMessageRequestDao sendMessageRequestDao;
    private final BlobStoreEntryDao blobStoreEntryDao;
    /**
     * Resolves the agent for the uniqueness check and supplies the integration object fields set
     * on an updated request.
     */
    private final IntegrationObjectDao integrationObjectDao;
    private final SendMessageRequestValidator sendMessageRequestValidator;
    /**
     * Used only to load the template in createSendMessageRequestFromTemplateId.
     */
    private final SendMessageRequestSearchService sendMessageRequestSearchService;

    @Transactional
    @Override
    public SendMessageRequest createSendMessageRequest(SendMessageUpsertRequest sendMessageUpsertRequest, String organizationId) {
        log.debug("#createSendMessageRequest: sendMessageUpsertRequest={}, organizationId={}", sendMessageUpsertRequest, organizationId);
        // The duplicate check reads the raw name and collection, before
        // validateRequestAndInitDefaultValues alters the upsert request.
        checkIfSendMessageRequestExists(sendMessageUpsertRequest, organizationId);
        validateRequestAndInitDefaultValues(sendMessageUpsertRequest, organizationId);
        // Mapping happens after defaults are filled, so the entity receives the adapter type, the
        // content type and the forced Content-type header.
        SendMessageRequest sendMessageRequest = SendMessageRequestApplicationMapstructMapper.INSTANCE.transformSendMessageRequestRequest(sendMessageUpsertRequest);
        sendMessageRequest.setOrganizationId(organizationId);
        // Stores the request body as a blob first, then inserts the row that references it.
        return createSendMessageRequest(sendMessageRequest, sendMessageUpsertRequest.getRequestBody());
    }

    @Transactional
    @Override
    public SendMessageRequest updateSendMessageRequest(SendMessageUpsertRequest sendMessageUpsertRequest, String organizationId) {
        log.debug("#updateSendMessageRequest: sendMessageUpsertRequest={}, organizationId={}", sendMessageUpsertRequest, organizationId);
        // Every failure, including the duplicate-name ApplicationException, is rewrapped with the
        // "Couldn't update" prefix and the original kept as cause.
        try {
            checkIfSendMessageRequestExists(sendMessageUpsertRequest, organizationId);
            validateRequestAndInitDefaultValues(sendMessageUpsertRequest, organizationId);
            SendMessageRequest updatedSendMessageRequest = executeUpdateOfSendMessageRequest(sendMessageUpsertRequest, organizationId);
            // Fills the display fields and loads the response blob so the returned object is
            // complete. The response blob is attached as stored, without decompression, unlike the
            // request blob.
            initIntegrationObjectBelongingValues(updatedSendMessageRequest);
            initResponseIfNeeds(updatedSendMessageRequest);
            return updatedSendMessageRequest;
        } catch (Exception ex) {
            throw new ApplicationException("Couldn't update send message request: " + ExceptionUtils.getMessage(ex), ex);
        }
    }

    @Override
    public SendMessageRequest createSendMessageRequestFromTemplateId(String templateId, String organizationId) {
        SendMessageRequest sendMessageRequest = sendMessageRequestSearchService.getTemplateById(templateId, organizationId);
        // The upsert request carries the template's own id, so the uniqueness check skips the
        // template row itself when it compares names.
        SendMessageUpsertRequest sendMessageUpsertRequest = prepareSendMessageUpsertRequest(sendMessageRequest);
        return createSendMessageRequest(sendMessageUpsertRequest, organizationId);
    }

    /**
     * A non-null response body replaces the reference to the response blob. A null body clears the
     * reference. The row is written either way, before a blob it had pointed at is deleted.
     */
    @Transactional
    @Override
    public SendMessageRequest updateSendMessageRequestBasedOnMessageSendingResult(MessageSendingResult messageSendingResult, SendMessageRequest sendMessageRequest) {
        log.debug("#updateSendMessageRequestBasedOnMessageSendingResult: MessageSendingResult={}, sendMessageRequest={}", messageSendingResult, sendMessageRequest);
        if (messageSendingResult.getResponseEntity().getBody() != null) {
            // The response body is a String, so the response entity must have been read as
            // text.
            BlobStoreEntry responseBlobStoreEntry = createBlobStoreEntry(
                messageSendingResult.getResponseEntity().getBody(),
                sendMessageRequest.getId(),
                sendMessageRequest.getName(),
                sendMessageRequest.getOrganizationId()
            );
            // The blob is inserted before its id is copied onto the row.
            blobStoreEntryDao.insert(responseBlobStoreEntry);
            sendMessageRequest.setResponsePayloadId(responseBlobStoreEntry.getId());
            sendMessageRequest.setResponsePayload(responseBlobStoreEntry);
            // Additional data is serialized before each update so that changes made to the
            // deserialized form reach the stored row.
            sendMessageRequest.serializeAdditionalData();
            sendMessageRequestDao.update(sendMessageRequest);
        } else {
            // The old id is kept so that its blob can be deleted after the row no longer
            // references it.
            String responsePayloadId = sendMessageRequest.getResponsePayloadId();
            sendMessageRequest.setResponsePayloadId(null);
            sendMessageRequest.serializeAdditionalData();
            sendMessageRequestDao.update(sendMessageRequest);
            if (responsePayloadId != null) {
                blobStoreEntryDao.deleteByIds(List.of(responsePayloadId));
            }
        }
        return sendMessageRequest;
    }

    @Transactional
    @Override
    public void delete(SendMessageRequestDeletionRequest sendMessageRequestDeletionRequest, String organizationId, boolean batchMode) {
        log.debug("#delete: request={}, organizationId={}", sendMessageRequestDeletionRequest, organizationId);
        // The batch session is opened before any search; batchMode is also passed on to the
        // production-system check.
        if (batchMode) {
            sendMessageRequestDao.initBatchSession();
        }
        List<SendMessageRequest> sendMessageRequests = new ArrayList<>();
        // When no collections, integration object ids or ids are given, every request of the agent
        // in the organization is selected.
        if (sendMessageRequestDeletionRequest.getCollections().isEmpty()
            && sendMessageRequestDeletionRequest.getIntegrationObjectIds().isEmpty()
            && sendMessageRequestDeletionRequest.getIds().isEmpty()
        ) {
            sendMessageRequests = sendMessageRequestDao.searchByCriteria(
                SendMessageRequestSearchCriteria.builder(organizationId)
                    .agentId(sendMessageRequestDeletionRequest.getAgentId())
                    .build()
            );
        }

        // The searches add up rather than intersect, so a request matched by several criteria
        // appears more than once.
        if (!sendMessageRequestDeletionRequest.getCollections().isEmpty()) {
            SendMessageRequestSearchCriteria sendMessageRequestSearchCriteriaForCollections = SendMessageRequestSearchCriteria.builder(organizationId)
                .agentId(sendMessageRequestDeletionRequest.getAgentId())
                .collections(sendMessageRequestDeletionRequest.getCollections())
                .build();
            sendMessageRequests.addAll(sendMessageRequestDao.searchByCriteria(sendMessageRequestSearchCriteriaForCollections));
        }

        if (!sendMessageRequestDeletionRequest.getIds().isEmpty()) {
            SendMessageRequestSearchCriteria sendMessageRequestSearchCriteriaForIds = SendMessageRequestSearchCriteria.builder(organizationId)
                .agentId(sendMessageRequestDeletionRequest.getAgentId())
                .ids(sendMessageRequestDeletionRequest.getIds())
                .build();
            sendMessageRequests.addAll(sendMessageRequestDao.searchByCriteria(sendMessageRequestSearchCriteriaForIds));
        }

        if (!sendMessageRequestDeletionRequest.getIntegrationObjectIds().isEmpty()) {
            SendMessageRequestSearchCriteria sendMessageRequestSearchCriteriaForIntegrationObjectIds = SendMessageRequestSearchCriteria.builder(organizationId)
                .agentId(sendMessageRequestDeletionRequest.getAgentId())
                .integrationObjectIds(sendMessageRequestDeletionRequest.getIntegrationObjectIds())
                .build();
            sendMessageRequests.addAll(sendMessageRequestDao.searchByCriteria(sendMessageRequestSearchCriteriaForIntegrationObjectIds));
        }

        // The production-system check covers the integration objects of all matched requests, so
        // one production agent blocks the whole deletion.
        sendMessageRequestValidator.validateIfAgentIsProductionSystem(
            sendMessageRequests.stream().map(SendMessageRequest::getIntegrationObjectId).toList(), organizationId, batchMode
        );
        List<String> requestIds = sendMessageRequests.stream().map(AbstractEntity::getId).toList();
        // The list returned by getIds() must accept additions. Explicit ids stay in the list even
        // when the agent-filtered search missed them, because the final delete is scoped only by
        // organization. Example: ids=[a] and collections=[c], where c holds b and a. The searches
        // yield b and a for the collection, then a for the ids, so the list becomes [a, b, a, a].
        sendMessageRequestDeletionRequest.getIds().addAll(requestIds);
        // Collects both payload ids of each matched request and skips absent response payloads.
        List<String> payloadIds = sendMessageRequests.stream()
            .flatMap(req -> Stream.of(req.getRequestPayloadId(), req.getResponsePayloadId()))
            .filter(Objects::nonNull)
            .toList();

        // Rows are removed before their blobs.
        sendMessageRequestDao.deleteByIds(sendMessageRequestDeletionRequest.getIds(), organizationId);
        blobStoreEntryDao.deleteByIds(payloadIds);
    }

    /**
     * Loads the stored request and overwrites its editable fields. The request blob is rewritten
     * only when the body bytes change. A stored response is discarded only when the integration
     * object or the URL changes.
     */
    private SendMessageRequest executeUpdateOfSendMessageRequest(SendMessageUpsertRequest sendMessageUpsertRequest, String organizationId) throws IOException {
        SendMessageRequest existingSendMessageRequest = sendMessageRequestDao.getByIdAndOrganizationId(sendMessageUpsertRequest.getId(), organizationId);
        String previousResponsePayloadId = existingSendMessageRequest.getResponsePayloadId();
        boolean removeResponsePayload = false;
        // The integration object id and URL of the upsert request are dereferenced only when a
        // response exists. Example: the URL changes from /a to /b while response blob r1 exists.
        // The response id, headers, status, execution URL and timing are cleared, and r1 is
        // deleted after the row update.
        if (
            previousResponsePayloadId != null
                && (
                !sendMessageUpsertRequest.getIntegrationObjectId().equals(existingSendMessageRequest.getIntegrationObjectId())
                    || !sendMessageUpsertRequest.getUrl().equals(existingSendMessageRequest.getUrl())
            )
        ) {
            existingSendMessageRequest.setResponsePayloadId(null);
            existingSendMessageRequest.getDeserializedAdditionalData().setResponseHeaders(null);
            existingSendMessageRequest.getDeserializedAdditionalData().setResponseStatus(null);
            existingSendMessageRequest.getDeserializedAdditionalData().setExecutionUrl(null);
            existingSendMessageRequest.getDeserializedAdditionalData().setResponseTimeExecution(null);
            removeResponsePayload = true;
        }

        existingSendMessageRequest.setName(sendMessageUpsertRequest.getName());
        existingSendMessageRequest.setCollection(sendMessageUpsertRequest.getCollection());
        existingSendMessageRequest.setIntegrationObjectId(sendMessageUpsertRequest.getIntegrationObjectId());
        existingSendMessageRequest.setUrl(sendMessageUpsertRequest.getUrl());
        existingSendMessageRequest.setAdapterType(sendMessageUpsertRequest.getAdapterType());
        // The request headers are replaced as a whole, including the Content-type header forced by
        // generateRequiredValues.
        existingSendMessageRequest.getDeserializedAdditionalData().setRequestHeaders(SendMessageRequestApplicationMapstructMapper.INSTANCE.prepareHeadersMap(sendMessageUpsertRequest.getRequestHeaders()));
        existingSendMessageRequest.getDeserializedAdditionalData().setRequestBodyContentType(sendMessageUpsertRequest.getRequestBodyContentType());
        // Serialized after every change to the additional data and before the row update.
        existingSendMessageRequest.serializeAdditionalData();

        // String.getBytes uses the platform default charset, and a null request body would throw
        // here.
        byte[] newRequestPayload = sendMessageUpsertRequest.getRequestBody().getBytes();

        BlobStoreEntry requestPayloadEntry = blobStoreEntryDao.getById(existingSendMessageRequest.getRequestPayloadId());
        // The stored payload is compressed, so it is decompressed before its raw bytes are
        // compared with the new body.
        requestPayloadEntry.decompress();

        if (!Arrays.equals(requestPayloadEntry.getPayload(), newRequestPayload)) {
            requestPayloadEntry.setPayload(newRequestPayload);
            // The payload is compressed again before saving, so the blob is always stored
            // compressed.
            requestPayloadEntry.compress();
            blobStoreEntryDao.update(requestPayloadEntry);
        }
        // Leaves the entry attached to the returned request holding plain bytes after the compress
        // call in the changed case.
        requestPayloadEntry.decompress();
        existingSendMessageRequest.setRequestPayload(requestPayloadEntry);
        sendMessageRequestDao.update(existingSendMessageRequest);
        if (removeResponsePayload) {
            // Deleted only after the row update has removed the reference to it.
            blobStoreEntryDao.deleteByIds(List.of(previousResponsePayloadId));
        }
        return existingSendMessageRequest;
    }

    /**
     * The blob is built from the entity's current id, name and organization, then inserted. Its id
     * is set on the row before the row is inserted.
     */
    private SendMessageRequest createSendMessageRequest(SendMessageRequest sendMessageRequest, String requestBody) {
        log.debug("#createSendMessageRequest: sendMessageRequest={}, requestBody={}", sendMessageRequest, requestBody);
        BlobStoreEntry requestPayloadEntry = createBlobStoreEntry(
            requestBody,
            sendMessageRequest.getId(),
            sendMessageRequest.getName(),
            sendMessageRequest.getOrganizationId()
        );
        blobStoreEntryDao.insert(requestPayloadEntry);
        sendMessageRequest.setRequestPayloadId(requestPayloadEntry.getId());
        sendMessageRequest.setRequestPayload(requestPayloadEntry);
        sendMessageRequest.serializeAdditionalData();
        sendMessageRequestDao.insert(sendMessageRequest);

        return sendMessageRequest;
    }

    /**
     * Builds an unsaved, compressed payload entry; the caller inserts it. Any failure, including a
     * null body reaching getBytes, becomes an ApplicationException naming the request.
     */
    public BlobStoreEntry createBlobStoreEntry(String requestBody, String sendMessageRequestId, String sendMessageRequestName, String organizationId) {
        try {
            byte[] payload = requestBody.getBytes();
            BlobStoreEntry payloadEntry = new BlobStoreEntry();
            payloadEntry.setOrganizationId(organizationId);
            payloadEntry.setEntryType(BlobStoreEntryType.SEND_MESSAGE_REQUEST_PAYLOAD);
            payloadEntry.setPayload(payload);
            payloadEntry.setCreationDate(new Date());
            // The additional-data name receives the send-message request id; the request name
            // appears only in the error message.
            payloadEntry.getDeserializedAdditionalData().setName(sendMessageRequestId);
            payloadEntry.serializeAdditionalData();
            // Compression comes last, after the additional data has been serialized.
            payloadEntry.compress();
            return payloadEntry;
        } catch (Exception ex) {
            throw new ApplicationException(String.format("Error occurred while preparing payload data Send Message Request  %s.", sendMessageRequestName), ex);
        }
    }

    /**
     * Runs after the duplicate check. Validation happens before defaults are filled, so it sees
     * the request as supplied.
     */
    private void validateRequestAndInitDefaultValues(SendMessageUpsertRequest sendMessageUpsertRequest, String organizationId) {
        sendMessageRequestValidator.validateSendMessageRequest(sendMessageUpsertRequest);
        sendMessageRequestValidator.validateIfAgentIsProductionSystem(
            sendMessageUpsertRequest.getIntegrationObjectId(),
            organizationId
        );
        generateRequiredValues(sendMessageUpsertRequest);
    }

    /**
     * The adapter type defaults to HTTPS, and a missing content type is guessed from the body. The
     * Content-type header is then always set to that type's MIME value, overriding any value the
     * caller gave. The header list must be non-null and must accept additions.
     */
    private void generateRequiredValues(SendMessageUpsertRequest sendMessageUpsertRequest) {
        if (sendMessageUpsertRequest.getAdapterType() == null) {
            sendMessageUpsertRequest.setAdapterType(SupportedAdapterType.HTTPS);
        }
        if (sendMessageUpsertRequest.getRequestBodyContentType() == null) {
            sendMessageUpsertRequest.setRequestBodyContentType(prepareContentTypeBasedOnRequestBody(sendMessageUpsertRequest.getRequestBody()));
        }
        createOrUpdateContentTypeHeader(sendMessageUpsertRequest.getRequestHeaders(), sendMessageUpsertRequest.getRequestBodyContentType().getMimeType());
    }

    private void createOrUpdateContentTypeHeader(List<Header> headers, String newValue) {
        // The key is matched case-insensitively, and only the first match is updated; later
        // duplicates and the key's original spelling are left as they are.
        for (Header header : headers) {
            if ("Content-type".equalsIgnoreCase(header.getKey())) {
                header.setValue(newValue);
                return;
            }
        }
        headers.add(new Header("Content-type", newValue));
    }

    /**
     * Checks run in a fixed order on the trimmed body: JSON, then HTML, then XML, then TEXT.
     * Examples: "  {\"a\":1} " gives JSON, and "<html><body/></html>" gives HTML before the XML
     * parse is tried. "<a>1</a>" gives XML if it parses, and "{abc" falls through to TEXT.
     */
    private RequestBodyContentType prepareContentTypeBasedOnRequestBody(String requestBody) {
        if (requestBody == null || requestBody.isEmpty()) {
            return RequestBodyContentType.TEXT;
        }

        requestBody = requestBody.trim();

        // Only the first and last characters are checked, so "{not json}" counts as JSON.
        if ((requestBody.startsWith("{") && requestBody.endsWith("}"))
                || (requestBody.startsWith("[") && requestBody.endsWith("]"))) {
            return RequestBodyContentType.JSON;
        }

        // The match is case-sensitive; "<HTML>" skips this branch and reaches the XML check.
        if (requestBody.startsWith("<html") || requestBody.startsWith("<!DOCTYPE html")) {
            return RequestBodyContentType.HTML;
        }

        if (XMLUtils.isValidXmlDocument(requestBody.getBytes())) {
            return RequestBodyContentType.XML;
        }

        return RequestBodyContentType.TEXT;
    }

    private void initResponseIfNeeds(SendMessageRequest sendMessageRequest) {
        // Without a response id, the response payload is left untouched.
        if (sendMessageRequest.getResponsePayloadId() != null) {
            sendMessageRequest.setResponsePayload(blobStoreEntryDao.getById(sendMessageRequest.getResponsePayloadId()));
        }
    }

    private void initIntegrationObjectBelongingValues(SendMessageRequest sendMessageRequest) {
        // The integration object is looked up by id alone, without the organization.
        IntegrationObject integrationObject = integrationObjectDao.selectIntegrationObjectById(sendMessageRequest.getIntegrationObjectId());
        sendMessageRequest.setIntegrationObjectName(integrationObject.getTitle());
        sendMessageRequest.setIntegrationObjectType(integrationObject.getObjectType());
        sendMessageRequest.setAgentSystemId(integrationObject.getAgentSystemId());
    }

    /**
     * Throws when another request under the same agent and collection has exactly the same name
     * (case-sensitive). The request's own id is excluded, so an update that keeps its name passes.
     * The agent is taken from the integration object, which is looked up within the organization.
     */
    private void checkIfSendMessageRequestExists(SendMessageUpsertRequest sendMessageUpsertRequest, String organizationId) {
        IntegrationObject integrationObject = integrationObjectDao.selectIntegrationObjectByIdAndOrganizationId(sendMessageUpsertRequest.getIntegrationObjectId(), organizationId);
        SendMessageRequestSearchCriteria sendMessageRequestSearchCriteria = SendMessageRequestSearchCriteria.builder(organizationId)
            .agentId(integrationObject.getAgentId())
            .collections(Arrays.asList(sendMessageUpsertRequest.getCollection()))
            .build();
        if (sendMessageRequestDao.searchByCriteria(sendMessageRequestSearchCriteria).stream()
            .filter(sendMessageRequest -> sendMessageUpsertRequest.getId() == null || !sendMessageUpsertRequest.getId().equals(sendMessageRequest.getId()))
            .anyMatch(smr -> smr.getName().equals(sendMessageUpsertRequest.getName()))) {
            throw new ApplicationException("Send Message Request with parameters agent: %s, collection: %s and name: %s already exists".formatted(integrationObject.getAgentSystemId(), sendMessageUpsertRequest.getCollection(), sendMessageUpsertRequest.getName()));
        }
    }

    /**
     * Copies the template into an upsert request, including its id. The headers pass through a raw
     * List cast. The body is set only when a request payload is attached; otherwise it stays null.
     */
    private SendMessageUpsertRequest prepareSendMessageUpsertRequest(SendMessageRequest sendMessageRequest) {
        SendMessageUpsertRequest sendMessageUpsertRequest = SendMessageUpsertRequest
            .builder()
            .id(sendMessageRequest.getId())
            .integrationObjectId(sendMessageRequest.getIntegrationObjectId())
            .collection(sendMessageRequest.getCollection())
            .name(sendMessageRequest.getName())
            .url(sendMessageRequest.getUrl())
            .adapterType(sendMessageRequest.getAdapterType())
            .requestBodyContentType(sendMessageRequest.getDeserializedAdditionalData().getRequestBodyContentType())
            .requestHeaders((List) sendMessageRequest.getDeserializedAdditionalData().getRequestHeaders()).build();
        if (sendMessageRequest.getRequestPayload() != null) {
            sendMessageUpsertRequest.setRequestBody(
                sendMessageRequest.getRequestPayload().stringifyPayload().getStringifiedPayload()
            );
        }
        return sendMessageUpsertRequest;
    }

}
