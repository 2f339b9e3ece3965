/*
 * Resolves, from one target transport item id and organization, the chain of entities a transport
 * step needs: the transport and its landscape, the first (source), preceding and target landscape
 * items, the matching transport items, their tracked objects and the agents of the previous and
 * target landscape items. init must run before findTargetTrackedObject, which reads the
 * organization id, target agent and source tracked object that init sets. Each init call
 * overwrites the results of the previous one.
 */
package com.garravan.irt.devops.transport.dto;

import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.common.util.Validator;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.daowrapper.TransportDao;
import com.garravan.irt.dao.initialization.TrackedObjectModelInitializationService;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Holds entities which are used during transport operations.
 *
 */
@RequiredArgsConstructor
public class TransportEntitiesContext {
    
    @Getter
    private final TransportDao transportDao;
    @Getter
    private final TrackedObjectDao trackedObjectDao;
    @Getter
    private final TrackedObjectModelInitializationService trackedObjectModelInitializationService;
    @Getter
    private final AgentDao agentDao;
    @Getter
    private String organizationId;
    @Getter
    private Agent prevAgent;
    @Getter
    private Agent targetAgent;
    @Getter
    private Transport transport;
    /**
     * Transport item on the first landscape item whose id the target item names as its source
     * transport item id.
     */
    @Getter
    private TransportItem sourceTransportItem;
    /**
     * Transport item on the preceding landscape item that shares the target's source id, or the
     * source transport item when no such item exists.
     */
    @Getter
    private TransportItem prevTransportItem;
    @Getter
    private TransportItem targetTransportItem;
    @Getter
    private Landscape landscape;
    @Getter
    private LandscapeItem sourceLandscapeItem;
    @Getter
    private LandscapeItem prevLandscapeItem;
    @Getter
    private LandscapeItem targetLandscapeItem;
    @Getter
    private TrackedObject sourceTrackedObject;
    @Getter
    private TrackedObject prevTrackedObject;
    
    /**
     * Loads the target item first, because its transport id and landscape item id drive every
     * later lookup; batchMode is passed to every DAO call.
     */
    public void init(String targetTransportItemId, String organizationId, boolean batchMode) {
        Validator<IllegalArgumentException> validator = new Validator<>(IllegalArgumentException::new, false, "");
        
        this.organizationId = organizationId;
        
        targetTransportItem = transportDao.getTransportItemByIdAndOrganizationId(targetTransportItemId, organizationId, batchMode);
        // A missing target item stops init here with IllegalArgumentException, before any
        // transport lookup.
        validator.requireObjectIsNotNull(targetTransportItem, "Transport item wasn't found by id " + targetTransportItemId);
        transport = transportDao.getByIdAndOrganizationId(targetTransportItem.getTransportId(), organizationId, batchMode);
        landscape = transport.getLandscape();
        
        List<LandscapeItem> landscapeItems = landscape.getLandscapeItems();
        
        // Landscape item order defines the chain: index 0 is taken as the source stage.
        sourceLandscapeItem = landscapeItems.get(0);
        targetLandscapeItem = Utils.buildIdToObjectMap(landscapeItems, AbstractEntity::getId).get(targetTransportItem.getLandscapeItemId());
        // The previous stage is the item just before the target; with items [A, B, C] and target C
        // at index 2 this gives B, while a target at index 0 makes get(-1) throw
        // IndexOutOfBoundsException.
        prevLandscapeItem = landscapeItems.get(landscapeItems.indexOf(targetLandscapeItem) - 1);
        
        // Groups the transport's items by landscape item id so the source stage's items can be
        // picked out directly.
        Map<String, List<TransportItem>> landscapeItemToTransportItemsMap = Utils.buildMultiValueMapFromList(
            transport.getTransportItems(),
            TransportItem::getLandscapeItemId,
            TransportItem::getSelf
        );
        sourceTransportItem = defineSourceTransportItem(sourceLandscapeItem, targetTransportItem, landscapeItemToTransportItemsMap);
        sourceTrackedObject = trackedObjectDao.getById(sourceTransportItem.getTrackedObjectId(), batchMode);
        // A missing source object ends init with ApplicationException, because the later object
        // comparison needs it.
        if (sourceTrackedObject == null) {
            throw new ApplicationException("Source tracked object is null so the objects can't be compared");
        }
        // Runs after the source item is known, since the previous item falls back to it.
        prevTrackedObject = definePrevTrackedObject(prevLandscapeItem, sourceTransportItem, transport, targetTransportItem, batchMode);
        
        prevAgent = agentDao.getById(prevLandscapeItem.getAgentId(), batchMode);
        // Attaches the loaded agents to their landscape items, so code reading the items sees them
        // without another lookup.
        prevLandscapeItem.setAgent(prevAgent);
        
        targetAgent = agentDao.getById(targetLandscapeItem.getAgentId(), batchMode);
        targetLandscapeItem.setAgent(targetAgent);
    }
    
    /**
     * Returns the transport item on the source stage whose id equals the target's source transport
     * item id, or null when none matches.
     */
    private TransportItem defineSourceTransportItem(
        LandscapeItem sourceLandscapeItem,
        TransportItem targetTransportItem,
        Map<String, List<TransportItem>> landscapeItemToTransportItemsMap
    ) {
        List<TransportItem> sourceTransportItems = landscapeItemToTransportItemsMap.get(sourceLandscapeItem.getId());
        Map<String, TransportItem> sourceStringTransportItemsMap = Utils.buildIdToObjectMap(sourceTransportItems, AbstractEntity::getId);
        return sourceStringTransportItemsMap.get(targetTransportItem.getSourceTransportItemId());
    }
    
    /**
     * Also sets the prevTransportItem field as a side effect. Items are scanned in list order and
     * the first match wins; items with a null source id are skipped.
     */
    private TrackedObject definePrevTrackedObject(
        LandscapeItem prevLandscapeItem,
        TransportItem sourceTransportItem,
        Transport transport,
        TransportItem targetTransportItem,
        boolean batchMode
    ) {
        // Reset so that a value from an earlier init call cannot survive when no match is found.
        prevTransportItem = null;
        for (TransportItem transportItem : transport.getTransportItems()) {
            if (transportItem.getLandscapeItemId().equals(prevLandscapeItem.getId())
                    && transportItem.getSourceTransportItemId() != null
                    && transportItem.getSourceTransportItemId().equals(targetTransportItem.getSourceTransportItemId())) {
                prevTransportItem = transportItem;
                break;
            }
        }
        
        if (prevTransportItem == null) {
            prevTransportItem = sourceTransportItem;
        }
        
        return trackedObjectDao.getById(prevTransportItem.getTrackedObjectId(), batchMode);
    }
    
    /**
     * Searches the target agent for the latest non-deleted object of the source's type named
     * newCpiObjectId. Returns null when none is found and throws when more than one is found.
     */
    public TrackedObject findTargetTrackedObject(String newCpiObjectId, boolean initPayload, boolean batchMode) {
        TrackedObject sourceTrackedObject = getSourceTrackedObject();
        TrackedObject targetTrackedObject = null;
        
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(getOrganizationId());
        trackedObjectSearchCriteria.setIsDeleted(false);
        trackedObjectSearchCriteria.setIsLastObjects(true);
        trackedObjectSearchCriteria.setAgentId(getTargetAgent().getId());
        // The type comes from the source object, so only objects of the same kind are matched.
        trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(sourceTrackedObject.getObjectType()));
        trackedObjectSearchCriteria.setObjectNames(Collections.singletonList(newCpiObjectId));
        List<TrackedObject> targetTrackedObjectsResult = trackedObjectDao
            .searchByCriteria(
                trackedObjectSearchCriteria,
                batchMode
            );
        // CollectionUtils.size counts a null result as 0, so a null search result yields a null
        // target.
        if (CollectionUtils.size(targetTrackedObjectsResult) > 1) {
            throw new ApplicationException(String.format("Unexpected error. Found %d latest versions of %s", CollectionUtils.size(targetTrackedObjectsResult), newCpiObjectId));
        }
        if (CollectionUtils.size(targetTrackedObjectsResult) == 1) {
            targetTrackedObject = targetTrackedObjectsResult.get(0);
        }
        // Runs even when no object was found, passing a null target to initPayload.
        if (initPayload) {
            trackedObjectModelInitializationService.initPayload(targetTrackedObject, batchMode);
        }
        
        return targetTrackedObject;
    }
}
