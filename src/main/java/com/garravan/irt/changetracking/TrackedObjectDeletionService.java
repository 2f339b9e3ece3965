/*
 * Deletes tracked object records together with their links and the blob entries that hold their
 * payloads. The agent-wide method loads all of an agent's objects, deletes them through the shared
 * routine and then drops the unique keys of their groups, all in one transaction.
 */
package com.garravan.irt.changetracking;

import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Removes tracked object versions together with what belongs to them only: their payloads and
 * their links to other objects.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TrackedObjectDeletionService {

    private final TrackedObjectDao trackedObjectDao;
    private final BlobStoreEntryDao blobStoreEntryDao;

    /**
     * The neighbouring versions keep their links to the removed ones; the caller rewires them.
     */
    public void deleteTrackedObjectsWithRelatedObjectsWithoutRewiringNeighbours(List<TrackedObject> trackedObjects, String organizationId, boolean batchMode) {
        // An empty list returns before any DAO call, so no delete runs with an empty id list.
        if (trackedObjects.isEmpty()) {
            return;
        }
        List<String> ids = trackedObjects.stream().map(AbstractEntity::getId).collect(Collectors.toList());
        log.debug("Deleting tracked objects {} of organization {}", ids, organizationId);
        // Both the payload id and the archive id point into the blob store; nulls are skipped and
        // a blob shared by two objects is deleted once.
        List<String> payloadIds = trackedObjects.stream()
            .flatMap(trackedObject -> java.util.stream.Stream.of(trackedObject.getPayloadId(), trackedObject.getDeserializedAdditionalData().getCpiArtifactArchiveId()))
            .filter(Objects::nonNull)
            .distinct()
            .collect(Collectors.toList());
        // Links are removed on both sides before the objects, so no link row is left pointing at a
        // removed id.
        trackedObjectDao.deleteTrackedObjectLinksByParentIds(ids, batchMode);
        trackedObjectDao.deleteTrackedObjectLinksByChildIds(ids, batchMode);
        trackedObjectDao.deleteByIds(ids, batchMode);
        // Blobs go last, after the rows that refer to them.
        blobStoreEntryDao.deleteByIds(payloadIds, batchMode);
    }

    /**
     * Every version of every object of the agent, with their payloads, links and unique keys.
     */
    @Transactional
    public void deleteWithRelatingObjectsByAgentId(String agentId, String organizationId) {
        TrackedObjectSearchCriteria criteria = new TrackedObjectSearchCriteria(organizationId);
        criteria.setAgentId(agentId);
        // The search passes false as its second argument.
        List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(criteria, false);
        // Group ids are read from the loaded objects before they are deleted; repeated ids are
        // collapsed.
        List<String> groupIds = trackedObjects.stream().map(TrackedObject::getGroupId).distinct().collect(Collectors.toList());
        // Batch mode is off for every delete in this method.
        deleteTrackedObjectsWithRelatedObjectsWithoutRewiringNeighbours(trackedObjects, organizationId, false);
        // No objects means no groups, so the unique-key delete is skipped.
        if (!groupIds.isEmpty()) {
            trackedObjectDao.deleteTrackedObjectUniqueKeysByGroupIds(groupIds, false);
        }
    }
}
