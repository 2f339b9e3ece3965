/*
 * Answers tracked-object queries by calling TrackedObjectDao for rows and links, then hands the
 * loaded objects to TrackedObjectModelInitializationService to fill tags, payloads, UI data and
 * names. The linked-object reader walks child links depth-first through initChildObjects and
 * gathers every object it touches into one list. Only after that does it run the list-wide fillers
 * on that list. Every method passes its batchMode flag down to both collaborators, except the
 * last-version lookups, which always use false.
 */
package com.garravan.irt.dao.service;

import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.dto.TrackedObjectInitializationParameters;
import com.garravan.irt.dao.initialization.TrackedObjectModelInitializationService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Reads tracked objects and fills the parts that are not stored with them (tags, payload, linked
 * objects, UI information).
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TrackedObjectSearchService {

    /**
     * The objects an iFlow references whose payload is a message mapping.
     */
    private static final Set<TrackedObjectType> MESSAGE_MAPPING_TYPES = EnumSet.of(
        TrackedObjectType.CPI_MESSAGE_MAPPING,
        TrackedObjectType.MAPPING,
        TrackedObjectType.SHARED_MAPPING
    );

    private final TrackedObjectDao trackedObjectDao;
    private final TrackedObjectModelInitializationService trackedObjectModelInitializationService;

    public List<TrackedObject> searchByCriteria(TrackedObjectSearchCriteria criteria, boolean initTags, boolean batchMode) {
        List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(criteria, batchMode);
        // Tags are filled in one call for the whole list, and that call is skipped when the result
        // is empty.
        if (initTags && !trackedObjects.isEmpty()) {
            trackedObjectModelInitializationService.initTags(trackedObjects, criteria.getOrganizationId(), batchMode);
        }
        return trackedObjects;
    }

    /**
     * The first object the search returns, if any.
     */
    public Optional<TrackedObject> findOneByCriteria(TrackedObjectSearchCriteria criteria, boolean batchMode) {
        // Every match is still loaded, and the first one in the DAO's order is taken.
        return trackedObjectDao.searchByCriteria(criteria, batchMode).stream().findFirst();
    }

    public TrackedObject getObjectByIdAndOrganizationId(String id, String organizationId, boolean batchMode) {
        return trackedObjectDao.getByIdAndOrganizationId(id, organizationId, batchMode);
    }

    /**
     * Null when no object has this id in the organization; otherwise its payload entry is loaded.
     */
    public TrackedObject getByIdAndOrganizationIdWithPayload(String id, String organizationId, boolean batchMode) {
        TrackedObject trackedObject = trackedObjectDao.getByIdAndOrganizationId(id, organizationId, batchMode);
        trackedObjectModelInitializationService.initPayload(trackedObject, batchMode);
        return trackedObject;
    }

    /**
     * The latest version of the group, or null.
     */
    public TrackedObject getLastVersionOfObjectByGroupId(String groupId, String organizationId) {
        // Runs in non-batch mode. The isLastObjects criterion narrows the group to its latest
        // version before the first match is taken.
        return findOneByCriteria(
            TrackedObjectSearchCriteria.builder(organizationId)
                .groupIds(Collections.singletonList(groupId))
                .isLastObjects(true)
                .build(),
            false
        ).orElse(null);
    }

    public TrackedObject getLastVersionOfObjectByNameTypeAndAgentId(String name, TrackedObjectType objectType, String agentId,
                                                                   String organizationId) {
        return findOneByCriteria(
            TrackedObjectSearchCriteria.builder(organizationId)
                .agentId(agentId)
                .objectNames(Collections.singletonList(name))
                .objectTypes(Collections.singletonList(objectType))
                .isLastObjects(true)
                .build(),
            false
        ).orElse(null);
    }

    /**
     * The objects the given object links to directly, on the same agent.
     */
    public List<TrackedObject> getChildObjects1stLevel(String agentId, String id, String organizationId, boolean batchMode) {
        // The link ids are read first, and an empty list returns a new mutable list without
        // running the search. The search keeps only children in the organization and on the given
        // agent, so a link to an object on another agent yields nothing.
        List<String> childIds = trackedObjectDao.getAllChildLinksByObjectId(id, batchMode);
        if (childIds.isEmpty()) {
            return new ArrayList<>();
        }
        return trackedObjectDao.searchByCriteria(
            TrackedObjectSearchCriteria.builder(organizationId).agentId(agentId).trackedObjectIds(childIds).build(),
            batchMode
        );
    }

    public TrackedObject getObjectByIdWithLinkedObjects(String id, String organizationId, TrackedObjectInitializationParameters parameters) {
        return getObjectByIdWithLinkedObjects(id, organizationId, parameters, false);
    }

    /**
     * The object with its payload, its parents (first level) and its children, with their payloads:
     * the whole child tree, or its first level only when the parameters ask so. Null when no object
     * has this id in the organization.
     */
    public TrackedObject getObjectByIdWithLinkedObjects(String id, String organizationId, TrackedObjectInitializationParameters parameters,
                                                        boolean batchMode) {
        TrackedObject trackedObject = trackedObjectDao.getByIdAndOrganizationId(id, organizationId, batchMode);
        if (trackedObject == null) {
            return null;
        }
        trackedObjectModelInitializationService.initPayload(trackedObject, batchMode);
        // The order matters here: children are collected before parents. Tags, UI data and the swc
        // map are computed only once allObjects holds the root, every child reached and the
        // parents.
        List<TrackedObject> allObjects = new ArrayList<>();
        allObjects.add(trackedObject);
        // visitedIds starts with the root id, so a child that links back to the root is loaded but
        // not expanded again.
        initChildObjects(trackedObject, parameters.isInitOnlyFirstLevelOfChilds(), new HashSet<>(Set.of(id)), allObjects, batchMode);

        // Parents are searched within the organization without an agent filter and, unlike
        // children, get no payload.
        List<String> parentIds = trackedObjectDao.getAllParentLinksByObjectId(id, batchMode);
        if (!parentIds.isEmpty()) {
            trackedObject.setParentObjects(trackedObjectDao.searchByCriteria(
                TrackedObjectSearchCriteria.builder(organizationId).trackedObjectIds(parentIds).build(),
                batchMode
            ));
            allObjects.addAll(trackedObject.getParentObjects());
        }

        if (parameters.isInitTags()) {
            trackedObjectModelInitializationService.initTags(allObjects, organizationId, batchMode);
        }
        if (parameters.isInitUIInformation()) {
            trackedObjectModelInitializationService.fillAdditionalInformationForUI(allObjects, organizationId, batchMode);
        }
        if (parameters.isInitSwcUsedInTheLink()) {
            // Maps swc id to swc name over every collected object that has both. If two objects
            // share an swc id, the later one in allObjects wins.
            Map<String, String> swcIdToSwcNameMap = new HashMap<>();
            allObjects.stream()
                .filter(object -> object.getSwcId() != null && object.getSwcName() != null)
                .forEach(object -> swcIdToSwcNameMap.put(object.getSwcId(), object.getSwcName()));
            // Only the root object is passed, together with the map built from the whole collected
            // set.
            trackedObjectModelInitializationService.initSwcUsedInTheLinkedIfItWasSubstitutedWithOriginalSwcOnSynchronization(
                trackedObject, swcIdToSwcNameMap
            );
        }
        return trackedObject;
    }

    /**
     * The message mappings the iFlow version references, each with its decompressed payload (null
     * when it has none). With addIFlowNameToMappingNames CPI message mappings are named
     * "iFlowName|mappingName". No iFlow, no mappings.
     */
    public Map<TrackedObject, byte[]> getMessageMappingsAndPayloads(TrackedObject iFlow, boolean addIFlowNameToMappingNames, boolean batchMode) {
        Map<TrackedObject, byte[]> messageMappingToPayloadMap = new LinkedHashMap<>();
        if (iFlow == null) {
            return messageMappingToPayloadMap;
        }
        // Only direct children on the iFlow's own agent are considered, and children of other
        // types are dropped by MESSAGE_MAPPING_TYPES.
        List<TrackedObject> messageMappings = getChildObjects1stLevel(iFlow.getAgentId(), iFlow.getId(), iFlow.getOrganizationId(), batchMode)
            .stream()
            .filter(child -> MESSAGE_MAPPING_TYPES.contains(child.getObjectType()))
            .toList();
        if (addIFlowNameToMappingNames) {
            // Names are changed before payloads are loaded and before the objects are put into the
            // map as keys.
            trackedObjectModelInitializationService.addIFlowNameToCpiMessageMappingName(messageMappings, iFlow.getName());
        }
        for (TrackedObject messageMapping : messageMappings) {
            trackedObjectModelInitializationService.initPayload(messageMapping, batchMode);
            // A mapping whose payload entry is still null after initPayload is listed anyway, with
            // a null value.
            messageMappingToPayloadMap.put(
                messageMapping,
                messageMapping.getPayloadEntry() != null ? messageMapping.getPayloadEntry().getDecompressedPayload() : null
            );
        }
        return messageMappingToPayloadMap;
    }

    /**
     * The object that keeps the iFlow's design-time externalized parameters: the one already set on
     * the iFlow, else the linked child that holds external configurations; null when there is none.
     */
    public TrackedObject getIFlowConfigurationTrackedObject(TrackedObject iFlow, boolean batchMode) {
        if (iFlow == null) {
            return null;
        }
        // A configuration object already set on the iFlow skips the link query. A child found
        // below is returned but not stored on the iFlow, so each call repeats the query.
        if (iFlow.getIflowConfigurationTrackedObject() != null) {
            return iFlow.getIflowConfigurationTrackedObject();
        }
        // Takes the first child, in search order, whose deserialized additional data has non-null
        // external configurations.
        return getChildObjects1stLevel(iFlow.getAgentId(), iFlow.getId(), iFlow.getOrganizationId(), batchMode).stream()
            .filter(child -> child.getDeserializedAdditionalData().getExternalConfigurations() != null)
            .findFirst()
            .orElse(null);
    }

    /**
     * Loads the children of the object with their payloads; visitedIds keeps a link cycle from
     * looping.
     */
    private void initChildObjects(TrackedObject trackedObject, boolean onlyFirstLevel, Set<String> visitedIds,
                                  List<TrackedObject> allObjects, boolean batchMode) {
        // The walk is depth-first: each child's own children are loaded before the next sibling is
        // visited, and the recursion depth follows the depth of the link tree.
        List<TrackedObject> children = getChildObjects1stLevel(
            trackedObject.getAgentId(), trackedObject.getId(), trackedObject.getOrganizationId(), batchMode
        );
        // A copy is set, so the list held by the object is separate from the one iterated here.
        trackedObject.setChildObjects(new ArrayList<>(children));
        for (TrackedObject child : children) {
            trackedObjectModelInitializationService.initPayload(child, batchMode);
            allObjects.add(child);
            // Every child gets a payload and is added to allObjects, even one seen before;
            // visitedIds.add returns false for a seen id, and that stops the recursion. Example: A
            // links to B and B links to A. Starting from root A, B is expanded, then A is added
            // again as B's child but is not expanded.
            if (!onlyFirstLevel && visitedIds.add(child.getId())) {
                initChildObjects(child, false, visitedIds, allObjects, batchMode);
            }
        }
    }
}
