/*
 * Holds an ordered list of name mapping rules, validates them and applies them.
 * validateMappingRules gathers one message per broken rule, so all problems can be reported
 * together. getTargetTechnicalName walks the rules in order and rewrites the name with the first
 * rule whose pattern matches the whole name. It doesn't validate the rules itself.
 */
package com.garravan.irt.common.model.devops.parametermappingrules;

import com.garravan.irt.common.model.TrackedObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

/**
 * Rules that give the name an object gets on the target system. Each rule is a regular expression
 * on the whole source name and a replacement that may use its groups ($1, $2, ...); the first
 * matching rule wins and a name no rule matches stays as it is.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class ParameterMappingRules implements Serializable {

    /**
     * Order matters: an earlier rule shadows any later rule that matches the same name.
     */
    private List<Rule> rules = new ArrayList<>();

    /**
     * One line per invalid rule; an empty string when all rules are valid.
     */
    public String validateMappingRules() {
        StringBuilder validationErrors = new StringBuilder();
        for (Rule rule : rules) {
            // Reports an empty pattern or a null replacement and skips the rule. An empty
            // replacement is allowed and maps a matching name to "".
            if (StringUtils.isEmpty(rule.getSourcePattern()) || rule.getTargetReplacement() == null) {
                validationErrors.append(String.format("Rule '%s' -> '%s' must have a source pattern and a target replacement%n", rule.getSourcePattern(), rule.getTargetReplacement()));
                continue;
            }
            Pattern pattern;
            try {
                pattern = Pattern.compile(rule.getSourcePattern());
            } catch (PatternSyntaxException ex) {
                validationErrors.append(String.format("Source pattern '%s' is not valid: %s%n", rule.getSourcePattern(), ex.getDescription()));
                continue;
            }
            // The group count comes from the compiled pattern; "(\w+)-(\d+)" has 2.
            int groupCount = pattern.matcher("").groupCount();
            // Only single-digit references are found, so "$12" is checked as group 1.
            Matcher groupReference = Pattern.compile("\\$(\\d)").matcher(rule.getTargetReplacement());
            while (groupReference.find()) {
                if (Integer.parseInt(groupReference.group(1)) > groupCount) {
                    validationErrors.append(String.format("Target replacement '%s' refers to group %s, but source pattern '%s' has only %d groups%n",
                        rule.getTargetReplacement(), groupReference.group(1), rule.getSourcePattern(), groupCount));
                    break;
                }
            }
        }
        return validationErrors.toString();
    }

    /**
     * The name the object gets on the target system.
     */
    public String getTargetTechnicalName(TrackedObject trackedObject) {
        String sourceName = trackedObject.getName();
        for (Rule rule : rules) {
            // Compiles the pattern on every call. An invalid or null pattern throws here, so the
            // rules must pass validation first.
            Matcher matcher = Pattern.compile(rule.getSourcePattern()).matcher(sourceName);
            if (matcher.matches()) {
                // replaces the whole-name match found above, not a later find()
                StringBuilder targetName = new StringBuilder();
                // Appends the text before the match, which is empty here, then the replacement
                // with its groups filled in. The pattern "DEV_(.*)" with the replacement "PRD_$1"
                // turns "DEV_Order" into "PRD_Order".
                matcher.appendReplacement(targetName, rule.getTargetReplacement());
                return targetName.toString();
            }
        }
        // When there are no rules, or none matches, the source name is kept.
        return sourceName;
    }

    @Getter
    @Setter
    @NoArgsConstructor
    @AllArgsConstructor
    @ToString
    public static class Rule implements Serializable {

        private String sourcePattern;
        private String targetReplacement;
    }
}
