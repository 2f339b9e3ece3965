/*
 * Parses one option of an ignore condition and tests it on a pair of values. Parsing checks the
 * argument and prepares the regex or tolerance once, so matches only does the per-pair test;
 * except for REGEX, a value without a counterpart never matches.
 */
package com.garravan.diff.core.ignore.option;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * A condition on an ignore expression, written "xpath{{OPTION,OPTION=argument}}": the selected
 * element is ignored only if one of its options matches its value and its counterpart's value.
 * <ul>
 * <li>IGNORE_CASE: both values are equal ignoring case.</li>
 * <li>IGNORE_WHITESPACES: both values are equal once all whitespace is removed.</li>
 * <li>REGEX=pattern: the element's value, and its counterpart's if there is one, match the
 * pattern.</li>
 * <li>NUMERIC_TOLERANCE=delta: both values are numbers at most delta apart.</li>
 * </ul>
 */
public class ElementRuleOption implements Serializable {

    public enum Type {
        IGNORE_CASE,
        IGNORE_WHITESPACES,
        REGEX,
        NUMERIC_TOLERANCE
    }

    private final Type type;
    private final String argument;
    private final Pattern pattern;
    private final BigDecimal tolerance;

    private ElementRuleOption(Type type, String argument) {
        this.type = type;
        this.argument = argument;
        // A bad pattern or a non-numeric tolerance fails here, at parse time, with an
        // IllegalArgumentException subtype; the tolerance is kept as its absolute value, so "-0.5"
        // acts as 0.5.
        this.pattern = type == Type.REGEX ? Pattern.compile(argument) : null;
        this.tolerance = type == Type.NUMERIC_TOLERANCE ? new BigDecimal(argument.trim()).abs() : null;
    }

    /**
     * Parses "NAME" or "NAME=argument", the name in any case. Throws IllegalArgumentException for
     * an unknown name or a missing or invalid argument.
     */
    public static ElementRuleOption createFromString(String option) {
        String name = StringUtils.substringBefore(option, "=").trim().toUpperCase();
        // Only the first "=" splits, so "REGEX=a=b" keeps "a=b" as the pattern; unlike the name,
        // the argument is not trimmed.
        String argument = option.contains("=") ? StringUtils.substringAfter(option, "=") : null;
        // valueOf throws IllegalArgumentException for an unknown name.
        Type type = Type.valueOf(name);
        boolean needsArgument = type == Type.REGEX || type == Type.NUMERIC_TOLERANCE;
        // One test catches both faults: an argument-taking type with an empty argument, or a plain
        // type given one. "IGNORE_CASE=" has an empty argument and is accepted.
        if (needsArgument == StringUtils.isEmpty(argument)) {
            throw new IllegalArgumentException(needsArgument ? "Option " + type + " needs an argument" : "Option " + type + " takes no argument");
        }
        return new ElementRuleOption(type, argument);
    }

    /**
     * @param value       the element's value
     * @param targetValue the counterpart's value, null when the element exists on one side only
     */
    public boolean matches(String value, String targetValue) {
        switch (type) {
            case IGNORE_CASE:
                return targetValue != null && StringUtils.equalsIgnoreCase(value, targetValue);
            case IGNORE_WHITESPACES:
                return targetValue != null && StringUtils.deleteWhitespace(value).equals(StringUtils.deleteWhitespace(targetValue));
            case REGEX:
                // The whole value must match, not a substring; with no counterpart only the
                // element's own value is tested.
                return pattern.matcher(value).matches() && (targetValue == null || pattern.matcher(targetValue).matches());
            case NUMERIC_TOLERANCE:
                try {
                    // BigDecimal ignores scale here: with tolerance 0.05, "1.00" and "1.04" are
                    // 0.04 apart and match, while "1.00" and "1.06" do not.
                    return targetValue != null && new BigDecimal(value.trim()).subtract(new BigDecimal(targetValue.trim())).abs().compareTo(tolerance) <= 0;
                } catch (NumberFormatException ex) {
                    // Non-numeric text on either side counts as no match rather than an error.
                    return false;
                }
            default:
                throw new IllegalStateException("Unexpected option type: " + type);
        }
    }

}
