/*
 * Builds a payload diff report for a tracked object on the target system, comparing the imported
 * version with the version that preceded it. It loads the imported object by the target transport
 * item's tracked object id and the organization id, then loads its predecessor only when a
 * previous-version id is set; both loads pass batchMode through. The comparison facade first picks
 * a file type from the imported object's metadata and both content types, then builds the report
 * with the predecessor as the old side and the imported version as the new side.
 */
package com.garravan.irt.devops.transport.diff;

import com.garravan.diff.core.dto.DiffReport;
import com.garravan.diff.core.enumeration.FileType;
import com.garravan.irt.common.facade.TrackedObjectsComparisonServiceFacade;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.dao.service.TrackedObjectSearchService;
import com.garravan.irt.devops.transport.dto.TransportEntitiesContext;
import com.garravan.irt.devops.transport.dto.request.CompareObjectsRequest;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Slf4j
@Component
@RequiredArgsConstructor
public class ImportedVersionVsVersionBeforeImportPayloadDiffComparator implements TransportItemComparator<DiffReport> {

    private final TrackedObjectSearchService trackedObjectSearchService;
    private final TrackedObjectsComparisonServiceFacade trackedObjectsComparisonServiceFacade;

    @Override
    public DiffReport compare(CompareObjectsRequest compareObjectsRequest,
                                                TransportEntitiesContext transportEntitiesContext,
                                                boolean batchMode) {

        log.debug("#compare(...): {}, {}", compareObjectsRequest, batchMode);

        // The imported object's payload, name, SWC name, object type and content type are used
        // below without null checks, so this lookup must return an object.
        TrackedObject importedVersionOfTrackedObjectOnTargetSystem = trackedObjectSearchService.getByIdAndOrganizationIdWithPayload(
            transportEntitiesContext.getTargetTransportItem().getTrackedObjectId(),
            transportEntitiesContext.getOrganizationId(),
            batchMode
        );

        // Stays null when the imported object has no predecessor; every argument derived from it
        // below then becomes null as well.
        TrackedObject previousVersionOfTrackedObjectOnTargetSystem = null;

        if (importedVersionOfTrackedObjectOnTargetSystem.getPreviousVersionId() != null) {
            previousVersionOfTrackedObjectOnTargetSystem = trackedObjectSearchService.getByIdAndOrganizationIdWithPayload(
                importedVersionOfTrackedObjectOnTargetSystem.getPreviousVersionId(),
                transportEntitiesContext.getOrganizationId(),
                batchMode
            );
        }

        // The previous content type is passed as null when there is no predecessor, so the file
        // type then depends only on the imported object's data.
        FileType fileType = trackedObjectsComparisonServiceFacade.defineFileType(
            importedVersionOfTrackedObjectOnTargetSystem.getPayloadEntry(),
            importedVersionOfTrackedObjectOnTargetSystem.getObjectType(),
            importedVersionOfTrackedObjectOnTargetSystem.getRegistryType(),
            importedVersionOfTrackedObjectOnTargetSystem.getDeserializedAdditionalData().getContentType(),
            previousVersionOfTrackedObjectOnTargetSystem != null ? previousVersionOfTrackedObjectOnTargetSystem.getDeserializedAdditionalData().getContentType() : null
        );

        // Timing starts after both loads and the file type lookup, so the logged duration covers
        // only the report building.
        long comparisonStartTime = System.currentTimeMillis();

        // Old side first, then new side. The simplified flag is true only when the request's mode
        // equals SIMPLIFIED_PAYLOAD_DIFF; calling equals on the constant yields false rather than
        // an exception when the request's mode is null.
        DiffReport diffReport = trackedObjectsComparisonServiceFacade.compareAndBuildReport(
            previousVersionOfTrackedObjectOnTargetSystem,
            importedVersionOfTrackedObjectOnTargetSystem,
            previousVersionOfTrackedObjectOnTargetSystem != null ? previousVersionOfTrackedObjectOnTargetSystem.getPayloadEntry().getDecompressedPayload() : null,
            importedVersionOfTrackedObjectOnTargetSystem.getPayloadEntry().getDecompressedPayload(),
            importedVersionOfTrackedObjectOnTargetSystem.getName(),
            importedVersionOfTrackedObjectOnTargetSystem.getSwcName(),
            fileType,
            null,
            null,
            CollectionItemIdentificationRulesFactory.createForType(importedVersionOfTrackedObjectOnTargetSystem.getObjectType()),
            ComparisonMode.SIMPLIFIED_PAYLOAD_DIFF.equals(compareObjectsRequest.getComparisonMode())
        );

        log.debug(
            "Comparison of object {} completed in {} ms",
            importedVersionOfTrackedObjectOnTargetSystem.getName(),
            (System.currentTimeMillis() - comparisonStartTime)
        );

        return diffReport;
    }
}
