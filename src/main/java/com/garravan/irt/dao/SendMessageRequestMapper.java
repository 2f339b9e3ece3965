/*
 * MyBatis mapper for SendMessageRequest records. A read can be limited to one organization by
 * passing its id, search takes a criteria object, and writes take whole entities. A flush is
 * available for batched statements.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.dto.criteria.SendMessageRequestSearchCriteria;
import com.garravan.irt.common.model.testingtool.messagesending.SendMessageRequest;

import java.util.List;

import org.apache.ibatis.annotations.Flush;
import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface SendMessageRequestMapper {

    SendMessageRequest getById(String id);

    SendMessageRequest getByIdAndOrganizationId(String id, String organizationId);

    List<String> getCollectionsFromSameAgentByIntegrationObjectId(String integrationObjectId);

    List<SendMessageRequest> searchByCriteria(SendMessageRequestSearchCriteria criteria);

    @Flush
    List flush();

    /**
     * Takes an organization id along with the id list, so the delete is limited to that
     * organization.
     */
    int deleteByIds(String organizationId, List<String> id);

    void insert(SendMessageRequest sendMessageRequest);

    void update(SendMessageRequest sendMessageRequest);
}
