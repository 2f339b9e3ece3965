/*
 * Stores and reads tracked objects, their parent-child links, unique keys and short infos through
 * the regular or the batch mapper, chosen by useBatch or, where no flag is given, by
 * isBatchContext(). Lookups by id list go through selectInParts and deletes go through the
 * AbstractDao helpers. searchByCriteria and the two bulk link and version updates split their
 * input themselves, sizing the parts from MAX_NUMBER_OF_PARAMS by how many parameters each value
 * takes. Inserts fill in a missing id, group id or link creation date on the caller's object
 * before the row is written.
 */
package com.garravan.irt.dao.daowrapper;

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
import com.garravan.irt.dao.TrackedObjectsMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.ListUtils;
import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class TrackedObjectDao extends AbstractDao<TrackedObjectsMapper> {

    public TrackedObjectDao(
        TrackedObjectsMapper mapper,
        @Qualifier("batchTrackedObjectsMapper") TrackedObjectsMapper batchMapper,
        SqlSessionFactory sqlSessionFactory
    ) {
        // The batch mapper is the bean qualified as batchTrackedObjectsMapper; the session factory
        // goes to AbstractDao along with both mappers.
        super(mapper, batchMapper, sqlSessionFactory);
    }

    public int countOfAllActiveVersionsByRegistryType(String organizationId, RegistryType registryType, boolean useBatch) {
        return getMapperWithCurrentContext(useBatch).countOfAllActiveVersionsByRegistryType(organizationId, registryType);
    }

    public int countOfAllActiveDifferentObjectsByRegistryType(String organizationId, RegistryType registryType, boolean useBatch) {
        return getMapperWithCurrentContext(useBatch).countOfAllActiveDifferentObjectsByRegistryType(organizationId, registryType);
    }

    public TrackedObject getById(String id, boolean useBatch) {
        return getMapperWithCurrentContext(useBatch).getById(id);
    }

    public TrackedObject getByIdAndOrganizationId(String id, String organizationId, boolean useBatch) {
        return getMapperWithCurrentContext(useBatch).getByIdAndOrganizationId(id, organizationId);
    }

    public List<TrackedObject> searchByCriteria(TrackedObjectSearchCriteria criteria) {
        // Takes the batch choice from isBatchContext() instead of from a caller flag.
        return searchByCriteria(criteria, isBatchContext());
    }

    /**
     * When the lists of the criteria hold more values than one statement may take, the longest list
     * is queried in chunks (the other lists go whole with each) and the results are appended.
     */
    public List<TrackedObject> searchByCriteria(TrackedObjectSearchCriteria criteria, boolean useBatch) {
        // The mapper is taken once, so every chunk below runs on the same one.
        TrackedObjectsMapper mapper = getMapperWithCurrentContext(useBatch);
        // Null lists count as zero, and the sum over all four lists is what gets compared, not
        // each list alone.
        int numberOfElementsInAllLists = getNumberOfElementsInAllLists(criteria);
        // Up to and including the limit, the caller's criteria goes to one query untouched.
        if (numberOfElementsInAllLists <= MAX_NUMBER_OF_PARAMS) {
            return mapper.searchByCriteria(criteria);
        }
        List<TrackedObject> result = new ArrayList<>();
        // A copy is changed for each chunk so that the caller's criteria keeps its full lists; the
        // same copy is reused for every chunk.
        TrackedObjectSearchCriteria partialCriteria = criteria.toBuilder().build();
        // Null lists become empty so the longest can be picked without null checks. This order
        // must match the setters below, because one index picks from both lists.
        List<List<String>> lists = List.of(
            ListUtils.emptyIfNull(criteria.getTrackedObjectIds()),
            ListUtils.emptyIfNull(criteria.getGroupIds()),
            ListUtils.emptyIfNull(criteria.getObjectNames()),
            ListUtils.emptyIfNull(criteria.getExternalIds())
        );
        List<BiConsumer<TrackedObjectSearchCriteria, List<String>>> setters = List.of(
            TrackedObjectSearchCriteria::setTrackedObjectIds,
            TrackedObjectSearchCriteria::setGroupIds,
            TrackedObjectSearchCriteria::setObjectNames,
            TrackedObjectSearchCriteria::setExternalIds
        );
        // Example: with 900 tracked object ids, 200 group ids and no names or external ids, the
        // sum is 1100. If that is over the limit, index 0 wins and only the tracked object ids are
        // split, while the 200 group ids go whole with every chunk.
        int longest = indexOfLongestList(lists);
        BiConsumer<TrackedObjectSearchCriteria, List<String>> setter = setters.get(longest);
        // The total count is passed along with the longest list, and each chunk of values is set
        // on the copy before it is queried. Results are appended in chunk order, and duplicates
        // are not removed.
        performPartialOperation(numberOfElementsInAllLists, lists.get(longest), values -> {
            setter.accept(partialCriteria, values);
            result.addAll(mapper.searchByCriteria(partialCriteria));
        });
        return result;
    }

    public List<TrackedObject> searchByCaseSensitiveFilters(TrackedObjectSearchCriteria criteria, boolean useBatch) {
        return getMapperWithCurrentContext(useBatch).searchByCaseSensitiveFilters(criteria);
    }

    /**
     * Sort columns are validated and the filter's params wrapped on the caller's object first.
     */
    public List<TrackedObject> getObjectsOnPage(TrackedObjectPagePaginationSearchCriteria criteria, boolean useBatch) {
        // Both steps change the caller's filter in place, so the same criteria reaches the mapper
        // already prepared.
        criteria.getFilter().validateSortEntitiesColumnNames();
        criteria.getFilter().wrapParams();
        return getMapperWithCurrentContext(useBatch).getObjectsOnPage(criteria);
    }

    public int getCountOfObjects(TrackedObjectPagePaginationSearchCriteria criteria, boolean useBatch) {
        // Prepares the filter the same way as getObjectsOnPage before counting; passing one
        // criteria to both methods repeats both steps on it.
        criteria.getFilter().validateSortEntitiesColumnNames();
        criteria.getFilter().wrapParams();
        return getMapperWithCurrentContext(useBatch).getCountOfObjects(criteria);
    }

    public List<TrackedObject> getExcludingGroupList(String organizationId, RegistryType registryType, TrackedObjectType objectType,
                                                     List<String> ids, List<String> recordGroupVersionIds,
                                                     List<String> enterpriseGroupIds, Set<String> includeScenarioIds,
                                                     boolean useBatch) {
        // All the lists go whole in one call, with no splitting.
        return getMapperWithCurrentContext(useBatch).getExcludingGroupList(
            organizationId, registryType, objectType, ids, recordGroupVersionIds, enterpriseGroupIds, includeScenarioIds
        );
    }

    public List<TrackedObjectToTrackedObjectLink> getTrackedObjectToTrackedObjectLinksByChildIds(List<String> childIds, boolean useBatch) {
        // The child ids are passed to selectInParts together with the mapper's lookup, and the
        // parent ids in the next method are passed the same way.
        return selectInParts(childIds, getMapperWithCurrentContext(useBatch)::getTrackedObjectToTrackedObjectLinksByChildIds);
    }

    public List<TrackedObjectToTrackedObjectLink> getTrackedObjectToTrackedObjectLinksByParentIds(List<String> parentIds, boolean useBatch) {
        return selectInParts(parentIds, getMapperWithCurrentContext(useBatch)::getTrackedObjectToTrackedObjectLinksByParentIds);
    }

    public List<TrackedObjectToTrackedObjectLink> getTrackedObjectLinksByParentIdsAndChildObjectTypes(List<String> parentIds,
                                                                                                      List<TrackedObjectType> childObjectTypes,
                                                                                                      boolean useBatch) {
        // A null or empty type list returns a new empty list without querying.
        if (CollectionUtils.isEmpty(childObjectTypes)) {
            return new ArrayList<>();
        }
        TrackedObjectsMapper mapper = getMapperWithCurrentContext(useBatch);
        // Only the parent ids are passed to selectInParts; the type list goes whole with every
        // call, on the one mapper taken above.
        return selectInParts(parentIds, ids -> mapper.getTrackedObjectLinksByParentIdsAndChildObjectTypes(ids, childObjectTypes));
    }

    public List<TrackedObjectToTrackedObjectLink> getTrackedObjectLinksByChildIdsAndParentObjectTypes(List<String> childIds,
                                                                                                      List<TrackedObjectType> parentObjectTypes,
                                                                                                      boolean useBatch) {
        // Same as the method above with the roles swapped: no parent types means no query and an
        // empty list.
        if (CollectionUtils.isEmpty(parentObjectTypes)) {
            return new ArrayList<>();
        }
        TrackedObjectsMapper mapper = getMapperWithCurrentContext(useBatch);
        return selectInParts(childIds, ids -> mapper.getTrackedObjectLinksByChildIdsAndParentObjectTypes(ids, parentObjectTypes));
    }

    public List<String> getAllChildLinksByObjectId(String id, boolean useBatch) {
        return getMapperWithCurrentContext(useBatch).getAllChildLinksByObjectId(id);
    }

    public List<String> getAllChildLinksByGroupId(String groupId, boolean useBatch) {
        return getMapperWithCurrentContext(useBatch).getAllChildLinksByGroupId(groupId);
    }

    public List<String> getAllParentLinksByObjectId(String id, boolean useBatch) {
        return getMapperWithCurrentContext(useBatch).getAllParentLinksByObjectId(id);
    }

    public List<TrackedObjectProjectionWithAllForeignKeys> searchTrackedObjectProjectionWithAllForeignKeysByCriteria(
        TrackedObjectSearchCriteria criteria, boolean useBatch) {
        return getMapperWithCurrentContext(useBatch).searchTrackedObjectProjectionWithAllForeignKeysByCriteria(criteria);
    }

    public List<String> getGroupIdsByObjectIds(List<String> objectIds, boolean useBatch) {
        return selectInParts(objectIds, getMapperWithCurrentContext(useBatch)::getGroupIdsByObjectIds);
    }

    public Set<TrackedObject> selectSharedResourceForSynchronization(String organizationId, String agentId,
                                                                     List<TrackedObjectType> excludedTypes, boolean useBatch) {
        // Returns the mapper's set as it is; unlike the child-type lookups, there is no null or
        // empty check on excludedTypes.
        return getMapperWithCurrentContext(useBatch).selectSharedResourceForSynchronization(organizationId, agentId, excludedTypes);
    }

    public List<TrackedObject> getTrackedObjectsByPayloadIds(String organizationId, List<String> payloadIds, boolean useBatch) {
        TrackedObjectsMapper mapper = getMapperWithCurrentContext(useBatch);
        // The organization id goes unchanged with every part; only the payload ids are passed to
        // selectInParts.
        return selectInParts(payloadIds, ids -> mapper.getTrackedObjectsByPayloadIds(organizationId, ids));
    }

    public List<String> getSwcNames(String organizationId, RegistryType registryType, String param, boolean useBatch) {
        return getMapperWithCurrentContext(useBatch).getSwcNames(organizationId, registryType, param);
    }

    public List<TrackedObjectShortInfo> getUnTaggedObjectsByAgentAndObjectTypes(String agentId, Set<TrackedObjectType> objectTypes,
                                                                               String organizationId, boolean useBatch) {
        // No object types gives an empty list without a query, and null counts as none.
        if (CollectionUtils.isEmpty(objectTypes)) {
            return new ArrayList<>();
        }
        return getMapperWithCurrentContext(useBatch).getUnTaggedObjectsByAgentAndObjectTypes(agentId, objectTypes, organizationId);
    }

    public int insert(TrackedObject trackedObject) {
        // Takes the batch choice from isBatchContext(), then follows the same id and group rules
        // as the insert that takes a flag.
        return insert(trackedObject, isBatchContext());
    }

    /**
     * A new object gets a generated id, and the first version of an object starts its own group
     * (group id = id).
     */
    public int insert(TrackedObject trackedObject, boolean useBatch) {
        // The id is set on the caller's object, so the caller can read the generated value after
        // the call. This step must come before the group check, which copies the id.
        if (trackedObject.getId() == null) {
            trackedObject.setId(UUID.randomUUID().toString());
        }
        if (trackedObject.getGroupId() == null) {
            // An existing group id is kept as it is.
            trackedObject.setGroupId(trackedObject.getId());
        }
        return getMapperWithCurrentContext(useBatch).insert(trackedObject);
    }

    public int update(TrackedObject trackedObject, boolean useBatch) {
        return getMapperWithCurrentContext(useBatch).update(trackedObject);
    }

    public int updateAdditionalDataById(String id, String rawValue, boolean useBatch) {
        return getMapperWithCurrentContext(useBatch).updateAdditionalDataById(id, rawValue);
    }

    public int updatePayloadIdById(String id, String payloadId, boolean useBatch) {
        return getMapperWithCurrentContext(useBatch).updatePayloadIdById(id, payloadId);
    }

    public int deleteByIds(List<String> ids, boolean useBatch) {
        // Returns the int produced by the helper from the mapper's deleteByIds; this method and
        // the next three deletes share that helper.
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(ids, getMapperWithCurrentContext(useBatch)::deleteByIds);
    }

    public int deleteTrackedObjectLinksByChildIds(List<String> ids, boolean useBatch) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(ids, getMapperWithCurrentContext(useBatch)::deleteTrackedObjectLinksByChildIds);
    }

    public int deleteTrackedObjectLinksByParentIds(List<String> ids, boolean useBatch) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(ids, getMapperWithCurrentContext(useBatch)::deleteTrackedObjectLinksByParentIds);
    }

    /**
     * Each link takes two parameters, so the links go in chunks of half the limit.
     */
    public int deleteTrackedObjectLinksUsingCompositeKey(Set<TrackedObjectToTrackedObjectLink> links, boolean useBatch) {
        int result = 0;
        // A null set counts as empty and gives 0. The set is copied to a list because partition
        // needs one, and each chunk is passed on as a new HashSet. Were the limit 1000, 1200 links
        // would go as 500, 500 and 200, with the counts summed.
        for (List<TrackedObjectToTrackedObjectLink> chunk : ListUtils.partition(new ArrayList<>(CollectionUtils.emptyIfNull(links)), MAX_NUMBER_OF_PARAMS / 2)) {
            result += getMapperWithCurrentContext(useBatch).deleteTrackedObjectLinksUsingCompositeKey(new HashSet<>(chunk));
        }
        return result;
    }

    public int deleteTrackedObjectLink(String parentId, String childId, boolean useBatch) {
        // Deletes the one link given by its two ends, with no splitting.
        return getMapperWithCurrentContext(useBatch).deleteTrackedObjectLink(parentId, childId);
    }

    public int markDeleted(List<String> ids, boolean useBatch) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(ids, getMapperWithCurrentContext(useBatch)::markDeleted);
    }

    /**
     * The statement repeats the id list four times, so the ids go in chunks of a quarter of the
     * limit.
     */
    public int setNullPreviousVersionIdAndNextVersionId(List<String> versionIds, boolean useBatch) {
        int result = 0;
        // A null list counts as empty and returns 0. Were the limit 1000, each chunk would hold
        // 250 ids, so 600 ids would run as 250, 250 and 100, with the row counts summed.
        for (List<String> chunk : ListUtils.partition(new ArrayList<>(CollectionUtils.emptyIfNull(versionIds)), MAX_NUMBER_OF_PARAMS / 4)) {
            result += getMapperWithCurrentContext(useBatch).setNullPreviousVersionIdAndNextVersionId(chunk);
        }
        return result;
    }

    public boolean isLinkToTrackedObjectExists(TrackedObjectToTrackedObjectLink link, boolean useBatch) {
        return getMapperWithCurrentContext(useBatch).isLinkToTrackedObjectExists(link);
    }

    /**
     * A link that already exists is left as it is. In batch mode the check cannot see links queued
     * in the same batch.
     */
    public int addLinkToTrackedObject(TrackedObjectToTrackedObjectLink link, boolean useBatch) {
        // The existence check and the insert use the same mapper.
        TrackedObjectsMapper mapper = getMapperWithCurrentContext(useBatch);
        if (mapper.isLinkToTrackedObjectExists(link)) {
            // Returning 0 tells the caller that nothing was inserted because the link is already
            // there.
            return 0;
        }
        // A missing creation date is set to the current time on the caller's link; a date that is
        // already set is kept.
        if (link.getCreationDate() == null) {
            link.setCreationDate(new Date());
        }
        return mapper.addLinkToTrackedObject(link);
    }

    public List<TrackedObject> getByTicketId(String ticketId, boolean useBatch) {
        return getMapperWithCurrentContext(useBatch).getByTicketId(ticketId);
    }

    public List<String> getIdsByTicketIdAndOrganizationId(String ticketId, String organizationId, boolean useBatch) {
        return getMapperWithCurrentContext(useBatch).getIdsByTicketIdAndOrganizationId(ticketId, organizationId);
    }

    public List<TrackedObjectDuplicate> selectDuplicates(String organizationId, boolean useBatch) {
        return getMapperWithCurrentContext(useBatch).selectDuplicates(organizationId);
    }

    public TrackedObjectUniqueKey selectTrackedObjectUniqueKey(String organizationId, String groupId, String key, boolean useBatch) {
        return getMapperWithCurrentContext(useBatch).selectTrackedObjectUniqueKey(organizationId, groupId, key);
    }

    public void insertTrackedObjectUniqueKey(TrackedObjectUniqueKey uniqueKey, boolean useBatch) {
        getMapperWithCurrentContext(useBatch).insertTrackedObjectUniqueKey(uniqueKey);
    }

    public void updateTrackedObjectUniqueKey(TrackedObjectUniqueKey uniqueKey, boolean useBatch) {
        getMapperWithCurrentContext(useBatch).updateTrackedObjectUniqueKey(uniqueKey);
    }

    public void deleteTrackedObjectUniqueKeysByGroupIds(List<String> groupIds, boolean useBatch) {
        // The group ids go through the void helper, so nothing tells the caller how many keys were
        // removed.
        applyMethodWithStringCollectionArgumentAndThatReturnVoid(groupIds, getMapperWithCurrentContext(useBatch)::deleteTrackedObjectUniqueKeysByGroupIds);
    }

    public List<TrackedObject> getChildObjectsByIdsAndObjectTypes(List<String> parentIds, List<TrackedObjectType> objectTypes, boolean useBatch) {
        TrackedObjectsMapper mapper = getMapperWithCurrentContext(useBatch);
        // Types go whole with every part, on the one mapper taken above; unlike the link lookups,
        // an empty type list is not short-circuited here.
        return selectInParts(parentIds, ids -> mapper.getChildObjectsByIdsAndObjectTypes(ids, objectTypes));
    }

    /**
     * The linked children of the given types that are the latest version of their group and not
     * deleted.
     */
    public List<TrackedObject> getLatestNotDeletedChildObjectsByIdsAndObjectTypes(List<String> parentIds, List<TrackedObjectType> objectTypes,
                                                                                  boolean useBatch) {
        // Filtering happens in memory after every part is fetched, so the query itself also
        // returns older and deleted versions. The list returned by toList cannot be modified.
        return getChildObjectsByIdsAndObjectTypes(parentIds, objectTypes, useBatch).stream()
            .filter(child -> child.getNextVersionId() == null && !child.isDeleted())
            .toList();
    }

    public List<TrackedObjectShortInfo> getTrackedObjectShortInfoListByIds(List<String> ids, boolean useBatch) {
        return selectInParts(ids, getMapperWithCurrentContext(useBatch)::getTrackedObjectShortInfoListByIds);
    }

    public List<TrackedObjectShortInfo> getLatestNotDeletedTrackedObjectShortInfoListByIds(List<String> ids, boolean useBatch) {
        return selectInParts(ids, getMapperWithCurrentContext(useBatch)::getLatestNotDeletedTrackedObjectShortInfoListByIds);
    }

    public List flush(boolean useBatch) {
        return getMapperWithCurrentContext(useBatch).flush();
    }

    private int getNumberOfElementsInAllLists(TrackedObjectSearchCriteria criteria) {
        // CollectionUtils.size counts a null list as 0, so 3 ids, no groups, 2 names and a null
        // external list give 5.
        return CollectionUtils.size(criteria.getTrackedObjectIds())
            + CollectionUtils.size(criteria.getGroupIds())
            + CollectionUtils.size(criteria.getObjectNames())
            + CollectionUtils.size(criteria.getExternalIds());
    }
}
