/*
 * Links a CPI resource to the PI object it is migrated from and works out whether the PI side, the
 * CPI shared artifact, or both changed since they were last linked. The public method finds the
 * latest not-deleted PI tracked object and stores it as the resource's source. It then compares
 * that object's external version with the PI version recorded on the shared artifact and with
 * older versions in the same group, and checks the shared artifact's previous version. Results go
 * into flags and a warning message on the passed CpiResource, and problems are written to both the
 * SLF4J log and the migration log.
 */
package com.garravan.irt.devops.pitocpimigration.sharedartifacts;

import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.devops.pitocpimigration.CpiResource;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogData;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogStage;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogType;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogger;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

/**
 * Lombok builds the constructor from the final fields in declaration order: DAO, PI agent id,
 * organization id, batch mode, log data, so callers must pass arguments in that order.
 */
@Slf4j
@RequiredArgsConstructor
@Getter
@ToString
public class CpiResourceEnricher {

    private static final String DUAL_MAINTENANCE_MESSAGE = "Both PI object and CPI object were modified. It's a dual-maintenance case. Please select the mode that suits you best.";
    private static final String PI_OBJECT_OBJECTED_MESSAGE = "PI object was modified. Please select the mode that suits you best.";

    private final TrackedObjectDao trackedObjectDao;
    private final String piAgentId;
    private final String organizationId;
    private final boolean batchMode;
    private final MigrationLogData migrationLogData;

    /**
     * Changes cpiResource in place and returns nothing, and each early return keeps whatever has
     * been set so far. Nothing happens unless both PI parameters are non-null. Any logged message
     * uses the resource key's name as its tag.
     */
    public void enrichCpiResourceWithSourcePiObject(
        CpiResource cpiResource,
        String piObjectName,
        TrackedObjectType piTrackedObjectType
    ) {
        if (piObjectName == null || piTrackedObjectType == null) {
            log.debug(
                "enrichCpiResourceWithSourcePiObject is skipped because PI parameters are null. cpiResource: {}, piObjectName: {}, piTrackedObjectType: {}",
                cpiResource, piObjectName, piTrackedObjectType
            );
            return;
        }
        // Exactly one latest version is expected. Zero or several are treated as ambiguous, logged
        // as warnings, and leave the resource's source and flags untouched.
        List<TrackedObject> piTrackedObjects = searchLatestPiTrackedObject(piObjectName, piTrackedObjectType);
        if (piTrackedObjects.isEmpty()) {
            String errorMessage = String.format("Can't find latest not-deleted PI tracked objects for %s", piObjectName);
            log.error(errorMessage);
            MigrationLogger.addMessage(migrationLogData, MigrationLogType.WARNING, MigrationLogStage.RESOURCES_HANDLING, errorMessage, cpiResource.getKey().getName());
            return;
        } else if (piTrackedObjects.size() > 1) {
            String errorMessage = String.format("Found %d latest not-deleted PI tracked objects for %s: %s", piTrackedObjects.size(), piObjectName, piTrackedObjects);
            log.error(errorMessage);
            MigrationLogger.addMessage(migrationLogData, MigrationLogType.WARNING, MigrationLogStage.RESOURCES_HANDLING, errorMessage, cpiResource.getKey().getName());
            return;
        }
        TrackedObject latestPiTrackedObject = piTrackedObjects.get(0);
        CpiResource.SourcePiObjectShortInfo sourcePiObject = new CpiResource.SourcePiObjectShortInfo(latestPiTrackedObject);
        cpiResource.setSourcePiObject(sourcePiObject);

        // Everything below needs a shared artifact already set on the resource; without one, only
        // the source PI object is recorded.
        CpiResource.SharedArtifactShortInfo cpiSharedArtifact = cpiResource.getSharedObject();
        if (cpiSharedArtifact == null) {
            log.debug("cpiSharedArtifact is null for cpiResource {}", cpiResource);
            return;
        } else if (cpiSharedArtifact.getSourcePiTrackedObjectId() == null) {
            String errorMessage = String.format(
                "Source PI object is not linked with shared artifact %s (%s)",
                cpiSharedArtifact.getName(), cpiSharedArtifact.getTrackedObjectType()
            );
            log.warn(errorMessage);
            MigrationLogger.addMessage(migrationLogData, MigrationLogType.WARNING, MigrationLogStage.RESOURCES_HANDLING, errorMessage, cpiResource.getKey().getName());
            return;
        }
        // Loads the exact PI version the shared artifact was built from, so its external version
        // id can be compared with the latest one.
        TrackedObject sourcePiTrackedObjectLinkedWithSharedArtifact = trackedObjectDao.getById(cpiSharedArtifact.getSourcePiTrackedObjectId(), batchMode);
        if (sourcePiTrackedObjectLinkedWithSharedArtifact == null) {
            String errorMessage = String.format(
                "Source PI object is not found by '%s' for cpiSharedArtifact %s (%s)",
                cpiSharedArtifact.getSourcePiTrackedObjectId(), cpiSharedArtifact.getName(), cpiSharedArtifact.getTrackedObjectType()
            );
            log.warn(errorMessage);
            MigrationLogger.addMessage(migrationLogData, MigrationLogType.ERROR, MigrationLogStage.RESOURCES_HANDLING, errorMessage, cpiResource.getKey().getName());
            return;
        }
        // Linked means the shared artifact was built from the current PI version; the latest
        // object's external version id must be non-null for this comparison.
        boolean latestPiTrackedObjectIsLinkedWithLatestCpiSharedResource = latestPiTrackedObject.getExternalVersionId().equals(sourcePiTrackedObjectLinkedWithSharedArtifact.getExternalVersionId());
        cpiResource.setLatestPiObjectIsLinkedWithLatestCpiSharedResource(latestPiTrackedObjectIsLinkedWithLatestCpiSharedResource);
        // Flags and message are reset before being recomputed, so values from an earlier call on
        // the same resource do not survive; the returns above come before this point and keep the
        // old values.
        cpiResource.setPiObjectUpdated(false);
        cpiResource.setCpiObjectUpdated(false);
        cpiResource.setWarningMessage(null);
        if (!latestPiTrackedObjectIsLinkedWithLatestCpiSharedResource) {
            // Example: the latest PI version is v3, the artifact is linked to v2, and the group
            // holds v1, v2 and v3. The previous ids are then v1 and v2, v2 is among them, so the
            // PI object counts as updated. If the linked version is not in the group, the flag
            // stays false.
            List<String> previousSourcePiExternalVersionIds = getPreviousExternalVersionIds(sourcePiObject.getId(), sourcePiObject.getGroupId());
            boolean previousPiTrackedObjectIsLinkedWithLatestCpiResource = previousSourcePiExternalVersionIds
                .contains(sourcePiTrackedObjectLinkedWithSharedArtifact.getExternalVersionId());
            if (previousPiTrackedObjectIsLinkedWithLatestCpiResource) {
                cpiResource.setPiObjectUpdated(true);
            }
        }
        // CPI counts as updated when the current and previous versions of the shared artifact
        // point at the same source PI object, meaning the artifact changed again without a new PI
        // source.
        if (cpiSharedArtifact.getPreviousVersionId() != null) {
            TrackedObject previousSharedArtifact = trackedObjectDao.getById(cpiSharedArtifact.getPreviousVersionId(), batchMode);
            if (previousSharedArtifact == null) {
                String errorMessage = String.format(
                    "Previous version of the shared artifact is not found by '%s' for cpiSharedArtifact %s (%s). " +
                        "Typically, this means the previous version was deleted from the database",
                    cpiSharedArtifact.getPreviousVersionId(), cpiSharedArtifact.getName(), cpiSharedArtifact.getTrackedObjectType()
                );
                log.warn(errorMessage);
                MigrationLogger.addMessage(migrationLogData, MigrationLogType.WARNING, MigrationLogStage.RESOURCES_HANDLING, errorMessage, cpiResource.getKey().getName());
                // Returning here skips the advice step, so warningMessage stays null even if
                // piObjectUpdated was just set.
                return;
            }
            if (cpiSharedArtifact.getSourcePiTrackedObjectId().equals(previousSharedArtifact.getDeserializedAdditionalData().getSourcePiTrackedObjectId())) {
                cpiResource.setCpiObjectUpdated(true);
            }
        }
        // Only a PI-side change produces advice; a CPI-only change sets cpiObjectUpdated without
        // any message.
        if (cpiResource.isPiObjectUpdated()) {
            if (cpiResource.isCpiObjectUpdated()) {
                cpiResource.setWarningMessage(DUAL_MAINTENANCE_MESSAGE);
                MigrationLogger.addMessage(migrationLogData, MigrationLogType.ADVICE, MigrationLogStage.RESOURCES_HANDLING, DUAL_MAINTENANCE_MESSAGE, cpiResource.getKey().getName());
            } else {
                cpiResource.setWarningMessage(PI_OBJECT_OBJECTED_MESSAGE);
                MigrationLogger.addMessage(migrationLogData, MigrationLogType.ADVICE, MigrationLogStage.RESOURCES_HANDLING, PI_OBJECT_OBJECTED_MESSAGE, cpiResource.getKey().getName());
            }
        }
    }

    private List<TrackedObject> searchLatestPiTrackedObject(String piObjectName, TrackedObjectType piTrackedObjectType) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setAgentId(piAgentId);
        trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(piTrackedObjectType));
        trackedObjectSearchCriteria.setObjectNames(Collections.singletonList(piObjectName));
        trackedObjectSearchCriteria.setIsLastObjects(true);
        trackedObjectSearchCriteria.setIsDeleted(false);
        return trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
    }

    /**
     * Collects the external version ids of every not-deleted version in the group except the
     * object whose id is latestObjectId. Unlike the latest-object search, this query is not
     * narrowed to the PI agent or to a type.
     */
    private List<String> getPreviousExternalVersionIds(String latestObjectId, String groupId) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setGroupIds(Collections.singletonList(groupId));
        trackedObjectSearchCriteria.setIsDeleted(false);
        trackedObjectSearchCriteria.setIsLastObjects(false);

        return trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode).stream()
            .filter(trackedObject -> !trackedObject.getId().equals(latestObjectId))
            .map(TrackedObject::getExternalVersionId)
            .collect(Collectors.toList());
    }
}
