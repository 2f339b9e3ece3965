/*
 * Holds a titled comparison configuration of an organization for one platform, with its settings
 * kept as a JSON string and parsed on demand into AdditionalData. The parsed object is cached, so
 * callers read it through getDeserializedAdditionalData, change it in place, then call the
 * no-argument serializeAdditionalData to write it back into the string before the entity is
 * stored. Replacing the string through setAdditionalData drops the cache, so the next read parses
 * the new text. AdditionalData also merges ignore expressions into its ";"-separated lists without
 * creating duplicates.
 */
package com.garravan.irt.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.diff.core.dto.CollectionItemIdentificationRule;
import com.garravan.irt.common.model.enumeration.CompareType;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.RunStepsSelectionStrategy;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

/**
 * A shared comparison configuration: the comparison settings (kept as JSON additionalData) that
 * override the test configuration of the matching test runs (see ComparisonSettings).
 */
@Getter
@Setter
@ToString(callSuper = true, exclude = "deserializedAdditionalData")
public class ComparisonSettingsData extends AbstractEntity {

    private String title;
    private Platform platform;

    /**
     * Left out of JSON, so a client neither sees nor sets the owning organization through this
     * object.
     */
    @JsonIgnore
    private String organizationId;

    private String additionalData;

    @JsonIgnore
    private AdditionalData deserializedAdditionalData;

    /**
     * The static pair converts between AdditionalData and its JSON text; the instance methods
     * below build the cache and the write-back on them.
     */
    public static String serializeAdditionalData(AdditionalData additionalData) {
        return writeJson(additionalData, "ComparisonSettingsData");
    }

    /**
     * A null string gives an empty AdditionalData.
     */
    public static AdditionalData deserializeAdditionalData(String serializedAdditionalData) {
        return readJson(serializedAdditionalData, AdditionalData.class, AdditionalData::new, "ComparisonSettingsData");
    }

    /**
     * Parsed once and cached; changes to the returned object are stored by serializeAdditionalData.
     */
    public AdditionalData getDeserializedAdditionalData() {
        // Parses only when no cached object exists, so repeated calls return the same instance and
        // edits made through it accumulate.
        if (deserializedAdditionalData == null) {
            deserializedAdditionalData = deserializeAdditionalData(additionalData);
        }
        return deserializedAdditionalData;
    }

    public void setAdditionalData(String additionalData) {
        // Lombok generates no setter here because this one exists, so every string assignment
        // through a setter clears the cache; without that a later read would return data parsed
        // from the old string.
        this.deserializedAdditionalData = null;
        this.additionalData = additionalData;
    }

    public void serializeAdditionalData() {
        // Goes through the getter, so when nothing was cached yet the current string is parsed and
        // written again unchanged.
        this.additionalData = serializeAdditionalData(getDeserializedAdditionalData());
    }

    @Override
    public String getEntityTitle() {
        return title;
    }

    /**
     * The comparison settings. Ignore and order expressions are ";"-separated lists.
     */
    @Getter
    @Setter
    @ToString
    @NoArgsConstructor
    public static class AdditionalData implements Serializable {

        private CompareType comparisonStrategyType;
        private String ediFunctionalGroupCorrelationKey;
        private String ediMessageCorrelationKey;
        private String itemIgnoreExpressions;
        private String messagePropertiesIgnoreExpressions;
        private String orderExpressions;
        private List<CollectionItemIdentificationRule> collectionItemIdentificationRules;
        private boolean useExpectedMessageEncodingDuringComparison;
        private boolean useAlphaNumericOrderNumber;
        private boolean dontCalculateOrderNumberForSingleEntry;
        private boolean ignoreXmlAttributes;
        private boolean compareXmlAttributes;
        private boolean trimWhitespacesInXmlBeforeComparison;
        private boolean testWithMockData;
        private List<DynamicProperty> additionalMessagePropertiesToSendWithTestMessage;
        private boolean dontSkipAdapterSpecificPropertiesByDefaultDuringMessageSending;
        private boolean validateReceiverIntegration;
        private boolean defineHeadersFromInboundMessageToSendForcibly;
        private List<String> headersToSendForcibly;
        private RunStepsSelectionStrategy runStepsSelectionStrategy;
        private Set<String> runStepsFilter;
        private boolean useOnlyFinishingRunSteps;

        /**
         * Never null: a missing filter is created empty (and kept), so steps can be added to it.
         */
        public Set<String> getRunStepsFilter() {
            // Lombok generates no getter for this field because this one exists; Jackson
            // serialization therefore writes an empty array instead of null when no filter was
            // set.
            if (runStepsFilter == null) {
                runStepsFilter = new LinkedHashSet<>();
            }
            return runStepsFilter;
        }

        /**
         * Appends the given expressions to the ";"-separated ignore lists. Blank and already
         * listed expressions are skipped, the order of the lists is kept; a null list adds
         * nothing.
         */
        public void addToIgnoreList(List<String> itemExpressionsToIgnore, List<String> messagePropertyExpressionsToIgnore) {
            itemIgnoreExpressions = appendExpressions(itemIgnoreExpressions, itemExpressionsToIgnore);
            messagePropertiesIgnoreExpressions = appendExpressions(messagePropertiesIgnoreExpressions, messagePropertyExpressionsToIgnore);
        }

        private static String appendExpressions(String expressions, List<String> expressionsToAdd) {
            // Returns the stored text untouched, without trimming or de-duplicating it, when the
            // list to add is null.
            if (expressionsToAdd == null) {
                return expressions;
            }
            // A LinkedHashSet drops duplicates while keeping first-seen order, so existing
            // expressions stay ahead of the added ones.
            Set<String> result = new LinkedHashSet<>();
            List<String> allExpressions = new ArrayList<>();
            if (expressions != null) {
                // The stored text is split first so its entries are cleaned and de-duplicated the
                // same way as the new ones.
                allExpressions.addAll(Arrays.asList(expressions.split(";")));
            }
            allExpressions.addAll(expressionsToAdd);
            // Trimming happens before the set insert, so " b" and "b" count as one expression.
            for (String expression : allExpressions) {
                if (StringUtils.isNotBlank(expression)) {
                    result.add(expression.trim());
                }
            }
            // Example: stored "a; b;;c" plus [b, " d ", ""] splits to [a, " b", "", c], appends
            // the additions, skips the blanks, trims and de-duplicates to a, b, c, d, and joins to
            // "a;b;c;d".
            return StringUtils.join(result, ";");
        }
    }
}
