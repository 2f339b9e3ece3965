/*
 * Reads, counts, writes and deletes messages through MessageMapper. searchByCriteria is the
 * involved method. It returns nothing when any id or object-type list is empty but not null, and
 * runs a single query while the four id lists together stay within MAX_NUMBER_OF_PARAMS. Past that
 * limit it splits only the longest list and reuses one copied criteria object for every part. The
 * count, payload id and link lookups by recording request or inbound message ids go through
 * selectInParts.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.dto.criteria.MessageSearchCriteria;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.projection.Counter;
import com.garravan.irt.dao.MessageMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.tuple.MutablePair;
import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class MessageDao extends AbstractDao<MessageMapper> {

    public MessageDao(MessageMapper mapper,
                      @Qualifier("batchMessageMapper") MessageMapper batchMapper,
                      SqlSessionFactory sqlSessionFactory) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    public Message selectById(String id) {
        return getMapperWithCurrentContext().selectById(id);
    }

    public Message selectByIdAndOrganizationId(String id, String organizationId) {
        return getMapperWithCurrentContext().selectByIdAndOrganizationId(id, organizationId);
    }

    public List<Message> selectByAdditionalDataFragment(String organizationId, String fragment) {
        return getMapperWithCurrentContext().selectByAdditionalDataFragment(organizationId, fragment);
    }

    /**
     * When the id lists hold more than 2000 values together, the longest one is queried in parts
     * (on a copy of the criteria) and the results are appended.
     */
    public List<Message> searchByCriteria(MessageSearchCriteria criteria, boolean batch) {
        // The mapper is bound once, so all parts of a split search use the same mapper.
        MessageMapper mapper = getMapperWithCurrentContext(batch);
        // Null lists become empty ones here only for sizing and for picking the longest; the
        // criteria keep their own nulls.
        List<List<String>> lists = List.of(
            listOrEmpty(criteria.getMessageIds()), listOrEmpty(criteria.getRecordingRequestIds()),
            listOrEmpty(criteria.getTestCaseIds()), listOrEmpty(criteria.getGroupIds())
        );
        // an empty id list matches nothing
        if (isEmptyButNotNull(criteria.getMessageIds()) || isEmptyButNotNull(criteria.getRecordingRequestIds()) || isEmptyButNotNull(criteria.getTestCaseIds())
            || isEmptyButNotNull(criteria.getGroupIds()) || isEmptyButNotNull(criteria.getObjectTypes())) {
            // Object types are checked here too, although they never count toward the total and
            // are never split.
            return new ArrayList<>();
        }
        // For example, 1500 message ids and 700 test case ids sum to 2200.
        int numberOfElementsInAllLists = lists.stream().mapToInt(List::size).sum();
        // At or below the limit, the caller's criteria go to the mapper unchanged.
        if (numberOfElementsInAllLists <= MAX_NUMBER_OF_PARAMS) {
            return mapper.searchByCriteria(criteria);
        }
        // The parts get a new criteria object carrying the organization id and the filters set
        // below, so the caller's object keeps its lists. Only the chosen id list is overwritten,
        // part by part.
        MessageSearchCriteria partialCriteria = new MessageSearchCriteria(criteria.getOrganizationId());
        partialCriteria.setMessageIds(criteria.getMessageIds());
        partialCriteria.setRecordingRequestIds(criteria.getRecordingRequestIds());
        partialCriteria.setTestCaseIds(criteria.getTestCaseIds());
        partialCriteria.setGroupIds(criteria.getGroupIds());
        partialCriteria.setObjectTypes(criteria.getObjectTypes());
        partialCriteria.setDirection(criteria.getDirection());
        partialCriteria.setStage(criteria.getStage());
        partialCriteria.setTempMessage(criteria.getTempMessage());
        partialCriteria.setLeftBoundDate(criteria.getLeftBoundDate());
        // The setters are in the same order as lists, so the index from indexOfLongestList picks
        // the matching setter. Reordering one list without the other would write the ids into the
        // wrong filter.
        List<BiConsumer<MessageSearchCriteria, List<String>>> setters = List.of(
            MessageSearchCriteria::setMessageIds, MessageSearchCriteria::setRecordingRequestIds,
            MessageSearchCriteria::setTestCaseIds, MessageSearchCriteria::setGroupIds
        );
        // Only the longest list is split; the other three stay whole in every part. With 1500
        // message ids and 700 test case ids, the message ids are split and all 700 test case ids
        // go into each part.
        int longest = indexOfLongestList(lists);
        BiConsumer<MessageSearchCriteria, List<String>> setter = setters.get(longest);
        List<Message> messages = new ArrayList<>();
        // The overall total is passed along with the longest list, and the parts' results are
        // appended without removing duplicates.
        performPartialOperation(numberOfElementsInAllLists, lists.get(longest), partialIds -> {
            setter.accept(partialCriteria, partialIds);
            messages.addAll(mapper.searchByCriteria(partialCriteria));
        });
        return messages;
    }

    public int selectCountOfOutboundMessagesByInboundMessageId(String inboundMessageId) {
        return getMapperWithCurrentContext().selectCountOfOutboundMessagesByInboundMessageId(inboundMessageId);
    }

    public int selectCountOfOutboundMessagesByInboundMessageId(String inboundMessageId, boolean batch) {
        return getMapperWithCurrentContext(batch).selectCountOfOutboundMessagesByInboundMessageId(inboundMessageId);
    }

    public List<Counter> selectInboundCountByRecordingRequestIds(List<String> recordingRequestIds, boolean batch) {
        // Each counter lookup hands the whole id list and the bound mapper method to
        // selectInParts, as do the payload id and link lookups below.
        return selectInParts(recordingRequestIds, getMapperWithCurrentContext(batch)::selectInboundCountByRecordingRequestIds);
    }

    public List<Counter> selectOutboundCountByRecordingRequestIds(List<String> recordingRequestIds, boolean batch) {
        return selectInParts(recordingRequestIds, getMapperWithCurrentContext(batch)::selectOutboundCountByRecordingRequestIds);
    }

    public List<Counter> selectStoredRemotelyCountByRecordingRequestIds(List<String> recordingRequestIds, boolean batch) {
        return selectInParts(recordingRequestIds, getMapperWithCurrentContext(batch)::selectStoredRemotelyCountByRecordingRequestIds);
    }

    public List<MutablePair<String, String>> selectInboundMessageIdToPayloadIdLinksByInboundMessageIds(List<String> inboundMessageIds, boolean batch) {
        return selectInParts(inboundMessageIds, getMapperWithCurrentContext(batch)::selectInboundMessageIdToPayloadIdLinksByInboundMessageIds);
    }

    public List<String> selectMessageIdOrTestRunResultIdByExternalId(String externalId) {
        return getMapperWithCurrentContext().selectMessageIdOrTestRunResultIdByExternalId(externalId);
    }

    public List<String> selectPayloadIdsByRecordingRequestIds(List<String> recordingRequestIds, boolean batch) {
        return selectInParts(recordingRequestIds, getMapperWithCurrentContext(batch)::selectPayloadIdsByRecordingRequestIds);
    }

    public int insert(Message message) {
        return getMapperWithCurrentContext().insert(message);
    }

    public int update(Message message) {
        return getMapperWithCurrentContext().update(message);
    }

    public int update(Message message, boolean batch) {
        return getMapperWithCurrentContext(batch).update(message);
    }

    public int deleteByIds(List<String> ids, boolean batch) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(ids, getMapperWithCurrentContext(batch)::deleteByIds);
    }

    /**
     * Null and empty both become an immutable empty list, used only for sizing.
     */
    private static List<String> listOrEmpty(List<String> list) {
        return CollectionUtils.isEmpty(list) ? List.of() : list;
    }
}
