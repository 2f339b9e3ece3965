/*
 * MyBatis mapper for recorded messages. Besides plain reads and writes, it answers aggregate
 * questions per recording request, returning inbound, outbound and remotely stored counts as
 * Counter rows. It also returns bare id lists or id pairs, which lead to payloads and test run
 * results without loading whole messages.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.dto.criteria.MessageSearchCriteria;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.projection.Counter;

import java.util.List;

import org.apache.commons.lang3.tuple.MutablePair;
import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface MessageMapper {

    Message selectById(String id);

    /**
     * Organization-scoped variant of selectById.
     */
    Message selectByIdAndOrganizationId(String id, String organizationId);

    List<Message> searchByCriteria(MessageSearchCriteria criteria);

    /**
     * The organization's messages whose additional data (JSON) contains the text, oldest first.
     */
    List<Message> selectByAdditionalDataFragment(String organizationId, String fragment);

    /**
     * Outbound messages of the group (and recording or test case) of the given inbound message.
     */
    int selectCountOfOutboundMessagesByInboundMessageId(String inboundMessageId);

    /**
     * Returns one Counter per recording request; the inbound and outbound counts come from
     * separate queries.
     */
    List<Counter> selectInboundCountByRecordingRequestIds(List<String> recordingRequestIds);

    List<Counter> selectOutboundCountByRecordingRequestIds(List<String> recordingRequestIds);

    /**
     * Messages whose payload is still only stored on the remote system, per recording request.
     */
    List<Counter> selectStoredRemotelyCountByRecordingRequestIds(List<String> recordingRequestIds);

    /**
     * (inbound message id, payload id) pairs.
     */
    List<MutablePair<String, String>> selectInboundMessageIdToPayloadIdLinksByInboundMessageIds(List<String> inboundMessageIds);

    /**
     * Ids of the messages and of the test run results stored with the given external id.
     */
    List<String> selectMessageIdOrTestRunResultIdByExternalId(String externalId);

    /**
     * Returns payload ids only, not the payloads.
     */
    List<String> selectPayloadIdsByRecordingRequestIds(List<String> recordingRequestIds);

    /**
     * Fills the id when the message has none.
     */
    int insert(Message message);

    int update(Message message);

    /**
     * Bulk delete; the returned int is the number of rows removed.
     */
    int deleteByIds(List<String> ids);
}
