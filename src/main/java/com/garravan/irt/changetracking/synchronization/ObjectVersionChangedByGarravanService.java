/*
 * Reconciles tracked objects with pending records of changes made through the tool, which insert
 * stores and the two check methods later consume. Each check method returns early for object types
 * outside its static set. Otherwise it loads the latest matching record by type, name, agent,
 * organization and batch mode, then deletes records by those same criteria. Only then does it
 * compare dates and copy the tool user onto the tracked object or its deserialized additional
 * data. Because deletion comes before the date checks, a record whose dates disagree is still
 * consumed and is not retried later.
 */
package com.garravan.irt.changetracking.synchronization;

import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.ctt.ObjectVersionChangedByGarravan;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.ObjectVersionChangedByGarravanDao;

import java.util.Collections;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.SetUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
@RequiredArgsConstructor
public class ObjectVersionChangedByGarravanService {

    /**
     * The deployment check acts only on this single type; objects of every other type return
     * before any lookup or delete.
     */
    private static final Set<TrackedObjectType> OBJECT_TYPES_THAT_SUPPORT_DEPLOYMENT_FROM_THE_TOOL = SetUtils.hashSet(
        TrackedObjectType.CPI_IFLOW
    );

    /**
     * Filled once in the static block below from three type groups and only read afterwards, by
     * contains checks in the version update method.
     */
    private static final Set<TrackedObjectType> OBJECT_TYPES_THAT_SUPPORT_VERSION_UPDATE_FROM_THE_TOOL = new HashSet<>();

    static {
        OBJECT_TYPES_THAT_SUPPORT_VERSION_UPDATE_FROM_THE_TOOL.addAll(TrackedObjectType.getSecurityContentObjectTypes());
        OBJECT_TYPES_THAT_SUPPORT_VERSION_UPDATE_FROM_THE_TOOL.addAll(TrackedObjectType.getPartnerDirectoryObjectTypes());
        OBJECT_TYPES_THAT_SUPPORT_VERSION_UPDATE_FROM_THE_TOOL.addAll(TrackedObjectType.getTpmObjectTypesThatCanBeCreatedFromGarravanTool());
    }

    private final ObjectVersionChangedByGarravanDao objectVersionChangedByGarravanDao;

    /**
     * Stores a pending record. It stays until a later check for the same type, name, agent,
     * organization and batch mode selects and deletes it.
     */
    @Transactional
    public void insert(ObjectVersionChangedByGarravan objectVersionChangedByGarravan) {
        log.debug("#insert: objectVersionChangedByGarravan = {}", objectVersionChangedByGarravan);
        objectVersionChangedByGarravanDao.insert(objectVersionChangedByGarravan);
    }

    /**
     * Replaces changeBy with the tool user when a pending NEW_VERSION record matches the object
     * and its dates agree. Unsupported types, a missing record or a date mismatch leave changeBy
     * untouched.
     */
    @Transactional
    public void checkAndUpdateChangedByIfChangeWasTriggeredFromGarravanTool(TrackedObject trackedObject, String organizationId,
                                                                          boolean batchMode) {
        log.debug(
            "#checkAndUpdateChangedByIfChangeWasTriggeredFromGarravanTool: trackedObject = {}, organizationId = {}, batchMode = {}",
            trackedObject, organizationId, batchMode
        );
        // Returning here touches no stored records, so records for unsupported types are never
        // deleted by this method.
        if (!OBJECT_TYPES_THAT_SUPPORT_VERSION_UPDATE_FROM_THE_TOOL.contains(trackedObject.getObjectType())) {
            log.trace(
                "Skipped object {} of type {} because it doesn't support version update from the tool",
                trackedObject.getName(),
                trackedObject.getObjectType()
            );
            return;
        }
        // The organization comes from the parameter here, whereas the deployment method reads it
        // from the tracked object.
        ObjectVersionChangedByGarravan objectVersionChangedByGarravan = objectVersionChangedByGarravanDao.selectLatestObjectVersion(
            trackedObject.getObjectType(),
            Collections.singletonList(ObjectVersionChangedByGarravan.ChangeType.NEW_VERSION),
            trackedObject.getName(),
            trackedObject.getAgentId(),
            organizationId,
            batchMode
        );
        // A null result means nothing is pending, so the object keeps the user reported by the
        // API.
        if (!Optional.ofNullable(objectVersionChangedByGarravan).isPresent()) {
            log.trace("objectVersionChangedByGarravan is not available for {}", trackedObject.getName());
            return;
        }
        // The delete uses the same criteria as the select, not the selected record alone, and runs
        // before the date check, so a mismatching record is discarded rather than kept for a later
        // pass.
        objectVersionChangedByGarravanDao.deleteByCriteria(
            objectVersionChangedByGarravan.getObjectType(),
            Collections.singletonList(ObjectVersionChangedByGarravan.ChangeType.NEW_VERSION),
            objectVersionChangedByGarravan.getObjectName(),
            objectVersionChangedByGarravan.getAgentId(),
            organizationId,
            batchMode
        );

        if (!doLastChangeDatesMatch(trackedObject, objectVersionChangedByGarravan)) {
            log.warn(
                "lastChangeDate of objectVersionChangedByGarravan doesn't match trackedObject lastChangeDate, object {},"
                    + " objectVersionChangedByGarravan {}",
                trackedObject.getName(),
                objectVersionChangedByGarravan
            );
            return;
        }
        // The API-reported user is saved before changeBy is overwritten, so both values stay on
        // the object.
        trackedObject.getDeserializedAdditionalData().setChangedByFromApi(trackedObject.getChangeBy());
        trackedObject.setChangeBy(objectVersionChangedByGarravan.getChangedByGarravanUser());
        // TPM types created from the tool also record the tool user as the creator.
        if (TrackedObjectType.getTpmObjectTypesThatCanBeCreatedFromGarravanTool().contains(trackedObject.getObjectType())) {
            trackedObject.getDeserializedAdditionalData().setTpmObjectCreatedBy(objectVersionChangedByGarravan.getChangedByGarravanUser());
        }
    }

    @Transactional
    public void checkAndUpdateDeploymentInfoIfDeploymentWasTriggeredFromGarravanTool(TrackedObject trackedObject, boolean batchMode) {
        log.trace(
            "#checkAndUpdateDeploymentInfoIfDeploymentWasTriggeredFromGarravanTool: trackedObject = {}, batchMode = {}",
            trackedObject, batchMode
        );
        if (!OBJECT_TYPES_THAT_SUPPORT_DEPLOYMENT_FROM_THE_TOOL.contains(trackedObject.getObjectType())) {
            log.trace(
                "Skipped object {} of type {} because it doesn't support deployment from the tool",
                trackedObject.getName(),
                trackedObject.getObjectType()
            );
            return;
        }
        // Any change type in deploymentTypes can be selected, but only DEPLOYED and UNDEPLOYED are
        // acted on below; any other type is deleted with no further change.
        ObjectVersionChangedByGarravan objectVersionChangedByGarravan = objectVersionChangedByGarravanDao.selectLatestObjectVersion(
            trackedObject.getObjectType(),
            ObjectVersionChangedByGarravan.ChangeType.deploymentTypes(),
            trackedObject.getName(),
            trackedObject.getAgentId(),
            trackedObject.getOrganizationId(),
            batchMode
        );
        if (!Optional.ofNullable(objectVersionChangedByGarravan).isPresent()) {
            log.trace("objectVersionChangedByGarravan is not available for {}", trackedObject.getName());
            return;
        }
        objectVersionChangedByGarravanDao.deleteByCriteria(
            objectVersionChangedByGarravan.getObjectType(),
            ObjectVersionChangedByGarravan.ChangeType.deploymentTypes(),
            objectVersionChangedByGarravan.getObjectName(),
            objectVersionChangedByGarravan.getAgentId(),
            trackedObject.getOrganizationId(),
            batchMode
        );
        TrackedObject.AdditionalData trackedObjectAdditionalData = trackedObject.getDeserializedAdditionalData();
        if (objectVersionChangedByGarravan.getChangeType() == ObjectVersionChangedByGarravan.ChangeType.DEPLOYED) {
            // A null deployedOn accepts the record as is. An existing deployedOn must equal the
            // record date exactly, otherwise the deploy fields keep their values.
            if (trackedObjectAdditionalData.getDeployedOn() != null) {
                if (!objectVersionChangedByGarravan.getLastChangeDate().equals(trackedObjectAdditionalData.getDeployedOn())) {
                    log.warn(
                        "lastChangeDate of objectVersionChangedByGarravan doesn't match trackedObject deployedOn, object {}, objectVersionChangedByGarravan {}",
                        trackedObject.getName(),
                        objectVersionChangedByGarravan
                    );
                    return;
                }
            }
            trackedObjectAdditionalData.setDeployedOn(objectVersionChangedByGarravan.getLastChangeDate());
            trackedObjectAdditionalData.setDeployedBy(objectVersionChangedByGarravan.getChangedByGarravanUser());
        } else if (objectVersionChangedByGarravan.getChangeType() == ObjectVersionChangedByGarravan.ChangeType.UNDEPLOYED) {
            // An undeploy is recorded only when the object has no deployedOn; otherwise the record
            // is dropped with a warning, since it was already deleted above.
            if (trackedObjectAdditionalData.getDeployedOn() == null) {
                trackedObjectAdditionalData.setUndeployedOn(objectVersionChangedByGarravan.getLastChangeDate());
                trackedObjectAdditionalData.setUndeployedBy(objectVersionChangedByGarravan.getChangedByGarravanUser());
            } else {
                log.warn(
                    "object version is deployed, skipping it, object {}, objectVersionChangedByGarravan {}",
                    trackedObject.getName(),
                    objectVersionChangedByGarravan
                );
            }
        }
    }

    /**
     * For TPM types the gap between the two dates may be at most one second, inclusive. For
     * example, 12:00:00.400 and 12:00:01.300 differ by 900 ms and match, while a 1001 ms gap
     * fails. Every other type needs exact equality of the two dates.
     */
    private boolean doLastChangeDatesMatch(TrackedObject trackedObject, ObjectVersionChangedByGarravan objectVersionChangedByGarravan) {
        if (TrackedObjectType.getTpmObjectTypesThatCanBeCreatedFromGarravanTool().contains(trackedObject.getObjectType())) {
            // TPM objects tolerate up to one second of difference between the dates
            long diffInMillis =
                Math.abs(trackedObject.getLastChangeDate().getTime() - objectVersionChangedByGarravan.getLastChangeDate().getTime());
            return diffInMillis <= 1000L;
        } else {
            return objectVersionChangedByGarravan.getLastChangeDate().equals(trackedObject.getLastChangeDate());
        }
    }
}
