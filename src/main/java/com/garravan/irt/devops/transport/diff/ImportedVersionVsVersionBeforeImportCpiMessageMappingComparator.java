/*
 * Builds a message mapping comparison report for an object that a transport imported on the target
 * system, against the version it replaced. It loads both versions the same way as the other
 * imported-version comparators and chooses the parent's request builder by object type. The report
 * builder facade then turns the request into a name and stream pair for the object's organization.
 */
package com.garravan.irt.devops.transport.diff;

import com.garravan.irt.common.facade.MessageMappingReportBuilderServiceFacade;
import com.garravan.irt.common.facade.dto.BuildComparisonReportOfOldAndNewMessageMappingsRequest;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.dao.service.TrackedObjectSearchService;
import com.garravan.irt.devops.transport.dto.TransportEntitiesContext;
import com.garravan.irt.devops.transport.dto.request.CompareObjectsRequest;

import java.io.ByteArrayOutputStream;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.tuple.MutablePair;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class ImportedVersionVsVersionBeforeImportCpiMessageMappingComparator extends AbstractCpiMessageMappingComparator {

    /**
     * Hands both services to the parent, which holds them for the request builders and for the
     * report call below.
     */
    public ImportedVersionVsVersionBeforeImportCpiMessageMappingComparator(MessageMappingReportBuilderServiceFacade messageMappingReportBuilderServiceFacade,
                                                                           TrackedObjectSearchService trackedObjectSearchService) {
        super(messageMappingReportBuilderServiceFacade, trackedObjectSearchService);
    }

    @Override
    public MutablePair<String, ByteArrayOutputStream> compare(CompareObjectsRequest compareObjectsRequest,
                                                              TransportEntitiesContext transportEntitiesContext,
                                                              boolean batchMode) {
        log.debug("#compare(...): {}, {}", compareObjectsRequest, batchMode);
        // Loads the imported version from the target transport item's tracked object id; the
        // previous version is loaded only if its id is set, otherwise null stands for the old
        // side.
        TrackedObject importedVersionOfTrackedObjectOnTargetSystem = trackedObjectSearchService.getByIdAndOrganizationIdWithPayload(
            transportEntitiesContext.getTargetTransportItem().getTrackedObjectId(), transportEntitiesContext.getOrganizationId(), batchMode);
        TrackedObject previousVersionOfTrackedObjectOnTargetSystem = null;
        if (importedVersionOfTrackedObjectOnTargetSystem.getPreviousVersionId() != null) {
            previousVersionOfTrackedObjectOnTargetSystem = trackedObjectSearchService.getByIdAndOrganizationIdWithPayload(
                importedVersionOfTrackedObjectOnTargetSystem.getPreviousVersionId(), transportEntitiesContext.getOrganizationId(), batchMode);
        }

        BuildComparisonReportOfOldAndNewMessageMappingsRequest request;
        switch (importedVersionOfTrackedObjectOnTargetSystem.getObjectType()) {
            // Name mapping is off, so the imported iFlow's mappings keep the names stored with
            // them; the previous version, possibly null, is passed as the old iFlow.
            case CPI_IFLOW -> request = prepareRequestForBuildingMessageMappingsReportForIFlows(
                previousVersionOfTrackedObjectOnTargetSystem,
                importedVersionOfTrackedObjectOnTargetSystem,
                transportEntitiesContext.getLandscape(),
                transportEntitiesContext.getTargetLandscapeItem(),
                false,
                batchMode
            );
            // A single imported mapping is paired with its previous version, and both get the
            // empty iFlow prefix in their names.
            case CPI_MESSAGE_MAPPING -> request = prepareRequestForBuildingMessageMappingsReportForCpiMessageMappings(
                previousVersionOfTrackedObjectOnTargetSystem,
                importedVersionOfTrackedObjectOnTargetSystem
            );
            // Types other than iFlow and message mapping end the call with an
            // IllegalArgumentException naming the type.
            default -> throw new IllegalArgumentException("Unexpected object type: " + importedVersionOfTrackedObjectOnTargetSystem.getObjectType());
        }
        // The organization passed to the report builder is the imported object's own, not read
        // from the context.
        return messageMappingReportBuilderServiceFacade.buildMessageMappingsReportForCpiObject(
            request,
            importedVersionOfTrackedObjectOnTargetSystem.getOrganizationId()
        );
    }
}
