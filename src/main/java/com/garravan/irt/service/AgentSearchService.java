/*
 * Thin layer over AgentDao that adds debug logging and, in retrieveAgentIfBelongsToOrganization,
 * turns a missing agent into an exception.
 */
package com.garravan.irt.service;

import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.dao.daowrapper.AgentDao;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Reads agents (the connected systems) of an organization.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class AgentSearchService {

    private final AgentDao agentDao;

    /**
     * Passes the criteria and batch mode straight to the DAO, logging both at debug level.
     */
    public List<Agent> searchByCriteria(AgentSearchCriteria agentSearchCriteria, boolean batchMode) {
        log.debug("#searchByCriteria(AgentSearchCriteria agentSearchCriteria, boolean batchMode): {}, {}", agentSearchCriteria, batchMode);
        return agentDao.searchByCriteria(agentSearchCriteria, batchMode);
    }

    /**
     * Null when the organization has no agent with this id.
     */
    public Agent getById(String agentId, String organizationId, boolean batchMode) {
        log.debug("#getById(String agentId, String organizationId, boolean batchMode): {}, {}, {}", agentId, organizationId, batchMode);
        // The lookup is scoped by organization, so an agent id that belongs to another
        // organization also gives null.
        return agentDao.getByIdAndOrganizationId(agentId, organizationId, batchMode);
    }

    /**
     * Throws ApplicationException when the organization has no agent with this id.
     */
    public Agent retrieveAgentIfBelongsToOrganization(String agentId, String organizationId) {
        // Always reads outside batch mode. The ownership check rests on getById returning null for
        // another organization's agent.
        Agent agent = getById(agentId, organizationId, false);
        if (agent == null) {
            throw new ApplicationException(String.format("Agent with id %s wasn't found!", agentId));
        }
        return agent;
    }
}
