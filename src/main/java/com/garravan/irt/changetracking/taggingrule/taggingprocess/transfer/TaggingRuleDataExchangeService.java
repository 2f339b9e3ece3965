/*
 * Moves tagging rules through a JSON file, swapping local agent ids for agent system ids on export
 * and back again on import. prepareExport maps the selected rules to TaggingRuleDataExchange
 * entries. The transform method parses such a file and pairs each system id it names with this
 * organization's agent, so the mapping can be reviewed. importTaggingRules then creates one new
 * rule per entry. Both reading steps rely on the same system-id-to-agent-id map built from the
 * organization's agents.
 */
package com.garravan.irt.changetracking.taggingrule.taggingprocess.transfer;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.irt.changetracking.taggingrule.TaggingRuleManagementService;
import com.garravan.irt.changetracking.taggingrule.dto.TaggingRuleRequest;
import com.garravan.irt.changetracking.taggingrule.taggingprocess.transfer.dto.TaggingRuleDataExchange;
import com.garravan.irt.changetracking.taggingrule.taggingprocess.transfer.dto.TaggingRuleDataExchangesWithSuggestedAgentsResponse;
import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.ctt.taggingrule.TaggingRule;
import com.garravan.irt.dao.daowrapper.AgentDao;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Moves tagging rules between installations: exports them as a JSON file that names their agents
 * by system id, reads such a file back with the matching agents of this organization, and imports
 * the rules.
 */
@Service
@RequiredArgsConstructor
public class TaggingRuleDataExchangeService {

    /**
     * One mapper is shared by all calls; a Jackson mapper can be shared across threads once
     * configured, and this one is never reconfigured.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private final TaggingRuleManagementService taggingRuleManagementService;
    private final AgentDao agentDao;

    public byte[] prepareExport(List<String> selectedTaggingRulesIds, String organizationId, boolean batchMode) throws IOException {
        // All rules of the organization are loaded and then narrowed to the selected ids. An
        // unknown id adds nothing, and the output keeps the loaded order, not the selection order.
        List<TaggingRuleDataExchange> taggingRuleDataExchanges = taggingRuleManagementService.getAllTaggingRulesWithInitializedAgents(organizationId, batchMode)
            .stream()
            .filter(taggingRule -> selectedTaggingRulesIds.contains(taggingRule.getId()))
            .map(TaggingRuleDataExchangeService::toDataExchange)
            .collect(Collectors.toList());
        // The result is a pretty-printed JSON array with one object per rule, in the shape of
        // TaggingRuleDataExchange.
        return OBJECT_MAPPER.writerWithDefaultPrettyPrinter().writeValueAsBytes(taggingRuleDataExchanges);
    }

    public TaggingRuleDataExchangesWithSuggestedAgentsResponse transformToTaggingRuleDataExchangesWithSuggestedAgents(byte[] payload, String organizationId,
                                                                                                                     boolean batchMode) {
        List<TaggingRuleDataExchange> taggingRuleDataExchanges;
        try {
            // The empty anonymous class captures the generic type, inferred from the variable as a
            // list of TaggingRuleDataExchange, so Jackson builds typed entries instead of maps.
            // With Jackson's defaults, an unknown property fails the read, and a missing
            // agentSystemIds keeps the field's empty list.
            taggingRuleDataExchanges = OBJECT_MAPPER.readValue(payload, new TypeReference<>() {
            });
        } catch (IOException ex) {
            throw new ApplicationException("The file is not an export of tagging rules: " + ex.getMessage());
        }
        Map<String, String> agentIdsBySystemId = agentIdsBySystemId(organizationId, batchMode);
        Map<String, String> suggestedAgentIdsBySystemId = new LinkedHashMap<>();
        // Each system id is looked up once, in order of first appearance, and only matches are
        // kept. Rules naming [S1, S2] and [S2, S3], with local agents for S1 and S3, give {S1: its
        // id, S3: its id}.
        taggingRuleDataExchanges.stream().flatMap(exchange -> exchange.getAgentSystemIds().stream()).distinct()
            .filter(agentIdsBySystemId::containsKey)
            .forEach(systemId -> suggestedAgentIdsBySystemId.put(systemId, agentIdsBySystemId.get(systemId)));
        return new TaggingRuleDataExchangesWithSuggestedAgentsResponse(taggingRuleDataExchanges, suggestedAgentIdsBySystemId);
    }

    /**
     * Each rule is linked to the agents of this organization with its system ids; system ids
     * without an agent here are left out and reported.
     */
    @Transactional
    public String importTaggingRules(List<TaggingRuleDataExchange> taggingRuleDataExchanges, String currentUserTechnicalId, String organizationId,
                                     boolean batchMode) {
        // The map is rebuilt from the current agents rather than taken from the preview response.
        Map<String, String> agentIdsBySystemId = agentIdsBySystemId(organizationId, batchMode);
        List<String> unknownSystemIds = new ArrayList<>();
        for (TaggingRuleDataExchange exchange : taggingRuleDataExchanges) {
            // The id stays unset, so every entry goes through createTaggingRule as a new rule.
            TaggingRuleRequest request = new TaggingRuleRequest();
            request.setTagName(exchange.getTagName());
            request.setDisplayedName(exchange.getDisplayedName());
            request.setComplexityRate(exchange.getComplexityRate());
            request.setDescription(exchange.getDescription());
            request.setObjectType(exchange.getObjectType());
            request.setPlatform(exchange.getPlatform());
            if (exchange.getEvaluatorType() != null) {
                request.setEvaluatorType(exchange.getEvaluatorType());
            }
            request.setCondition(exchange.getCondition());
            request.setApplyConditionToInternalPayload(exchange.isApplyConditionToInternalPayload());
            request.setApplyOnSynchronization(exchange.isApplyOnSynchronization());
            // Unknown system ids are collected across all rules without removing repeats. A rule
            // whose ids are all unknown keeps an empty agent list, which retrieveSuggestedObjects
            // treats as all agents.
            for (String systemId : exchange.getAgentSystemIds()) {
                if (agentIdsBySystemId.containsKey(systemId)) {
                    request.getAgentIds().add(agentIdsBySystemId.get(systemId));
                } else {
                    unknownSystemIds.add(systemId);
                }
            }
            // All creations share the method's transaction, so under Spring's default rollback on
            // unchecked exceptions, a failure here undoes the rules created before it.
            taggingRuleManagementService.createTaggingRule(request, currentUserTechnicalId, organizationId, batchMode);
        }
        // The count is the number of entries given, since each one is either created or the call
        // fails. Two rules with S9 unknown in both give "2 tagging rules were imported. Agents not
        // found: S9, S9".
        String message = String.format("%d tagging rules were imported.", taggingRuleDataExchanges.size());
        return unknownSystemIds.isEmpty() ? message : message + " Agents not found: " + String.join(", ", unknownSystemIds);
    }

    /**
     * Copies every field except the rule's id; agents are carried as system ids.
     */
    private static TaggingRuleDataExchange toDataExchange(TaggingRule taggingRule) {
        TaggingRuleDataExchange exchange = new TaggingRuleDataExchange();
        exchange.setTagName(taggingRule.getTagName());
        exchange.setDisplayedName(taggingRule.getDisplayedName());
        exchange.setComplexityRate(taggingRule.getComplexityRate());
        exchange.setDescription(taggingRule.getDescription());
        exchange.setObjectType(taggingRule.getObjectType());
        exchange.setPlatform(taggingRule.getPlatform());
        exchange.setEvaluatorType(taggingRule.getEvaluatorType());
        exchange.setCondition(taggingRule.getCondition());
        exchange.setApplyConditionToInternalPayload(taggingRule.isApplyConditionToInternalPayload());
        exchange.setApplyOnSynchronization(taggingRule.isApplyOnSynchronization());
        // A rule without agents exports an empty list, and agents without a system id are dropped,
        // since they could not be matched on import.
        if (taggingRule.getAgents() != null) {
            taggingRule.getAgents().stream().map(Agent::getSystemId).filter(java.util.Objects::nonNull).forEach(exchange.getAgentSystemIds()::add);
        }
        return exchange;
    }

    private Map<String, String> agentIdsBySystemId(String organizationId, boolean batchMode) {
        // When two agents share a system id, the merge function keeps the first one the search
        // returned; without it, toMap would throw on the duplicate key.
        return agentDao.searchByCriteria(AgentSearchCriteria.builder(organizationId).build(), batchMode).stream()
            .collect(Collectors.toMap(Agent::getSystemId, Agent::getId, (first, second) -> first));
    }
}
