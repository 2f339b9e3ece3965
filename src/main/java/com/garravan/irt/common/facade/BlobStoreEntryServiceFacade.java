/*
 * Offers zip entry reading both by stored payload id, scoped to an organization, and for bytes
 * already held in memory.
 */
package com.garravan.irt.common.facade;

import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.FileContentDetails;

/**
 * Stored payloads read as text, and the first file of a stored or uploaded zip.
 */
public interface BlobStoreEntryServiceFacade {

    BlobStoreEntry getBlobStoreEntryWithStringifiedPayload(String payloadId, String organizationId);

    FileContentDetails getFirstFileOfZip(String payloadId, String organizationId);

    FileContentDetails getFirstFileOfZip(byte[] zipBytes);
}
