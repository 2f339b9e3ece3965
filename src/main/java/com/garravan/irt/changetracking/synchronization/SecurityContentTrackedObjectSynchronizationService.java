/*
 * Applies one old/new pair of tracked object versions from a synchronization run to the stored
 * data, choosing by the pair's type among the updated, not-updated, created and deleted cases. For
 * updated and created objects it builds a CpiObjectModel from the decompressed payload and stores
 * its fingerprint. It then inserts the payload blob before the tracked object row, evaluates
 * tagging rules and returns a result that carries the payload size. Updates are linked into the
 * version chain by createNewVersionAndUpdatePrevious. Not-updated objects only get their stored
 * fingerprint refreshed when forced synchronization is requested, and deletions mark the old
 * version as deleted, all within the transaction opened by syncSecurityContentObject.
 */
package com.garravan.irt.changetracking.synchronization;

import com.garravan.irt.changetracking.TrackedObjectsVersionManagementService;
import com.garravan.irt.changetracking.taggingrule.TaggingService;
import com.garravan.irt.common.dto.synchronization.CttObjectSynchronizationResult;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResult;
import com.garravan.irt.common.dto.synchronization.ObjectVersionsPair;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.exception.LicenseException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.cpiobjectmodel.CpiObjectModel;
import com.garravan.irt.common.model.event.TrackedObjectCreatedEvent;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.license.ProductLicense;

import java.util.Date;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.experimental.FieldDefaults;
import lombok.extern.slf4j.Slf4j;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@AllArgsConstructor
@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
@Slf4j
public class SecurityContentTrackedObjectSynchronizationService {

    ObjectVersionChangedByGarravanService objectVersionChangedByGarravanService;

    TrackedObjectDao trackedObjectDao;

    BlobStoreEntryDao blobStoreEntryDao;

    TrackedObjectsVersionManagementService trackedObjectsVersionManagementService;

    ApplicationEventPublisher eventPublisher;

    TaggingService taggingService;

    /**
     * The returned result stays null if the pair's type matches none of the four cases, and
     * batchMode is passed unchanged to every DAO and service call below.
     */
    @Transactional
    public CttObjectSynchronizationResult syncSecurityContentObject(
        ObjectVersionsPair objectVersionsPair,
        CttSynchronizationResult synchronizationResult,
        ProductLicense productLicense,
        Agent agent,
        boolean batchMode) {
        CttObjectSynchronizationResult cttObjectSynchronizationResult = null;
        TrackedObject oldTrackedObjectVersion = objectVersionsPair.getOldVersionObject();
        TrackedObject newTrackedObjectVersion = objectVersionsPair.getNewVersionObject();
        switch (objectVersionsPair.getType()) {
            // An update needs both versions: the old one supplies the log date, the previous id
            // and the group id, while the new one must carry a payload entry.
            case OBJECT_IS_UPDATED: {
                log.debug(
                    "New version found: {} {}, old: {}, new: {}",
                    newTrackedObjectVersion.getObjectType().getTitle(),
                    newTrackedObjectVersion.getName(),
                    oldTrackedObjectVersion.getLastChangeDate(),
                    newTrackedObjectVersion.getLastChangeDate()
                );
                BlobStoreEntry newTrackedObjectPayloadEntry = newTrackedObjectVersion.getPayloadEntry();
                // A missing payload entry stops the whole sync of this object with an
                // ApplicationException that includes the pair's error message.
                if (newTrackedObjectPayloadEntry == null) {
                    throw new ApplicationException(String.format("Payload entry is null for %s. Error message: %s", newTrackedObjectVersion.getName(), objectVersionsPair.getErrorMessage()));
                }
                byte[] payload = newTrackedObjectPayloadEntry.getDecompressedPayload();
                CpiObjectModel cpiObjectModel = CpiObjectModel.create(newTrackedObjectVersion, payload);
                // The fingerprint is set on the deserialized additional data before
                // createNewVersionAndUpdatePrevious serializes it, so it is written with the new
                // row.
                newTrackedObjectVersion.getDeserializedAdditionalData().setFingerprint(cpiObjectModel.calculateFingerprint());
                createNewVersionAndUpdatePrevious(
                    oldTrackedObjectVersion,
                    newTrackedObjectVersion,
                    newTrackedObjectPayloadEntry,
                    productLicense,
                    batchMode
                );
                // Tagging runs after the new version has been inserted and linked, so it sees the
                // version with its id, group id and revision already set.
                taggingService.evaluateTrackedObjectWithTaggingRules(newTrackedObjectVersion, synchronizationResult.getTaggingRules(), batchMode);
                // The group id is read from the old version, which equals the new one's after the
                // linking step; both flags are false and the last value is the payload size.
                cttObjectSynchronizationResult = new CttObjectSynchronizationResult(
                    newTrackedObjectVersion.getId(),
                    oldTrackedObjectVersion.getId(),
                    newTrackedObjectVersion.getName(),
                    newTrackedObjectVersion.getObjectType(),
                    oldTrackedObjectVersion.getGroupId(),
                    false,
                    false,
                    0L,
                    newTrackedObjectPayloadEntry.getPayloadSize()
                );
                break;
            }
            case OBJECT_IS_NOT_UPDATED: {
                log.trace("Latest version is not updated: {} {}", newTrackedObjectVersion.getObjectType().getTitle(), newTrackedObjectVersion.getName());
                // Only a forced synchronization does any work here: the fingerprint is computed
                // from the new version's payload but written to the old, already stored version.
                if (synchronizationResult.isSynchronizeTrackedObjectsForcibly()) {
                    byte[] payload = newTrackedObjectVersion.getPayloadEntry().getDecompressedPayload();
                    CpiObjectModel cpiObjectModel = CpiObjectModel.create(newTrackedObjectVersion, payload);
                    updateIfNecessary(oldTrackedObjectVersion, cpiObjectModel, batchMode);
                    // The payload bytes of the new version are cleared once the fingerprint has
                    // been taken from them.
                    newTrackedObjectVersion.getPayloadEntry().clearPayload();
                }
                // Reported with no previous id and zero sizes, using the new version's id and the
                // old version's group id.
                cttObjectSynchronizationResult = new CttObjectSynchronizationResult(
                    newTrackedObjectVersion.getId(),
                    null,
                    newTrackedObjectVersion.getName(),
                    newTrackedObjectVersion.getObjectType(),
                    oldTrackedObjectVersion.getGroupId(),
                    false,
                    true,
                    0L,
                    0L
                );
                break;
            }
            // Same payload check and fingerprint step as the updated case, but there is no earlier
            // version, so nothing is linked and no revision is derived.
            case OBJECT_IS_CREATED: {
                log.debug(
                    "New object found: {} {}, last change date: {}",
                    newTrackedObjectVersion.getObjectType().getTitle(),
                    newTrackedObjectVersion.getName(),
                    newTrackedObjectVersion.getLastChangeDate()
                );
                BlobStoreEntry newTrackedObjectPayloadEntry = newTrackedObjectVersion.getPayloadEntry();
                if (newTrackedObjectPayloadEntry == null) {
                    throw new ApplicationException(String.format("Payload entry is null for %s. Error message: %s", newTrackedObjectVersion.getName(), objectVersionsPair.getErrorMessage()));
                }
                byte[] payload = newTrackedObjectPayloadEntry.getDecompressedPayload();
                CpiObjectModel cpiObjectModel = CpiObjectModel.create(newTrackedObjectVersion, payload);
                newTrackedObjectVersion.getDeserializedAdditionalData().setFingerprint(cpiObjectModel.calculateFingerprint());
                // As in createNewVersionAndUpdatePrevious, the blob is inserted before the tracked
                // object, and its payload is cleared only after the insert.
                blobStoreEntryDao.insert(newTrackedObjectPayloadEntry, batchMode);
                newTrackedObjectPayloadEntry.clearPayload();
                // The organization id comes from the agent, because there is no earlier version to
                // take it from.
                objectVersionChangedByGarravanService.checkAndUpdateChangedByIfChangeWasTriggeredFromGarravanTool(newTrackedObjectVersion, agent.getOrganizationId(), batchMode);
                // Serializing before the insert makes the fingerprint and any changed-by update
                // part of the stored additional data.
                newTrackedObjectVersion.serializeAdditionalData();
                trackedObjectDao.insert(newTrackedObjectVersion, batchMode);
                taggingService.evaluateTrackedObjectWithTaggingRules(newTrackedObjectVersion, synchronizationResult.getTaggingRules(), batchMode);
                // Unlike the update case, the group id comes from the new object itself, and the
                // first flag is true.
                cttObjectSynchronizationResult = new CttObjectSynchronizationResult(
                    newTrackedObjectVersion.getId(),
                    null,
                    newTrackedObjectVersion.getName(),
                    newTrackedObjectVersion.getObjectType(),
                    newTrackedObjectVersion.getGroupId(),
                    true,
                    false,
                    0L,
                    newTrackedObjectPayloadEntry.getPayloadSize()
                );
                // The creation event is published only after the inserts, so listeners receive an
                // object that has already been persisted in this transaction.
                eventPublisher.publishEvent(
                    new TrackedObjectCreatedEvent(
                        "Synchronization",
                        new Date(),
                        newTrackedObjectVersion,
                        agent,
                        batchMode
                    )
                );
                break;
            }
            case OBJECT_IS_DELETED: {
                log.debug(
                    "Deleted object found: {} {}",
                    oldTrackedObjectVersion.getObjectType().getTitle(),
                    oldTrackedObjectVersion.getName()
                );
                // Deletion is soft: the existing row is updated with the deleted flag, and no new
                // version is created.
                oldTrackedObjectVersion.setDeleted(true);
                trackedObjectDao.update(oldTrackedObjectVersion, batchMode);
                // Uses the shorter constructor, without any previous id or payload sizes.
                cttObjectSynchronizationResult = new CttObjectSynchronizationResult(
                    oldTrackedObjectVersion.getId(),
                    null,
                    oldTrackedObjectVersion.getName(),
                    oldTrackedObjectVersion.getObjectType(),
                    oldTrackedObjectVersion.getGroupId(),
                    false,
                    false,
                    true
                );
                break;
            }
        }
        return cttObjectSynchronizationResult;
    }

    /**
     * Appends trackedObject to the version chain of lastRegisteredTrackedObjectVersion, which must
     * already have an id. For example, an old revision 4 yields a new revision 5 that has the same
     * group id and points back to the old id.
     */
    void createNewVersionAndUpdatePrevious(
        TrackedObject lastRegisteredTrackedObjectVersion,
        TrackedObject trackedObject,
        BlobStoreEntry blobStoreEntry,
        ProductLicense productLicense,
        boolean batchMode
    ) throws LicenseException {
        trackedObject.setPreviousVersionId(lastRegisteredTrackedObjectVersion.getId());
        trackedObject.setGroupId(lastRegisteredTrackedObjectVersion.getGroupId());
        trackedObject.setRevision(lastRegisteredTrackedObjectVersion.getRevision() + 1);
        // The blob is inserted before the tracked object, and its payload bytes are cleared right
        // after they are stored.
        blobStoreEntryDao.insert(blobStoreEntry, batchMode);
        blobStoreEntry.clearPayload();
        objectVersionChangedByGarravanService.checkAndUpdateChangedByIfChangeWasTriggeredFromGarravanTool(
            trackedObject, lastRegisteredTrackedObjectVersion.getOrganizationId(), batchMode
        );
        trackedObject.serializeAdditionalData();
        // The insert must come before the next line, which reads the new version's id to set the
        // forward link on the old version.
        trackedObjectDao.insert(trackedObject, batchMode);
        lastRegisteredTrackedObjectVersion.setNextVersionId(trackedObject.getId());
        // The old version is re-serialized and updated so that its forward link is stored
        // alongside the new row.
        lastRegisteredTrackedObjectVersion.serializeAdditionalData();
        trackedObjectDao.update(lastRegisteredTrackedObjectVersion, batchMode);
        // Pruning of old versions runs last, with the product license, once the new version is
        // fully linked.
        trackedObjectsVersionManagementService.deleteOldVersionsIfNecessary(trackedObject, productLicense, batchMode);
    }

    /**
     * Writes the old version only if setting the fingerprint changes its serialized additional
     * data, so an unchanged fingerprint causes no update. getAdditionalData must be non-null
     * before the call, because equals is invoked on it.
     */
    private void updateIfNecessary(TrackedObject oldTrackedObject, CpiObjectModel cpiObjectModel, boolean batchMode) {
        String oldTrackedObjectAdditionalDataBeforeUpdate = oldTrackedObject.getAdditionalData();
        oldTrackedObject.getDeserializedAdditionalData().setFingerprint(cpiObjectModel.calculateFingerprint());
        oldTrackedObject.serializeAdditionalData();
        String oldTrackedObjectAdditionalDataAfterUpdate = oldTrackedObject.getAdditionalData();
        boolean objectHasBeenChanged = !oldTrackedObjectAdditionalDataBeforeUpdate.equals(oldTrackedObjectAdditionalDataAfterUpdate);
        if (objectHasBeenChanged) {
            trackedObjectDao.update(oldTrackedObject, batchMode);
            log.debug("Update latest version of {} {} forcibly", oldTrackedObject.getObjectType().getTitle(), oldTrackedObject.getName());
        }
    }
}
