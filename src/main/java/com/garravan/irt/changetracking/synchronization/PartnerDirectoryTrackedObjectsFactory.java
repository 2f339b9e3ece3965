/*
 * Turns Partner Directory entities into unsaved TrackedObject and BlobStoreEntry instances for the
 * synchronization. Partners get no payload, and string parameters carry their value as a "txt"
 * payload. Binary parameters only record their content type here; their payload entry is built
 * later through createBlobStoreEntryForBinaryParam from downloaded bytes. Every tracked object
 * passes through createTrackedObject, and every payload entry through createBlobStoreEntry, so
 * revision 1, the PARTNER_DIRECTORY registry type and the agent and organization ids are set in
 * one place.
 */
package com.garravan.irt.changetracking.synchronization;

import com.garravan.integration.cpi.entity.partner_directory.Partner;
import com.garravan.integration.cpi.entity.partner_directory.PartnerDirectoryParameter;
import com.garravan.irt.changetracking.synchronization.dto.PayloadDownloadResult;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.BlobStoreEntryType;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.partnerdirectory.utils.PartnerDirectoryUtils;

import java.util.Base64;
import java.util.Date;
import java.util.Set;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

/**
 * Builds the tracked objects and payload entries of Partner Directory content: partners, and
 * their string and binary parameters (named "pid|parameterId").
 */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class PartnerDirectoryTrackedObjectsFactory {

    /**
     * Binary parameter content types that are archives already: they are kept as Base64 text and
     * not compressed again.
     */
    public static final Set<String> CONTENT_TYPES_WITHOUT_COMPRESSION = Set.of("zip", "gz", "zlib");

    public static TrackedObject createPartnerTrackedObject(Partner partner, Agent agent) {
        // A partner is named by its pid and has no change date of its own, so its last change date
        // is the current time.
        return createTrackedObject(partner.getPid(), TrackedObjectType.PD_PARTNER, agent, null);
    }

    /**
     * A string parameter carries its value as payload; a binary parameter gets its payload when
     * the synchronization downloads it.
     */
    public static TrackedObject createParameterTrackedObject(PartnerDirectoryParameter parameter, TrackedObjectType objectType, Agent agent) {
        // PartnerDirectoryUtils builds the combined name, and that name is what the service pairs
        // against the last registered versions.
        String name = PartnerDirectoryUtils.createTrackedObjectNameFromPdIdentifiers(parameter.getPid(), parameter.getId());
        // The last modified time wins over the created time. If both are null, createTrackedObject
        // uses the current time, which the service's date comparison then sees as later than the
        // stored version.
        Date lastChangeDate = parameter.getLastModifiedTime() != null ? parameter.getLastModifiedTime() : parameter.getCreatedTime();
        TrackedObject trackedObject = createTrackedObject(name, objectType, agent, lastChangeDate);
        // The author follows the same precedence as the date: the last modifier, else the creator.
        trackedObject.setChangeBy(parameter.getLastModifiedBy() != null ? parameter.getLastModifiedBy() : parameter.getCreatedBy());
        if (TrackedObjectType.BINARY_PARAMETER.equals(objectType)) {
            // No payload entry or payload id is set for a binary parameter here.
            trackedObject.getDeserializedAdditionalData().setContentType(parameter.getContentType());
        } else {
            // The payload entry is named by the bare parameter id, not the combined pid name, and
            // uses the agent's organization. A null value becomes an empty payload.
            BlobStoreEntry payloadEntry = createBlobStoreEntry(parameter.getValue(), parameter.getId(), "txt", agent.getOrganizationId());
            trackedObject.setPayloadId(payloadEntry.getId());
            trackedObject.setPayloadEntry(payloadEntry);
        }
        return trackedObject;
    }

    /**
     * Archive content types are stored as Base64 text, the others as they are.
     */
    public static BlobStoreEntry createBlobStoreEntryForBinaryParam(byte[] rawPayload, String paramId, String contentType, String organizationId) {
        byte[] payload = rawPayload;
        // The payload is encoded only when the payload and content type are non-null and the type
        // is in the set. For example, "zip" stores Base64 text, while "xml" or a null type stores
        // the bytes unchanged. The content type also becomes the entry's extension.
        if (rawPayload != null && contentType != null && CONTENT_TYPES_WITHOUT_COMPRESSION.contains(contentType)) {
            payload = Base64.getEncoder().encode(rawPayload);
        }
        return createBlobStoreEntry(payload, paramId, contentType, organizationId);
    }

    public static PayloadDownloadResult createPayloadDownloadResult(PartnerDirectoryParameter partnerDirectoryParameter, long downloadTime) {
        byte[] value = partnerDirectoryParameter.getValue();
        // The reported size is the value's byte length, or 0 when the parameter has no value.
        return new PayloadDownloadResult(value, downloadTime, value != null ? value.length : 0L);
    }

    private static BlobStoreEntry createBlobStoreEntry(byte[] payload, String name, String extension, String organizationId) {
        BlobStoreEntry blobStoreEntry = new BlobStoreEntry();
        blobStoreEntry.setOrganizationId(organizationId);
        blobStoreEntry.setEntryType(BlobStoreEntryType.TRACKED_OBJECT_PAYLOAD);
        blobStoreEntry.setCreationDate(new Date());
        // A null payload is replaced by an empty array, so the payload size read on the next line
        // is 0 and never fails.
        blobStoreEntry.setPayload(payload != null ? payload : new byte[0]);
        blobStoreEntry.setPayloadSize(blobStoreEntry.getPayload().length);
        blobStoreEntry.getDeserializedAdditionalData().setName(name);
        blobStoreEntry.getDeserializedAdditionalData().setExtension(extension);
        // serializeAdditionalData is called after name and extension are set, so both end up in
        // the serialized form.
        blobStoreEntry.serializeAdditionalData();
        return blobStoreEntry;
    }

    /**
     * The name doubles as displayed name and external id. A missing change date becomes the
     * creation time.
     */
    private static TrackedObject createTrackedObject(String name, TrackedObjectType objectType, Agent agent, Date lastChangeDate) {
        TrackedObject trackedObject = new TrackedObject();
        trackedObject.setName(name);
        trackedObject.setDisplayedName(name);
        trackedObject.setExternalId(name);
        trackedObject.setObjectType(objectType);
        trackedObject.setRegistryType(RegistryType.PARTNER_DIRECTORY);
        trackedObject.setAgentId(agent.getId());
        trackedObject.setOrganizationId(agent.getOrganizationId());
        trackedObject.setRevision(1);
        trackedObject.setLastChangeDate(lastChangeDate != null ? lastChangeDate : new Date());
        return trackedObject;
    }
}
