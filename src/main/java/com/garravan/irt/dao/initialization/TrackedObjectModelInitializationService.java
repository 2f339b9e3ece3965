/*
 * Fills derived and related data into already-loaded TrackedObject instances, changing them in
 * place and reading only through the three DAO fields. It fills tags via group links, the payload
 * blob entry, SWC names for links substituted during synchronization, the version flags, UI
 * titles, CPI mapping names and iFlow configurations. fillAdditionalInformationForUI sets the
 * versions-across-landscapes flag before the more-than-one-version flag, because the second reads
 * the first. The technical-tag check reads each object's tags, so initTags has to run earlier for
 * that check to see them.
 */
package com.garravan.irt.dao.initialization;

import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.LandscapeSearchCriteria;
import com.garravan.irt.common.dto.criteria.TagSearchCriteria;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.Tag;
import com.garravan.irt.common.model.TagToTrackedObjectGroupLink;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.config.DaoComponent;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.LandscapeDao;
import com.garravan.irt.dao.daowrapper.TagDao;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.SetUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

import static java.util.stream.Collectors.toSet;

@Component
@DaoComponent
@Slf4j
@AllArgsConstructor
public class TrackedObjectModelInitializationService {

    private final BlobStoreEntryDao blobStoreEntryDao;
    private final TagDao tagDao;
    private final LandscapeDao landscapeDao;

    public void initTags(
            List<TrackedObject> trackedObjects,
            String organizationId,
            boolean batchMode
    ) {
        // Tags are linked to tracked-object groups, not to objects, so the lookup starts from
        // group ids.
        List<String> groupIds = Utils.getValuesList(trackedObjects, TrackedObject::getGroupId);
        List<TagToTrackedObjectGroupLink> links = tagDao.selectTagToTrackedObjectGroupLinksByGroupIds(groupIds, batchMode);
        Map<String, List<String>> groupIdToTagIds = Utils.buildMultiValueMapFromList(
                links,
                TagToTrackedObjectGroupLink::getTrackedObjectGroupId,
                TagToTrackedObjectGroupLink::getTagId
        );
        TagSearchCriteria tagSearchCriteria = new TagSearchCriteria(organizationId);
        // One organization-scoped search loads every tag referenced by any link, rather than one
        // query per group.
        tagSearchCriteria.setTagIds(Utils.getValuesList(links, TagToTrackedObjectGroupLink::getTagId));
        List<Tag> tags = tagDao.searchByCriteria(tagSearchCriteria, batchMode);
        Map<String, Tag> tagMap = Utils.buildIdToObjectMap(tags, AbstractEntity::getId);

        for (TrackedObject trackedObject : trackedObjects) {
            List<String> tagIdsRelatedToTrackedObject = groupIdToTagIds.getOrDefault(trackedObject.getGroupId(), Collections.emptyList());
            for (String tagId : tagIdsRelatedToTrackedObject) {
                // Tags are appended to whatever the object's list already holds.
                trackedObject.getTags().add(tagMap.get(tagId));
            }
            // The count is the full list size after appending, including any tags that were
            // already present.
            trackedObject.setTagsCount(trackedObject.getTags().size());
        }
    }

    public void initPayload(TrackedObject trackedObject) {
        initPayload(trackedObject, false);
    }

    public void initPayload(TrackedObject trackedObject, boolean batchMode) {
        // A null object or one without a payload id is left unchanged.
        if (trackedObject == null || trackedObject.getPayloadId() == null) {
            return;
        }

        trackedObject.setPayloadEntry(
                blobStoreEntryDao.getByIdAndOrganizationId(
                        trackedObject.getPayloadId(),
                        trackedObject.getOrganizationId(),
                        batchMode
                )
        );
    }

    public void initSwcUsedInTheLinkedIfItWasSubstitutedWithOriginalSwcOnSynchronization(
            TrackedObject trackedObject,
            Map<String, String> swcIdToSwcNameMap
    ) {
        // Transport object types match children by external version id plus SWC id, and all other
        // types by external id plus SWC id.
        boolean transportObjectType = TrackedObjectType.getTransportObjectTypes().contains(
                trackedObject.getObjectType()
        );
        for (TrackedObject child : trackedObject.getChildObjects()) {
            // The set of linked keys belongs to the parent, so it is the same for every child in
            // this loop.
            Set<String> linkedTrackedObjectExternalVersionAndSwcIds = trackedObject
                    .getDeserializedAdditionalData()
                    .getLinkedTrackedObjectExternalVersionAndSwcIds();

            String linkedSwcId = null;
            // If the child's own key is in the parent's set, the link used the child's own SWC and
            // nothing is set. Otherwise the SWC id is looked up by prefix.
            if (transportObjectType && !linkedTrackedObjectExternalVersionAndSwcIds.contains(
                    child.getExternalVersionIdAndSwcId()
            )) {
                linkedSwcId = getLinkedSwcIdByExternalVersionId(child, linkedTrackedObjectExternalVersionAndSwcIds);
            } else if (!transportObjectType && !linkedTrackedObjectExternalVersionAndSwcIds.contains(
                    child.getExternalIdAndSwcId()
            )) {
                linkedSwcId = getLinkedSwcIdByExternalId(child, linkedTrackedObjectExternalVersionAndSwcIds);
            }

            // An SWC part that is the text "null" is treated like no SWC id.
            if (linkedSwcId != null && !linkedSwcId.equals("null")) {
                String linkedSwcName = swcIdToSwcNameMap.get(linkedSwcId);
                // Falls back to the raw SWC id when no name is known for it, e.g. id "S9" missing
                // from the map sets "S9".
                child.setSwcUsedInTheLink(linkedSwcName != null ? linkedSwcName : linkedSwcId);
            }

            // Recurses so that every level of the child tree is handled, each child checked
            // against its own parent's set.
            initSwcUsedInTheLinkedIfItWasSubstitutedWithOriginalSwcOnSynchronization(
                    child,
                    swcIdToSwcNameMap
            );
        }
    }

    public void fillCanHaveVersionsAcrossLandscapesProperty(
            List<TrackedObject> trackedObjects,
            String organizationId,
            boolean batchMode
    ) {
        // Agent ids are de-duplicated, so the two landscape queries below run once per distinct
        // agent.
        Set<String> agentIds = trackedObjects.stream()
                .map(TrackedObject::getAgentId)
                .collect(toSet());
        Set<String> agentIdsRelatedToNoneCompositeLandscapes = new HashSet<>();
        Map<String, Set<String>> agentIdToTechnicalTagIdsMap = new HashMap<>();
        for (String agentId : agentIds) {
            // An agent with any non-composite landscape that has at least one non-virtual item
            // lets its objects have versions across landscapes.
            if (!landscapeDao.getNoneCompositeLandscapesWithAtLeastOneNonVirtualItemByAgentId(
                    agentId,
                    organizationId
            ).isEmpty()) {
                agentIdsRelatedToNoneCompositeLandscapes.add(agentId);
            }

            // The tag ids of items in landscapes that belong to a composite landscape are
            // collected per agent as that agent's technical tags.
            LandscapeSearchCriteria searchCriteria = LandscapeSearchCriteria.builder(organizationId)
                    .agentId(agentId)
                    .compositeLandscapeIdIsNotEmpty(true)
                    .build();

            landscapeDao.searchByCriteria(searchCriteria, batchMode)
                    .forEach(
                            landscape -> agentIdToTechnicalTagIdsMap
                                    .computeIfAbsent(agentId, k -> new HashSet<>())
                                    .addAll(
                                            landscape.getLandscapeItems()
                                                    .stream()
                                                    .map(LandscapeItem::getTagId)
                                                    .collect(toSet())
                                    )
                    );
        }

        // Rules are checked in order: the type exclusion wins, then a non-composite agent, then
        // overlap with technical tags, else false. For example, an allowed type whose agent has
        // only composite landscapes with item tags {T1} is true only if the object has tag T1.
        for (TrackedObject trackedObject : trackedObjects) {
            if (TrackedObjectType.objectTypesThatDontSupportVersionsAcrossLandscapes()
                    .contains(trackedObject.getObjectType())) {
                trackedObject.setCanHaveVersionsAcrossLandscapes(false);
                continue;
            }

            if (agentIdsRelatedToNoneCompositeLandscapes.contains(trackedObject.getAgentId())) {
                trackedObject.setCanHaveVersionsAcrossLandscapes(true);
                continue;
            }

            // The key exists only if at least one composite-member landscape was found for the
            // agent.
            if (agentIdToTechnicalTagIdsMap.containsKey(trackedObject.getAgentId())) {
                trackedObject.setCanHaveVersionsAcrossLandscapes(
                        doHaveTechnicalTags(
                                trackedObject,
                                agentIdToTechnicalTagIdsMap.get(trackedObject.getAgentId())
                        )
                );
                continue;
            }

            trackedObject.setCanHaveVersionsAcrossLandscapes(false);
        }

    }

    public void fillAdditionalInformationForUI(
            List<TrackedObject> trackedObjects,
            String organizationId,
            boolean batchMode
    ) {
        fillHasMoreThanOneVersionProperty(trackedObjects, organizationId, batchMode);
        fillRegistryAndObjectTypeTitles(trackedObjects);
    }

    public void addIFlowNameToCpiMessageMappingName(
            List<TrackedObject> messageMappings,
            String iFlowName
    ) {
        for (TrackedObject messageMapping : messageMappings) {
            if (TrackedObjectType.CPI_MESSAGE_MAPPING.equals(messageMapping.getObjectType())) {
                // For example, iFlow "Flow1" and mapping "Map1" give "Flow1|Map1". Objects of any
                // other type keep their names.
                messageMapping.setName(String.format("%s|%s", iFlowName, messageMapping.getName()));
            }
        }
    }

    public void initCpiIflowConfiguration(
            List<TrackedObject> cpiIFlows,
            Map<String, String> iflowTrackedObjectIdToIflowConfigurationExternalId,
            Map<String, TrackedObject> iflowConfigurationsMap
    ) {
        for (TrackedObject cpiIFlow : cpiIFlows) {

            // An iFlow with no configuration id, or an id missing from the map, gets null.
            String iflowConfigurationExternalId = iflowTrackedObjectIdToIflowConfigurationExternalId.get(cpiIFlow.getId());
            TrackedObject iflowConfiguration = iflowConfigurationsMap.get(iflowConfigurationExternalId);
            cpiIFlow.setIflowConfigurationTrackedObject(iflowConfiguration);
        }
    }

    private void fillRegistryAndObjectTypeTitles(List<TrackedObject> trackedObjects) {
        for (TrackedObject trackedObject : trackedObjects) {
            // Both the registry type and the object type must be non-null here.
            trackedObject.setRegistryTitle(trackedObject.getRegistryType().getTitle());
            trackedObject.setTrackedObjectTitle(trackedObject.getObjectType().getTitle());
        }
    }

    private void fillHasMoreThanOneVersionProperty(
            List<TrackedObject> trackedObjects,
            String organizationId,
            boolean batchMode
    ) {
        // The across-landscapes flag is filled first because the condition below reads it.
        fillCanHaveVersionsAcrossLandscapesProperty(trackedObjects, organizationId, batchMode);
        for (TrackedObject trackedObject : trackedObjects) {
            // The flag is only ever set to true here, never reset to false.
            if (StringUtils.isNoneBlank(trackedObject.getPreviousVersionId())
                    || StringUtils.isNoneBlank(trackedObject.getNextVersionId())
                    || trackedObject.isCanHaveVersionsAcrossLandscapes()
            ) {
                trackedObject.setHasMoreThanOneVersion(true);
            }
        }
    }

    private String getLinkedSwcIdByExternalVersionId(
            TrackedObject child,
            Set<String> linkedTrackedObjectExternalVersionAndSwcIds
    ) {
        for (String externalVersionAndSwcIds : linkedTrackedObjectExternalVersionAndSwcIds) {
            // The first entry in set iteration order that starts with the child's version id wins.
            // The part after the first '|' is returned, e.g. "V1|S9" gives "S9". An entry without
            // '|' comes back whole, since indexOf returns -1.
            if (externalVersionAndSwcIds.startsWith(child.getExternalVersionId())) {
                // the SWC id follows the first '|' separator
                return externalVersionAndSwcIds.substring(externalVersionAndSwcIds.indexOf("|") + 1);
            }
        }
        return null;
    }

    private String getLinkedSwcIdByExternalId(
            TrackedObject child,
            Set<String> linkedTrackedObjectExternalVersionAndSwcIds
    ) {
        for (String externalVersionAndSwcIds : linkedTrackedObjectExternalVersionAndSwcIds) {
            // Matches on the child's external id by prefix and takes the text after the first '|',
            // as the version-id lookup does.
            if (externalVersionAndSwcIds.startsWith(child.getExternalId())) {
                return externalVersionAndSwcIds.substring(externalVersionAndSwcIds.indexOf("|") + 1);
            }
        }
        return null;
    }

    /**
     * True when at least one of the object's tag ids is among the agent's technical tag ids, and
     * false when the object has no tags.
     */
    private boolean doHaveTechnicalTags(TrackedObject trackedObject, Set<String> technicalTagIds) {
        return !SetUtils.intersection(
                technicalTagIds,
                trackedObject.getTags()
                        .stream()
                        .map(AbstractEntity::getId)
                        .collect(toSet())
        ).isEmpty();
    }
}
