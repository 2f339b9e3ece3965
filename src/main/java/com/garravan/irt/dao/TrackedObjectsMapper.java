/*
 * MyBatis mapper for TrackedObject rows, the parent-child link rows between them, and unique keys
 * per group, with each method bound to the mapped statement of the same name. Reads include single
 * lookups, criteria searches, page queries with a matching count, link lookups in both directions
 * and short-info projections. Writes cover whole entities, single-field updates and deletes. Links
 * are removed through their own delete methods, separate from deleteByIds. Flush runs statements
 * batched in the session.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.dto.criteria.TrackedObjectPagePaginationSearchCriteria;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.TrackedObjectToTrackedObjectLink;
import com.garravan.irt.common.model.TrackedObjectUniqueKey;
import com.garravan.irt.common.model.ctt.TrackedObjectDuplicate;
import com.garravan.irt.common.model.ctt.TrackedObjectShortInfo;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.projection.TrackedObjectProjectionWithAllForeignKeys;

import java.util.List;
import java.util.Set;

import org.apache.ibatis.annotations.Flush;
import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface TrackedObjectsMapper {

    int countOfAllActiveVersionsByRegistryType(String organizationId, RegistryType registryType);

    int countOfAllActiveDifferentObjectsByRegistryType(String organizationId, RegistryType registryType);

    TrackedObject getById(String id);

    TrackedObject getByIdAndOrganizationId(String id, String organizationId);

    List<TrackedObject> searchByCriteria(TrackedObjectSearchCriteria criteria);

    /**
     * getObjectsOnPage and getCountOfObjects take the same pagination criteria, so one criteria
     * object yields both a page and its total.
     */
    List<TrackedObject> getObjectsOnPage(TrackedObjectPagePaginationSearchCriteria criteria);

    List<TrackedObject> searchByCaseSensitiveFilters(TrackedObjectSearchCriteria criteria);

    int getCountOfObjects(TrackedObjectPagePaginationSearchCriteria criteria);

    List<TrackedObject> getExcludingGroupList(
        String organizationId,
        RegistryType registryType,
        TrackedObjectType objectType,
        List<String> ids,
        List<String> recordGroupVersionIds,
        List<String> enterpriseGroupIds,
        Set<String> includeScenarioIds
    );

    /**
     * Link lookups come in both directions, by child ids or by parent ids. The two methods after
     * these also narrow the result by the object types on the other side of the link.
     */
    List<TrackedObjectToTrackedObjectLink> getTrackedObjectToTrackedObjectLinksByChildIds(List<String> trackedObjectChildIds);

    List<TrackedObjectToTrackedObjectLink> getTrackedObjectToTrackedObjectLinksByParentIds(List<String> trackedObjectParentIds);

    List<TrackedObjectToTrackedObjectLink> getTrackedObjectLinksByParentIdsAndChildObjectTypes(List<String> trackedObjectParentIds, List<TrackedObjectType> childObjectTypes);

    List<TrackedObjectToTrackedObjectLink> getTrackedObjectLinksByChildIdsAndParentObjectTypes(List<String> trackedObjectChildIds, List<TrackedObjectType> parentObjectTypes);

    /**
     * These return id strings for a single object or group id rather than link rows.
     */
    List<String> getAllChildLinksByObjectId(String id);

    List<String> getAllChildLinksByGroupId(String id);


    List<String> getAllParentLinksByObjectId(String id);

    List<TrackedObjectProjectionWithAllForeignKeys> searchTrackedObjectProjectionWithAllForeignKeysByCriteria(TrackedObjectSearchCriteria criteria);

    List<String> getGroupIdsByObjectIds(List<String> objectIds);

    /**
     * Declared as a Set, so MyBatis collects the rows into a HashSet. TrackedObject's equals and
     * hashCode then decide which rows collapse as duplicates.
     */
    Set<TrackedObject> selectSharedResourceForSynchronization(
        String organizationId,
        String agentId,
        List<TrackedObjectType> excludedNames
    );

    List<TrackedObject> getTrackedObjectsByPayloadIds(String organizationId, List<String> payloadIds);

    List<String> getSwcNames(String organizationId, RegistryType registryType, String param);

    List<TrackedObjectShortInfo> getUnTaggedObjectsByAgentAndObjectTypes(String agentId, Set<TrackedObjectType> trackedObjectTypes, String organizationId);

    int insert(TrackedObject trackedObject);

    int update(TrackedObject trackedObject);

    int updateAdditionalDataById(String id, String rawValue);

    int updatePayloadIdById(String id, String payloadId);

    int deleteByIds(List<String> ids);

    int deleteTrackedObjectLinksByChildIds(List<String> ids);

    /**
     * Takes a Set of link objects, each naming a link by its parent and child rather than by a
     * single id.
     */
    int deleteTrackedObjectLinksUsingCompositeKey(Set<TrackedObjectToTrackedObjectLink> links);

    int deleteTrackedObjectLinksByParentIds(List<String> ids);

    int deleteTrackedObjectLink(String parentId, String childId);

    int markDeleted(List<String> ids);

    int setNullPreviousVersionIdAndNextVersionId(List<String> previousVersionIds);

    /**
     * Checks whether a link exists, so it can be called before addLinkToTrackedObject to avoid
     * adding the same parent-child pair twice.
     */
    boolean isLinkToTrackedObjectExists(TrackedObjectToTrackedObjectLink link);

    int addLinkToTrackedObject(TrackedObjectToTrackedObjectLink link);

    List<TrackedObject> getByTicketId(String ticketId);

    List<String> getIdsByTicketIdAndOrganizationId(String ticketId, String organizationId);

    List<TrackedObjectDuplicate> selectDuplicates(String organizationId);

    /**
     * Looks up a key by organization, group id and key, and returns null when none exists. Callers
     * can use that to choose between insertTrackedObjectUniqueKey and
     * updateTrackedObjectUniqueKey.
     */
    TrackedObjectUniqueKey selectTrackedObjectUniqueKey(String organizationId, String groupId, String key);

    void insertTrackedObjectUniqueKey(TrackedObjectUniqueKey trackedObjectUniqueKey);

    void updateTrackedObjectUniqueKey(TrackedObjectUniqueKey trackedObjectUniqueKey);

    void deleteTrackedObjectUniqueKeysByGroupIds(List<String> ids);

    List<TrackedObject> getChildObjectsByIdsAndObjectTypes(List<String> ids, List<TrackedObjectType> objectTypes);

    List<TrackedObjectShortInfo> getTrackedObjectShortInfoListByIds(List<String> ids);

    List<TrackedObjectShortInfo> getLatestNotDeletedTrackedObjectShortInfoListByIds(List<String> ids);

    @Flush
    List flush();
}
