/*
 * Serves the REST endpoints under /api/send-message-requests to list, fetch, create, update, run
 * and delete send message requests. Each handler that reads or writes stored requests gets the
 * caller's organization id from userServiceFacade on every call and passes it down. The collection
 * suggestion endpoint is the exception: it passes only the integration object id. Reads go to the
 * DAO or the search service, writes go to the management service, and runs go to the sender
 * service. Most results are mapped to DTOs by the MapStruct mapper and wrapped in a ResponseDto,
 * and writes and runs also set a message.
 */
package com.garravan.irt.testing.messagesending.infrastructure;

import com.garravan.irt.common.dto.criteria.SendMessageRequestSearchCriteria;
import com.garravan.irt.common.facade.UserServiceFacade;
import com.garravan.irt.common.model.testingtool.messagesending.SendMessageRequest;
import com.garravan.irt.common.model.testingtool.messagesending.dto.SendMessageRequestDeletionRequest;
import com.garravan.irt.common.model.testingtool.messagesending.dto.SendMessageRequestLiveRunRequest;
import com.garravan.irt.common.model.testingtool.messagesending.dto.SendMessageUpsertRequest;
import com.garravan.irt.dao.daowrapper.SendMessageRequestDao;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.testing.messagesending.application.SendMessageRequestManagementService;
import com.garravan.irt.testing.messagesending.application.SendMessageRequestModelInitializationService;
import com.garravan.irt.testing.messagesending.application.SendMessageRequestSearchService;
import com.garravan.irt.testing.messagesending.application.SendMessageRequestSenderService;
import com.garravan.irt.testing.messagesending.application.dto.SendMessageRequestLiveRunResult;
import com.garravan.irt.testing.messagesending.infrastructure.dto.SendMessageRequestDto;
import com.garravan.irt.testing.messagesending.infrastructure.mapper.SendMessageRequestInfrastructureMapstructMapper;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/api/send-message-requests")
@Slf4j
@RequiredArgsConstructor
public class SendMessageRequestController {

    /**
     * All handlers share these collaborators, and the controller holds no other state between
     * requests.
     */
    private final SendMessageRequestManagementService sendMessageRequestManagementService;
    private final UserServiceFacade userServiceFacade;
    private final SendMessageRequestDao sendMessageRequestDao;
    private final SendMessageRequestSearchService sendMessageRequestSearchService;
    private final SendMessageRequestModelInitializationService sendMessageRequestModelInitializationService;
    private final SendMessageRequestSenderService sendMessageRequestSenderService;
    private final SendMessageRequestInfrastructureMapstructMapper sendMessageRequestInfrastructureMapstructMapper;

    /**
     * Returns every request for the agent within the caller's organization, with no further
     * filtering.
     */
    @GetMapping(value = "/agents/{agentId}")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getSendMessageRequests(@PathVariable("agentId") String agentId) {
        log.debug("GET /api/send-message-requests/agents/{}", agentId);
        // Only the organization and the agent are set here, so any other criteria stay at whatever
        // the builder leaves by default.
        SendMessageRequestSearchCriteria sendMessageRequestSearchCriteria = SendMessageRequestSearchCriteria
            .builder(userServiceFacade.retrieveOrganizationId())
            .agentId(agentId)
            .build();
        List<SendMessageRequest> sendMessageRequests = sendMessageRequestDao.searchByCriteria(sendMessageRequestSearchCriteria);
        // Each entity is prepared in place before mapping, so the mapper reads the prepared body
        // fields. An empty result list skips this step and maps to empty data.
        sendMessageRequests.forEach(sendMessageRequestModelInitializationService::prepareRequestAndResponseBodyFields);
        return ResponseDto
            .create()
            .data(sendMessageRequestInfrastructureMapstructMapper.transformSendMessageRequestsToDTOs(sendMessageRequests));
    }

    /**
     * Does the same as the agent listing, with three optional list filters added. A filter left
     * out of the query binds as null.
     */
    @GetMapping(value = "/agents/{agentId}/search-by-criteria")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getSendMessageRequestsBySearchCriteria(
        @PathVariable("agentId") String agentId,
        @RequestParam(value = "collections", required = false) List<String> collections,
        @RequestParam(value = "ids", required = false) List<String> ids,
        @RequestParam(value = "integrationObjectIds", required = false) List<String> integrationObjectIds
    ) {
        log.debug("GET /api/send-message-requests/agent/{}/search-by-criteria with collections={}, ids={}, integrationObjectIds={}",
            agentId,
            collections,
            ids,
            integrationObjectIds
        );
        // Spring binds both ids=a,b and ids=a&ids=b to the list [a, b], and null filters reach the
        // builder unchanged.
        SendMessageRequestSearchCriteria criteria = SendMessageRequestSearchCriteria
            .builder(userServiceFacade.retrieveOrganizationId())
            .agentId(agentId)
            .collections(collections)
            .ids(ids)
            .integrationObjectIds(integrationObjectIds)
            .build();
        List<SendMessageRequest> requests = sendMessageRequestDao.searchByCriteria(criteria);
        // The preparation must run before mapping here as well, because the helper maps the same
        // mutated entities.
        requests.forEach(sendMessageRequestModelInitializationService::prepareRequestAndResponseBodyFields);
        // Maps element by element through the private helper instead of the batch mapper method
        // used by the agent listing.
        return ResponseDto.create().data(prepareSendMessageRequestDTOs(requests));
    }


    /**
     * Looks the request up by id and organization together, so an id from another organization is
     * not matched by this lookup. Unlike the list endpoints, it does not run the body preparation
     * step before mapping.
     */
    @GetMapping(value = "/{id}", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getSendMessageRequestById(@PathVariable("id") String id) {
        log.debug("GET /api/send-message-requests/{}", id);
        SendMessageRequest sendMessageRequest = sendMessageRequestSearchService.getByIdAndOrganizationId(
            id, userServiceFacade.retrieveOrganizationId()
        );
        return ResponseDto.create().data(sendMessageRequestInfrastructureMapstructMapper.transformSendMessageRequestToDTO(sendMessageRequest));
    }

    /**
     * Returns the template entity as is, without DTO mapping, and declares a UTF-8 JSON response.
     */
    @GetMapping(value = "/from-template/{templateId}", produces = MediaType.APPLICATION_JSON_VALUE + ";charset=UTF-8")
    @ResponseStatus(HttpStatus.OK)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTManager", "ROLE_IRTOperator"})
    public ResponseDto getSendMessageRequestTemplateByTemplateId(@PathVariable("templateId") String templateId) {
        log.debug("GET /api/send-message-requests/from-template/{}", templateId);
        SendMessageRequest sendMessageRequest = sendMessageRequestSearchService.getTemplateById(
            templateId, userServiceFacade.retrieveOrganizationId()
        );
        // Because the entity is serialized directly, its own fields decide the JSON shape rather
        // than SendMessageRequestDto.
        return ResponseDto.create().data(sendMessageRequest);
    }

    /**
     * Creates a request from the upsert body. The organization comes from the caller, not from the
     * body.
     */
    @PostMapping
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTManager", "ROLE_IRTOperator"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto createSendMessageRequest(@RequestBody SendMessageUpsertRequest sendMessageUpsertRequest) {
        log.debug("POST /api/send-message-requests. Request body: {}", sendMessageUpsertRequest);
        SendMessageRequest sendMessageRequest = sendMessageRequestManagementService.createSendMessageRequest(
            sendMessageUpsertRequest, userServiceFacade.retrieveOrganizationId()
        );
        SendMessageRequestDto sendMessageRequestDto = sendMessageRequestInfrastructureMapstructMapper.transformSendMessageRequestToDTO(
            sendMessageRequest
        );
        return ResponseDto.create()
                          .message("Send Message Request was successfully created")
                          .data(sendMessageRequestDto);
    }

    @PutMapping
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTManager", "ROLE_IRTOperator"})
    public ResponseDto updateSendMessageRequest(@RequestBody SendMessageUpsertRequest sendMessageUpsertRequest) {
        log.debug("PUT /api/send-message-requests. Request body: {}", sendMessageUpsertRequest);
        // Uses the same upsert body type as create; the management service decides which stored
        // request it updates within the caller's organization.
        SendMessageRequest sendMessageRequest = sendMessageRequestManagementService.updateSendMessageRequest(
            sendMessageUpsertRequest, userServiceFacade.retrieveOrganizationId()
        );
        SendMessageRequestDto sendMessageRequestDTO = sendMessageRequestInfrastructureMapstructMapper
            .transformSendMessageRequestToDTO(sendMessageRequest);
        return ResponseDto.create()
                          .message("Send Message Request was successfully updated")
                          .data(sendMessageRequestDTO);
    }

    /**
     * Runs a stored request by its id. isForRecording is a required parameter, so a call without
     * it fails binding with a 400 before the handler runs.
     */
    @GetMapping(value = "/run/{id}")
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTManager", "ROLE_IRTOperator"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto runSendMessageRequest(@PathVariable("id") String id, @RequestParam("isForRecording") boolean isForRecording) {
        log.debug("GET /api/send-message-requests/run/{}?isForRecording={}", id, isForRecording);
        // The sender service returns a SendMessageRequest, which is mapped to a DTO like the
        // create and update results.
        SendMessageRequest sendMessageRequest = sendMessageRequestSenderService.sendMessageBySendMessageRequestId(
            id, isForRecording, userServiceFacade.retrieveOrganizationId()
        );
        SendMessageRequestDto sendMessageRequestDto = sendMessageRequestInfrastructureMapstructMapper.transformSendMessageRequestToDTO(
            sendMessageRequest);
        return ResponseDto.create()
                          .message("Send Message Request was run successfully")
                          .data(sendMessageRequestDto);
    }

    /**
     * Runs a request described entirely by the body instead of a stored id, with the same required
     * isForRecording flag as the stored run.
     */
    @PostMapping(value = "/runlive")
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTManager", "ROLE_IRTOperator"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto runSendMessageRequestLive(
        @RequestParam("isForRecording") boolean isForRecording,
        @RequestBody SendMessageRequestLiveRunRequest sendMessageRequestLiveRunRequest
    ) {
        log.debug("POST /api/send-message-requests/runlive?isForRecording={} Request body: {}", isForRecording, sendMessageRequestLiveRunRequest);
        // The live-run result is returned as is, with no mapper step, unlike the stored run.
        SendMessageRequestLiveRunResult sendMessageRequestLiveRunResult = sendMessageRequestSenderService.sendMessage(
            sendMessageRequestLiveRunRequest,
            isForRecording,
            userServiceFacade.retrieveOrganizationId()
        );
        return ResponseDto.create()
                          .message("Send Message Request was run successfully")
                          .data(sendMessageRequestLiveRunResult);
    }

    @GetMapping(value = "/collections/integration_object/{integrationObjectId}")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getSuggestedCollectionsByIntegrationObjectId(@PathVariable("integrationObjectId") String integrationObjectId) {
        log.debug("GET /api/send-message-requests/collections/integration_object/{}", integrationObjectId);
        // The list comes straight from the DAO and is returned unchanged.
        List<String> collectionsByAgentId = sendMessageRequestDao.getCollectionsFromSameAgentByIntegrationObjectId(integrationObjectId);
        return ResponseDto.create().data(collectionsByAgentId);
    }

    /**
     * Deletion admits only admins and managers, a narrower role set than create, update or run.
     */
    @DeleteMapping
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTManager"})
    public ResponseDto deleteByCollectionAndId(@RequestBody SendMessageRequestDeletionRequest sendMessageRequestDeletionRequest) {
        log.debug("DELETE /api/send-message-requests, Request body: {}", sendMessageRequestDeletionRequest);
        // The third argument is always the literal true at this call site; its effect lies inside
        // the management service.
        sendMessageRequestManagementService.delete(
            sendMessageRequestDeletionRequest, userServiceFacade.retrieveOrganizationId(), true
        );
        // The response carries only a message, with no data, because delete returns nothing to
        // map.
        return ResponseDto.create()
                          .message("Send Message Requests were successfully deleted");
    }

    /**
     * Keeps the input order and returns an unmodifiable list from Stream.toList; an empty input
     * gives an empty list.
     */
    private List<SendMessageRequestDto> prepareSendMessageRequestDTOs(List<SendMessageRequest> sendMessageRequests) {
        return sendMessageRequests.stream()
                                  .map(this::prepareDTOFromSendMessageRequest)
                                  .toList();
    }

    /**
     * Maps a single entity with the same mapper method used by the single-item endpoints, so list
     * and single results share one DTO shape.
     */
    private SendMessageRequestDto prepareDTOFromSendMessageRequest(SendMessageRequest sendMessageRequest) {
        return sendMessageRequestInfrastructureMapstructMapper
            .transformSendMessageRequestToDTO(sendMessageRequest);
    }
}
