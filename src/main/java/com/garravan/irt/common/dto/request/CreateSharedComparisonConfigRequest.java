/*
 * Holds the settings sent to create a shared comparison configuration: target platform, chosen
 * messages, partners, test cases and integration objects, comparison expressions and flags, and
 * run-step selection. Lombok generates the accessors and toString. The hand-written getters for
 * the five list fields swap a null field for an empty ArrayList, so callers of those getters never
 * get null.
 */
package com.garravan.irt.common.dto.request;

import com.garravan.irt.common.model.DynamicProperty;
import com.garravan.irt.common.model.enumeration.CompareType;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.RunStepsSelectionStrategy;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class CreateSharedComparisonConfigRequest {

    private Platform platform;

    private String title;

    private List<String> messages;

    private List<String> partners;

    private List<String> testCaseIds;

    private List<String> integrationObjectIds;

    private CompareType comparisonStrategyType;

    private String ediFunctionalGroupCorrelationKey;

    private String ediMessageCorrelationKey;

    private String itemIgnoreExpressions;

    private String messagePropertiesIgnoreExpressions;

    private String orderExpressions;

    private String collectionItemIdentificationExpressions;

    /**
     * Primitive boolean flags default to false when not set, and Lombok names their getters with
     * an is prefix, for example isTestWithMockData.
     */
    private boolean useExpectedMessageEncodingDuringComparison;

    private boolean useAlphaNumericOrderNumber;

    private boolean dontCalculateOrderNumberForSingleEntry;

    private boolean ignoreXmlAttributes;

    private boolean compareXmlAttributes;

    private boolean trimWhitespacesInXmlBeforeComparison;

    private boolean testWithMockData;

    private List<DynamicProperty> additionalMessagePropertiesToSendWithTestMessage;

    private RunStepsSelectionStrategy runStepsSelectionStrategy;

    /**
     * Unlike the list fields, this set has no lazy getter, so getRunStepsFilter returns null until
     * a value is set.
     */
    private Set<String> runStepsFilter;

    private boolean useOnlyFinishingRunSteps;

    private boolean dontSkipAdapterSpecificPropertiesByDefaultDuringMessageSending;

    private boolean validateReceiverIntegration;

    /**
     * Lombok skips its own getter when a method of the same name exists, so this one is used. A
     * null stored through setMessages becomes a new empty list on the next read. The stored list
     * itself is returned, so additions made through it change the request.
     */
    public List<String> getMessages() {
        if (this.messages == null) {
            this.messages = new ArrayList<>();
        }
        return messages;
    }

    public List<String> getPartners() {
        if (this.partners == null) {
            this.partners = new ArrayList<>();
        }
        return partners;
    }

    public List<String> getTestCaseIds() {
        if (this.testCaseIds == null) {
            this.testCaseIds = new ArrayList<>();
        }
        return testCaseIds;
    }

    public List<String> getIntegrationObjectIds() {
        if (this.integrationObjectIds == null) {
            this.integrationObjectIds = new ArrayList<>();
        }
        return integrationObjectIds;
    }

    public List<DynamicProperty> getAdditionalMessagePropertiesToSendWithTestMessage() {
        if (this.additionalMessagePropertiesToSendWithTestMessage == null) {
            this.additionalMessagePropertiesToSendWithTestMessage = new ArrayList<>();
        }
        return additionalMessagePropertiesToSendWithTestMessage;
    }
}
