package com.garravan.irt.common.model.util;

import com.garravan.integration.directory.dto.AtomicCondition;
import com.garravan.integration.directory.dto.AtomicConditionBlock;
import com.garravan.integration.directory.dto.CommunicationPartnerExtractor;
import com.garravan.integration.directory.dto.Condition;
import com.garravan.integration.directory.dto.Extractor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Reads receivers and routing conditions of a PI integrated configuration (ICO) in the form the
 * Integration Directory shows them.
 */
public final class ProIcoParser {

    private static final Map<String, String> OPERATORS = Map.of(
        "EQ", "=",
        "NE", "≠",
        "CP", "≈",
        "NP", "≉",
        "EX", "EX"
    );

    private ProIcoParser() {
    }

    /**
     * "party|component", or just the component when there is no party.
     */
    public static String getComponentName(CommunicationPartnerExtractor receiver) {
        String party = receiver.getCommunicationParty() != null ? receiver.getCommunicationParty().getValue() : null;
        String component = receiver.getCommunicationComponent() != null ? receiver.getCommunicationComponent().getValue() : null;
        return StringUtils.isBlank(party) ? StringUtils.defaultString(component) : String.format("%s|%s", party, StringUtils.defaultString(component));
    }

    /**
     * Blocks are joined with OR and the conditions of a block with AND, e.g. "(a = 1 AND b ≈ x*) OR
     * (c EX)". A single block is not wrapped; a missing condition gives "".
     */
    public static String parseCondition(Condition condition) {
        if (condition == null || condition.getAtomicConditionBlock() == null) {
            return "";
        }
        List<String> blocks = new ArrayList<>();
        for (AtomicConditionBlock block : condition.getAtomicConditionBlock()) {
            List<String> atomicConditions = new ArrayList<>();
            for (AtomicCondition atomicCondition : block.getAtomicCondition()) {
                atomicConditions.add(toString(atomicCondition));
            }
            if (!atomicConditions.isEmpty()) {
                blocks.add(String.join(" AND ", atomicConditions));
            }
        }
        if (blocks.size() == 1) {
            return blocks.get(0);
        }
        return blocks.stream().map(block -> "(" + block + ")").reduce((a, b) -> a + " OR " + b).orElse("");
    }

    private static String toString(AtomicCondition atomicCondition) {
        String operator = OPERATORS.getOrDefault(atomicCondition.getOperator(), atomicCondition.getOperator());
        String right = extractorToString(atomicCondition.getRightExtractor());
        String left = extractorToString(atomicCondition.getLeftExtractor());
        return StringUtils.isEmpty(right) ? String.format("%s %s", left, operator) : String.format("%s %s %s", left, operator, right);
    }

    // A context object is shown by name, anything else (XPath, constant) by its value.
    private static String extractorToString(Extractor extractor) {
        if (extractor == null) {
            return "";
        }
        return StringUtils.isNotBlank(extractor.getContextObjectName()) ? extractor.getContextObjectName() : StringUtils.defaultString(extractor.getValue());
    }
}
