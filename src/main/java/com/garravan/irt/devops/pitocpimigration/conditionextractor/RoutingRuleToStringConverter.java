/*
 * Turns one PI atomic condition into a router condition string. convert resolves both operands
 * through operand, lets the left operand decide between Camel simple and XPath syntax, and then
 * maps the operator; pattern operators go to convertPattern. The router name and log data set by
 * the with-methods are read only when an operator is unsupported, to file a manual-action log
 * entry.
 */
package com.garravan.irt.devops.pitocpimigration.conditionextractor;

import com.garravan.integration.directory.dto.AtomicCondition;
import com.garravan.integration.directory.dto.Extractor;
import com.garravan.integration.directory.dto.ExtractorTypeCode;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogData;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogStage;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogType;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogger;

import java.util.Locale;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Writes one PI atomic condition in the form a CPI router takes. A condition on the payload
 * becomes an XPath condition ({@code /ns0:Order/Country = 'DE'}); a condition on a header or
 * property expression becomes a Camel simple condition ({@code ${property.ReceiversList} contains
 * 'Party=,Service=BS1;'}). PI's CP operator (pattern with *) becomes contains, starts-with or
 * ends-with, and EX (exists) the bare XPath.
 */
public class RoutingRuleToStringConverter {

    private String routerName;

    private MigrationLogData migrationLogData;

    /**
     * Returns this, so both setters can be chained before convert.
     */
    public RoutingRuleToStringConverter withRouterName(String routerName) {
        this.routerName = routerName;
        return this;
    }

    public RoutingRuleToStringConverter withMigrationLogData(MigrationLogData migrationLogData) {
        this.migrationLogData = migrationLogData;
        return this;
    }

    public String convert(AtomicCondition atomicCondition) {
        String left = operand(atomicCondition.getLeftExtractor());
        String right = operand(atomicCondition.getRightExtractor());
        // A null operator becomes empty and falls to the default case. Upper-casing with the root
        // locale lets "eq" match "EQ".
        String operator = StringUtils.defaultString(atomicCondition.getOperator()).toUpperCase(Locale.ROOT);
        // Only the left operand decides the syntax. An XPath such as /ns0:Order/Country gives
        // false and XPath functions, while a ${property.X} operand gives true and Camel simple
        // operators.
        boolean simpleExpression = left.startsWith("${");
        switch (operator) {
            case "EQ":
            case "=":
                return String.format("%s = %s", left, right);
            case "NE":
            case "!=":
                return String.format("%s != %s", left, right);
            case "LT":
                return String.format("%s < %s", left, right);
            case "LE":
                return String.format("%s <= %s", left, right);
            case "GT":
                return String.format("%s > %s", left, right);
            case "GE":
                return String.format("%s >= %s", left, right);
            case "EX":
                // In XPath a bare path is true when the node exists; a simple expression needs an
                // explicit null test.
                return simpleExpression ? String.format("%s != null", left) : left;
            case "CONTAINS":
                return simpleExpression ? String.format("%s contains %s", left, right) : String.format("contains(%s, %s)", left, right);
            case "CP":
                return convertPattern(left, atomicCondition.getRightExtractor(), simpleExpression, false);
            case "NP":
            case "NCP":
                return convertPattern(left, atomicCondition.getRightExtractor(), simpleExpression, true);
            default:
                // After logging, the condition is still written as an equality, so the router
                // keeps a route that can be checked by hand.
                MigrationLogger.addMessage(migrationLogData, MigrationLogType.MANUAL_ACTION_REQUIRED, MigrationLogStage.RECEIVER_ROUTING_HANDLING,
                    String.format("Operator '%s' is not supported, the condition is written as an equality and must be checked", atomicCondition.getOperator()),
                    routerName);
                return String.format("%s = %s", left, right);
        }
    }

    /**
     * "*abc*" gives contains, "abc*" starts-with, "*abc" ends-with (as a regex in a simple
     * expression); a pattern without * is an equality.
     */
    private String convertPattern(String left, Extractor patternExtractor, boolean simpleExpression, boolean negated) {
        // A missing right extractor or value has no stars, so it ends in the equality branch.
        String pattern = patternExtractor == null ? "" : StringUtils.defaultString(patternExtractor.getValue());
        // Stars are stripped from both ends only, and a star in the middle stays in the literal;
        // "*DE*" gives 'DE'.
        String text = quote(StringUtils.strip(pattern, "*"));
        // The length check keeps a lone "*" out of contains, so it takes the starts-with branch
        // instead.
        boolean bothEnds = pattern.startsWith("*") && pattern.endsWith("*") && pattern.length() > 1;
        String condition;
        if (bothEnds) {
            condition = simpleExpression ? String.format("%s contains %s", left, text) : String.format("contains(%s, %s)", left, text);
        } else if (pattern.endsWith("*")) {
            condition = simpleExpression ? String.format("%s starts with %s", left, text) : String.format("starts-with(%s, %s)", left, text);
        } else if (pattern.startsWith("*")) {
            // XPath 1.0 has no ends-with, so the tail of the value is compared instead. "*XYZ" on
            // /a/b compares substring(/a/b, string-length(/a/b) - string-length('XYZ') + 1) with
            // 'XYZ'.
            condition = simpleExpression ? String.format("%s ends with %s", left, text)
                : String.format("substring(%1$s, string-length(%1$s) - string-length(%2$s) + 1) = %2$s", left, text);
        } else {
            condition = String.format("%s = %s", left, text);
        }
        if (!negated) {
            return condition;
        }
        // A negated starts-with or ends-with in a simple expression becomes a regex on the quoted
        // literal. "abc*" on ${header.X} gives ${header.X} not regex '\Qabc\E.*', and
        // Pattern.quote keeps characters such as . from acting as wildcards.
        if (simpleExpression && !bothEnds && (pattern.startsWith("*") || pattern.endsWith("*"))) {
            String literal = Pattern.quote(StringUtils.strip(pattern, "*"));
            return String.format("%s not regex %s", left, quote(pattern.endsWith("*") ? literal + ".*" : ".*" + literal));
        }
        // In simple syntax the negation is done by text replacement: contains becomes not
        // contains, and = becomes !=. XPath instead wraps the whole condition, so "*DE*" negated
        // on /a gives not(contains(/a, 'DE')).
        return simpleExpression ? condition.replace(" contains ", " not contains ").replace(" = ", " != ") : String.format("not(%s)", condition);
    }

    /**
     * An XPath is written as it is, a constant in single quotes; a constant that is a simple
     * expression (${...}) stays unquoted.
     */
    private String operand(Extractor extractor) {
        // A missing extractor yields an empty quoted literal, so the format strings always get an
        // operand.
        if (extractor == null) {
            return "''";
        }
        String value = StringUtils.defaultString(extractor.getValue());
        // XPaths and ${...} constants pass unquoted, and the latter are what make the left side a
        // simple expression in convert.
        if (extractor.getTypeID() == ExtractorTypeCode.X_PATH || value.startsWith("${")) {
            return value;
        }
        return quote(value);
    }

    private static String quote(String value) {
        // A single quote inside becomes &apos; so it can't close the literal early; O'Neil gives
        // 'O&apos;Neil'.
        return "'" + value.replace("'", "&apos;") + "'";
    }
}
