/*
 * Holds a rule string with its type; the builder leaves unset fields null.
 */
package com.garravan.irt.devops.pitocpimigration.model.component;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

/**
 * The condition of a router branch: an XPath condition on the payload (XML) or a Camel simple
 * expression on headers and properties (NON_XML).
 */
@Getter
@Builder
@ToString
public class RoutingRule {

    private final String rule;

    private final PIRoutingRuleType type;

    /**
     * Tells which kind of condition the rule string holds.
     */
    public enum PIRoutingRuleType {
        XML,
        NON_XML
    }
}
