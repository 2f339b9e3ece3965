/*
 * MyBatis statements for recording requests: lookups by id, with or without an organization id, a
 * criteria search, request ids found through agent object ids, and insert, update and delete by id
 * list.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.dto.criteria.RecordingRequestSearchCriteria;
import com.garravan.irt.common.model.RecordingRequest;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface RecordingRequestMapper {

    RecordingRequest getById(String id);

    RecordingRequest getByIdAndOrganizationId(String id, String organizationId);

    /**
     * Oldest first; receivedInboundCount is filled with the number of inbound messages recorded.
     */
    List<RecordingRequest> searchByCriteria(RecordingRequestSearchCriteria criteria);

    List<String> selectRecordingRequestIdsByAgentObjectIds(List<String> agentObjectIds);

    /**
     * Fills the id when the request has none.
     */
    int insert(RecordingRequest recordingRequest);

    int update(RecordingRequest recordingRequest);

    /**
     * The int is the count MyBatis reports for the delete.
     */
    int deleteByIds(List<String> ids);
}
