/*
 * Stores a new version of a tracked object and links it into a chain of versions that share a
 * group id, each version pointing to its predecessor and successor by id.
 * createNewVersionAndUpdatePrevious writes the payload blobs and the new row, then sets the
 * predecessor's forward link, and last calls deleteOldVersionsIfNecessary. That method loads the
 * whole group and puts it in chain order with sortTrackedObjects, starting from the version that
 * has no previous id. It then deletes the oldest versions beyond the license limit. Every DAO call
 * passes the caller's batchMode flag through unchanged.
 */
package com.garravan.irt.changetracking;

import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.exception.LicenseException;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TagDao;
import com.garravan.irt.dao.daowrapper.TicketDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.license.ProductLicense;
import com.garravan.irt.service.LicenseService;
import com.garravan.irt.service.UserService;
import com.garravan.irt.testing.eventmesh.application.EventMeshCrudService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@RequiredArgsConstructor
@Slf4j
@Service
public class TrackedObjectsVersionManagementService {

    /**
     * All collaborators are final and set through the constructor Lombok generates, so Spring
     * injects them by constructor.
     */
    protected final TrackedObjectDao trackedObjectDao;
    protected final BlobStoreEntryDao blobStoreEntryDao;
    protected final TicketDao ticketDao;
    protected final AgentDao agentDao;
    protected final TagDao tagDao;
    protected final LicenseService licenseService;
    protected final TrackedObjectDeletionService trackedObjectDeletionService;
    protected final TrackedObjectsUtilsService trackedObjectsUtilsService;
    protected final UserService userService;
    protected final EventMeshCrudService eventMeshCrudService;
    protected final RequestContextCreationService requestContextCreationService;

    /**
     * The caller supplies the current last version of the chain, which must already have an id, a
     * group id and a revision. The new object takes that version's place at the end of the chain.
     */
    public void createNewVersionAndUpdatePrevious(
        TrackedObject lastRegisteredTrackedObjectVersion,
        TrackedObject trackedObject,
        BlobStoreEntry payloadEntry,
        BlobStoreEntry internalPayloadEntry,
        ProductLicense productLicense,
        boolean batchMode
    ) throws IOException, LicenseException {
        // The back link and the shared group id are what later let deleteOldVersionsIfNecessary
        // find this version and order it within its group.
        trackedObject.setPreviousVersionId(lastRegisteredTrackedObjectVersion.getId());
        trackedObject.setGroupId(lastRegisteredTrackedObjectVersion.getGroupId());
        // Revisions count up along the chain, so if the previous version is revision 4, this one
        // becomes 5.
        trackedObject.setRevision(lastRegisteredTrackedObjectVersion.getRevision() + 1);
        // Child object types do not store a payload of their own. For them the payload id is
        // cleared and payloadEntry is never written.
        if (!TrackedObjectType.getChildObjectTypes().contains(trackedObject.getObjectType())) {
            payloadEntry.compress();
            blobStoreEntryDao.insert(payloadEntry, batchMode);
            // The payload is cleared only after the insert, so the compressed bytes are stored
            // before they are dropped from the in-memory entry.
            payloadEntry.clearPayload();
        } else {
            trackedObject.setPayloadId(null);
        }
        // The internal payload is optional, and a null entry simply skips this step.
        if (internalPayloadEntry != null) {
            internalPayloadEntry.compress();
            blobStoreEntryDao.insert(internalPayloadEntry, batchMode);
            internalPayloadEntry.clearPayload();
        }
        // serializeAdditionalData is called before each write of a version, both here and at the
        // update below, so the stored row reflects the object's current additional data.
        trackedObject.serializeAdditionalData();
        trackedObjectDao.insert(trackedObject, batchMode);

        boolean isSwcNameDifferent = !Objects.equals(trackedObject.getSwcName(), lastRegisteredTrackedObjectVersion.getSwcName());
        // If the swc name changed between versions, the predecessor is flagged deleted but stays
        // linked in the chain.
        if (isSwcNameDifferent) {
            lastRegisteredTrackedObjectVersion.setDeleted(true);
        }
        // The predecessor's forward link is set from the new object's id only after the insert
        // above.
        lastRegisteredTrackedObjectVersion.setNextVersionId(trackedObject.getId());
        lastRegisteredTrackedObjectVersion.serializeAdditionalData();
        trackedObjectDao.update(lastRegisteredTrackedObjectVersion, batchMode);
        // Trimming runs after both writes, so the group search already includes the new version
        // and the updated links.
        deleteOldVersionsIfNecessary(trackedObject, productLicense, batchMode);
    }

    /**
     * The organization id comes from the agent record rather than from trackedObject. Example:
     * with 7 versions in the group and a limit of 5, the count is 2. Indexes 0 and 1 are deleted,
     * and index 2 becomes the new head.
     */
    public void deleteOldVersionsIfNecessary(TrackedObject trackedObject, ProductLicense productLicense, boolean batchMode) throws LicenseException {
        Agent agent = agentDao.getByIdAndOrganizationId(trackedObject.getAgentId(), trackedObject.getOrganizationId(), batchMode);
        String organizationId = agent.getOrganizationId();
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setGroupIds(Collections.singletonList(trackedObject.getGroupId()));
        List<TrackedObject> trackedObjectsInOneGroup = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
        TrackedObject oldestTrackedObjectInOneGroup = null;
        for (TrackedObject trackedObjectInOneGroup : trackedObjectsInOneGroup) {
            // The head of the chain is the version with no previous id; the first match found is
            // taken.
            if (trackedObjectInOneGroup.getPreviousVersionId() == null) {
                oldestTrackedObjectInOneGroup = trackedObjectInOneGroup;
                break;
            }
        }
        // Without a head the chain cannot be ordered, so the error is logged and nothing is
        // deleted.
        if (oldestTrackedObjectInOneGroup == null) {
            log.error(
                "Unexpected situation: could not find an object with prevVersionId == null. trackedObjectsInOneGroup = {}",
                trackedObjectsInOneGroup
            );
            return;
        }

        // The id map lets the walk follow nextVersionId links. The list is then rebuilt from
        // oldest to newest, holding only the versions reachable from the head.
        Map<String, TrackedObject> trackedObjectsInOneGroupMap = Utils.buildIdToObjectMap(trackedObjectsInOneGroup, AbstractEntity::getId);
        trackedObjectsInOneGroup = new ArrayList<>();
        sortTrackedObjects(oldestTrackedObjectInOneGroup, trackedObjectsInOneGroupMap, trackedObjectsInOneGroup);

        // A zero or negative difference means the group is within the limit, and nothing happens.
        int countOfOldVersionsToDelete = trackedObjectsInOneGroup.size() - productLicense.getMaxNumberOfTrackedObjectVersions();
        if (countOfOldVersionsToDelete > 0) {
            List<TrackedObject> trackedObjectVersionsToDelete = new ArrayList<>();
            List<String> trackedObjectVersionIdsToDelete = new ArrayList<>();
            int i;
            for (i = 0; i < countOfOldVersionsToDelete; i++) {
                TrackedObject trackedObjectToDelete = trackedObjectsInOneGroup.get(i);
                trackedObjectVersionsToDelete.add(trackedObjectToDelete);
                trackedObjectVersionIdsToDelete.add(trackedObjectToDelete.getId());
            }

            log.debug("The following versions will be deleted due to the restriction of user's license: {}", trackedObjectVersionIdsToDelete);
            // After the loop, i equals the delete count, so this index is the oldest version that
            // is kept.
            TrackedObject trackedObjectOldestNotDeletedVersion = trackedObjectsInOneGroup.get(i);
            // The surviving version becomes the new head. It is saved before the older versions
            // are deleted, so the group still has a version with no previous id.
            trackedObjectOldestNotDeletedVersion.setPreviousVersionId(null);
            trackedObjectDao.update(trackedObjectOldestNotDeletedVersion, batchMode);
            trackedObjectDeletionService.deleteTrackedObjectsWithRelatedObjectsWithoutRewiringNeighbours(trackedObjectVersionsToDelete, organizationId, batchMode);
        }
    }

    /**
     * Appends the given version, then recurses into its successor until a version has no
     * nextVersionId. The list therefore ends up ordered oldest to newest, and the recursion depth
     * equals the chain length.
     */
    private void sortTrackedObjects(
        TrackedObject trackedObject,
        Map<String, TrackedObject> trackedObjectsInOneGroupMap,
        List<TrackedObject> sortedTrackedObjectsInOneGroup
    ) {
        sortedTrackedObjectsInOneGroup.add(trackedObject);
        if (trackedObject.getNextVersionId() != null) {
            TrackedObject nextTrackedObject = trackedObjectsInOneGroupMap.get(trackedObject.getNextVersionId());
            sortTrackedObjects(nextTrackedObject, trackedObjectsInOneGroupMap, sortedTrackedObjectsInOneGroup);
        }
    }
}
