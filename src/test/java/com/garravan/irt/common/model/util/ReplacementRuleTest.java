/*
 * Checks how a replacement rule, a rule type plus a parameter map, is created, compared and
 * printed, and that the two ways of creating it start from different values.
 */
package com.garravan.irt.common.model.util;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Map;

import org.junit.jupiter.api.Test;

class ReplacementRuleTest {

    @Test
    void defaultsApplyOnlyToTheNoArgsConstructor() {
        // The no-args constructor starts with SUBSTRING and an empty map, while an empty builder
        // leaves both null.
        ReplacementRule created = new ReplacementRule();
        ReplacementRule built = ReplacementRule.builder().build();

        assertThat(created.getRuleType()).isEqualTo(ReplacementRule.ReplacementRuleType.SUBSTRING);
        assertThat(created.getParameters()).isEmpty();
        assertThat(built.getRuleType()).isNull();
        assertThat(built.getParameters()).isNull();
    }

    @Test
    void equalityUsesRuleTypeAndParameters() {
        // Equal type and parameters give equal objects and hash codes, a change in either breaks
        // equality, and two built rules with null fields still compare equal.
        ReplacementRule rule = new ReplacementRule(Map.of("from", "a"), ReplacementRule.ReplacementRuleType.EXACT_MATCH);

        assertThat(rule).isEqualTo(new ReplacementRule(Map.of("from", "a"), ReplacementRule.ReplacementRuleType.EXACT_MATCH))
            .hasSameHashCodeAs(new ReplacementRule(Map.of("from", "a"), ReplacementRule.ReplacementRuleType.EXACT_MATCH))
            .isNotEqualTo(new ReplacementRule(Map.of("from", "a"), ReplacementRule.ReplacementRuleType.SUBSTRING))
            .isNotEqualTo(new ReplacementRule(Map.of("from", "b"), ReplacementRule.ReplacementRuleType.EXACT_MATCH));
        assertThat(ReplacementRule.builder().build()).isEqualTo(ReplacementRule.builder().build());
        assertThat(rule).hasToString("ReplacementRule{ruleType=EXACT_MATCH, parameters={from=a}}");
    }
}
