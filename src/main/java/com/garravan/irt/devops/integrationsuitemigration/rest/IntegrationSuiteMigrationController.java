/*
 * Exposes the integration suite migration REST endpoints under one base path, each scoped to the
 * caller's organization id taken from UserServiceFacade. Overview and custom mapping reads, and
 * the mapping update, are delegated to IntegrationSuiteMigrationService. Ancestor suggestions go
 * straight to TrackedObjectSearchService. External configurations chain a tracked object lookup,
 * its configuration object lookup and a database read. Every response is wrapped in a ResponseDto
 * carrying either data or a success message, and only the mapping update carries a method-level
 * role restriction.
 */
package com.garravan.irt.devops.integrationsuitemigration.rest;

import com.garravan.integration.cpi.entity.runtime_artifacts.CpiExternalConfiguration;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.facade.IFlowConfigurationRetrieverFacade;
import com.garravan.irt.common.facade.UserServiceFacade;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.service.TrackedObjectSearchService;
import com.garravan.irt.devops.integrationsuitemigration.IntegrationSuiteMigrationService;
import com.garravan.irt.devops.integrationsuitemigration.dto.CustomMappingData;
import com.garravan.irt.devops.integrationsuitemigration.dto.GetCustomMappingDataListRequest;
import com.garravan.irt.devops.integrationsuitemigration.dto.GetMigrationOverviewRequest;
import com.garravan.irt.devops.integrationsuitemigration.dto.IntegrationSuiteMigrationEntity;
import com.garravan.irt.devops.integrationsuitemigration.dto.SuggestAncestorsRequest;
import com.garravan.irt.devops.integrationsuitemigration.dto.UpdateCustomMappingsRequest;
import com.garravan.irt.rest.dto.ResponseDto;

import java.util.Collections;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

/**
 * This is Migrate Integration Suite Rest Controller class
 */
@Slf4j
@RestController
@RequestMapping("/api/integration-suite-migration")
public class IntegrationSuiteMigrationController {
    
    private final IntegrationSuiteMigrationService integrationSuiteMigrationService;
    
    private final TrackedObjectSearchService trackedObjectSearchService;

    private final IFlowConfigurationRetrieverFacade iFlowConfigurationRetrieverFacade;
    
    /**
     * Supplies the organization id each endpoint uses to scope its work; it is read from the user
     * context on every request rather than taken from the request body.
     */
    private final UserServiceFacade userServiceFacade;

    public IntegrationSuiteMigrationController(
        IntegrationSuiteMigrationService integrationSuiteMigrationService,
        TrackedObjectSearchService trackedObjectSearchService,
        IFlowConfigurationRetrieverFacade iFlowConfigurationRetrieverFacade,
        UserServiceFacade userServiceFacade
    ) {
        this.integrationSuiteMigrationService = integrationSuiteMigrationService;
        this.trackedObjectSearchService = trackedObjectSearchService;
        this.iFlowConfigurationRetrieverFacade = iFlowConfigurationRetrieverFacade;
        this.userServiceFacade = userServiceFacade;
    }

    @PostMapping(value = "/overview", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getOverview(@RequestBody GetMigrationOverviewRequest request) {
        log.debug("POST /api/integration-suite-migration/overview. Request body: {}", request);
        // Both landscape ids come from the body and the organization comes from the user context,
        // and the resulting list is passed to the response as data unchanged.
        List<IntegrationSuiteMigrationEntity> integrationSuiteMigrationEntities = integrationSuiteMigrationService.getIntegrationSuiteMigrationEntities(
            request.getMigrationCompositeLandscapeId(),
            request.getTargetCompositeLandscapeId(),
            userServiceFacade.retrieveOrganizationId()
        );
        return ResponseDto.create().data(integrationSuiteMigrationEntities);
    }
    @PostMapping(value = "/custom-mapping-data", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getCustomMappingDataList(@RequestBody GetCustomMappingDataListRequest request) {
        log.debug("POST /api/integration-suite-migration/custom-mapping-data. Request body: {}", request);
        // Fetches mapping data for the given tracked object ids within the migration landscape; in
        // the response, target names and URLs appear only under their old/new accessor names.
        List<CustomMappingData> customMappingDataList = integrationSuiteMigrationService.getCustomMappingDataList(
            request.getMigrationCompositeLandscapeId(),
            request.getTrackedObjectIds(),
            userServiceFacade.retrieveOrganizationId()
        );
        return ResponseDto.create().data(customMappingDataList);
    }

    @PutMapping(value = "/update-custom-mappings", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTLandscapeManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto updateCustomMappings(@RequestBody UpdateCustomMappingsRequest request) {
        log.debug("PUT /api/integration-suite-migration/update-custom-mappings. Request body: {}", request);
        // Any exception from the service propagates out of this method, so the success message is
        // returned only after the update completes.
        integrationSuiteMigrationService.updateCustomMappings(request, userServiceFacade.retrieveOrganizationId());
        return ResponseDto.create().message("Custom mappings were successfully updated");
    }

    @PostMapping(value = "/suggest-ancestors", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto searchSuggestedAncestors(@RequestBody SuggestAncestorsRequest request) {
        log.debug("POST /api/integration-suite-migration/suggest-ancestors. Request body: {}", request);
        // Criteria are scoped to the caller's organization and narrowed to integration flows with
        // the requested names that are flagged as last objects and not deleted.
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(
            userServiceFacade.retrieveOrganizationId()
        );
        trackedObjectSearchCriteria.setObjectNames(request.getTrackedObjectNames());
        trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(TrackedObjectType.CPI_IFLOW));
        trackedObjectSearchCriteria.setIsLastObjects(true);
        trackedObjectSearchCriteria.setIsDeleted(false);
        // The matching tracked objects are returned without further filtering or mapping.
        List<TrackedObject> trackedObjects = trackedObjectSearchService.searchByCriteria(trackedObjectSearchCriteria, false, false);
        return ResponseDto.create().data(trackedObjects);
    }
   
    /**
     * A GET keyed by the flow's tracked object id in the path; unlike the other endpoints, it
     * takes no request body.
     */
    @GetMapping(value = "/cpi-external-configurations/{iflowId}", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getCpiExternalConfigurations(@PathVariable("iflowId") String iflowId) {
        log.debug("GET /api/integration-suite-migration/cpi-external-configurations/{}", iflowId);
        // External configurations are read in non-batch mode for this single-flow request.
        boolean batchMode = false;
		String organizationId = userServiceFacade.retrieveOrganizationId();
        TrackedObject iFlowTrackedObject = trackedObjectSearchService.getObjectByIdAndOrganizationId(iflowId, organizationId, false);
        // Order matters here: the configuration tracked object is derived from the flow object,
        // and the external configurations are then read from that configuration object.
        TrackedObject iFlowConfigurationTrackedObject = trackedObjectSearchService.getIFlowConfigurationTrackedObject(iFlowTrackedObject, false);
        List<CpiExternalConfiguration> cpiExternalConfigurations = iFlowConfigurationRetrieverFacade.getIFlowExternalConfigurationsFromDB(iFlowConfigurationTrackedObject, batchMode);
        // A null result from the facade becomes an empty list, so the response data is a list in
        // both cases.
        return ResponseDto.create().data(cpiExternalConfigurations != null ? cpiExternalConfigurations : Collections.emptyList());
    }
}
