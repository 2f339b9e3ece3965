/*
 * Implements both mappings by hand. Each mapping builds a new Rule; the update variant first sets
 * the id. Both then share copyRuleFields for the seven common fields. A null request returns null
 * before any Rule is created.
 */
package com.garravan.irt.common.dto.structmapper;

import com.garravan.irt.common.dto.request.CreateRuleRequest;
import com.garravan.irt.common.dto.request.UpdateRuleRequest;
import com.garravan.irt.common.model.supporttool.Rule;

/**
 * Written-out implementation of RuleStructMapper (no MapStruct processor runs).
 */
public class RuleStructMapperImpl implements RuleStructMapper {

    @Override
    public Rule transformCreateRuleRequestToRule(CreateRuleRequest createRuleRequest) {
        if (createRuleRequest == null) {
            return null;
        }
        Rule rule = new Rule();
        copyRuleFields(createRuleRequest, rule);
        return rule;
    }

    @Override
    public Rule transformUpdateRuleRequestToRule(UpdateRuleRequest updateRuleRequest) {
        if (updateRuleRequest == null) {
            return null;
        }
        Rule rule = new Rule();
        // The id is the only field the update mapping sets beyond those of the create mapping.
        rule.setId(updateRuleRequest.getId());
        copyRuleFields(updateRuleRequest, rule);
        return rule;
    }

    /**
     * Takes CreateRuleRequest, so it also accepts its subclass UpdateRuleRequest. A field added to
     * the requests but not copied here is dropped by both mappings.
     */
    private void copyRuleFields(CreateRuleRequest request, Rule rule) {
        rule.setConsumerId(request.getConsumerId());
        rule.setStepNum(request.getStepNum());
        rule.setXpath(request.getXpath());
        rule.setSubject(request.getSubject());
        rule.setMessage(request.getMessage());
        rule.setTestXml(request.getTestXml());
        rule.setMuteSimilarNotificationsPeriod(request.getMuteSimilarNotificationsPeriod());
    }
}
