/*
 * Exposes business-entity operations over HTTP under /api/business-entities, and each handler
 * delegates to a service and wraps its result in a ResponseDto. Reads and system-type creation go
 * to BusinessEntityService, scoped by the organization id that UserService resolves for the
 * caller. Creating an entity or its communications goes instead to BusinessEntityProcessApi, which
 * returns a process id rather than a result. A client then calls GET /result/{processId}, and the
 * context held by BusinessEntityProcessManager is returned only if its organization id equals the
 * caller's. The three creating endpoints are limited by @Secured to the same three roles.
 */
package com.garravan.irt.rest;

import com.garravan.integration.tpm.entity.trading.SystemType;
import com.garravan.integration.tpm.entity.trading.TypeSystemVersion;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.AuthorizedUser;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.service.UserService;
import com.garravan.irt.service.b2b.BusinessEntityService;
import com.garravan.irt.service.b2b.api.BusinessEntityProcessApi;
import com.garravan.irt.service.b2b.api.CreateBusinessEntityWithComponentsRequest;
import com.garravan.irt.service.b2b.api.CreateCommunicationsBusinessEntityRequest;
import com.garravan.irt.service.b2b.domain.BusinessEntityProcessAbstractContext;
import com.garravan.irt.service.b2b.dto.BusinessEntitiesData;
import com.garravan.irt.service.b2b.dto.BusinessEntitySystemWithCommunications;
import com.garravan.irt.service.b2b.dto.CreateSystemTypeRequest;
import com.garravan.irt.service.b2b.dto.GetBusinessEntitiesCommunicationsRequest;
import com.garravan.irt.service.b2b.process.BusinessEntityProcessManager;

import java.util.Arrays;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Controller for managing business entities (trading partner, communication partner,
 * company and subsidiaries).
 */
@Slf4j
@RestController
@RequiredArgsConstructor
@RequestMapping(value = "/api/business-entities")
public class BusinessEntityController {

    /**
     * Starts the process-based creations, and the id it returns is what the result endpoint later
     * looks up.
     */
    private final BusinessEntityProcessApi businessEntityProcessApi;
    /**
     * Used only to read back the context of a process started through businessEntityProcessApi.
     */
    private final BusinessEntityProcessManager businessEntityProcessManager;
    /**
     * Serves every read here, plus the system-type creation that runs without a process.
     */
    private final BusinessEntityService businessEntityService;
    /**
     * Supplies the caller's organization id for scoping the reads, and the full authenticated user
     * for the two process-based creations.
     */
    private final UserService userService;

    /**
     * Partner profiles are the trading and communication partner object types. The
     * company-and-subsidiaries endpoint below uses the company profile and subsidiary types
     * instead.
     */
    @GetMapping(path = "/agent/{agentId}/partner-profiles")
    public ResponseDto getPartnerProfilesData(@PathVariable("agentId") String agentId) {
        log.debug("GET /api/business-entities/agent/{}/partner-profiles", agentId);
        // Every read in this controller passes the current user's organization id along with the
        // agent id.
        BusinessEntitiesData businessEntitiesData = businessEntityService.getBusinessEntitiesData(
            agentId, Arrays.asList(TrackedObjectType.CLOUD_TRADING_PARTNER, TrackedObjectType.CLOUD_COMMUNICATION_PARTNER), userService.retrieveOrganizationId()
        );
        // The service result is the data payload as it came back, and no message is set, unlike
        // the system-type creation.
        return ResponseDto.create()
            .data(businessEntitiesData);
    }

    /**
     * Same service call as the partner-profiles endpoint, and only the list of tracked object
     * types differs, so another profile grouping needs just another type list.
     */
    @GetMapping(path = "/agent/{agentId}/company-and-subsidiaries")
    public ResponseDto getCompanyAndSubsidiariesData(@PathVariable("agentId") String agentId) {
        log.debug("GET /api/business-entities/agent/{}/company-and-subsidiaries", agentId);
        BusinessEntitiesData businessEntitiesData = businessEntityService.getBusinessEntitiesData(
            agentId, Arrays.asList(TrackedObjectType.CLOUD_COMPANY_PROFILE, TrackedObjectType.CLOUD_SUBSIDIARY), userService.retrieveOrganizationId()
        );
        return ResponseDto.create()
            .data(businessEntitiesData);
    }

    @GetMapping(path = "/agent/{agentId}/system-types")
    public ResponseDto getSystemTypes(@PathVariable("agentId") String agentId) {
        log.debug("GET /api/business-entities/agent/{}/system-types", agentId);
        // System types are looked up per agent and organization, and the list goes back as the
        // data payload with no checks here, even when it is empty.
        List<SystemType> systemTypes = businessEntityService.getSystemTypes(agentId, userService.retrieveOrganizationId());
        return ResponseDto.create()
            .data(systemTypes);
    }

    @GetMapping(path = "/agent/{agentId}/type-system-versions/{typeSystem}")
    public ResponseDto getTypeSystemVersions(@PathVariable("agentId") String agentId, @PathVariable("typeSystem") String typeSystem) {
        // The typeSystem path segment is passed to the service exactly as received, next to the
        // agent id.
        log.debug("GET /api/business-entities/agent/{}/type-system-versions/{}", agentId, typeSystem);
        List<TypeSystemVersion> typeSystemVersions = businessEntityService.getTypeSystemVersions(agentId, typeSystem, userService.retrieveOrganizationId());
        return ResponseDto.create()
            .data(typeSystemVersions);
    }

    /**
     * This is a read despite being a POST, so the filter can be sent as a body. Unlike the
     * creating endpoints, it has no role restriction.
     */
    @PostMapping(value = "/communications")
    public ResponseDto getBusinessEntityCommunications(@RequestBody GetBusinessEntitiesCommunicationsRequest request) {
        log.debug("POST /api/business-entities/communications. Request body: {}", request);
        // The request body is passed to the service whole, and only the organization id comes from
        // the authenticated side.
        List<BusinessEntitySystemWithCommunications> communications = businessEntityService.getBusinessEntityCommunications(request, userService.retrieveOrganizationId());
        return ResponseDto.create()
            .data(communications);
    }

    /**
     * With no path of its own, this maps to a POST on the base path /api/business-entities.
     */
    @PostMapping
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTConfigurator", "ROLE_IRTDevOpsConfigurator"})
    public ResponseDto createBusinessEntity(@RequestBody CreateBusinessEntityWithComponentsRequest request) {
        log.debug("POST /api/business-entities. Request body: {}", request);
        // The user name, technical id and organization id are always overwritten from the
        // authenticated user, so any values sent in the body are ignored.
        AuthorizedUser currentUser = userService.retrieveCurrentUser();
        // These setters run before the process api is called, so the process sees the
        // authenticated user's values from its start.
        request.setCurrentUserName(currentUser.getName());
        request.setCurrentUserTechnicalId(currentUser.getTechnicalId());
        request.setOrganizationId(currentUser.getOrganizationId());
        // Only a process id comes back, not the created entity.
        String processId = businessEntityProcessApi.createBusinessEntity(request);
        // The client keeps this id to call GET /result/{processId}, and that lookup succeeds only
        // for the same organization, so the organization id set above is what later grants access
        // to the result.
        return ResponseDto.create().data(processId);
    }

    @PostMapping(path = "/create-communications")
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTConfigurator", "ROLE_IRTDevOpsConfigurator"})
    public ResponseDto createNewCommunications(@RequestBody CreateCommunicationsBusinessEntityRequest request) {
        log.debug("POST /api/business-entities/create-communications. Request body: {}", request);
        // The identity fields are overwritten from the authenticated user, as in
        // createBusinessEntity.
        AuthorizedUser currentUser = userService.retrieveCurrentUser();
        request.setCurrentUserName(currentUser.getName());
        request.setCurrentUserTechnicalId(currentUser.getTechnicalId());
        request.setOrganizationId(currentUser.getOrganizationId());
        // The process id returned here is read back through the same result endpoint as an entity
        // creation.
        String processId = businessEntityProcessApi.createCommunications(request);
        return ResponseDto.create().data(processId);
    }

    @PostMapping(path = "/system-type")
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTConfigurator", "ROLE_IRTDevOpsConfigurator"})
    public ResponseDto createSystemType(@RequestBody CreateSystemTypeRequest createSystemTypeRequest) {
        log.debug("POST /api/business-entities/system-type. Request body: {}", createSystemTypeRequest);
        // System type creation runs directly in the service and returns the new id, unlike the two
        // process-based creations above.
        String systemTypeId = businessEntityService.createSystemType(createSystemTypeRequest, userService.retrieveOrganizationId());
        // The only endpoint in this controller that sets a message as well as the data.
        return ResponseDto.create()
            .data(systemTypeId)
            .message("System Type created successfully");
    }

    @GetMapping(path = "/result/{processId}")
    public ResponseDto getBusinessEntityProcess(@PathVariable("processId") String processId) {
        log.debug("GET /api/business-entities/result/{}", processId);
        // The context is loaded first and checked afterwards, so the organization comparison alone
        // decides whether anything is returned.
        BusinessEntityProcessAbstractContext businessEntityProcessContext = businessEntityProcessManager.getBusinessEntityProcessContext(processId);
        // Another organization's process gives the same error as a missing one.
        if (!businessEntityProcessContext.getOrganizationId().equals(userService.retrieveOrganizationId())) {
            // The message names only the process id, so the response does not show whether the
            // process exists under another organization.
            throw new ApplicationException(String.format("BusinessEntityProcessContext with processId %s is null", processId));
        }
        // The whole process context is returned, and its organization id equals the caller's at
        // this point.
        return ResponseDto.create().data(businessEntityProcessContext);
    }
}
