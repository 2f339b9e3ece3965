/*
 * MyBatis statements for rules, which belong to a consumer within an organization, and for a
 * rule's links to external integrations, stored as separate link rows that are read, added and
 * cleared by rule id.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.model.supporttool.Rule;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface RuleMapper {

    List<String> getRuleIdsByConsumerIdAndOrganizationId(String consumerId, String organizationId);

    Rule getByIdAndOrganizationId(String id, String organizationId);

    /**
     * Rules of the consumer in ascending step number.
     */
    List<Rule> getByConsumerIdAndOrganizationId(String consumerId, String organizationId);

    /**
     * A rule without an id gets a new UUID, set on the object.
     */
    int insert(Rule rule);

    int update(Rule rule);

    int deleteById(String id);

    List<String> getExternalIntegrationIdsByRuleId(String ruleId);

    int insertExternalIntegrationLink(String ruleId, String externalIntegrationId);

    /**
     * Drops all of the rule's links at once, so a new set can be written link by link afterwards.
     */
    int deleteExternalIntegrationLinks(String ruleId);
}
