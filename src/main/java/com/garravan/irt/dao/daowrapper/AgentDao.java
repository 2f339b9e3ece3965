/*
 * Agent access that forwards each call to AgentMapper, choosing the default or batch mapper
 * through AbstractDao. Overloads without a flag use the default mapper unless the transaction
 * already holds a batch session; overloads with the flag let the caller ask for batching, which a
 * running transaction may still override.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.dao.AgentMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.List;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class AgentDao extends AbstractDao<AgentMapper> {

    /**
     * The unqualified parameter gets agentMapper, the primary definition from DaoConfig; the batch
     * variant has to be named.
     */
    public AgentDao(AgentMapper mapper,
                    @Qualifier("batchAgentMapper") AgentMapper batchMapper,
                    SqlSessionFactory sqlSessionFactory) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    public Agent getById(String id) {
        return getMapperWithCurrentContext().getById(id);
    }

    public Agent getById(String id, boolean batch) {
        return getMapperWithCurrentContext(batch).getById(id);
    }

    public Agent getByIdAndOrganizationId(String id, String organizationId) {
        return getMapperWithCurrentContext().getByIdAndOrganizationId(id, organizationId);
    }

    public Agent getByIdAndOrganizationId(String id, String organizationId, boolean batch) {
        return getMapperWithCurrentContext(batch).getByIdAndOrganizationId(id, organizationId);
    }

    public Agent getBySystemIdAndOrganizationId(String systemId, String organizationId, boolean batch) {
        return getMapperWithCurrentContext(batch).getBySystemIdAndOrganizationId(systemId, organizationId);
    }

    public List<Agent> searchByCriteria(AgentSearchCriteria agentSearchCriteria) {
        return getMapperWithCurrentContext().searchByCriteria(agentSearchCriteria);
    }

    public List<Agent> searchByCriteria(AgentSearchCriteria agentSearchCriteria, boolean batch) {
        return getMapperWithCurrentContext(batch).searchByCriteria(agentSearchCriteria);
    }

    /**
     * Under the batch mapper the update is only queued, so the returned int is not the number of
     * rows changed.
     */
    public int update(Agent agent, boolean batch) {
        return getMapperWithCurrentContext(batch).update(agent);
    }

    /**
     * As with update, under batching the delete waits for the flush.
     */
    public int deleteById(String id, boolean batch) {
        return getMapperWithCurrentContext(batch).deleteById(id);
    }
}
