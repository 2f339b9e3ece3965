/*
 * MyBatis statements for tagging rules: criteria search, insert, update, and delete by rule and
 * organization id; links to agents are written through TaggingRuleToAgentLinkMapper.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.dto.criteria.TaggingRuleSearchCriteria;
import com.garravan.irt.common.model.ctt.taggingrule.TaggingRule;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface TaggingRuleMapper {

    /**
     * With initAgents the agents linked to each rule are loaded into its agents list.
     */
    List<TaggingRule> searchByCriteria(TaggingRuleSearchCriteria criteria);

    int insert(TaggingRule taggingRule);

    int update(TaggingRule taggingRule);

    int deleteById(String id, String organizationId);
}
