/*
 * MyBatis mapper for agent rows. MyBatis generates its implementation at runtime, and the int
 * results are affected row counts.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.model.Agent;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface AgentMapper {

    Agent getById(String id);

    /**
     * The organization id scopes the lookup, so an agent of another organization is not returned.
     */
    Agent getByIdAndOrganizationId(String id, String organizationId);

    Agent getBySystemIdAndOrganizationId(String systemId, String organizationId);

    /**
     * Agents of the criteria's organization; a null list does not filter, an empty one finds none.
     */
    List<Agent> searchByCriteria(AgentSearchCriteria agentSearchCriteria);

    int update(Agent agent);

    int deleteById(String id);
}
