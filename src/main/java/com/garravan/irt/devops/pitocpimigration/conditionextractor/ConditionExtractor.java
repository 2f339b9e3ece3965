/*
 * Turns a routing condition into one boolean expression string. Its structure is a list of blocks
 * that are ORed together, each block being a list of atomic conditions that are ANDed together.
 * Each atomic condition is rendered by the injected RoutingRuleToStringConverter. A
 * namespace-prefix rewrite is then applied when the mappings declare the prefix "ns".
 */
package com.garravan.irt.devops.pitocpimigration.conditionextractor;

import com.garravan.integration.directory.dto.AtomicCondition;
import com.garravan.integration.directory.dto.AtomicConditionBlock;
import com.garravan.integration.directory.dto.Condition;
import com.garravan.integration.directory.dto.PrefixNamespaceMapping;

import java.util.List;
import java.util.Optional;

public class ConditionExtractor {

    private final RoutingRuleToStringConverter ruleConverter;

    public ConditionExtractor(RoutingRuleToStringConverter ruleConverter) {
        this.ruleConverter = ruleConverter;
    }

    /**
     * A null condition and a condition whose blocks produce nothing both come back as an empty
     * string instead of an Optional.
     */
    public String extractConditionOrGetEmptyString(Condition condition, List<PrefixNamespaceMapping> prefixNamespaceMappings) {
        if (condition == null) {
            return "";
        }
        return extractCondition(condition.getAtomicConditionBlock(), prefixNamespaceMappings).orElse("");
    }

    public Optional<String> extractCondition(List<AtomicConditionBlock> conditions, List<PrefixNamespaceMapping> prefixNamespaceMappings) {
        // An empty block list is the only case that yields Optional.empty; blocks that are all
        // empty still yield a present, empty string.
        if (conditions.isEmpty()) {
            return Optional.empty();
        }

        StringBuilder conditionBuilder = new StringBuilder();

        for (int i = 0; i < conditions.size() - 1; i++) {
            AtomicConditionBlock currentBlock = conditions.get(i);
            // Blocks before the last are each wrapped in parentheses and followed by " or ", and
            // empty blocks are skipped; for example, [[a, b], [c]] gives "(a and b) or (c)".
            handleAndBlocks(currentBlock.getAtomicCondition()).ifPresent(conditionAsString -> conditionBuilder.append("(").append(conditionAsString).append(") or "));
        }

        AtomicConditionBlock lastBlock = conditions.get(conditions.size() - 1);

        Optional<String> lastCondition = handleAndBlocks(lastBlock.getAtomicCondition());
        if (lastCondition.isPresent()) {
            // The last block is parenthesised only when there is more than one block, so a single
            // block [[a, b]] gives just "a and b".
            if (conditions.size() > 1) {
                conditionBuilder.append("(");
            }
            conditionBuilder.append(lastCondition.get());
            if (conditions.size() > 1) {
                conditionBuilder.append(")");
            }
        } else if (conditionBuilder.length() > 0) {
            // When the last block is empty, the dangling " or " left by the previous block is cut
            // off.
            conditionBuilder.setLength(conditionBuilder.length() - " or ".length());
        }

        String condition = conditionBuilder.toString();
        for (PrefixNamespaceMapping prefixNamespaceMapping : prefixNamespaceMappings) {
            // When any mapping uses the prefix "ns", every "ns:" substring in the expression
            // becomes "nsx:"; the loop stops at the first such mapping.
            if ("ns".equals(prefixNamespaceMapping.getPrefix())) {
                condition = condition.replace("ns:", "nsx:");
                break;
            }
        }

        return Optional.of(condition);
    }

    /**
     * Renders each atomic condition with ruleConverter and joins the results with " and "; an
     * empty list gives Optional.empty so that the caller can skip the block.
     */
    private Optional<String> handleAndBlocks(List<AtomicCondition> atomicConditions) {
        if (atomicConditions.isEmpty()) {
            return Optional.empty();
        }
        StringBuilder result = new StringBuilder();

        for (int i = 0; i < atomicConditions.size() - 1; i++) {
            AtomicCondition c = atomicConditions.get(i);
            result.append(ruleConverter.convert(c)).append(" and ");
        }
        AtomicCondition lastCondition = atomicConditions.get(atomicConditions.size() - 1);
        result.append(ruleConverter.convert(lastCondition));

        return Optional.of(result.toString());
    }
}
