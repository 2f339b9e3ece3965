/*
 * Builds and looks up send-message requests for an organization: it loads a stored request by id
 * and prepares its body fields, or it produces a new, unsaved request from a named template. The
 * template path searches integration-flow objects by technical name and keeps those in one fixed
 * package. It then resolves their agents and picks the first object whose agent is not marked as a
 * production system. That object's sender URL, id and agent system id are copied into the new
 * request. An unknown template id, or no non-production candidate, ends in ApplicationException.
 */
package com.garravan.irt.testing.messagesending.application;

import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.testingtool.messagesending.SendMessageRequest;
import com.garravan.irt.common.model.testingtool.messagesending.SupportedAdapterType;
import com.garravan.irt.dao.daowrapper.SendMessageRequestDao;
import com.garravan.irt.service.AgentSearchService;
import com.garravan.irt.service.IntegrationObjectService;
import com.garravan.irt.testingtool.SendMessageRequestSearchServiceFacade;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Service
@Slf4j
@RequiredArgsConstructor
public class SendMessageRequestSearchService implements SendMessageRequestSearchServiceFacade {

    /**
     * The technical name serves twice: as the search criterion for integration objects and as the
     * key into the chosen object's sender metadata map.
     */
    private static final String SEARCH_JIRA_ISSUES = "Search_Jira_Issues";
    private static final String DEFAULT_JIRA_TICKET = "Default Jira Request";
    private static final String EXTERNAL_TICKETS_PROVIDERS = "External Tickets Providers";

    private final SendMessageRequestDao sendMessageRequestDao;
    private final SendMessageRequestModelInitializationService sendMessageRequestModelInitializationService;
    private final IntegrationObjectService integrationObjectService;
    private final AgentSearchService agentSearchService;

    /**
     * Returns null when no request matches both id and organization; the body-field preparation
     * only runs on a found request, so callers see null unchanged.
     */
    @Override
    public SendMessageRequest getByIdAndOrganizationId(String id, String organizationId) {
        log.debug("#getByIdAndOrganizationId(String id, String organizationId): {}, {}", id, organizationId);
        SendMessageRequest sendMessageRequest = sendMessageRequestDao.getByIdAndOrganizationId(id, organizationId);
        if (sendMessageRequest != null) {
            sendMessageRequestModelInitializationService.prepareRequestAndResponseBodyFields(sendMessageRequest);
        }
        return sendMessageRequest;
    }

    @Override
    public SendMessageRequest getTemplateById(String templateId, String organizationId) {
        log.debug("#getTemplateById(String templateId, String organizationId): {}, {}", templateId, organizationId);
        // Only this one template id is recognized; any other value, including null, falls through
        // to the exception branch.
        if ("JiraSearchIssues".equals(templateId)) {
            IntegrationObject integrationObject = findJiraSearchIssuesIntegrationObject(organizationId);
            SendMessageRequest sendMessageRequest = new SendMessageRequest();
            // The URL is taken from the first sender metadata entry stored under the search
            // technical name in the object's deserialized additional data.
            sendMessageRequest.setUrl(integrationObject.getCpiIntegrationObjectData().getDeserializedAdditionalData().getIflowTechnicalNameToSenderMetadataList().get(SEARCH_JIRA_ISSUES).get(0).getUrl());
            sendMessageRequest.setCollection(EXTERNAL_TICKETS_PROVIDERS);
            sendMessageRequest.setName(DEFAULT_JIRA_TICKET);
            sendMessageRequest.setIntegrationObjectId(integrationObject.getId());
            sendMessageRequest.setAdapterType(SupportedAdapterType.HTTPS);
            sendMessageRequest.setIntegrationObjectName("Search Jira Issues");
            sendMessageRequest.setIntegrationObjectType(IntegrationObjectType.IFLOW);
            sendMessageRequest.setAgentSystemId(integrationObject.getAgentSystemId());
            return sendMessageRequest;
        } else {
            throw new ApplicationException(String.format("No template was found with templateId: %s", templateId));
        }
    }

    /**
     * Narrows candidates in three steps: technical name and flow type, then package name, then
     * whether the hosting agent is a non-production system.
     */
    private IntegrationObject findJiraSearchIssuesIntegrationObject(String organizationId) {
        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = IntegrationObjectSearchCriteria.builder(organizationId).build();
        integrationObjectSearchCriteria.setTechnicalName(SEARCH_JIRA_ISSUES);
        integrationObjectSearchCriteria.setObjectType(IntegrationObjectType.IFLOW);
        // Object data is requested initialized because the package-name filter below and the URL
        // lookup in getTemplateById both read getCpiIntegrationObjectData().
        integrationObjectSearchCriteria.setInitObjectData(true);
        List<IntegrationObject> jiraSearchIssuesIntObjects = integrationObjectService.searchByCriteria(integrationObjectSearchCriteria, false);
        List<IntegrationObject> jiraIntObjects = jiraSearchIssuesIntObjects
            .stream()
            .filter(integrationObject -> "Garravan Jira Integration".equals(integrationObject.getCpiIntegrationObjectData().getPackageName()))
            .toList();
        // Agent ids are collected into a set so that each agent is queried once; for example,
        // three matching objects on two agents give a two-id agent search.
        Set<String> agentIds = jiraIntObjects
            .stream()
            .map(IntegrationObject::getAgentId)
            .collect(Collectors.toSet());
        AgentSearchCriteria agentSearchCriteria = new AgentSearchCriteria(organizationId);
        agentSearchCriteria.setAgentIds(new ArrayList<>(agentIds));
        // Keeps the ids of agents whose additional data does not flag them as production systems.
        Set<String> nonProductionAgentIds = agentSearchService.searchByCriteria(agentSearchCriteria, false)
            .stream()
            .filter(agent -> !agent.getDeserializedAdditionalData().isProductionSystem())
            .map(AbstractEntity::getId)
            .collect(Collectors.toSet());
        // When several objects sit on non-production agents, the first in search-result order
        // wins, because findFirst follows the list order.
        return jiraIntObjects
            .stream()
            .filter(jiraIntObject -> nonProductionAgentIds.contains(jiraIntObject.getAgentId()))
            .findFirst()
            .orElseThrow(() -> new ApplicationException(
                String.format("Integration object %s from the package Garravan Jira Integration wasn't found, select IFlow integration object that implements external tickets fetching according to requirements", SEARCH_JIRA_ISSUES)
            ));
    }
}
