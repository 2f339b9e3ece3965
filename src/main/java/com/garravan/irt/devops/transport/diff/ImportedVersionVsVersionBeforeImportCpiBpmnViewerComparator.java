/*
 * Compares, on the target system, the version of an object that a transport imported with the
 * version it replaced, and returns the facade's iFlow parts comparison. Both versions are loaded
 * with payload for the context's organization; an object with no previous version is compared
 * against a null old payload.
 */
package com.garravan.irt.devops.transport.diff;

import com.garravan.irt.common.dto.response.ComparisonResultIFlowsPartsResponse;
import com.garravan.irt.common.facade.TrackedObjectsComparisonServiceFacade;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.dao.service.TrackedObjectSearchService;
import com.garravan.irt.devops.transport.dto.TransportEntitiesContext;
import com.garravan.irt.devops.transport.dto.request.CompareObjectsRequest;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Component
@Slf4j
@RequiredArgsConstructor
public class ImportedVersionVsVersionBeforeImportCpiBpmnViewerComparator implements TransportItemComparator<ComparisonResultIFlowsPartsResponse> {

    private final TrackedObjectSearchService trackedObjectSearchService;
    private final TrackedObjectsComparisonServiceFacade trackedObjectsComparisonServiceFacade;

    @Override
    public ComparisonResultIFlowsPartsResponse compare(CompareObjectsRequest compareObjectsRequest,
                                                       TransportEntitiesContext transportEntitiesContext,
                                                       boolean batchMode) {
        log.debug("#compare(...): {}, {}", compareObjectsRequest, batchMode);
        // The imported version is found through the tracked object id of the context's target
        // transport item; it is dereferenced straight away, so it must exist.
        TrackedObject importedVersionOfTrackedObjectOnTargetSystem = trackedObjectSearchService.getByIdAndOrganizationIdWithPayload(
            transportEntitiesContext.getTargetTransportItem().getTrackedObjectId(), transportEntitiesContext.getOrganizationId(), batchMode);
        TrackedObject previousVersionOfTrackedObjectOnTargetSystem = null;
        // The previous version is looked up only when a previous version id is set, using the same
        // organization and batchMode.
        if (importedVersionOfTrackedObjectOnTargetSystem.getPreviousVersionId() != null) {
            previousVersionOfTrackedObjectOnTargetSystem = trackedObjectSearchService.getByIdAndOrganizationIdWithPayload(
                importedVersionOfTrackedObjectOnTargetSystem.getPreviousVersionId(), transportEntitiesContext.getOrganizationId(), batchMode);
        }
        // The old payload goes first and is null for a first import; the request's element names
        // are passed through unchanged.
        return trackedObjectsComparisonServiceFacade.compareSimplifiedIFlowPartsPayloadVersions(
            previousVersionOfTrackedObjectOnTargetSystem != null ? previousVersionOfTrackedObjectOnTargetSystem.getPayloadEntry().getDecompressedPayload() : null,
            importedVersionOfTrackedObjectOnTargetSystem.getPayloadEntry().getDecompressedPayload(),
            compareObjectsRequest.getElementNames()
        );
    }
}
