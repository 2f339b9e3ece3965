/*
 * Carries the settings for updating a test configuration: expressions for ignoring, ordering and
 * identifying message items, comparison and XML flags, sender-scenario and module options,
 * aggregation settings, extra properties and headers to send, and a run-step filter. Lombok
 * generates the getters, setters and toString. Fields with an initializer keep that value until a
 * setter replaces it. The others start at Java defaults: objects are null and booleans are false.
 */
package com.garravan.irt.common.dto.request;

import com.garravan.irt.common.model.DynamicProperty;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.enumeration.CompareType;
import com.garravan.irt.common.model.enumeration.RunStepsSelectionStrategy;

import java.util.List;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class UpdateTestConfigurationRequest {

    private String itemIgnoreExpressions;
    private String messagePropertiesIgnoreExpressions;
    private String orderExpressions;
    private String collectionItemIdentificationExpressions;
    private boolean useExpectedMessageEncodingDuringComparison = false;
    private boolean useAlphaNumericOrderNumber;
    private boolean dontCalculateOrderNumberForSingleEntry = false;
    /**
     * The comparison strategy starts at AUTO rather than null.
     */
    private CompareType comparisonStrategyType = CompareType.AUTO;
    private String ediFunctionalGroupCorrelationKey;
    private String ediMessageCorrelationKey;

    /**
     * Starts at zero when never set.
     */
    private int resultNotificationDelay;
    /**
     * Ignoring and comparing XML attributes are two separate flags with opposite defaults, false
     * and true, and nothing here keeps them consistent.
     */
    private boolean ignoreXmlAttributes = false;
    private boolean compareXmlAttributes = true;
    private boolean trimWhitespacesInXmlBeforeComparison = true;
    private boolean runOnSenderScenario = false;
    private String senderScenarioId;
    private String captionLabelOfMessageEntryToLookupTestIdentifiers;
    private boolean testWithMockData = false;
    /**
     * On by default, unlike the other module flags below it.
     */
    private boolean testWithOrWithoutModulesAutomatically = true;
    private boolean testWithAgentSenderModules = false;
    private boolean testWithTransmissionNumberModule = false;
    private boolean stopMessageWhenProcessingIsFinished = false;
    private boolean test3rdStageMessageInBaselineTestCases = false;
    private boolean dontSkipAdapterSpecificPropertiesByDefaultDuringMessageSending = false;
    private boolean validateReceiverIntegration = false;
    private IntegrationObject.TestConfiguration.AggregationSettings aggregationSettings;
    private List<DynamicProperty> additionalMessagePropertiesToSendWithTestMessage;
    private boolean defineHeadersFromInboundMessageToSendForcibly = false;
    private String headersToSendForciblyExpressions;
    /**
     * By default run steps are selected by exclusion, and runStepsFilter stays null until it is
     * set.
     */
    private RunStepsSelectionStrategy runStepsSelectionStrategy = RunStepsSelectionStrategy.EXCLUDE_RUN_STEPS;
    private Set<String> runStepsFilter;
    private boolean useOnlyFinishingRunSteps = false;

}
