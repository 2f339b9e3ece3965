/*
 * Base class for transport services: it holds their shared DAO, mapper and configuration
 * dependencies and provides rollback support. saveTargetObjectIdThatWillBeUsedDuringRollingBack
 * finds the latest non-deleted tracked object with a given name and type on the target agent and
 * stores its id in the transport item's additional data. The payload getters fetch anything only
 * when that stored id is non-blank. They then load a payload of the item's tracked object for
 * reverting from the blob store, either decompressed or as stored. Every lookup forwards batchMode
 * unchanged to the DAOs.
 */
package com.garravan.irt.devops.transport;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.dao.AgentMapper;
import com.garravan.irt.dao.BlobStoreEntryMapper;
import com.garravan.irt.dao.TicketMapper;
import com.garravan.irt.dao.TrackedObjectsMapper;
import com.garravan.irt.dao.TransportConfigurationMapper;
import com.garravan.irt.dao.TransportMapper;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TicketDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.daowrapper.TransportDao;
import com.garravan.irt.devops.landscape.LandscapeService;
import com.garravan.irt.devops.transport.transportconfiguration.TransportConfigurationSimpleService;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
@AllArgsConstructor
public abstract class AbstractTransportService {

    protected final TicketMapper ticketMapper;

    protected final TransportMapper transportMapper;

    /**
     * A second TransportMapper of the same type as transportMapper, injected separately as the
     * third constructor argument.
     */
    protected final TransportMapper batchTransportMapper;

    protected final TrackedObjectsMapper trackedObjectsMapper;

    protected final BlobStoreEntryMapper blobStoreEntryMapper;

    protected final TransportConfigurationMapper transportConfigurationMapper;

    protected final AgentMapper agentMapper;

    protected final LandscapeService landscapeService;

    protected final ObjectMapper jsonObjectMapper;

    protected final TrackedObjectDao trackedObjectDao;

    protected final TransportDao transportDao;

    protected final TicketDao ticketDao;

    protected final BlobStoreEntryDao blobStoreEntryDao;

    protected final TransportConfigurationSimpleService transportConfigurationSimpleService;

    protected final AgentDao agentDao;

    /**
     * Preconditions: targetAgent, objectType and the item's deserialized additional data must be
     * non-null, because all three are dereferenced below.
     */
    public void saveTargetObjectIdThatWillBeUsedDuringRollingBack(
            TransportItem targetTransportItem,
            Agent targetAgent,
            String objectName,
            TrackedObjectType objectType,
            boolean batchMode
    ) {
        // Matches the agent's organization, the exact object name, the agent id and the object
        // type. It is restricted by isLastObjects(true) and isDeleted(false).
        List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(
                TrackedObjectSearchCriteria.builder(targetAgent.getOrganizationId())
                        .objectNames(Collections.singletonList(objectName))
                        .agentId(targetAgent.getId())
                        .objectTypes(Collections.singletonList(objectType))
                        .isLastObjects(true)
                        .isDeleted(false)
                        .build(),
                batchMode
        );

        // An empty result throws ApplicationException naming the object and the type's title, and
        // the transport item is left unchanged.
        if (trackedObjects.isEmpty()) {
            throw new ApplicationException(String.format("Cannot find tracked object with name %s and with type %s on target system", objectName, objectType.getTitle()));
        }

        // If several objects match, the first one returned is used. The id is written to the
        // deserialized additional data and must then be serialized; otherwise the change stays
        // only in the deserialized object.
        targetTransportItem.getDeserializedAdditionalData().setObjectIdOfStateBeforeImport(trackedObjects.get(0).getId());
        targetTransportItem.serializeAdditionalData();
    }

    /**
     * Returns null when the item holds no stored id, meaning null, empty or whitespace per
     * StringUtils.isNotBlank. Otherwise the fetcher picks which payload id of the tracked object
     * for reverting to load. The payload is then read in that object's organization and
     * decompressed.
     */
    protected byte[] getPayloadOfObjectThatBeingRevertedIfItExists(
            Function<TrackedObject, String> payloadIdFetcher,
            TransportItem transportItem,
            boolean batchMode
    ) throws IOException {
        byte[] payload = null;
        if (StringUtils.isNotBlank(transportItem.getDeserializedAdditionalData().getObjectIdOfStateBeforeImport())) {
            TrackedObject trackedObjectForReverting = transportItem.getTrackedObjectForReverting();
            String payloadId = payloadIdFetcher.apply(trackedObjectForReverting);
            payload = getPayloadById(trackedObjectForReverting.getOrganizationId(), payloadId, batchMode);
        }
        return payload;
    }

    /**
     * Makes the same decision as the decompressing variant, but returns the stored bytes as they
     * are and declares no IOException.
     */
    protected byte[] getPayloadWithoutCompressionThatBeingRevertedIfItExists(
            Function<TrackedObject, String> payloadIdFetcher,
            TransportItem transportItem,
            boolean batchMode
    ) {
        byte[] payload = null;
        if (StringUtils.isNotBlank(transportItem.getDeserializedAdditionalData().getObjectIdOfStateBeforeImport())) {
            TrackedObject trackedObjectForReverting = transportItem.getTrackedObjectForReverting();
            String payloadId = payloadIdFetcher.apply(trackedObjectForReverting);
            payload = getPayloadByIdWithoutCompression(trackedObjectForReverting.getOrganizationId(), payloadId, batchMode);
        }
        return payload;
    }

    /**
     * Looks up the blob by id, scoped to the organization. A missing entry throws
     * ApplicationException naming the id, so an absent entry never comes back as null.
     */
    protected byte[] getPayloadByIdWithoutCompression(String organizationId, String payloadId, boolean batchMode) {
        BlobStoreEntry blobStoreEntry = blobStoreEntryDao.getByIdAndOrganizationId(payloadId, organizationId, batchMode);
        if (blobStoreEntry == null) {
            throw new ApplicationException(String.format("Cannot find payload by id %s", payloadId));
        }
        return blobStoreEntry.getPayload();
    }

    protected byte[] getPayloadById(String organizationId, String payloadId, boolean batchMode) throws IOException {
        BlobStoreEntry blobStoreEntry = blobStoreEntryDao.getByIdAndOrganizationId(payloadId, organizationId, batchMode);
        if (blobStoreEntry == null) {
            throw new ApplicationException(String.format("Cannot find payload by id %s", payloadId));
        }
        // decompress is called on the entry before its payload is read, so the bytes returned are
        // the decompressed form. This is the only difference from
        // getPayloadByIdWithoutCompression.
        blobStoreEntry.decompress();
        return blobStoreEntry.getPayload();
    }
}
