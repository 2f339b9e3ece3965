/*
 * MyBatis mapper for external integrations and their recipient lists. An integration is inserted
 * first, which fills its id, and then each recipient is added under that id with insertRecipient.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.dto.criteria.ExternalIntegrationSearchCriteria;
import com.garravan.irt.common.model.ExternalIntegration;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface ExternalIntegrationMapper {

    /**
     * Integrations of the organization, narrowed by type and by the given ids when they are set.
     */
    List<ExternalIntegration> searchByCriteria(ExternalIntegrationSearchCriteria externalIntegrationSearchCriteria);

    /**
     * An integration without an id gets a new UUID, set on the object.
     */
    int insert(ExternalIntegration externalIntegration);

    List<String> getRecipients(String externalIntegrationId);

    /**
     * Adds one row per call, so several recipients take one call each.
     */
    int insertRecipient(String externalIntegrationId, String recipient);
}
