/*
 * Builds one unsaved tracked object for a PI TPM object, with its XML bytes wrapped in a new
 * payload entry. The entry records name, "xml" extension and the SHA-256 hex hash of the payload
 * in its additional data before that data is serialized. The tracked object takes its registry
 * type from the object type, starts at revision 1 with the current time as last change date, and
 * is linked to the entry by id and by reference.
 */
package com.garravan.irt.changetracking.synchronization;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.BlobStoreEntryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.Date;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Builds the tracked objects of TPM objects of a PI system, their XML as payload; the payload's
 * hash tells whether a TPM object changed.
 */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class PiTpmTrackedObjectsFactory {

    /**
     * payload must not be null, since its length is read directly.
     */
    public static TrackedObject createAndFillTpmTrackedObject(Agent agent, TrackedObjectType objectType, String name, byte[] payload) {
        BlobStoreEntry payloadEntry = new BlobStoreEntry();
        payloadEntry.setOrganizationId(agent.getOrganizationId());
        payloadEntry.setEntryType(BlobStoreEntryType.TRACKED_OBJECT_PAYLOAD);
        payloadEntry.setCreationDate(new Date());
        payloadEntry.setPayload(payload);
        payloadEntry.setPayloadSize(payload.length);
        payloadEntry.getDeserializedAdditionalData().setName(name);
        payloadEntry.getDeserializedAdditionalData().setExtension("xml");
        // The hash is taken over the exact bytes stored, so equal XML gives an equal hash.
        payloadEntry.getDeserializedAdditionalData().setPayloadHash(DigestUtils.sha256Hex(payload));
        payloadEntry.serializeAdditionalData();

        TrackedObject trackedObject = new TrackedObject();
        trackedObject.setName(name);
        trackedObject.setDisplayedName(name);
        trackedObject.setExternalId(name);
        trackedObject.setObjectType(objectType);
        // The registry type is derived from objectType rather than fixed, unlike the Partner
        // Directory factory.
        trackedObject.setRegistryType(objectType.registryType());
        trackedObject.setAgentId(agent.getId());
        trackedObject.setOrganizationId(agent.getOrganizationId());
        trackedObject.setRevision(1);
        trackedObject.setLastChangeDate(new Date());
        trackedObject.setPayloadId(payloadEntry.getId());
        trackedObject.setPayloadEntry(payloadEntry);
        return trackedObject;
    }
}
