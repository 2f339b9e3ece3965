/*
 * Preview of an import, returned by transformToTaggingRuleDataExchangesWithSuggestedAgents before
 * anything is saved.
 */
package com.garravan.irt.changetracking.taggingrule.taggingprocess.transfer.dto;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * The rules of an export file, and for each system id they name the id of the agent of this
 * organization with that system id (missing when there is none).
 */
@Getter
@ToString
@AllArgsConstructor
public class TaggingRuleDataExchangesWithSuggestedAgentsResponse {

    private List<TaggingRuleDataExchange> taggingRuleDataExchanges;
    /**
     * Holds only system ids that have a local agent, in order of first appearance in the rules.
     */
    private Map<String, String> suggestedAgentIdsBySystemId;
}
