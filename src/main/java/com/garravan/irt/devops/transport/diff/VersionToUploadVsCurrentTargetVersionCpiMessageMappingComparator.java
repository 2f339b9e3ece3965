/*
 * Builds a message mapping comparison report for a CPI object, comparing the version about to be
 * uploaded with the object currently on the target tenant. It derives the target-side technical
 * name from the source object, uses it to look up the current target object, and gives the version
 * to upload that name and a target-side SWC name. It then prepares a request that depends on the
 * object type, integration flow or message mapping, and hands it to the report builder facade with
 * the source object's organization id.
 */
package com.garravan.irt.devops.transport.diff;

import com.garravan.irt.common.facade.MessageMappingReportBuilderServiceFacade;
import com.garravan.irt.common.facade.dto.BuildComparisonReportOfOldAndNewMessageMappingsRequest;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.initialization.TrackedObjectModelInitializationService;
import com.garravan.irt.dao.service.TrackedObjectSearchService;
import com.garravan.irt.devops.transport.dto.TransportEntitiesContext;
import com.garravan.irt.devops.transport.dto.request.CompareObjectsRequest;
import com.garravan.irt.devops.transport.transportconfiguration.cpi.CpiTransportConfigurationUtils;

import java.io.ByteArrayOutputStream;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.tuple.MutablePair;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class VersionToUploadVsCurrentTargetVersionCpiMessageMappingComparator extends AbstractCpiMessageMappingComparator {

    /**
     * Used only in the message mapping branch, to load payloads before the request is built.
     */
    private final TrackedObjectModelInitializationService trackedObjectModelInitializationService;

    public VersionToUploadVsCurrentTargetVersionCpiMessageMappingComparator(
        MessageMappingReportBuilderServiceFacade messageMappingReportBuilderServiceFacade,
        TrackedObjectSearchService trackedObjectSearchService,
        TrackedObjectModelInitializationService trackedObjectModelInitializationService) {
        super(messageMappingReportBuilderServiceFacade, trackedObjectSearchService);
        this.trackedObjectModelInitializationService = trackedObjectModelInitializationService;
    }

    @Override
    public MutablePair<String, ByteArrayOutputStream> compare(
        CompareObjectsRequest compareObjectsRequest,
        TransportEntitiesContext transportEntitiesContext,
        boolean batchMode) {

        log.debug("#compare(...): {}, {}", compareObjectsRequest, batchMode);

        TrackedObject sourceTrackedObject = transportEntitiesContext.getSourceTrackedObject();
        Landscape landscape = transportEntitiesContext.getLandscape();

        // The same name serves both to find the current target object and as the new name of the
        // version to upload, so both sides of the report carry the target-side name.
        String newObjectId = CpiTransportConfigurationUtils.createNewTechnicalName(
            sourceTrackedObject.getName(),
            transportEntitiesContext.getTargetLandscapeItem(),
            sourceTrackedObject.getObjectType(),
            landscape);

        TrackedObject currentTargetObject = transportEntitiesContext.findTargetTrackedObject(newObjectId, false, batchMode);

        // The object from the context is changed in place: its name and SWC name are replaced with
        // target-side technical names before it is compared.
        TrackedObject versionToUpload = transportEntitiesContext.getPrevTrackedObject();
        versionToUpload.setName(newObjectId);
        // The SWC name is derived with the PACKAGE object type instead of the source object's own
        // type.
        versionToUpload.setSwcName(
            CpiTransportConfigurationUtils.createNewTechnicalName(
                sourceTrackedObject.getSwcName(),
                transportEntitiesContext.getTargetLandscapeItem(),
                TrackedObjectType.PACKAGE,
                landscape)
        );

        BuildComparisonReportOfOldAndNewMessageMappingsRequest request;

        // Only the CPI_IFLOW and CPI_MESSAGE_MAPPING types are handled; any other type throws
        // IllegalArgumentException before a report is built.
        switch (versionToUpload.getObjectType()) {
            case CPI_IFLOW:
                request = prepareRequestForBuildingMessageMappingsReportForIFlows(
                    currentTargetObject,
                    versionToUpload,
                    transportEntitiesContext.getLandscape(),
                    transportEntitiesContext.getTargetLandscapeItem(),
                    true,
                    batchMode
                );
                break;
            case CPI_MESSAGE_MAPPING:
                // Both payloads are initialised here because the message mapping request is built
                // from the two objects directly; the integration flow branch receives landscape
                // data and batchMode and does no initialisation at this point.
                trackedObjectModelInitializationService.initPayload(currentTargetObject, batchMode);
                trackedObjectModelInitializationService.initPayload(versionToUpload, batchMode);
                request = prepareRequestForBuildingMessageMappingsReportForCpiMessageMappings(
                    currentTargetObject,
                    versionToUpload
                );
                break;
            default:
                throw new IllegalArgumentException("Unexpected object type: " + versionToUpload.getObjectType());
        }

        // The organization id comes from the source object, not from the context.
        return messageMappingReportBuilderServiceFacade.buildMessageMappingsReportForCpiObject(
            request,
            sourceTrackedObject.getOrganizationId()
        );
    }
}
