/*
 * Serves composite landscapes over HTTP under one base path: search, read, create, update,
 * archive, delete, default parameter-mapping rules, and an overview of tracked objects. It also
 * runs or builds send-message requests tied to a landscape. Every handler logs the call and hands
 * the work to an injected service, and most wrap the result in a ResponseDto. All but the
 * default-mapping endpoint take the organization from the user facade, so lookups and writes
 * happen within the caller's organization. Role checks come in two forms: @Secured on the create,
 * update, archive, delete and send-message endpoints, and in-body checks on the read endpoints
 * that only set the permission flags sent back with the data.
 */
package com.garravan.irt.devops.landscape.rest;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.facade.UserServiceFacade;
import com.garravan.irt.common.model.AuthorizedUser;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.devops.CompositeLandscape;
import com.garravan.irt.common.model.testingtool.messagesending.SendMessageRequest;
import com.garravan.irt.devops.landscape.CompositeLandscapeManagementService;
import com.garravan.irt.devops.landscape.LandscapeAccessValidator;
import com.garravan.irt.devops.landscape.LandscapeDeletionService;
import com.garravan.irt.devops.landscape.LandscapeSearchService;
import com.garravan.irt.devops.landscape.domain.CompositeLandscapeOverviewService;
import com.garravan.irt.devops.landscape.domain.CompositeLandscapeSearchService;
import com.garravan.irt.devops.landscape.dto.request.CreateCompositeLandscapeRequest;
import com.garravan.irt.devops.landscape.dto.request.GenerateDefaultParameterMappingRulesForCompositeLandscapeRequest;
import com.garravan.irt.devops.landscape.dto.request.SearchCompositeLandscapesRequest;
import com.garravan.irt.devops.landscape.dto.request.UpdateCompositeLandscapeRequest;
import com.garravan.irt.devops.landscape.dto.response.CreateCompositeLandscapeResponse;
import com.garravan.irt.devops.landscape.dto.response.UpdateCompositeLandscapeResponse;
import com.garravan.irt.framework.util.AuthorizationUtils;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.rest.dto.UserPermissions;
import com.garravan.irt.testingtool.SendMessageRequestManagementServiceFacade;
import com.garravan.irt.testingtool.SendMessageRequestSearchServiceFacade;
import com.garravan.irt.testingtool.SendMessageRequestSenderServiceFacade;

import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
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

/**
 * Spring injects the final fields through the Lombok-generated constructor. None of them is
 * reassigned, so the controller carries no per-request state between calls.
 */
@RestController
@RequestMapping(value = "/api/composite-landscape")
@Slf4j
@RequiredArgsConstructor
public class CompositeLandscapeController {

    private final CompositeLandscapeSearchService compositeLandscapeSearchService;
    private final CompositeLandscapeManagementService compositeLandscapeManagementService;
    private final CompositeLandscapeOverviewService compositeLandscapeOverviewService;
    private final LandscapeDeletionService landscapeDeletionService;
    private final UserServiceFacade userServiceFacade;
    private final LandscapeAccessValidator landscapeAccessValidator;
    /**
     * The three send-message facades split the work: search confirms that a request exists, sender
     * runs it, and management builds one from a template.
     */
    private final SendMessageRequestSenderServiceFacade sendMessageRequestSenderServiceFacade;
    private final SendMessageRequestSearchServiceFacade sendMessageRequestSearchServiceFacade;
    private final SendMessageRequestManagementServiceFacade sendMessageRequestManagementServiceFacade;
    private final LandscapeSearchService landscapeSearchService;

    /**
     * The search service gets the body and the caller's organization. The editable flag is true
     * only for an admin or landscape manager; it does not filter the returned data, it only
     * travels with it.
     */
    @PostMapping(value = "/search", consumes = "application/json", produces = "application/json")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto searchCompositeLandscapes(@RequestBody SearchCompositeLandscapesRequest searchRequest) {
        log.debug("POST /api/composite-landscape/search");
        return ResponseDto
            .create()
            .data(compositeLandscapeSearchService.searchCompositeLandscapes(
                searchRequest, userServiceFacade.retrieveOrganizationId(), false)
            )
            .editable(AuthorizationUtils.isAuthorityGranted("ROLE_IRTAdmin")
                || AuthorizationUtils.isAuthorityGranted("ROLE_IRTLandscapeManager"));
    }

    @GetMapping(value = "/{id}", produces = "application/json")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getCompositeLandscapeById(@PathVariable("id") String id) {
        log.debug("GET /api/composite-landscape/{}", id);
        CompositeLandscape compositeLandscape =
            compositeLandscapeSearchService.getCompositeLandscapeById(id, userServiceFacade.retrieveOrganizationId(), false);
        // The two role flags are computed separately and handed to UserPermissions. For example,
        // an operator who is not a landscape manager yields (true, false).
        boolean landscapeManager = AuthorizationUtils.isAuthorityGranted("ROLE_IRTLandscapeManager");
        boolean adminOrOperatorOrManager = AuthorizationUtils.isAuthorityGranted("ROLE_IRTAdmin")
            || AuthorizationUtils.isAuthorityGranted("ROLE_IRTOperator")
            || AuthorizationUtils.isAuthorityGranted("ROLE_IRTManager");
        UserPermissions userPermissions = UserPermissions.initForCompositeLandscape(adminOrOperatorOrManager, landscapeManager);

        return ResponseDto.create()
            .data(compositeLandscape)
            .userPermissions(userPermissions);
    }

    /**
     * Loads the landscape through the general landscape search, not the composite one. It then
     * checks three things in order before anything is sent: a request id is configured, that id
     * resolves in the caller's organization, and the user may work with this landscape. Any failed
     * check throws ApplicationException, and no message is sent.
     */
    @GetMapping(value = "/{landscapeId}/fetch-external-tickets", produces = "application/json")
    @ResponseStatus(HttpStatus.OK)
    @Secured(value = {
        "ROLE_IRTAdmin",
        "ROLE_IRTDevOpsManager",
        "ROLE_IRTDevOpsOperator"
    })
    public ResponseDto runSendMessageRequestForExternalTicketsFetching(@PathVariable(value = "landscapeId") String compositeLandscapeId) {
        log.debug("GET /api/composite-landscape/{}/fetch-external-tickets", compositeLandscapeId);
        Landscape landscape = landscapeSearchService.getLandscapeByIdAndOrganizationId(compositeLandscapeId, userServiceFacade.retrieveOrganizationId(), false);
        // A landscape with no configured request id stops here, before any lookup or send.
        if (landscape.getFetchExternalTicketsSendMessageRequestId() == null) {
            throw new ApplicationException(String.format("There is no send message request configured in composite landscape: %s.", landscape.getName()));
        }
        // A request id that does not resolve within the caller's organization aborts the call
        // before sending.
        if (sendMessageRequestSearchServiceFacade.getByIdAndOrganizationId(landscape.getFetchExternalTicketsSendMessageRequestId(), userServiceFacade.retrieveOrganizationId()) == null) {
            throw new ApplicationException(String.format("The configured send message request was not found in composite Landscape :  %s.", landscape.getName()));
        }
        // The access check runs after the landscape is loaded, so the landscape's name is
        // available for the error message.
        if (!landscapeAccessValidator.checkIfUserCanWorkWithLandscape(compositeLandscapeId)) {
            throw new ApplicationException("The user has no right to work with the composite landscape: %s", landscape.getName());
        }
        SendMessageRequest sendMessageRequest = sendMessageRequestSenderServiceFacade.sendMessageBySendMessageRequestId(
            landscape.getFetchExternalTicketsSendMessageRequestId(), false, userServiceFacade.retrieveOrganizationId());
        // The data field stays null when the run produced no response payload. The reply still
        // carries the success message, so callers must accept null data on success.
        String responseBody = null;
        if (sendMessageRequest.getResponsePayload() != null) {
            responseBody = sendMessageRequest.getResponsePayload().stringifyPayload().getStringifiedPayload();
        }
        return ResponseDto.create().message("Send Message Request was run successfully").data(responseBody);
    }

    /**
     * Builds a new send-message request from the template within the caller's organization and
     * returns it. No landscape is loaded or checked here despite the base path, and unlike the
     * fetch endpoint, landscape managers may call it.
     */
    @GetMapping(value = "/{templateId}/create-send-message-request-from-template", produces = "application/json")
    @ResponseStatus(HttpStatus.OK)
    @Secured(value = {
        "ROLE_IRTAdmin",
        "ROLE_IRTDevOpsManager",
        "ROLE_IRTDevOpsOperator",
        "ROLE_IRTLandscapeManager"
    })
    public ResponseDto createSendMessageRequestFromTemplateId(@PathVariable(value = "templateId") String templateId) {
        log.debug("GET /api/composite-landscape/{}/create-send-message-request-from-template", templateId);
        SendMessageRequest sendMessageRequest = sendMessageRequestManagementServiceFacade.createSendMessageRequestFromTemplateId(
            templateId, userServiceFacade.retrieveOrganizationId());
        return ResponseDto.create().data(sendMessageRequest);
    }

    /**
     * The server sets the new id, the organization and the requester on the request before the
     * service sees it.
     */
    @PostMapping(consumes = "application/json", produces = "application/json")
    @Secured(value = {
        "ROLE_IRTAdmin",
        "ROLE_IRTLandscapeManager"
    })
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto createCompositeLandscape(@RequestBody CreateCompositeLandscapeRequest createCompositeLandscapeRequest) {
        log.debug("POST /api/composite-landscape Request body: {}", createCompositeLandscapeRequest);
        AuthorizedUser currentUser = userServiceFacade.retrieveCurrentUser();
        // Setting a fresh random UUID here overwrites any id the client put in the body.
        createCompositeLandscapeRequest.setNewCompositeLandscapeId(UUID.randomUUID().toString());
        createCompositeLandscapeRequest.setOrganizationId(currentUser.getOrganizationId());
        createCompositeLandscapeRequest.setRequestedBy(currentUser.getName());
        CreateCompositeLandscapeResponse createCompositeLandscapeResponse = compositeLandscapeManagementService.createCompositeLandscape(createCompositeLandscapeRequest, true);
        // The return value is ignored, so the trim works by changing the member list it is given.
        // It runs after the service returns and before serialization, so the response shows only
        // one level of successors and predecessors.
        Landscape.trimToKeepOnlyOneLevelOfSuccessorsAndPredecessors(createCompositeLandscapeResponse.getCreatedCompositeLandscape().getLandscapes());
        return ResponseDto.create()
            .data(createCompositeLandscapeResponse);
    }

    /**
     * The path id is written into the request after the body is bound, so it replaces any
     * composite id sent in the body. Organization and requester likewise come from the current
     * user, not the client.
     */
    @PutMapping(value = "/{id}", consumes = "application/json", produces = "application/json")
    @Secured(value = {
        "ROLE_IRTAdmin",
        "ROLE_IRTLandscapeManager"
    })
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto updateCompositeLandscape(@PathVariable("id") String id, @RequestBody UpdateCompositeLandscapeRequest updateCompositeLandscapeRequest) {
        log.debug("PUT /api/composite-landscape/{} Request body: {}", id, updateCompositeLandscapeRequest);
        AuthorizedUser currentUser = userServiceFacade.retrieveCurrentUser();
        updateCompositeLandscapeRequest.setOrganizationId(currentUser.getOrganizationId());
        updateCompositeLandscapeRequest.setRequestedBy(currentUser.getName());
        updateCompositeLandscapeRequest.setCompositeLandscapeId(id);
        UpdateCompositeLandscapeResponse updateCompositeLandscapeResponse = compositeLandscapeManagementService.updateCompositeLandscape(updateCompositeLandscapeRequest, true);
        // Same trim as on create, applied to the updated landscape's members before it is
        // returned.
        Landscape.trimToKeepOnlyOneLevelOfSuccessorsAndPredecessors(updateCompositeLandscapeResponse.getUpdatedCompositeLandscape().getLandscapes());
        return ResponseDto.create()
            .data(updateCompositeLandscapeResponse);
    }

    /**
     * Returns void, so a successful archive answers 200 with an empty body. The current user's
     * name, email and organization go along with the id.
     */
    @PutMapping("/archive/{id}")
    @Secured(value = {
        "ROLE_IRTAdmin",
        "ROLE_IRTLandscapeManager"
    })
    @ResponseStatus(HttpStatus.OK)
    public void archiveLandscape(@PathVariable String id) {
        log.debug("PUT /api/composite-landscape/archive/{}", id);
        // Named only to make the last argument readable; it is always false for calls from this
        // endpoint.
        boolean batchMode = false;
        compositeLandscapeManagementService.archiveLandscape(
            id, userServiceFacade.retrieveCurrentUserName(), userServiceFacade.retrieveCurrentUserEmail(), userServiceFacade.retrieveOrganizationId(), batchMode);
    }

    /**
     * Deletion is scoped to the caller's organization; the reply carries only a message, no data.
     */
    @DeleteMapping(value = "/{id}", produces = "application/json")
    @Secured(value = {
        "ROLE_IRTAdmin",
        "ROLE_IRTLandscapeManager"
    })
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto deleteCompositeLandscape(@PathVariable("id") String id) {
        log.debug("DELETE /api/composite-landscape/{}", id);
        landscapeDeletionService.deleteCompositeLandscape(id, userServiceFacade.retrieveOrganizationId());
        return ResponseDto.create().message("Composite landscape has been deleted");
    }

    @PostMapping(path = "/default-parameter-mapping-rules", produces = "application/json")
    public ResponseDto generateDefaultParameterMappingRulesList(@RequestBody GenerateDefaultParameterMappingRulesForCompositeLandscapeRequest generateDefaultParameterMappingRulesRequest) {
        log.debug("POST /api/composite-landscape/default-parameter-mapping-rules Request Body: {}", generateDefaultParameterMappingRulesRequest);
        return ResponseDto.create().data(compositeLandscapeManagementService.generateDefaultParameterMappingRules(generateDefaultParameterMappingRulesRequest));
    }

    /**
     * The optional query flag defaults to false when absent. The composite landscape is loaded
     * first and the loaded object, not its id, is passed to the overview service.
     */
    @GetMapping(value = "/{id}/existent-tracked-objects-extended-info", produces = "application/json")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getExistentTrackedObjectsExtendedInfoList(
        @PathVariable("id") String compositeLandscapeId,
        @RequestParam(name = "includePartnerDirectoryObjects", required = false, defaultValue = "false") boolean includePartnerDirectoryObjects
    ) {
        log.debug("GET /api/composite-landscape/{}/existent-tracked-objects-extended-info", compositeLandscapeId);
        boolean batchMode = false;
        // Read once and reused for both calls, so the lookup and the overview use the same
        // organization and the same batchMode.
        String organizationId = userServiceFacade.retrieveOrganizationId();
        CompositeLandscape compositeLandscape = compositeLandscapeSearchService.getCompositeLandscapeById(compositeLandscapeId, organizationId, batchMode);

        return ResponseDto.create().data(
            compositeLandscapeOverviewService.getCompositeLandscapeOverviewItems(compositeLandscape, includePartnerDirectoryObjects, organizationId, batchMode)
        );
    }

}
