/*
 * Builds overview rows for a composite landscape, one row per object that exists across the
 * landscape's branch, each row listing that object's short infos along the branch. The public
 * entry point takes the branch objects from the name mapping manager and turns their info arrays
 * into rows. It then loads the latest tracked object for every referenced group id in one DAO
 * search and prepares iFlow configuration per agent. Finally it enriches each row with type,
 * package name, configuration differences, a count of found objects and a changed flag. The rows
 * come back sorted by the name of their first entry.
 */
package com.garravan.irt.devops.landscape.domain;

import com.garravan.commons.Utils;
import com.garravan.integration.cpi.entity.runtime_artifacts.CpiExternalConfiguration;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.facade.TrackedObjectsUtilsServiceFacade;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.ctt.TrackedObjectShortInfo;
import com.garravan.irt.common.model.devops.CompositeLandscape;
import com.garravan.irt.common.model.devops.ObjectAcrossTheBranchOfCompositeLandscape;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.framework.util.DomainService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;

@DomainService
@AllArgsConstructor(access = AccessLevel.PUBLIC)
@Slf4j
public class CompositeLandscapeOverviewService {

    /**
     * Source of the objects that exist across the branch of a composite landscape.
     */
    private final TrackedObjectNameMappingManager trackedObjectNameMappingManager;

    /**
     * Runs the single criteria search that loads the tracked objects behind all rows.
     */
    private final TrackedObjectDao trackedObjectDao;

    /**
     * Prepares CPI iFlow configuration on the loaded tracked objects, one call per agent.
     */
    private final TrackedObjectsUtilsServiceFacade trackedObjectsUtilsServiceFacade;

    /**
     * Callers choose whether partner directory objects take part in the branch lookup; the
     * organization id and batch mode are passed unchanged to every lookup below.
     */
    public List<CompositeLandscapeOverviewItem> getCompositeLandscapeOverviewItems(CompositeLandscape compositeLandscape,
                                                                                   boolean includePartnerDirectoryObjects,
                                                                                   String organizationId, boolean batchMode) {
        log.debug("#getCompositeLandscapeOverviewItems(CompositeLandscape compositeLandscape,  boolean includePartnerDirectoryObjects, String organizationId, boolean batchMode): {}, {}, {}, {}", compositeLandscape, includePartnerDirectoryObjects, organizationId, batchMode);
        List<ObjectAcrossTheBranchOfCompositeLandscape> existentObjectsAcrossTheBranchOfCompositeLandscape = trackedObjectNameMappingManager.getExistentObjectsAcrossTheBranchOfCompositeLandscape(compositeLandscape, includePartnerDirectoryObjects, organizationId, batchMode);
        // Each branch object contributes its array of short infos, so the built list holds one row
        // per branch object.
        List<CompositeLandscapeOverviewItem> compositeLandscapeOverviewItems = buildTrackedObjectsExtendedInfoList(
            Utils.getValuesList(existentObjectsAcrossTheBranchOfCompositeLandscape, ObjectAcrossTheBranchOfCompositeLandscape::getTrackedObjectInfos),
            compositeLandscape.getPlatform(), organizationId, batchMode);

        // Sorting reads the name from the first entry of each row's list, so rows are ordered by
        // their first object's name.
        compositeLandscapeOverviewItems.sort(Comparator.comparing(item -> item.getTrackedObjectExtendedInfoList().get(0).getTrackedObjectShortInfo().getName()));

        return compositeLandscapeOverviewItems;
    }

    /**
     * Same as the four-argument variant with partner directory objects always included.
     */
    public List<CompositeLandscapeOverviewItem> getCompositeLandscapeOverviewItems(CompositeLandscape compositeLandscape, String organizationId, boolean batchMode) {
        return getCompositeLandscapeOverviewItems(compositeLandscape, true, organizationId, batchMode);
    }

    /**
     * Public so callers can build rows from arrays they already hold; each array becomes one row
     * in the same order, and the rows are enriched in place before being returned.
     */
    public List<CompositeLandscapeOverviewItem> buildTrackedObjectsExtendedInfoList(List<TrackedObjectShortInfo[]> trackedObjectShortInfoLists,
                                                                                    Platform platform,
                                                                                    String organizationId,
                                                                                    boolean batchMode) {
        List<CompositeLandscapeOverviewItem> compositeLandscapeOverviewItems = new ArrayList<>();
        // Only the keys of this map are used later, as the set of group ids to search, so the same
        // group id seen in several arrays is searched once.
        Map<String, List<TrackedObjectExtendedInfo>> groupIdToTrackedObjectExtendedInfoMap = new HashMap<>();

        for (TrackedObjectShortInfo[] trackedObjectShortInfoList : trackedObjectShortInfoLists) {
            List<TrackedObjectExtendedInfo> trackedObjectExtendedInfos = new ArrayList<>();

            for (TrackedObjectShortInfo trackedObjectShortInfo : trackedObjectShortInfoList) {
                TrackedObjectExtendedInfo trackedObjectExtendedInfo = new TrackedObjectExtendedInfo(trackedObjectShortInfo);
                trackedObjectExtendedInfos.add(trackedObjectExtendedInfo);

                // Entries without a group id stay in their row but add nothing to the search keys.
                if (trackedObjectShortInfo.getGroupId() != null) {
                    List<TrackedObjectExtendedInfo> trackedObjectExtendedInfosWithTheSameGroupId =
                        groupIdToTrackedObjectExtendedInfoMap.computeIfAbsent(trackedObjectShortInfo.getGroupId(), k -> new ArrayList<>());

                    trackedObjectExtendedInfosWithTheSameGroupId.add(trackedObjectExtendedInfo);
                }
            }

            CompositeLandscapeOverviewItem compositeLandscapeOverviewItem = new CompositeLandscapeOverviewItem();
            compositeLandscapeOverviewItem.setTrackedObjectExtendedInfoList(trackedObjectExtendedInfos);

            compositeLandscapeOverviewItems.add(compositeLandscapeOverviewItem);
        }

        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setGroupIds(new ArrayList<>(groupIdToTrackedObjectExtendedInfoMap.keySet()));
        // Restricts the search to the last objects of each group, so the map built below holds the
        // latest tracked object per group id.
        trackedObjectSearchCriteria.setIsLastObjects(true);

        List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
        Map<String, TrackedObject> groupIdToTrackedObject = Utils.buildIdToObjectMap(trackedObjects, TrackedObject::getGroupId);
        // Matching iFlows are grouped by agent id so the facade is called once per agent. This
        // runs before enrichment, which reads the iFlow configuration lists from these same
        // objects.
        trackedObjects.stream()
            .filter(trackedObject ->trackedObject.getObjectType() == TrackedObjectType.CPI_IFLOW)
            .collect(Collectors.groupingBy(TrackedObject::getAgentId)).forEach((agentId, cpiIflows) ->
                trackedObjectsUtilsServiceFacade.initCpiIflowConfiguration(cpiIflows, agentId, organizationId, batchMode)
        );

        enrichCompositeLandscapeOverviewItems(compositeLandscapeOverviewItems, groupIdToTrackedObject, platform);

        return compositeLandscapeOverviewItems;
    }


    /**
     * Fills each row from the loaded tracked objects; entries whose group id has no loaded object
     * are skipped, apart from the first entry always setting the row type.
     */
    private void enrichCompositeLandscapeOverviewItems(List<CompositeLandscapeOverviewItem> compositeLandscapeOverviewItems,
                                                       Map<String, TrackedObject> groupIdToTrackedObject,
                                                       Platform platform) {

        for (CompositeLandscapeOverviewItem compositeLandscapeOverviewItem : compositeLandscapeOverviewItems) {
            // Collects versions of found objects in the row except the last entry, for the changed
            // check at the end of the row.
            Set<String> versions = new HashSet<>();

            List<TrackedObjectExtendedInfo> trackedObjectExtendedInfoList = compositeLandscapeOverviewItem.getTrackedObjectExtendedInfoList();

            int existentTrackedObjectsCount = 0;

            for (int i = 0; i < trackedObjectExtendedInfoList.size(); i++) {
                TrackedObjectExtendedInfo trackedObjectExtendedInfo = trackedObjectExtendedInfoList.get(i);

                // The row type comes from the first short info even when no tracked object is
                // found for it.
                if (i == 0) {
                    compositeLandscapeOverviewItem.setTrackedObjectType(trackedObjectExtendedInfo.getTrackedObjectShortInfo().getTrackedObjectType());
                }

                TrackedObject trackedObject = groupIdToTrackedObject.get(trackedObjectExtendedInfo.getTrackedObjectShortInfo().getGroupId());
                if (trackedObject != null) {
                    // On CPI landscapes the package name comes from the first entry's tracked
                    // object only; if that entry has no match the row keeps no package name.
                    if (Platform.CPI.equals(platform) && i == 0) {
                        String packageName = trackedObject.getSwcName();
                        compositeLandscapeOverviewItem.setPackageName(packageName);
                    }
                    // Configuration differences are computed only for iFlows whose additional data
                    // carries a runtime status, comparing design-time configuration against the
                    // deployed artifact's externalized properties.
                    if (trackedObject.getObjectType() == TrackedObjectType.CPI_IFLOW && trackedObject.getDeserializedAdditionalData().getRuntimeStatus()!=null) {
                        List<CpiExternalConfiguration> designTimeCpiExternalConfigurations = trackedObject.getIflowCpiExternalConfigurationList();
                        List<CpiExternalConfiguration> runtimeCpiExternalConfigurations = trackedObject.getDeserializedAdditionalData().getDeployedArtifactExternalizedProperties();
                        ConfigurationComparator comparator = new ConfigurationComparator();
                        // The comparator also receives a one-element set holding the name
                        // SAP_ProfileId.
                        trackedObjectExtendedInfo.setIflowConfigurationDifferences(comparator.compareConfigurations(designTimeCpiExternalConfigurations, runtimeCpiExternalConfigurations, Collections.singleton("SAP_ProfileId")));
                    }
                    existentTrackedObjectsCount++;
                    trackedObjectExtendedInfo.setTrackedObject(trackedObject);
                    // Only a found last entry triggers the changed check; if the last entry has no
                    // tracked object the flag is left untouched.
                    if (i == trackedObjectExtendedInfoList.size() - 1) {
                        checkIfLastObjectIsChanged(compositeLandscapeOverviewItem, versions, trackedObject);
                    } else {
                        versions.add(trackedObject.getVersion());
                    }
                }
            }
            // For example, a row of three entries where only two group ids were found gets a count
            // of 2.
            compositeLandscapeOverviewItem.setExistentTrackedObjectsCount(existentTrackedObjectsCount);
        }
    }

    /**
     * Removes the last object's version from the earlier versions and flags the row when any other
     * version remains. Example: earlier {1.0.2, 1.0.3} and last 1.0.3 leave {1.0.2}, so the row is
     * flagged; earlier {1.0.3} leaves nothing and the flag is not set. A single-entry row never
     * gets flagged here, and the flag is only ever set to true.
     */
    private void checkIfLastObjectIsChanged(CompositeLandscapeOverviewItem compositeLandscapeOverviewItem, Set<String> versions, TrackedObject trackedObject) {
        versions.remove(trackedObject.getVersion());
        if (CollectionUtils.isNotEmpty(versions)) {
            compositeLandscapeOverviewItem.setLastObjectIsChanged(true);
        }
    }

}
