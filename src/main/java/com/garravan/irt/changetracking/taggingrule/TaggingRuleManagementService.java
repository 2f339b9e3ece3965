/*
 * Creates, edits and deletes tagging rules and their agent links through four DAOs. Create and
 * edit share fillTaggingRule, which validates the request, finds or creates the tag by name and
 * copies the fields. serializeAdditionalData then runs before the insert or update, and agent
 * links are written only after the rule row exists. Every read goes through the organization's
 * full rule list, so a rule id of another organization is reported as not found. The mutating
 * methods are @Transactional, and ApplicationException is unchecked, so a throw midway makes
 * Spring roll back by default.
 */
package com.garravan.irt.changetracking.taggingrule;

import com.garravan.irt.changetracking.taggingrule.dto.TaggingRuleRequest;
import com.garravan.irt.common.dto.criteria.TagSearchCriteria;
import com.garravan.irt.common.dto.criteria.TaggingRuleSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.Tag;
import com.garravan.irt.common.model.ctt.taggingrule.TaggingRule;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.TagDao;
import com.garravan.irt.dao.daowrapper.TaggingRuleDao;
import com.garravan.irt.dao.daowrapper.TaggingRuleToAgentLinkDao;

import java.util.Date;
import java.util.List;
import java.util.Objects;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Keeps the tagging rules of an organization: each attaches one tag (created with the rule when
 * no tag of that name exists) to the objects of its agents whose payload meets its condition.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TaggingRuleManagementService {

    private final TaggingRuleDao taggingRuleDao;
    private final TaggingRuleToAgentLinkDao taggingRuleToAgentLinkDao;
    private final TagDao tagDao;
    private final AgentDao agentDao;

    public List<TaggingRule> getAllTaggingRulesWithInitializedAgents(String organizationId, boolean batchMode) {
        TaggingRuleSearchCriteria criteria = new TaggingRuleSearchCriteria(organizationId);
        // Asks the search to load each rule's agents as well. The criteria have no id filter, so
        // every rule of the organization is returned.
        criteria.setInitAgents(true);
        return taggingRuleDao.searchByCriteria(criteria, batchMode);
    }

    public TaggingRule getTaggingRule(String taggingRuleId, String organizationId, boolean batchMode) {
        // Looks the id up in memory over all of the organization's rules, so the cost grows with
        // the number of rules.
        return getAllTaggingRulesWithInitializedAgents(organizationId, batchMode).stream()
            .filter(taggingRule -> taggingRule.getId().equals(taggingRuleId))
            .findFirst()
            .orElseThrow(() -> new ApplicationException(String.format("Tagging rule with id %s was not found", taggingRuleId)));
    }

    @Transactional
    public TaggingRule createTaggingRule(TaggingRuleRequest taggingRuleRequest, String currentUserTechnicalId, String organizationId, boolean batchMode) {
        TaggingRule taggingRule = new TaggingRule();
        taggingRule.setOrganizationId(organizationId);
        taggingRule.setCreationDate(new Date());
        // createdBy must be set before fillTaggingRule, because a missing tag is created with the
        // rule's createdBy.
        taggingRule.setCreatedBy(currentUserTechnicalId);
        fillTaggingRule(taggingRule, taggingRuleRequest, organizationId, batchMode);
        // Runs after every field is filled and before the DAO write; edit keeps the same order.
        taggingRule.serializeAdditionalData();
        taggingRuleDao.insert(taggingRule, batchMode);
        // The links need the rule id, which is read only after the insert.
        linkAgents(taggingRule.getId(), taggingRuleRequest.getAgentIds(), organizationId, batchMode);
        // Re-reads the rule so the returned object has the agents from the links just written.
        return getTaggingRule(taggingRule.getId(), organizationId, batchMode);
    }

    @Transactional
    public TaggingRule editTaggingRule(TaggingRuleRequest taggingRuleRequest, String currentUserTechnicalId, String organizationId, boolean batchMode) {
        // Loading first makes an unknown or foreign id throw before anything changes. It also
        // gives fillTaggingRule the stored condition and type to compare.
        TaggingRule taggingRule = getTaggingRule(taggingRuleRequest.getId(), organizationId, batchMode);
        log.debug("Tagging rule {} is edited by {}", taggingRule.getId(), currentUserTechnicalId);
        fillTaggingRule(taggingRule, taggingRuleRequest, organizationId, batchMode);
        taggingRule.serializeAdditionalData();
        taggingRuleDao.update(taggingRule, batchMode);
        // All existing links are deleted and the request's list is written anew, so an empty
        // agentIds list leaves the rule with no agents.
        taggingRuleToAgentLinkDao.deleteByTaggingRuleId(taggingRule.getId(), batchMode);
        linkAgents(taggingRule.getId(), taggingRuleRequest.getAgentIds(), organizationId, batchMode);
        return getTaggingRule(taggingRule.getId(), organizationId, batchMode);
    }

    /**
     * The rule goes; its tag stays with the objects it was attached to.
     */
    @Transactional
    public void deleteTaggingRule(String taggingRuleId, String organizationId, boolean batchMode) {
        TaggingRule taggingRule = getTaggingRule(taggingRuleId, organizationId, batchMode);
        // Loaded only to prove the rule exists in this organization. The links are removed before
        // the rule row.
        taggingRuleToAgentLinkDao.deleteByTaggingRuleId(taggingRule.getId(), batchMode);
        taggingRuleDao.deleteById(taggingRule.getId(), organizationId, batchMode);
    }

    private void fillTaggingRule(TaggingRule taggingRule, TaggingRuleRequest request, String organizationId, boolean batchMode) {
        // Both checks run before any tag is created or any field changes.
        if (StringUtils.isBlank(request.getTagName())) {
            throw new ApplicationException("The tag name of a tagging rule must not be empty");
        }
        if (request.getObjectType() == null) {
            throw new ApplicationException("The object type of a tagging rule must be set");
        }
        // a condition that is not a valid expression is refused before the rule is stored
        TaggingService.checkCondition(request.getCondition(), "<empty/>".getBytes());
        // Compared before the setters below overwrite the old values. On create the old values are
        // null and the type check above guarantees a non-null request type, so a new rule always
        // gets a lastCriteriaChangeDate.
        boolean criteriaChanged = !Objects.equals(taggingRule.getCondition(), request.getCondition())
            || taggingRule.getObjectType() != request.getObjectType();
        // The tag is matched by exact name. When none matches, it is created with the rule's
        // original creator, on edit as well as on create.
        taggingRule.setTagId(findOrCreateTag(request.getTagName(), taggingRule.getCreatedBy(), organizationId, batchMode).getId());
        taggingRule.setTagName(request.getTagName());
        // A blank displayed name falls back to the tag name; for example, tag "PII" with displayed
        // name " " is shown as "PII".
        taggingRule.setDisplayedName(StringUtils.defaultIfBlank(request.getDisplayedName(), request.getTagName()));
        taggingRule.setComplexityRate(request.getComplexityRate());
        taggingRule.setDescription(request.getDescription());
        taggingRule.setObjectType(request.getObjectType());
        // An explicit platform wins; otherwise the platform is derived from the object type's
        // registry type.
        taggingRule.setPlatform(request.getPlatform() != null ? request.getPlatform() : platformOf(request.getObjectType()));
        taggingRule.setEvaluatorType(request.getEvaluatorType());
        taggingRule.setCondition(request.getCondition());
        taggingRule.setApplyConditionToInternalPayload(request.isApplyConditionToInternalPayload());
        taggingRule.setApplyOnSynchronization(request.isApplyOnSynchronization());
        if (criteriaChanged) {
            taggingRule.setLastCriteriaChangeDate(new Date());
        }
    }

    /**
     * Objects of the Repository, the Integration Directory and PI TPM are PI's, API Management's
     * its own, all others Cloud Integration's.
     */
    private static Platform platformOf(TrackedObjectType objectType) {
        // The default branch also covers any registry type not listed, which then maps to CPI
        // without a compile error.
        return switch (objectType.registryType()) {
            case REPOSITORY, INTEGRATION_DIRECTORY, PI_TPM -> Platform.PRO;
            case API_MANAGEMENT -> Platform.API_MANAGEMENT;
            default -> Platform.CPI;
        };
    }

    private Tag findOrCreateTag(String tagName, String createdBy, String organizationId, boolean batchMode) {
        // Loads all of the organization's tags and matches names case-sensitively; if several tags
        // share a name, findFirst takes the first one returned.
        return tagDao.searchByCriteria(new TagSearchCriteria(organizationId), batchMode).stream()
            .filter(tag -> tag.getName().equals(tagName))
            .findFirst()
            .orElseGet(() -> {
                Tag tag = new Tag(tagName);
                tag.setOrganizationId(organizationId);
                tag.setDescription("Tag of a tagging rule");
                tag.setCreationDate(new Date());
                tag.setCreatedBy(createdBy);
                tagDao.insert(tag, batchMode);
                return tag;
            });
    }

    private void linkAgents(String taggingRuleId, List<String> agentIds, String organizationId, boolean batchMode) {
        // Each agent must belong to the organization before it is linked. An unknown id throws
        // midway, leaving only the transaction to undo earlier links, and an id listed twice is
        // linked twice.
        for (String agentId : agentIds) {
            Agent agent = agentDao.getByIdAndOrganizationId(agentId, organizationId, batchMode);
            if (agent == null) {
                throw new ApplicationException(String.format("Agent with id %s was not found", agentId));
            }
            taggingRuleToAgentLinkDao.insert(taggingRuleId, agentId, batchMode);
        }
    }
}
