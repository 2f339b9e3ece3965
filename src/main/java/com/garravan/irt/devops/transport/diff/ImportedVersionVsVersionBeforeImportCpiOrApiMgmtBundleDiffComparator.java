/*
 * Produces a unified text diff between the bundle archive of an object as imported on the target
 * system and the archive of the version it replaced. Both versions are loaded as in the other
 * imported-version comparators. Each archive id is read from the object's additional data
 * according to its registry type, and the archive bytes are fetched from the blob store before the
 * facade diffs the two zip archives.
 */
package com.garravan.irt.devops.transport.diff;

import com.garravan.irt.common.facade.DiffUtilsComparisonServiceFacade;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.service.TrackedObjectSearchService;
import com.garravan.irt.devops.transport.dto.TransportEntitiesContext;
import com.garravan.irt.devops.transport.dto.request.CompareObjectsRequest;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Component
@Slf4j
@RequiredArgsConstructor
public class ImportedVersionVsVersionBeforeImportCpiOrApiMgmtBundleDiffComparator implements TransportItemComparator<String> {

    private final TrackedObjectSearchService trackedObjectSearchService;
    private final BlobStoreEntryDao blobStoreEntryDao;
    private final DiffUtilsComparisonServiceFacade diffUtilsComparisonServiceFacade;

    /**
     * Looks up the imported version through the target transport item, and its previous version
     * only when a previous version id is set.
     */
    @Override
    public String compare(CompareObjectsRequest compareObjectsRequest,
                          TransportEntitiesContext transportEntitiesContext,
                          boolean batchMode) {
        log.debug("#compare(...): {}, {}", compareObjectsRequest, batchMode);
        TrackedObject importedVersionOfTrackedObjectOnTargetSystem = trackedObjectSearchService.getByIdAndOrganizationIdWithPayload(
            transportEntitiesContext.getTargetTransportItem().getTrackedObjectId(), transportEntitiesContext.getOrganizationId(), batchMode);
        TrackedObject previousVersionOfTrackedObjectOnTargetSystem = null;
        if (importedVersionOfTrackedObjectOnTargetSystem.getPreviousVersionId() != null) {
            previousVersionOfTrackedObjectOnTargetSystem = trackedObjectSearchService.getByIdAndOrganizationIdWithPayload(
                importedVersionOfTrackedObjectOnTargetSystem.getPreviousVersionId(), transportEntitiesContext.getOrganizationId(), batchMode);
        }
        // When there is no previous version, the facade receives null as the old archive and the
        // imported archive as the new one.
        return diffUtilsComparisonServiceFacade.buildUnifiedDiffBetweenTwoZipArchives(
            loadBundleForCpiOrApiMgmtTrackedObjectFromDb(previousVersionOfTrackedObjectOnTargetSystem, batchMode),
            loadBundleForCpiOrApiMgmtTrackedObjectFromDb(importedVersionOfTrackedObjectOnTargetSystem, batchMode)
        );
    }

    /**
     * Returns the decompressed archive bytes for one version, or null for a null version. Cloud
     * Integration objects use their artifact archive id and API Management objects their proxy
     * archive id; any other registry type leaves the id null and fails below.
     */
    private byte[] loadBundleForCpiOrApiMgmtTrackedObjectFromDb(TrackedObject trackedObject,
                                                                boolean batchMode) {
        if (trackedObject == null) {
            return null;
        }
        String bundleId = null;
        switch (trackedObject.getRegistryType()) {
            case CLOUD_INTEGRATION:
                bundleId = trackedObject.getDeserializedAdditionalData().getCpiArtifactArchiveId();
                break;
            case API_MANAGEMENT:
                bundleId = trackedObject.getDeserializedAdditionalData().getApiProxyArchiveId();
                break;
            default:
                break;
        }
        // A missing id, whether from another registry type or unset additional data, throws
        // instead of returning null, so only an absent version yields a null archive.
        if (bundleId == null) {
            throw new IllegalArgumentException(String.format("Object %s of type %s doesn't have bundled model", trackedObject.getName(), trackedObject.getObjectType()));
        }
        // The blob is looked up in the object's own organization with the same batchMode as the
        // object lookups.
        BlobStoreEntry bundleEntry = blobStoreEntryDao.getByIdAndOrganizationId(
            bundleId,
            trackedObject.getOrganizationId(),
            batchMode
        );
        // An id with no matching blob entry also throws, naming the id, the object and its type.
        if (bundleEntry == null) {
            throw new IllegalArgumentException(String.format("Couldn't find bundle by id %s for object %s of type %s", bundleId, trackedObject.getName(), trackedObject.getObjectType()));
        }
        return bundleEntry.getDecompressedPayload();
    }
}
