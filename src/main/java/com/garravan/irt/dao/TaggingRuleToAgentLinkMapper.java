/*
 * Writes the rows linking tagging rules to agents: one link at a time, removal in bulk by id
 * lists, or all links of one rule.
 */
package com.garravan.irt.dao;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface TaggingRuleToAgentLinkMapper {

    int insert(String taggingRuleId, String agentId);

    int deleteByTaggingRuleIdsAndAgentIds(List<String> taggingRuleIds, List<String> agentIds);

    int deleteByTaggingRuleId(String taggingRuleId);
}
