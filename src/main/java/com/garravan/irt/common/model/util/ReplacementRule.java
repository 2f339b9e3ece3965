/*
 * Holds a string-to-string parameter map plus a match type, with hand-written equality and hashing
 * over both fields, so two rules with the same type and the same map entries compare and hash
 * alike.
 */
package com.garravan.irt.common.model.util;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class ReplacementRule implements Serializable {

    /**
     * The no-argument constructor starts a rule with an empty parameter map and SUBSTRING
     * matching.
     */
    private Map<String, String> parameters = new HashMap<>();
    private ReplacementRuleType ruleType = ReplacementRuleType.SUBSTRING;

    public enum ReplacementRuleType implements Serializable {
        EXACT_MATCH, SUBSTRING
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Because instanceof is used, a subclass instance can compare equal, and null is rejected
        // here.
        if (!(o instanceof ReplacementRule)) return false;
        ReplacementRule that = (ReplacementRule) o;
        return ruleType == that.ruleType && Objects.equals(parameters, that.parameters);
    }

    @Override
    public int hashCode() {
        return Objects.hash(ruleType, parameters);
    }

    @Override
    public String toString() {
        return "ReplacementRule{" + "ruleType=" + ruleType +
                ", parameters=" + parameters +
                '}';
    }
}
