/*
 * Rebuilds parent-child links among cloud TPM tracked objects after a synchronization run and
 * writes them through TrackedObjectDao inside one transaction. The public entry point takes one of
 * two paths. A forced rebuild relinks all latest objects of each cloud TPM type. Otherwise only
 * created, new-version and effectively-equal objects are relinked, and links to their previous
 * versions are then carried over from unchanged parents. linkTrackedObjects matches name-based
 * links against non-MIG objects first, then against MIG objects by name and version id, and also
 * links B2B scenarios to agreements and ProcessDirect iflows. One set of processed links is shared
 * across each run, so a link is inserted at most once per run.
 */
package com.garravan.irt.changetracking.synchronization;

import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResult;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResultItem;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.TrackedObjectToTrackedObjectLink;
import com.garravan.irt.common.model.cpiobjectmodel.SenderMetadata;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import static com.garravan.commons.Utils.buildIdToObjectMap;
import static com.garravan.commons.Utils.getValuesList;
import static org.apache.commons.lang3.StringUtils.isNotBlank;
import static org.apache.commons.lang3.StringUtils.isNotEmpty;

@Slf4j
@Service
@RequiredArgsConstructor
public class CloudTpmTrackedObjectsLinkingService {

    /**
     * The only collaborator, injected by Spring through the Lombok-generated constructor for final
     * fields.
     */
    private final TrackedObjectDao trackedObjectDao;

    /**
     * All unlinking and relinking share one transaction. By Spring's default, an unchecked
     * exception rolls back the deletions as well as the inserts.
     */
    @Transactional
    public void buildLinksBetweenTpmTrackedObjects(CttSynchronizationResult synchronizationResult, Agent agent) {
        log.debug("#buildLinksBetweenTpmTrackedObjects: start linking tpm objects, agent={}", agent);
        // Always true here. It is passed to every DAO call that takes the flag; the two name
        // lookups in linkTrackedObjects use overloads without it.
        boolean batchMode = true;

        // A forced rebuild ignores the per-type change lists and relinks every latest object of
        // each cloud TPM type.
        if (synchronizationResult.isRebuildLinksForcefully()) {
            updateLinksBetweenAllLatestObjects(synchronizationResult, agent, batchMode);
            return;
        }
        updateChangedTrackedObjectsLinks(synchronizationResult, agent, batchMode);
    }

    private void updateLinksBetweenAllLatestObjects(CttSynchronizationResult synchronizationResult, Agent agent, boolean batchMode) {
        // Shared across all object types, so a link already written while handling one type is not
        // written again for another.
        Set<TrackedObjectToTrackedObjectLink> processedTrackedObjectLinks = new HashSet<>();
        for (Entry<String, CttSynchronizationResultItem> entry : synchronizationResult.getObjectsInfo().entrySet()) {
            String objectType = entry.getKey();
            CttSynchronizationResultItem resultItem = entry.getValue();
            // Only types whose registry type reports cloud TPM are linked; every other entry is
            // skipped.
            if (!resultItem.getObjectType().registryType().isCloudTpm()) {
                log.debug("linking was skipped for objectType {}", objectType);
                continue;
            }
            // No id filter: this fetches every latest, non-deleted object of this type for the
            // agent.
            List<TrackedObject> latestTrackedObjects = trackedObjectDao.searchByCriteria(createTrackedObjectSearchCriteria(resultItem.getObjectType(), agent), batchMode);

            List<String> parentIds = latestTrackedObjects.stream()
                .map(AbstractEntity::getId)
                .collect(Collectors.toList());

            // Deletes the stored links in which these objects are parents, so a link no longer
            // described by the data disappears. Links in which they are children are left alone.
            unlinkAllRelatedObjectsByParentIds(parentIds, batchMode);

            linkTrackedObjects(latestTrackedObjects, processedTrackedObjectLinks, agent, batchMode);

        }
        log.debug("{} were totally processed", processedTrackedObjectLinks.size());
    }

    private void unlinkAllRelatedObjectsByParentIds(List<String> parentIds, boolean batchMode) {
        trackedObjectDao.deleteTrackedObjectLinksByParentIds(parentIds, batchMode);
    }

    private void updateChangedTrackedObjectsLinks(CttSynchronizationResult synchronizationResult, Agent agent, boolean batchMode) {
        Set<TrackedObjectToTrackedObjectLink> processedTrackedObjectLinks = new HashSet<>();
        // Collects changed objects from all types for the final pass that repoints links from
        // unchanged parents.
        List<TrackedObject> allChangedTrackedObjects = new ArrayList<>();
        for (Entry<String, CttSynchronizationResultItem> entry : synchronizationResult.getObjectsInfo().entrySet()) {
            String objectType = entry.getKey();
            CttSynchronizationResultItem resultItem = entry.getValue();
            if (!resultItem.getObjectType().registryType().isCloudTpm()) {
                continue;
            }
            // The three id lists are concatenated without removing duplicates; for example, 2
            // created, 1 new version and 0 equal gives 3 ids.
            List<String> trackedObjectIds = new ArrayList<>(resultItem.getCreatedObjectIds());
            trackedObjectIds.addAll(resultItem.getNewVersionIds());
            trackedObjectIds.addAll(resultItem.getEffectivelyEqualObjectIds());
            if (trackedObjectIds.isEmpty()) {
                log.debug("linking was skipped for objectType {}", objectType);
                continue;
            }
            log.debug("{} objects of type {} were created or updated", trackedObjectIds.size(), objectType);

            // Only ids that still belong to latest, non-deleted objects of this type come back, so
            // the result can be shorter than the id list.
            List<TrackedObject> changedTrackedObjects = trackedObjectDao.searchByCriteria(createTrackedObjectSearchCriteria(trackedObjectIds, resultItem.getObjectType(), agent), batchMode);
            if (CollectionUtils.isEmpty(changedTrackedObjects)) {
                log.debug("no changed tpm objects were fetched, agent={}", agent);
                continue;
            }

            // Unlinks by the full id list, not just the fetched objects. This only happens when at
            // least one object was fetched for the type.
            unlinkAllRelatedObjectsByParentIds(trackedObjectIds, batchMode);
            allChangedTrackedObjects.addAll(changedTrackedObjects);
            linkTrackedObjects(changedTrackedObjects, processedTrackedObjectLinks, agent, batchMode);
        }

        // Runs after every type is linked, so it can skip links already written above through the
        // shared set.
        updateLinksBetweenChangedChildrenAndNotChangedParents(allChangedTrackedObjects, processedTrackedObjectLinks, agent, batchMode);

        log.debug("linked objects ={}", processedTrackedObjectLinks.size());
    }

    private void linkTrackedObjects(List<TrackedObject> trackedObjects,
        Set<TrackedObjectToTrackedObjectLink> processedTrackedObjectLinks, Agent agent, boolean batchMode) {

        // Names are gathered across all objects and may contain duplicates.
        List<String> linkedTrackedObjectNames = extractLinkedTrackedObjectNames(trackedObjects);

        // Looks among CLOUD_TPM and PARTNER_DIRECTORY objects, excluding MIG, keyed by name.
        // Collectors.toMap throws IllegalStateException if two fetched objects share a name.
        Map<String, TrackedObject> tmpLinkedTrackedObjectsWithoutMig = findTrackedObjectsWithoutMig(linkedTrackedObjectNames, agent);

        List<String> fetchedTpmLinkedNamesWithoutMig = extractTrackedObjectNames(tmpLinkedTrackedObjectsWithoutMig);

        // removeAll drops every occurrence of an already resolved name, so only unresolved names
        // are sent to the MIG query.
        linkedTrackedObjectNames.removeAll(fetchedTpmLinkedNamesWithoutMig);

        // Keyed by name plus external version id, because a MIG link is resolved to a specific
        // version. Duplicate keys make toMap throw.
        Map<NameAndVersionId, TrackedObject> migLinkedTrackedObjects = findMigLinkedTrackedObjects(linkedTrackedObjectNames, agent);

        // Only the B2B scenarios in the list contribute agreement ids to this lookup.
        Map<String, TrackedObject> externalIdToCloudAgreement = getExternalIdToCloudAgreementMap(trackedObjects, agent, batchMode);

        // Fetched on every call, even when the list holds no B2B scenarios.
        Map<String, TrackedObject> iflowSenderUrlToIflow = getProcessDirectSenderUrlToIflowMap(agent, batchMode);

        // Links already stored with a B2B scenario as parent. The iflow links below check this set
        // so they are not inserted a second time.
        Set<TrackedObjectToTrackedObjectLink> existentB2bScenarioTrackedObjectLinks = new HashSet<>(
            trackedObjectDao.getTrackedObjectToTrackedObjectLinksByParentIds(trackedObjects.stream()
                .filter(trackedObject1 -> trackedObject1.getObjectType() == TrackedObjectType.CLOUD_B2B_SCENARIO)
                .map(AbstractEntity::getId).toList(), batchMode));

        for (TrackedObject trackedObject : trackedObjects) {
            for (TrackedObject.AdditionalData.LinkToTrackedObjectByName linkedTrackedObjectName : trackedObject.getDeserializedAdditionalData()
                .getLinkedTrackedObjectNames()) {
                // A non-MIG match by name wins; the MIG fallback is skipped for that entry.
                TrackedObject linkedTrackedObject = tmpLinkedTrackedObjectsWithoutMig.get(linkedTrackedObjectName.getName());
                if (Optional.ofNullable(linkedTrackedObject).isPresent()) {
                    addLinkToTrackedObject(trackedObject, linkedTrackedObject, processedTrackedObjectLinks, batchMode);
                    continue;
                }

                // The MIG fallback needs both a non-blank version id and a declared MIG type; it
                // then matches on name and version together.
                if (isNotBlank(linkedTrackedObjectName.getVersionId())
                    && linkedTrackedObjectName.getObjectType().equals(TrackedObjectType.CLOUD_MIG)) {
                    NameAndVersionId nameAndVersionId = new NameAndVersionId(linkedTrackedObjectName.getName(), linkedTrackedObjectName.getVersionId());
                    TrackedObject miglinkedTrackedObject = migLinkedTrackedObjects.get(nameAndVersionId);
                    if (Optional.ofNullable(miglinkedTrackedObject).isPresent()) {
                        // create TPM object to TPM object link
                        addLinkToTrackedObject(trackedObject, miglinkedTrackedObject, processedTrackedObjectLinks, batchMode);
                    }
                }
            }

            // B2B scenarios get extra links to their agreement and to iflows found by
            // ProcessDirect URL.
            if (trackedObject.getObjectType() == TrackedObjectType.CLOUD_B2B_SCENARIO) {
                if (trackedObject.getDeserializedAdditionalData().getCloudAgreementId() != null) {
                    TrackedObject cloudAgreement = externalIdToCloudAgreement
                        .get(trackedObject.getDeserializedAdditionalData().getCloudAgreementId());
                    if (Optional.ofNullable(cloudAgreement).isPresent()) {
                        // The direction is reversed here: the agreement is the parent and the
                        // scenario is the child.
                        addLinkToTrackedObject(cloudAgreement, trackedObject, processedTrackedObjectLinks, batchMode);
                    }
                }
                if (trackedObject.getDeserializedAdditionalData().getCustomMappingIFlowUrl() != null) {
                    TrackedObject iflow = iflowSenderUrlToIflow.get(trackedObject.getDeserializedAdditionalData().getCustomMappingIFlowUrl());
                    if (Optional.ofNullable(iflow).isPresent()) {
                        // The scenario is the parent and the iflow the child. The insert is
                        // skipped if the link is already stored or already written in this run.
                        addLinkToTrackedObjectIfNotExist(trackedObject, iflow, processedTrackedObjectLinks,
                            existentB2bScenarioTrackedObjectLinks, batchMode);
                    }
                }

                if (trackedObject.getDeserializedAdditionalData().getPreIFlowUrl() != null) {
                    TrackedObject iflow = iflowSenderUrlToIflow.get(trackedObject.getDeserializedAdditionalData().getPreIFlowUrl());
                    if (Optional.ofNullable(iflow).isPresent()) {
                        addLinkToTrackedObjectIfNotExist(trackedObject, iflow, processedTrackedObjectLinks,
                            existentB2bScenarioTrackedObjectLinks, batchMode);
                    }
                }

                if (trackedObject.getDeserializedAdditionalData().getPostIFlowUrl() != null) {
                    TrackedObject iflow = iflowSenderUrlToIflow.get(trackedObject.getDeserializedAdditionalData().getPostIFlowUrl());
                    if (Optional.ofNullable(iflow).isPresent()) {
                        addLinkToTrackedObjectIfNotExist(trackedObject, iflow, processedTrackedObjectLinks,
                            existentB2bScenarioTrackedObjectLinks, batchMode);
                    }
                }
            }
        }
    }

    private void updateLinksBetweenChangedChildrenAndNotChangedParents(List<TrackedObject> allChangedTrackedObjects,
        Set<TrackedObjectToTrackedObjectLink> processedTrackedObjectLinks, Agent agent, boolean batchMode) {
        // Used only for the closing log line.
        int linksCounter = 0;
        // Maps each changed object's previous version id to the new object. Two changed objects
        // with the same previous version id make toMap throw.
        Map<String, TrackedObject> previousVersionIdToChangedTrackedObjectMap = allChangedTrackedObjects.stream()
            .filter(resource -> resource.getPreviousVersionId() != null)
            .collect(Collectors.toMap(TrackedObject::getPreviousVersionId, Function.identity()));

        List<String> previousVersionIds = new ArrayList<>(previousVersionIdToChangedTrackedObjectMap.keySet());

        // Stored links whose child is a superseded version; these are the links to carry over.
        List<TrackedObjectToTrackedObjectLink> linksRelatedToPreviousVersions = trackedObjectDao.getTrackedObjectToTrackedObjectLinksByChildIds(previousVersionIds, batchMode);

        // Links already pointing at the new versions; used below to avoid inserting a duplicate.
        List<TrackedObjectToTrackedObjectLink> linksRelatedToCurrentVersions = trackedObjectDao.getTrackedObjectToTrackedObjectLinksByChildIds(getValuesList(allChangedTrackedObjects, AbstractEntity::getId), batchMode);

        // Links whose parent is no longer latest or is deleted are not carried over.
        List<String> latestParentObjectIds = getLatestParentObjectIds(agent, batchMode, linksRelatedToPreviousVersions);

        for (TrackedObjectToTrackedObjectLink link : linksRelatedToPreviousVersions) {
            if (!latestParentObjectIds.contains(link.getParentId())) {
                continue;
            }
            // Example: parent P was linked to child C1, and changed object C2 has
            // previousVersionId C1, so a link P to C2 is built. The map lookup finds C2 because
            // the links were fetched by the map's keys.
            TrackedObjectToTrackedObjectLink trackedObjectToResourceLink = new TrackedObjectToTrackedObjectLink(link.getParentId(), previousVersionIdToChangedTrackedObjectMap.get(link.getChildId()).getId());
            // Skipped when the same link was written earlier in this run or is already stored for
            // the new version.
            if (!processedTrackedObjectLinks.contains(trackedObjectToResourceLink) && !linksRelatedToCurrentVersions.contains(trackedObjectToResourceLink)) {
                processedTrackedObjectLinks.add(trackedObjectToResourceLink);
                trackedObjectDao.addLinkToTrackedObject(trackedObjectToResourceLink, batchMode);
                linksCounter++;
            }
        }
        log.debug("{} links were created between changed children and not changed parents", linksCounter);
    }

    /**
     * Keeps only those parent ids of the given links that still belong to latest, non-deleted
     * objects of the agent.
     */
    private List<String> getLatestParentObjectIds(Agent agent, boolean batchMode, List<TrackedObjectToTrackedObjectLink> linksRelatedToPreviousVersions) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = TrackedObjectSearchCriteria.builder(agent.getOrganizationId())
            .agentId(agent.getId())
            .trackedObjectIds(getValuesList(linksRelatedToPreviousVersions, TrackedObjectToTrackedObjectLink::getParentId))
            .isDeleted(false)
            .isLastObjects(true)
            .build();

        return trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode)
            .stream()
            .map(AbstractEntity::getId)
            .toList();
    }

    private List<String> getLatestChildObjectIds(Agent agent, boolean batchMode, List<TrackedObjectToTrackedObjectLink> linksRelatedToPreviousVersions) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = TrackedObjectSearchCriteria.builder(agent.getOrganizationId())
            .agentId(agent.getId())
            .trackedObjectIds(getValuesList(linksRelatedToPreviousVersions, TrackedObjectToTrackedObjectLink::getChildId))
            .isDeleted(false)
            .isLastObjects(true)
            .build();

        return trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode)
            .stream()
            .map(AbstractEntity::getId)
            .toList();
    }

    /**
     * One agreement id per B2B scenario in the list. The result is keyed by external id, which is
     * the value scenarios hold as their agreement id.
     */
    private Map<String, TrackedObject> getExternalIdToCloudAgreementMap(List<TrackedObject> trackedObjects, Agent agent, boolean batchMode) {
        List<String> cloudAgreementIds = trackedObjects.stream()
            .filter(trackedObject -> trackedObject.getObjectType() == TrackedObjectType.CLOUD_B2B_SCENARIO)
            .map(trackedObject -> trackedObject.getDeserializedAdditionalData().getCloudAgreementId())
            .toList();
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = TrackedObjectSearchCriteria.builder(agent.getOrganizationId())
            .agentId(agent.getId())
            .externalIds(cloudAgreementIds)
            .isLastObjects(true)
            .isDeleted(false)
            .build();
        List<TrackedObject> cloudAgreementTrackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
        return buildIdToObjectMap(cloudAgreementTrackedObjects, TrackedObject::getExternalId);
    }

    /**
     * Builds a map from ProcessDirect sender URL to the latest, non-deleted iflow of the agent.
     */
    private Map<String, TrackedObject> getProcessDirectSenderUrlToIflowMap(Agent agent, boolean batchMode) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = TrackedObjectSearchCriteria.builder(agent.getOrganizationId())
            .agentId(agent.getId())
            .objectTypes(Collections.singletonList(TrackedObjectType.CPI_IFLOW))
            .isLastObjects(true)
            .isDeleted(false)
            .build();
        List<TrackedObject> iflows = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
        Map<String, TrackedObject> senderUrlToIflow = new HashMap<>();
        for (TrackedObject iflow : iflows) {
            if (iflow.getDeserializedAdditionalData().getRuntimeLocationId() != null) {
                // iflows with a runtime location set are skipped
                continue;
            }
            for (SenderMetadata senderMetadata : iflow.getDeserializedAdditionalData().getSenderMetadataList()) {
                // Needs the exact component type "ProcessDirect" and a non-empty URL. If two
                // iflows share a URL, the later one in DAO order replaces the earlier in the map.
                if ("ProcessDirect".equals(senderMetadata.getComponentType()) && isNotEmpty(senderMetadata.getUrl())) {
                    senderUrlToIflow.put(senderMetadata.getUrl(), iflow);
                }
            }
        }
        return senderUrlToIflow;
    }

    /**
     * trackedObject becomes the parent and linkedTrackedObject the child. The processed set is
     * checked first, so the link is persisted at most once per run and then recorded.
     */
    private void addLinkToTrackedObject(TrackedObject trackedObject, TrackedObject linkedTrackedObject, Set<TrackedObjectToTrackedObjectLink> processedTrackedObjectLinks, boolean batchMode) {
        TrackedObjectToTrackedObjectLink trackedObjectToTrackedObjectLink = createTrackedObjectToTrackedObjectLink(trackedObject.getId(), linkedTrackedObject.getId());
        if (processedTrackedObjectLinks.contains(trackedObjectToTrackedObjectLink)) {
            return;
        }
        trackedObjectDao.addLinkToTrackedObject(trackedObjectToTrackedObjectLink, batchMode);
        processedTrackedObjectLinks.add(trackedObjectToTrackedObjectLink);
    }

    /**
     * Like addLinkToTrackedObject, but also skips links already present in the store-loaded set of
     * B2B scenario links.
     */
    private void addLinkToTrackedObjectIfNotExist(TrackedObject trackedObject, TrackedObject linkedTrackedObject, Set<TrackedObjectToTrackedObjectLink> processedTrackedObjectLinks, Set<TrackedObjectToTrackedObjectLink> existentB2bScenarioTrackedObjectLinks, boolean batchMode) {
        TrackedObjectToTrackedObjectLink trackedObjectToTrackedObjectLink = createTrackedObjectToTrackedObjectLink(trackedObject.getId(), linkedTrackedObject.getId());
        if (!existentB2bScenarioTrackedObjectLinks.contains(trackedObjectToTrackedObjectLink) &&
            !processedTrackedObjectLinks.contains(trackedObjectToTrackedObjectLink)) {
            trackedObjectDao.addLinkToTrackedObject(trackedObjectToTrackedObjectLink, batchMode);
            processedTrackedObjectLinks.add(trackedObjectToTrackedObjectLink);
        }
    }

    /**
     * Flattens the link names of all objects. Duplicates are kept, and the order follows the
     * objects.
     */
    private List<String> extractLinkedTrackedObjectNames(List<TrackedObject> trackedObjects) {
        return trackedObjects.stream()
            .flatMap(trackedObject -> trackedObject.getDeserializedAdditionalData().getLinkedTrackedObjectNames().stream())
            .map(TrackedObject.AdditionalData.LinkToTrackedObjectByName::getName)
            .collect(Collectors.toList());
    }

    /**
     * Uses the DAO overload without the batch flag; the result is keyed by object name.
     */
    private Map<String, TrackedObject> findTrackedObjectsWithoutMig(List<String> linkedTrackedObjectNames, Agent agent) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
        trackedObjectSearchCriteria.setAgentId(agent.getId());
        trackedObjectSearchCriteria.setIsLastObjects(true);
        trackedObjectSearchCriteria.setIsDeleted(false);
        trackedObjectSearchCriteria.setExcludedTrackedObjectTypes(Collections.singletonList(TrackedObjectType.CLOUD_MIG));
        trackedObjectSearchCriteria.setRegistryTypes(Arrays.asList(RegistryType.CLOUD_TPM, RegistryType.PARTNER_DIRECTORY));
        trackedObjectSearchCriteria.setObjectNames(linkedTrackedObjectNames);
        return trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria).stream()
            .collect(Collectors.toMap(TrackedObject::getName, Function.identity()));
    }

    private List<String> extractTrackedObjectNames(Map<String, TrackedObject> trackedObjects) {
        // A mutable copy, so the caller can pass it to removeAll.
        return new ArrayList<>(trackedObjects.keySet());
    }

    /**
     * The key pairs the object name with its external version id, matching the name and version id
     * a link declares.
     */
    private Map<NameAndVersionId, TrackedObject> findMigLinkedTrackedObjects(List<String> linkedTrackedObjectNames, Agent agent) {
        return trackedObjectDao.searchByCriteria(createMigSearchCriteria(linkedTrackedObjectNames, agent)).stream()
            .collect(Collectors.toMap(migTrackedObject -> new NameAndVersionId(migTrackedObject.getName(), migTrackedObject.getExternalVersionId()), Function.identity()));
    }

    /**
     * The second argument becomes the child id. The creation date is the time of construction.
     */
    private TrackedObjectToTrackedObjectLink createTrackedObjectToTrackedObjectLink(String parentId, String linkId) {
        TrackedObjectToTrackedObjectLink trackedObjectToTrackedObjectLink = new TrackedObjectToTrackedObjectLink();
        trackedObjectToTrackedObjectLink.setParentId(parentId);
        trackedObjectToTrackedObjectLink.setCreationDate(new Date());
        trackedObjectToTrackedObjectLink.setChildId(linkId);
        return trackedObjectToTrackedObjectLink;
    }

    /**
     * Restricts the search to the given ids of one cloud TPM type, keeping only latest,
     * non-deleted objects; used for changed objects.
     */
    private TrackedObjectSearchCriteria createTrackedObjectSearchCriteria(List<String> trackedObjectIds,
        TrackedObjectType trackedObjectType, Agent agent) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
        trackedObjectSearchCriteria.setAgentId(agent.getId());
        trackedObjectSearchCriteria.setIsLastObjects(true);
        trackedObjectSearchCriteria.setIsDeleted(false);
        trackedObjectSearchCriteria.setRegistryTypes(Collections.singletonList(RegistryType.CLOUD_TPM));
        trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(trackedObjectType));
        trackedObjectSearchCriteria.setTrackedObjectIds(trackedObjectIds);
        return trackedObjectSearchCriteria;
    }

    /**
     * Unlike the other builders, this leaves the latest-objects flag unset, so MIG versions can be
     * matched by their version id.
     */
    private TrackedObjectSearchCriteria createMigSearchCriteria(List<String> objectNames, Agent agent) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
        trackedObjectSearchCriteria.setAgentId(agent.getId());
        trackedObjectSearchCriteria.setIsDeleted(false);
        trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(TrackedObjectType.CLOUD_MIG));
        trackedObjectSearchCriteria.setRegistryTypes(Collections.singletonList(RegistryType.CLOUD_TPM));
        trackedObjectSearchCriteria.setObjectNames(objectNames);
        return trackedObjectSearchCriteria;
    }

    /**
     * Same filters as the id-based builder but with no id restriction; used for the forced
     * rebuild.
     */
    private TrackedObjectSearchCriteria createTrackedObjectSearchCriteria(TrackedObjectType trackedObjectType,
        Agent agent) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
        trackedObjectSearchCriteria.setAgentId(agent.getId());
        trackedObjectSearchCriteria.setIsLastObjects(true);
        trackedObjectSearchCriteria.setIsDeleted(false);
        trackedObjectSearchCriteria.setRegistryTypes(Collections.singletonList(RegistryType.CLOUD_TPM));
        trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(trackedObjectType));
        return trackedObjectSearchCriteria;
    }

    /**
     * Map key for MIG lookups. Lombok's equals and hashCode compare both name and version id.
     */
    @Getter
    @Setter
    @EqualsAndHashCode
    @AllArgsConstructor
    static class NameAndVersionId {
        private String name;
        private String versionId;
    }
}
