/*
 * Stores and reads consumer alert rules, all scoped by organization id. createRule validates,
 * attaches the consumer and records the creator, then hands off to insertRule, which stores the
 * row and links the integrations. updateRule keeps the stored consumer, creator and creation date,
 * pins a default rule at MAX_STEP_NUM, and replaces the links wholesale. Reads fill in the
 * consumer and the external integrations. RuleEvaluator relies on step order, so the range check
 * in validateRule is what keeps user rules ahead of the default one.
 */
package com.garravan.irt.service.supporttool;

import com.garravan.irt.common.dto.criteria.ExternalIntegrationSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.supporttool.Consumer;
import com.garravan.irt.common.model.supporttool.Rule;
import com.garravan.irt.dao.AgentMapper;
import com.garravan.irt.dao.ConsumerMapper;
import com.garravan.irt.dao.RuleMapper;
import com.garravan.irt.monitoring.alert.handler.ReceivedAlert;
import com.garravan.irt.service.ExternalIntegrationService;
import com.garravan.irt.service.UserService;

import java.util.ArrayList;
import java.util.Date;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Alert rules of consumers with the external integrations each rule notifies. The default rule of a
 * consumer has the step number MAX_STEP_NUM, so the rules a user writes, with lower numbers, are
 * tried before it.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class RuleService {

    /**
     * User rules take step numbers 1 to 999.
     */
    public static final int MAX_STEP_NUM = 1000;

    private final RuleMapper ruleMapper;
    private final ConsumerMapper consumerMapper;
    private final AgentMapper agentMapper;
    private final UserService userService;
    private final ExternalIntegrationService externalIntegrationService;

    /**
     * Checks a rule a user wrote and stores it for its consumer.
     */
    @Transactional
    public void createRule(Rule rule, List<String> externalIntegrationIds, String organizationId) {
        // Validation runs first, so a step of 0 is rejected before any lookup. The consumer lookup
        // is scoped to the organization, so a consumer id from another organization fails.
        validateRule(rule, false);
        enrichRuleWithConsumer(rule, organizationId);
        rule.setCreatedBy(userService.retrieveCurrentUserName());
        insertRule(rule, externalIntegrationIds, organizationId);
    }

    /**
     * Stores the rule as given, linked to the external integrations of the organization with the
     * given ids.
     */
    @Transactional
    public void insertRule(Rule rule, List<String> externalIntegrationIds, String organizationId) {
        // The organization id is always taken from the argument, overwriting whatever the rule
        // carried.
        rule.setOrganizationId(organizationId);
        // A creation date that was already set is kept; only a null date is replaced with the
        // current time.
        if (rule.getCreationDate() == null) {
            rule.setCreationDate(new Date());
        }
        // Linking uses rule.getId(), so the id must be set by the time insert returns.
        ruleMapper.insert(rule);
        linkExternalIntegrations(rule, externalIntegrationIds, organizationId);
    }

    /**
     * Changes the conditions and texts of a stored rule and replaces its integrations; the consumer
     * of a rule stays.
     */
    @Transactional
    public void updateRule(Rule rule, List<String> externalIntegrationIds, String organizationId) {
        // The lookup is scoped to the organization, so the id of another organization's rule reads
        // as not found.
        Rule storedRule = ruleMapper.getByIdAndOrganizationId(rule.getId(), organizationId);
        if (storedRule == null) {
            throw new ApplicationException(String.format("Cannot find rule by id %s", rule.getId()));
        }
        // the default rule stays last
        boolean defaultRule = storedRule.getStepNum() == MAX_STEP_NUM;
        if (defaultRule) {
            // A stored default rule is forced back to 1000 and then validated without the step
            // range check. A non-default rule sent with step 1000 fails validation instead.
            rule.setStepNum(MAX_STEP_NUM);
        }
        validateRule(rule, defaultRule);
        rule.setOrganizationId(organizationId);
        // Consumer, creator and creation date always come from the stored row, never from the
        // request.
        rule.setConsumerId(storedRule.getConsumerId());
        rule.setCreatedBy(storedRule.getCreatedBy());
        rule.setCreationDate(storedRule.getCreationDate());
        ruleMapper.update(rule);
        // All old links are removed before the new ones are written; inside the transaction, a
        // failure restores them.
        ruleMapper.deleteExternalIntegrationLinks(rule.getId());
        linkExternalIntegrations(rule, externalIntegrationIds, organizationId);
    }

    @Transactional
    public void deleteByIds(List<String> ruleIds, String organizationId) {
        // One missing id throws, and within the transaction the earlier deletions roll back too.
        for (String ruleId : ruleIds) {
            deleteById(ruleId, organizationId);
        }
    }

    @Transactional
    public void deleteById(String ruleId, String organizationId) {
        Rule rule = ruleMapper.getByIdAndOrganizationId(ruleId, organizationId);
        if (rule == null) {
            throw new ApplicationException(String.format("Cannot find rule by id %s", ruleId));
        }
        // The links are removed before the rule row they point to.
        ruleMapper.deleteExternalIntegrationLinks(ruleId);
        ruleMapper.deleteById(ruleId);
    }

    /**
     * Sets the rule's consumer, with its agent, from the rule's consumer id within the current
     * user's organization.
     */
    public void enrichRuleWithConsumer(Rule rule) {
        // The organization is taken from the current user rather than passed in.
        enrichRuleWithConsumer(rule, userService.retrieveOrganizationId());
    }

    public Rule getRuleById(String ruleId, String organizationId) {
        Rule rule = ruleMapper.getByIdAndOrganizationId(ruleId, organizationId);
        if (rule == null) {
            throw new ApplicationException(String.format("Cannot find rule by id %s", ruleId));
        }
        enrichRuleWithConsumer(rule, organizationId);
        enrichRuleWithExternalIntegrations(rule);
        return rule;
    }

    /**
     * The consumer's rules in ascending step number, each with its external integrations.
     */
    public List<Rule> getRulesByConsumerId(String consumerId, String organizationId) {
        List<Rule> rules = ruleMapper.getByConsumerIdAndOrganizationId(consumerId, organizationId);
        for (Rule rule : rules) {
            // One integration query per rule.
            enrichRuleWithExternalIntegrations(rule);
        }
        return rules;
    }

    /**
     * Sample alert XML of each kind of alert the platform's consumers receive, as rules see it.
     */
    public Map<Rule.TestXmlType, String> getTestXmlExamples(Platform platform) {
        // EnumMap iterates in enum declaration order. Types whose platform differs from the
        // argument are left out, so the map can be empty.
        Map<Rule.TestXmlType, String> examples = new EnumMap<>(Rule.TestXmlType.class);
        for (Rule.TestXmlType testXmlType : Rule.TestXmlType.values()) {
            if (ReceivedAlert.platformOf(testXmlType) == platform) {
                examples.put(testXmlType, ReceivedAlert.example(testXmlType).getXml());
            }
        }
        return examples;
    }

    private void enrichRuleWithConsumer(Rule rule, String organizationId) {
        Consumer consumer = consumerMapper.getByIdAndOrganizationId(rule.getConsumerId(), organizationId);
        if (consumer == null) {
            throw new ApplicationException(String.format("Cannot find consumer by id %s", rule.getConsumerId()));
        }
        // The agent is loaded separately by the consumer's agent id and set on the consumer.
        consumer.setAgent(agentMapper.getById(consumer.getAgentId()));
        rule.setConsumer(consumer);
    }

    private void enrichRuleWithExternalIntegrations(Rule rule) {
        List<String> externalIntegrationIds = ruleMapper.getExternalIntegrationIdsByRuleId(rule.getId());
        // Integrations are searched within the rule's own organization id.
        ExternalIntegrationSearchCriteria criteria = new ExternalIntegrationSearchCriteria(rule.getOrganizationId());
        criteria.setExternalIntegrationIds(externalIntegrationIds);
        rule.setExternalIntegrations(externalIntegrationService.searchByCriteria(criteria));
    }

    private void linkExternalIntegrations(Rule rule, List<String> externalIntegrationIds, String organizationId) {
        // Duplicate ids are dropped, so ["a","a","b"] creates only two link rows.
        List<String> distinctIds = new ArrayList<>(externalIntegrationIds.stream().distinct().toList());
        ExternalIntegrationSearchCriteria criteria = new ExternalIntegrationSearchCriteria(organizationId);
        criteria.setExternalIntegrationIds(distinctIds);
        externalIntegrationService.searchByCriteria(criteria, false, true);
        for (String externalIntegrationId : distinctIds) {
            ruleMapper.insertExternalIntegrationLink(rule.getId(), externalIntegrationId);
        }
    }

    /**
     * Rules a user creates come before the default rule; every rule needs an XPath of at most 1000
     * characters, a subject and a message.
     */
    private void validateRule(Rule rule, boolean defaultRule) {
        // A step of 0 or 1000 fails for non-default rules, while 999 passes.
        if (!defaultRule && (rule.getStepNum() < 1 || rule.getStepNum() >= MAX_STEP_NUM)) {
            throw new ApplicationException(String.format("Step number must be between 1 and %d", MAX_STEP_NUM - 1));
        }
        // Blank or longer than 1000 characters fails with this message; exactly 1000 characters
        // passes.
        if (StringUtils.isBlank(rule.getXpath()) || rule.getXpath().length() > 1000) {
            throw new ApplicationException("XPath expression should be less or equal to 1000 characters");
        }
        // Blank or whitespace-only text fails just like null.
        if (StringUtils.isBlank(rule.getSubject()) || StringUtils.isBlank(rule.getMessage())) {
            throw new ApplicationException("Rule subject and message must be defined");
        }
    }
}
