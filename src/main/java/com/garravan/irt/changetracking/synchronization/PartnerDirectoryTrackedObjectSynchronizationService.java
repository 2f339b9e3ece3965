/*
 * Reconciles one partner directory object with its stored latest version, and the pair's type
 * decides the action. A new object is inserted, an update is chained as a new revision, an
 * unchanged object is left alone unless a forced sync refreshes its metadata, and a deleted object
 * is flagged. Binary parameters that are created, updated or forcibly re-synced first have their
 * payload fetched through the partner directory facade, timed and attached as a blob store entry.
 * Non-partner payloads are compressed unless their content type is excluded, then stored. The code
 * scans them with an XPath for service URLs, fingerprints them and clears their bytes before the
 * tracked object row is written. The public entry point is transactional, so the inserts, updates
 * and version pruning of one call commit together.
 */
package com.garravan.irt.changetracking.synchronization;

import com.garravan.commons.fileevaluator.XpathEvaluator;
import com.garravan.integration.cpi.entity.partner_directory.PartnerDirectoryParameter;
import com.garravan.irt.changetracking.TrackedObjectsVersionManagementService;
import com.garravan.irt.changetracking.synchronization.dto.PayloadDownloadResult;
import com.garravan.irt.changetracking.taggingrule.TaggingService;
import com.garravan.irt.common.dto.synchronization.CttObjectSynchronizationResult;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResult;
import com.garravan.irt.common.dto.synchronization.ObjectVersionsPair;
import com.garravan.irt.common.exception.LicenseException;
import com.garravan.irt.common.facade.PartnerDirectoryParametersServiceFacade;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.cpiobjectmodel.CpiObjectModel;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.event.TrackedObjectCreatedEvent;
import com.garravan.irt.common.model.partnerdirectory.utils.PartnerDirectoryUtils;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.license.ProductLicense;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
@RequiredArgsConstructor
public class PartnerDirectoryTrackedObjectSynchronizationService {

    /**
     * Selects every Service element under any Interface element. Both interface determination and
     * receiver determination binary parameters are scanned with this one expression.
     */
    static final String SERVICE_INTERFACE_XPATH = "//Interface/Service";

    private final TrackedObjectDao trackedObjectDao;
    private final BlobStoreEntryDao blobStoreEntryDao;
    private final TrackedObjectsVersionManagementService trackedObjectsVersionManagementService;
    private final ObjectVersionChangedByGarravanService objectVersionChangedByGarravanService;
    private final PartnerDirectoryParametersServiceFacade partnerDirectoryParametersServiceFacade;
    private final ApplicationEventPublisher eventPublisher;
    private final TaggingService taggingService;

    /**
     * Returns a result describing what happened to this single pair. Partners carry no payload, so
     * their branches skip fingerprinting, compression, blob storage and tagging.
     */
    @Transactional
    public CttObjectSynchronizationResult syncPartnerDirectoryObject(ObjectVersionsPair objectVersionsPair,
                                                                     TrackedObjectType trackedObjectType,
                                                                     CttSynchronizationResult synchronizationResult,
                                                                     ProductLicense productLicense,
                                                                     Agent agent, boolean batchMode) throws IOException {
        CttObjectSynchronizationResult cttObjectSynchronizationResult = null;
        TrackedObject oldTrackedObjectVersion = objectVersionsPair.getOldVersionObject();
        TrackedObject newTrackedObjectVersion = objectVersionsPair.getNewVersionObject();
        PayloadDownloadResult payloadDownloadResult = new PayloadDownloadResult();

        // Keeps its initial value for deleted pairs, where the new version is not read, and for
        // partners. Later URL extraction only acts on binary parameters whose paramId matches a
        // determination pattern.
        String paramId = "";
        if (!ObjectVersionsPair.Type.OBJECT_IS_DELETED.equals(objectVersionsPair.getType())
            && !TrackedObjectType.PD_PARTNER.equals(trackedObjectType)) {
            String pid = PartnerDirectoryUtils.retrievePidFromName(newTrackedObjectVersion.getName());
            paramId = PartnerDirectoryUtils.retrieveParamIdFromName(newTrackedObjectVersion.getName());
            // True only for binary parameters that are created or updated, or that are unchanged
            // while a forced sync was requested.
            if (identifyIfBlobStoreEntryShouldBeInitialized(
                newTrackedObjectVersion, objectVersionsPair, synchronizationResult.isSynchronizeTrackedObjectsForcibly())
            ) {
                // The returned download time and size feed the result objects below. If the facade
                // finds nothing, a default PayloadDownloadResult is used.
                payloadDownloadResult = createPayloadDownloadResultForBinaryParameter(paramId, pid, agent);
                BlobStoreEntry blobStoreEntry = PartnerDirectoryTrackedObjectsFactory.createBlobStoreEntryForBinaryParam(
                    payloadDownloadResult.getRawPayload(), paramId,
                    newTrackedObjectVersion.getDeserializedAdditionalData().getContentType(),
                    agent.getOrganizationId()
                );
                // Replaces the object's payload entry with the freshly downloaded one, so the
                // branches below read, compress and store these bytes.
                linkTrackedObjectWithBlobStoreEntry(newTrackedObjectVersion, blobStoreEntry);
            }
        }
        switch (objectVersionsPair.getType()) {
            case OBJECT_IS_UPDATED -> {
                log.debug("New version found: {} {}, old: {}, new: {}", newTrackedObjectVersion.getObjectType().getTitle(), newTrackedObjectVersion.getName(),
                    oldTrackedObjectVersion.getLastChangeDate(), newTrackedObjectVersion.getLastChangeDate());
                if (TrackedObjectType.PD_PARTNER.equals(trackedObjectType)) {
                    createNewVersionAndUpdatePrevious(oldTrackedObjectVersion, newTrackedObjectVersion, productLicense, batchMode);
                    cttObjectSynchronizationResult = new CttObjectSynchronizationResult(
                        newTrackedObjectVersion.getId(), oldTrackedObjectVersion.getId(),
                        newTrackedObjectVersion.getName(), newTrackedObjectVersion.getObjectType(),
                        oldTrackedObjectVersion.getGroupId(), false, false, payloadDownloadResult.getDownloadTime(),
                        payloadDownloadResult.getPayloadSize()
                    );
                } else {
                    // The fingerprint is set before the version is inserted, because insertion
                    // serializes the additional data that carries it.
                    byte[] payload = newTrackedObjectVersion.getPayloadEntry().getDecompressedPayload();
                    CpiObjectModel cpiObjectModel = CpiObjectModel.create(newTrackedObjectVersion, payload);
                    newTrackedObjectVersion.getDeserializedAdditionalData().setFingerprint(cpiObjectModel.calculateFingerprint());
                    // Passes the object's own payload entry, which for binary parameters is the
                    // entry linked above.
                    createNewVersionAndUpdatePrevious(oldTrackedObjectVersion, newTrackedObjectVersion, paramId, newTrackedObjectVersion.getPayloadEntry(), productLicense, batchMode);
                    // Runs only after the new version has been inserted and linked to its
                    // predecessor.
                    taggingService.evaluateTrackedObjectWithTaggingRules(newTrackedObjectVersion, synchronizationResult.getTaggingRules(), batchMode);
                    cttObjectSynchronizationResult = new CttObjectSynchronizationResult(
                        newTrackedObjectVersion.getId(), oldTrackedObjectVersion.getId(),
                        newTrackedObjectVersion.getName(), newTrackedObjectVersion.getObjectType(),
                        oldTrackedObjectVersion.getGroupId(), false, false, payloadDownloadResult.getDownloadTime(),
                        payloadDownloadResult.getPayloadSize()
                    );
                }
            }
            case OBJECT_IS_NOT_UPDATED -> {
                // No new row is written here. A forced sync refreshes URLs and the fingerprint on
                // the stored latest version.
                log.trace("Latest version is not updated: {} {}", newTrackedObjectVersion.getObjectType().getTitle(), newTrackedObjectVersion.getName());

                if (synchronizationResult.isSynchronizeTrackedObjectsForcibly()) {
                    // Writes the extracted URLs onto the new object's additional data.
                    // updateIfNecessary then copies them onto the stored version. For partners
                    // nothing is set, because the URL logic requires a binary parameter.
                    setInterfaceUrls(newTrackedObjectVersion.getPayloadEntry(), paramId, newTrackedObjectVersion);
                    if (!TrackedObjectType.PD_PARTNER.equals(trackedObjectType)) {
                        byte[] payload = newTrackedObjectVersion.getPayloadEntry().getDecompressedPayload();
                        CpiObjectModel cpiObjectModel = CpiObjectModel.create(newTrackedObjectVersion, payload);
                        updateIfNecessary(newTrackedObjectVersion, oldTrackedObjectVersion, cpiObjectModel, batchMode);
                        // The entry is not persisted in this branch, so its content was only
                        // needed for URL and fingerprint extraction.
                        newTrackedObjectVersion.getPayloadEntry().clearPayload();
                    }
                }
                // The previous version id is null and the download time and size are reported as 0
                // in this branch, even when a forced binary parameter was downloaded above.
                cttObjectSynchronizationResult = new CttObjectSynchronizationResult(newTrackedObjectVersion.getId(), null,
                    newTrackedObjectVersion.getName(), newTrackedObjectVersion.getObjectType(),
                    oldTrackedObjectVersion.getGroupId(), false, true, 0L, 0L
                );
            }
            case OBJECT_IS_CREATED -> {
                log.debug("New object found: {} {}, last change date: {}", newTrackedObjectVersion.getObjectType().getTitle(),
                    newTrackedObjectVersion.getName(), newTrackedObjectVersion.getLastChangeDate());
                if (TrackedObjectType.PD_PARTNER.equals(trackedObjectType)) {
                    // Partners are inserted directly, without the changed-by check or
                    // additional-data serialization used for other types.
                    trackedObjectDao.insert(newTrackedObjectVersion, batchMode);
                    cttObjectSynchronizationResult = createCttObjectSynchronizationResult(newTrackedObjectVersion, payloadDownloadResult);
                    eventPublisher.publishEvent(
                        new TrackedObjectCreatedEvent("Synchronization", new Date(), newTrackedObjectVersion, agent, batchMode)
                    );
                } else {
                    byte[] payload = newTrackedObjectVersion.getPayloadEntry().getDecompressedPayload();
                    CpiObjectModel cpiObjectModel = CpiObjectModel.create(newTrackedObjectVersion, payload);
                    newTrackedObjectVersion.getDeserializedAdditionalData().setFingerprint(cpiObjectModel.calculateFingerprint());

                    // Compression happens before the blob insert. URL extraction afterwards reads
                    // the decompressed payload, so it still sees the plain content.
                    if (checkIfBlobstoreShouldBeCompressed(newTrackedObjectVersion.getDeserializedAdditionalData().getContentType())) {
                        newTrackedObjectVersion.getPayloadEntry().compress();
                    }
                    blobStoreEntryDao.insert(newTrackedObjectVersion.getPayloadEntry(), batchMode);
                    setInterfaceUrls(newTrackedObjectVersion.getPayloadEntry(), paramId, newTrackedObjectVersion);
                    newTrackedObjectVersion.getPayloadEntry().clearPayload();
                    // Must follow setInterfaceUrls and the fingerprint assignment, since this call
                    // serializes the additional data that holds them.
                    applyChangedByAndInsert(newTrackedObjectVersion, agent.getOrganizationId(), batchMode);
                    taggingService.evaluateTrackedObjectWithTaggingRules(newTrackedObjectVersion, synchronizationResult.getTaggingRules(), batchMode);
                    cttObjectSynchronizationResult = createCttObjectSynchronizationResult(newTrackedObjectVersion, payloadDownloadResult);
                    // Published only after the object and its payload are inserted and tagging has
                    // run.
                    eventPublisher.publishEvent(
                        new TrackedObjectCreatedEvent("Synchronization", new Date(), newTrackedObjectVersion, agent, batchMode)
                    );
                }
            }
            case OBJECT_IS_DELETED -> {
                log.debug("Deleted object found: {} {}", oldTrackedObjectVersion.getObjectType().getTitle(), oldTrackedObjectVersion.getName());

                // A soft delete: the stored version is flagged and updated in place, and no new
                // version row is created.
                oldTrackedObjectVersion.setDeleted(true);
                trackedObjectDao.update(oldTrackedObjectVersion, batchMode);
                // Uses the constructor variant whose final flag marks the object as deleted. No
                // download figures are reported.
                cttObjectSynchronizationResult = new CttObjectSynchronizationResult(
                    oldTrackedObjectVersion.getId(), null, oldTrackedObjectVersion.getName(),
                    oldTrackedObjectVersion.getObjectType(), oldTrackedObjectVersion.getGroupId(),
                    false, false, true
                );
            }
            default -> {
            }
        }
        return cttObjectSynchronizationResult;
    }

    /**
     * Steps run in a fixed order: version metadata, optional compression, blob insert, URL
     * extraction, payload clearing, then the version insert and linking. URLs must be read before
     * the payload is cleared, and the blob entry is inserted before the tracked object that
     * references it.
     */
    void createNewVersionAndUpdatePrevious(TrackedObject lastRegisteredTrackedObjectVersion,
                                           TrackedObject trackedObject,
                                           String paramId,
                                           BlobStoreEntry blobStoreEntry,
                                           ProductLicense productLicense,
                                           boolean batchMode) throws IOException, LicenseException {
        setVersionMetadata(lastRegisteredTrackedObjectVersion, trackedObject);
        if (checkIfBlobstoreShouldBeCompressed(trackedObject.getDeserializedAdditionalData().getContentType())) {
            blobStoreEntry.compress();
        }
        blobStoreEntryDao.insert(blobStoreEntry, batchMode);
        // Collect service URLs from interface/receiver determination binary parameters
        setInterfaceUrls(blobStoreEntry, paramId, trackedObject);
        blobStoreEntry.clearPayload();
        completeVersionCreation(lastRegisteredTrackedObjectVersion, trackedObject, productLicense, batchMode);
    }

    /**
     * Partner variant. With no payload, it only chains the versions and persists them.
     */
    private void createNewVersionAndUpdatePrevious(TrackedObject lastRegisteredTrackedObjectVersion,
                                                   TrackedObject trackedObject,
                                                   ProductLicense productLicense,
                                                   boolean batchMode) throws LicenseException {
        setVersionMetadata(lastRegisteredTrackedObjectVersion, trackedObject);
        completeVersionCreation(lastRegisteredTrackedObjectVersion, trackedObject, productLicense, batchMode);
    }

    /**
     * Links the new object to the chain. For example, a previous version at revision 3 in group G
     * gives the new object revision 4 in group G, with its previous id set to the old id.
     */
    private void setVersionMetadata(TrackedObject lastRegisteredTrackedObjectVersion,
                                    TrackedObject trackedObject) {
        trackedObject.setPreviousVersionId(lastRegisteredTrackedObjectVersion.getId());
        trackedObject.setGroupId(lastRegisteredTrackedObjectVersion.getGroupId());
        trackedObject.setRevision(lastRegisteredTrackedObjectVersion.getRevision() + 1);
    }

    /**
     * The new version is inserted first, so its id is available when the old version's
     * next-version pointer is set. Pruning of older versions runs last and receives the license,
     * so it sees the full chain including the new version.
     */
    private void completeVersionCreation(TrackedObject lastRegisteredTrackedObjectVersion,
                                         TrackedObject trackedObject,
                                         ProductLicense productLicense,
                                         boolean batchMode) throws LicenseException {
        // The organization comes from the previous version, whereas the create path uses the
        // agent's organization.
        applyChangedByAndInsert(trackedObject, lastRegisteredTrackedObjectVersion.getOrganizationId(), batchMode);
        lastRegisteredTrackedObjectVersion.setNextVersionId(trackedObject.getId());
        lastRegisteredTrackedObjectVersion.serializeAdditionalData();
        trackedObjectDao.update(lastRegisteredTrackedObjectVersion, batchMode);
        trackedObjectsVersionManagementService.deleteOldVersionsIfNecessary(trackedObject, productLicense, batchMode);
    }

    /**
     * Lets the changed-by check adjust the object before its additional data is serialized, so
     * that change is included in the inserted row.
     */
    private void applyChangedByAndInsert(TrackedObject trackedObject, String organizationId, boolean batchMode) {
        objectVersionChangedByGarravanService.checkAndUpdateChangedByIfChangeWasTriggeredFromGarravanTool(trackedObject, organizationId, batchMode);
        trackedObject.serializeAdditionalData();
        trackedObjectDao.insert(trackedObject, batchMode);
    }

    /**
     * The setter is called only for a non-empty match list. When the payload yields no URLs,
     * whatever list the object already held is left as it was.
     */
    private void setInterfaceUrls(BlobStoreEntry blobStoreEntry, Consumer<List<String>> setter) {
        XpathEvaluator xpathEvaluator = new XpathEvaluator();
        List<String> urls = xpathEvaluator.getValuesUsingExpressionFromPayload(SERVICE_INTERFACE_XPATH, blobStoreEntry.getDecompressedPayload());
        if (CollectionUtils.isNotEmpty(urls)) {
            setter.accept(urls);
        }
    }

    /**
     * Builds the result for a newly created object: no previous version id, the created flag set,
     * and the measured download time and size.
     */
    private CttObjectSynchronizationResult createCttObjectSynchronizationResult(TrackedObject trackedObject,
                                                                                PayloadDownloadResult payloadDownloadResult) {
        return new CttObjectSynchronizationResult(
            trackedObject.getId(), null, trackedObject.getName(), trackedObject.getObjectType(),
            trackedObject.getGroupId(), true, false, payloadDownloadResult.getDownloadTime(),
            payloadDownloadResult.getPayloadSize()
        );
    }

    /**
     * Compression is chosen when the content type is blank or is not in the exclusion set. For
     * example, a blank type returns true, while a type listed in CONTENT_TYPES_WITHOUT_COMPRESSION
     * returns false.
     */
    private boolean checkIfBlobstoreShouldBeCompressed(String contentType) {
        return !StringUtils.isNotBlank(contentType) || !PartnerDirectoryTrackedObjectsFactory.CONTENT_TYPES_WITHOUT_COMPRESSION.contains(contentType);
    }

    private boolean identifyIfBlobStoreEntryShouldBeInitialized(TrackedObject trackedObject,
                                                                ObjectVersionsPair objectVersionsPair,
                                                                boolean isSynchronizeTrackedObjectsForcibly) {
        // && binds tighter than ||, so the forced-sync flag only qualifies the
        // OBJECT_IS_NOT_UPDATED case. Created and updated pairs qualify regardless of the flag.
        return Optional.ofNullable(trackedObject).isPresent()
            && trackedObject.getObjectType().equals(TrackedObjectType.BINARY_PARAMETER)
            && (objectVersionsPair.getType().equals(ObjectVersionsPair.Type.OBJECT_IS_CREATED)
            || objectVersionsPair.getType().equals(ObjectVersionsPair.Type.OBJECT_IS_UPDATED)
            || objectVersionsPair.getType().equals(ObjectVersionsPair.Type.OBJECT_IS_NOT_UPDATED) && isSynchronizeTrackedObjectsForcibly
        );
    }

    private PayloadDownloadResult createPayloadDownloadResultForBinaryParameter(String id, String pid, Agent agent) {
        // System.nanoTime is used for elapsed time, and only the facade call is measured, not the
        // result conversion.
        long startTime = System.nanoTime();
        Optional<PartnerDirectoryParameter> partnerDirectoryParameterOpt = partnerDirectoryParametersServiceFacade
            .retrieveBinaryParameter(id, pid, agent);
        long downloadTime = System.nanoTime() - startTime;
        // An empty Optional yields a default PayloadDownloadResult instead of failing, so callers
        // always get a non-null result.
        return partnerDirectoryParameterOpt.map(partnerDirectoryParameter ->
                PartnerDirectoryTrackedObjectsFactory.createPayloadDownloadResult(partnerDirectoryParameter, downloadTime))
            .orElseGet(PayloadDownloadResult::new);
    }

    /**
     * Sets both the foreign key and the in-memory reference, so later code can persist the id and
     * still read the payload bytes.
     */
    private void linkTrackedObjectWithBlobStoreEntry(TrackedObject trackedObject, BlobStoreEntry blobStoreEntry) {
        trackedObject.setPayloadId(blobStoreEntry.getId());
        trackedObject.setPayloadEntry(blobStoreEntry);
    }

    /**
     * Writes to the database only when the serialized additional data actually changed, which
     * avoids an update per unchanged object during forced syncs.
     */
    private void updateIfNecessary(TrackedObject newTrackedObject,
                                   TrackedObject oldTrackedObject,
                                   CpiObjectModel cpiObjectModel, boolean batchMode) {
        // Snapshot of the serialized form, taken before any setter runs, for comparison after
        // re-serialization.
        String oldTrackedObjectAdditionalDataBeforeUpdate = oldTrackedObject.getAdditionalData();
        oldTrackedObject.getDeserializedAdditionalData().setInterfaceDeterminationUrls(
            newTrackedObject.getDeserializedAdditionalData().getInterfaceDeterminationUrls());
        oldTrackedObject.getDeserializedAdditionalData().setEmbeddedInterfaceDeterminationUrls(
            newTrackedObject.getDeserializedAdditionalData().getEmbeddedInterfaceDeterminationUrls());
        // The fingerprint comes from the model built from the new version's payload. This lets a
        // forced sync refresh it on the stored version without creating a new revision.
        oldTrackedObject.getDeserializedAdditionalData().setFingerprint(cpiObjectModel.calculateFingerprint());
        oldTrackedObject.serializeAdditionalData();
        String oldTrackedObjectAdditionalDataAfterUpdate = oldTrackedObject.getAdditionalData();
        boolean objectHasBeenChanged = !oldTrackedObjectAdditionalDataBeforeUpdate
            .equals(oldTrackedObjectAdditionalDataAfterUpdate);
        if (objectHasBeenChanged) {
            trackedObjectDao.update(oldTrackedObject, batchMode);
            log.debug("Update latest version of {} {} forcibly", oldTrackedObject.getObjectType().getTitle(), oldTrackedObject.getName());
        }
    }

    /**
     * Both checks run independently and each requires a binary parameter. Interface determination
     * URLs go to one field and receiver determination URLs to the embedded field.
     */
    private void setInterfaceUrls(BlobStoreEntry blobStoreEntry, String paramId, TrackedObject trackedObject) {
        if (PartnerDirectoryUtils.identifyInterfaceDeterminationObjectUsingParamId(paramId)
            && TrackedObjectType.BINARY_PARAMETER.equals(trackedObject.getObjectType())) {
            setInterfaceUrls(blobStoreEntry, urls -> trackedObject.getDeserializedAdditionalData().setInterfaceDeterminationUrls(urls));
        }
        if (PartnerDirectoryUtils.identifyReceiverDeterminationObjectUsingParamId(paramId)
            && TrackedObjectType.BINARY_PARAMETER.equals(trackedObject.getObjectType())) {
            setInterfaceUrls(blobStoreEntry, urls -> trackedObject.getDeserializedAdditionalData().setEmbeddedInterfaceDeterminationUrls(urls));
        }
    }
}
