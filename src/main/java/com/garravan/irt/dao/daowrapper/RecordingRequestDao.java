/*
 * Reads and writes recording requests through RecordingRequestMapper, with
 * getMapperWithCurrentContext choosing the mapper from a batch flag. The one-argument search takes
 * that flag from isBatchContext. The two-argument search returns early on empty filter lists and
 * sends a null or short id list in a single query. Otherwise it splits the recording request ids
 * through performPartialOperation and gathers every part's rows into one list. Other id-list
 * lookups and deletes go through the inherited selectInParts and
 * applyMethodWithStringCollectionArgumentAndThatReturnInt.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.dto.criteria.RecordingRequestSearchCriteria;
import com.garravan.irt.common.model.RecordingRequest;
import com.garravan.irt.dao.RecordingRequestMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class RecordingRequestDao extends AbstractDao<RecordingRequestMapper> {

    public RecordingRequestDao(RecordingRequestMapper mapper,
                               @Qualifier("batchRecordingRequestMapper") RecordingRequestMapper batchMapper,
                               SqlSessionFactory sqlSessionFactory) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    public RecordingRequest getById(String id, boolean batch) {
        return getMapperWithCurrentContext(batch).getById(id);
    }

    public RecordingRequest getByIdAndOrganizationId(String id, String organizationId, boolean batch) {
        return getMapperWithCurrentContext(batch).getByIdAndOrganizationId(id, organizationId);
    }

    public List<RecordingRequest> searchByCriteria(RecordingRequestSearchCriteria criteria) {
        return searchByCriteria(criteria, isBatchContext());
    }

    /**
     * A long recording request id list is queried in parts (on a copy of the criteria).
     */
    public List<RecordingRequest> searchByCriteria(RecordingRequestSearchCriteria criteria, boolean batch) {
        RecordingRequestMapper mapper = getMapperWithCurrentContext(batch);
        List<String> ids = criteria.getRecordingRequestIds();
        // an empty list matches nothing
        if (isEmptyButNotNull(ids) || isEmptyButNotNull(criteria.getIntegrationObjectIds()) || isEmptyButNotNull(criteria.getTestRunIds())
            || isEmptyButNotNull(criteria.getRecordingStatuses())) {
            return new ArrayList<>();
        }
        // A null id list means there is no id filter, so it never needs splitting. Only the
        // recording request ids are ever split; the other lists travel whole with each part.
        if (ids == null || ids.size() <= MAX_NUMBER_OF_PARAMS) {
            return mapper.searchByCriteria(criteria);
        }
        // The new criteria leaves the caller's object untouched while its id list is replaced for
        // each part. Only the fields copied in the lines below reach the partial queries.
        RecordingRequestSearchCriteria partialCriteria = new RecordingRequestSearchCriteria(criteria.getOrganizationId());
        partialCriteria.setIntegrationObjectId(criteria.getIntegrationObjectId());
        partialCriteria.setIntegrationObjectIds(criteria.getIntegrationObjectIds());
        partialCriteria.setTestRunIds(criteria.getTestRunIds());
        partialCriteria.setTestRunIdNull(criteria.isTestRunIdNull());
        partialCriteria.setRecordingStatuses(criteria.getRecordingStatuses());
        List<RecordingRequest> recordingRequests = new ArrayList<>();
        // The count covers every list in the query, not the ids alone, and CollectionUtils.size
        // counts a null list as 0. For example, 3000 ids, 5 integration object ids, no test run
        // ids and 2 statuses give 3007.
        int numberOfElementsInAllLists = ids.size() + CollectionUtils.size(criteria.getIntegrationObjectIds())
            + CollectionUtils.size(criteria.getTestRunIds()) + CollectionUtils.size(criteria.getRecordingStatuses());
        // The same partialCriteria object is reused, so each callback sets its id part just before
        // its query runs and appends the rows it gets back.
        performPartialOperation(numberOfElementsInAllLists, ids, partialIds -> {
            partialCriteria.setRecordingRequestIds(partialIds);
            recordingRequests.addAll(mapper.searchByCriteria(partialCriteria));
        });
        return recordingRequests;
    }

    public List<String> selectRecordingRequestIdsByAgentObjectIds(List<String> agentObjectIds, boolean batch) {
        return selectInParts(agentObjectIds, getMapperWithCurrentContext(batch)::selectRecordingRequestIdsByAgentObjectIds);
    }

    public int insert(RecordingRequest recordingRequest, boolean batch) {
        return getMapperWithCurrentContext(batch).insert(recordingRequest);
    }

    public int update(RecordingRequest recordingRequest, boolean batch) {
        return getMapperWithCurrentContext(batch).update(recordingRequest);
    }

    public int deleteByIds(List<String> ids, boolean batch) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(ids, getMapperWithCurrentContext(batch)::deleteByIds);
    }
}
