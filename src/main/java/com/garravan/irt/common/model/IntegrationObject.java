/*
 * Ties a testable object to its organization, agent and platform data, and nests the two
 * JSON-stored configurations: TestConfiguration for comparing messages and RecordingConfiguration
 * for recording them. TestConfiguration copies its comparison fields to and from a shared
 * ComparisonSettingsData, which caches its parsed data, so a caller writing into shared settings
 * must serialize them afterwards. Expression strings are ";"-separated and parsed through
 * splitExpressions; recording expressions carry an optional direction prefix. Static helpers
 * convert configurations to and from JSON and attach loaded agents, while getObjectData,
 * getConcreteObjectData and getPlatform choose between the CPI and PRO data and fall back from the
 * agent's platform to the object's own fields.
 */
package com.garravan.irt.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.diff.core.dto.CollectionItemIdentificationRule;
import com.garravan.integration.directory.dto.CommunicationComponentID;
import com.garravan.integration.directory.dto.DesignObjectID;
import com.garravan.irt.common.model.enumeration.CompareType;
import com.garravan.irt.common.model.enumeration.Direction;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.RunStepsSelectionStrategy;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

/**
 * An object of an agent that can be recorded and tested (iFlow, ICO, API proxy...). Its platform
 * data sits in either cpiIntegrationObjectData (CPI, API Management) or proIntegrationObjectData
 * (PI/PO); the test and recording configurations are stored as JSON in the external configuration
 * store.
 */
@Getter
@Setter
@ToString(callSuper = true, onlyExplicitlyIncluded = true)
public class IntegrationObject extends AbstractEntity {

    /**
     * With onlyExplicitlyIncluded, toString prints the inherited part plus only the fields marked
     * like this one, so the platform data, the configurations and the agent stay out of logs.
     */
    @ToString.Include
    private String organizationId;
    @ToString.Include
    private String agentId;
    @ToString.Include
    private String agentSystemId;
    @ToString.Include
    private String title;
    @ToString.Include
    private IntegrationObjectType objectType;
    private boolean deleted;

    private String hcpObjectDataId;
    /**
     * getPlatform also checks this id, so an object whose PRO data is not loaded but whose id is
     * set still counts as PRO.
     */
    private String proObjectDataId;
    /**
     * When both data fields are set, getObjectData returns this one.
     */
    private CpiIntegrationObjectData cpiIntegrationObjectData;
    private ProIntegrationObjectData proIntegrationObjectData;

    private String testConfigurationId;
    private TestConfiguration testConfiguration;
    private String recordingConfigurationId;
    private RecordingConfiguration recordingConfiguration;

    private int agentTestCasesCount;

    /**
     * Set by fillAgent; when it carries a platform, getPlatform returns that platform before
     * looking at any other field.
     */
    private Agent agent;
    private IntegrationObject senderScenario;

    /**
     * How messages of the object are compared in test runs.
     */
    @Getter
    @Setter
    @ToString
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class TestConfiguration implements Serializable {
        private String itemIgnoreExpressions;
        private String messagePropertiesIgnoreExpressions;
        private String orderExpressions;
        private List<CollectionItemIdentificationRule> collectionItemIdentificationRules;
        private boolean useExpectedMessageEncodingDuringComparison;
        private boolean useAlphaNumericOrderNumber;
        private boolean dontCalculateOrderNumberForSingleEntry;
        /**
         * Builder.Default makes the Lombok builder start from AUTO; without it a built
         * configuration would get a null strategy.
         */
        @Builder.Default
        private CompareType comparisonStrategyType = CompareType.AUTO;
        private String ediFunctionalGroupCorrelationKey;
        private String ediMessageCorrelationKey;
        private int resultNotificationDelay;
        private boolean ignoreXmlAttributes;
        /**
         * The builder makes both flags true, so a built configuration compares XML attributes and
         * trims whitespace unless told otherwise.
         */
        @Builder.Default
        private boolean compareXmlAttributes = true;
        @Builder.Default
        private boolean trimWhitespacesInXmlBeforeComparison = true;
        private boolean runOnSenderScenario;
        private String senderScenarioId;
        private String captionLabelOfMessageEntryToLookupTestIdentifiers;
        private boolean testWithMockData;
        /**
         * Also true by default in the builder, unlike the other module flags.
         */
        @Builder.Default
        private boolean testWithOrWithoutModulesAutomatically = true;
        private boolean testWithAgentSenderModules;
        private boolean testWithTransmissionNumberModule;
        private boolean stopMessageWhenProcessingIsFinished;
        private boolean test3rdStageMessageInBaselineTestCases;
        private boolean dontSkipAdapterSpecificPropertiesByDefaultDuringMessageSending;
        private AggregationSettings aggregationSettings;
        /**
         * Built configurations start with an empty list; copyFromComparisonSettings also replaces
         * a missing list with an empty one.
         */
        @Builder.Default
        private List<DynamicProperty> additionalMessagePropertiesToSendWithTestMessage = new ArrayList<>();
        private boolean validateReceiverIntegration;
        private boolean defineHeadersFromInboundMessageToSendForcibly;
        private List<String> headersToSendForcibly;
        /**
         * The builder starts from EXCLUDE_RUN_STEPS and an empty ordered set, so a built
         * configuration has a non-null filter.
         */
        @Builder.Default
        private RunStepsSelectionStrategy runStepsSelectionStrategy = RunStepsSelectionStrategy.EXCLUDE_RUN_STEPS;
        @Builder.Default
        private Set<String> runStepsFilter = new LinkedHashSet<>();
        private boolean useOnlyFinishingRunSteps;

        /**
         * Aggregation applies when its settings are given.
         */
        public boolean isHasAggregationSettings() {
            // Only null is tested, so an AggregationSettings whose fields are all null still
            // counts as present.
            return aggregationSettings != null;
        }

        /**
         * Both parse methods split the stored string anew on each call and return a new mutable
         * list, so changing the list does not change the configuration.
         */
        public List<String> parseItemIgnoreExpressions() {
            return splitExpressions(itemIgnoreExpressions);
        }

        public List<String> parseMessagePropertiesIgnoreExpressions() {
            return splitExpressions(messagePropertiesIgnoreExpressions);
        }

        /**
         * Writes the comparison settings of this configuration into the given settings.
         */
        public void copyToComparisonSettings(ComparisonSettingsData comparisonSettingsData) {
            // Writes into the target's cached parsed data only, so the caller must call
            // serializeAdditionalData on the target before its JSON text changes. Lists are copied
            // so later edits on either side don't reach the other, and null lists stay null.
            // Fields outside the shared settings, such as the sender scenario, module flags,
            // notification delay and aggregation settings, are not copied.
            ComparisonSettingsData.AdditionalData settings = comparisonSettingsData.getDeserializedAdditionalData();
            settings.setComparisonStrategyType(comparisonStrategyType);
            settings.setEdiFunctionalGroupCorrelationKey(ediFunctionalGroupCorrelationKey);
            settings.setEdiMessageCorrelationKey(ediMessageCorrelationKey);
            settings.setItemIgnoreExpressions(itemIgnoreExpressions);
            settings.setMessagePropertiesIgnoreExpressions(messagePropertiesIgnoreExpressions);
            settings.setOrderExpressions(orderExpressions);
            settings.setCollectionItemIdentificationRules(copyOf(collectionItemIdentificationRules));
            settings.setUseExpectedMessageEncodingDuringComparison(useExpectedMessageEncodingDuringComparison);
            settings.setUseAlphaNumericOrderNumber(useAlphaNumericOrderNumber);
            settings.setDontCalculateOrderNumberForSingleEntry(dontCalculateOrderNumberForSingleEntry);
            settings.setIgnoreXmlAttributes(ignoreXmlAttributes);
            settings.setCompareXmlAttributes(compareXmlAttributes);
            settings.setTrimWhitespacesInXmlBeforeComparison(trimWhitespacesInXmlBeforeComparison);
            settings.setTestWithMockData(testWithMockData);
            settings.setAdditionalMessagePropertiesToSendWithTestMessage(copyOf(additionalMessagePropertiesToSendWithTestMessage));
            settings.setDontSkipAdapterSpecificPropertiesByDefaultDuringMessageSending(dontSkipAdapterSpecificPropertiesByDefaultDuringMessageSending);
            settings.setValidateReceiverIntegration(validateReceiverIntegration);
            settings.setDefineHeadersFromInboundMessageToSendForcibly(defineHeadersFromInboundMessageToSendForcibly);
            settings.setHeadersToSendForcibly(copyOf(headersToSendForcibly));
            settings.setRunStepsSelectionStrategy(runStepsSelectionStrategy);
            // The filter is copied into a LinkedHashSet to keep its order; null is passed on as
            // null, which the target's getter later turns into an empty set.
            settings.setRunStepsFilter(runStepsFilter != null ? new LinkedHashSet<>(runStepsFilter) : null);
            settings.setUseOnlyFinishingRunSteps(useOnlyFinishingRunSteps);
        }

        /**
         * Takes over the comparison settings of the given shared configuration; they replace the
         * values of this configuration.
         */
        public void copyFromComparisonSettings(ComparisonSettingsData comparisonSettingsData) {
            // Reads through getDeserializedAdditionalData, so the shared JSON is parsed first if
            // it never was. Every listed field is overwritten, nulls included: a shared
            // configuration with no strategy leaves comparisonStrategyType null here rather than
            // AUTO.
            ComparisonSettingsData.AdditionalData settings = comparisonSettingsData.getDeserializedAdditionalData();
            comparisonStrategyType = settings.getComparisonStrategyType();
            ediFunctionalGroupCorrelationKey = settings.getEdiFunctionalGroupCorrelationKey();
            ediMessageCorrelationKey = settings.getEdiMessageCorrelationKey();
            itemIgnoreExpressions = settings.getItemIgnoreExpressions();
            messagePropertiesIgnoreExpressions = settings.getMessagePropertiesIgnoreExpressions();
            orderExpressions = settings.getOrderExpressions();
            collectionItemIdentificationRules = copyOf(settings.getCollectionItemIdentificationRules());
            useExpectedMessageEncodingDuringComparison = settings.isUseExpectedMessageEncodingDuringComparison();
            useAlphaNumericOrderNumber = settings.isUseAlphaNumericOrderNumber();
            dontCalculateOrderNumberForSingleEntry = settings.isDontCalculateOrderNumberForSingleEntry();
            ignoreXmlAttributes = settings.isIgnoreXmlAttributes();
            compareXmlAttributes = settings.isCompareXmlAttributes();
            trimWhitespacesInXmlBeforeComparison = settings.isTrimWhitespacesInXmlBeforeComparison();
            testWithMockData = settings.isTestWithMockData();
            // Unlike the other lists, a missing list becomes an empty one here, matching the
            // builder default.
            additionalMessagePropertiesToSendWithTestMessage = settings.getAdditionalMessagePropertiesToSendWithTestMessage() != null
                ? new ArrayList<>(settings.getAdditionalMessagePropertiesToSendWithTestMessage())
                : new ArrayList<>();
            dontSkipAdapterSpecificPropertiesByDefaultDuringMessageSending = settings.isDontSkipAdapterSpecificPropertiesByDefaultDuringMessageSending();
            validateReceiverIntegration = settings.isValidateReceiverIntegration();
            defineHeadersFromInboundMessageToSendForcibly = settings.isDefineHeadersFromInboundMessageToSendForcibly();
            headersToSendForcibly = copyOf(settings.getHeadersToSendForcibly());
            runStepsSelectionStrategy = settings.getRunStepsSelectionStrategy();
            // The shared getter never returns null, so this copy never fails and the two sets stay
            // independent.
            runStepsFilter = new LinkedHashSet<>(settings.getRunStepsFilter());
            useOnlyFinishingRunSteps = settings.isUseOnlyFinishingRunSteps();
        }

        /**
         * Shallow copy: the list is new but its elements are shared; null in gives null out.
         */
        private static <E> List<E> copyOf(List<E> list) {
            return list != null ? new ArrayList<>(list) : null;
        }

        /**
         * Settings for PI scenarios whose test messages are collected into one outbound message:
         * the sender and receiver of the aggregated message and how inbound and outbound messages
         * are correlated.
         */
        @Getter
        @Setter
        @ToString
        @NoArgsConstructor
        @AllArgsConstructor
        public static class AggregationSettings implements Serializable {
            private CommunicationComponentID senderComponent;
            private DesignObjectID senderInterface;
            private CommunicationComponentID receiverComponent;
            private DesignObjectID receiverInterface;
            private String inboundMessageCorrelationIdRegex;
            private String inboundMessageCorrelationIdTemplate;
            private String outboundMessageCorrelationIdRegex;
        }
    }

    /**
     * How messages of the object are recorded. The message and partner expressions may start with
     * a direction ("INBOUND:" or "OUTBOUND:") naming the messages they are evaluated on; without
     * one they apply to inbound messages.
     */
    @Getter
    @Setter
    @ToString
    @NoArgsConstructor
    @AllArgsConstructor
    public static class RecordingConfiguration implements Serializable {
        private String messageExpression;
        private String partnerExpression;
        private String orderExpressions;
        private boolean record3rdStageMessage;
        private boolean recordBiCaptionForInboundMessagesForcibly;
        /**
         * Plain field initializers, so these defaults hold for the no-args constructor, while the
         * all-args constructor stores whatever it is given.
         */
        private RunStepsSelectionStrategy runStepsSelectionStrategy = RunStepsSelectionStrategy.EXCLUDE_RUN_STEPS;
        private Set<String> runStepsFilter = new LinkedHashSet<>();
        private boolean useOnlyFinishingRunSteps;

        /**
         * The four accessors split a stored expression into its direction and the rest, e.g.
         * "OUTBOUND:/a/b" gives OUTBOUND and "/a/b", while "/a/b" alone gives INBOUND and "/a/b".
         */
        public Direction messageExpressionDirection() {
            return expressionDirection(messageExpression);
        }

        public String messageExpressionValue() {
            return expressionValue(messageExpression);
        }

        public Direction partnerExpressionDirection() {
            return expressionDirection(partnerExpression);
        }

        public String partnerExpressionValue() {
            return expressionValue(partnerExpression);
        }

        /**
         * StringUtils.startsWith is null-safe, so a null expression falls through to INBOUND; the
         * match is case-sensitive, so "outbound:x" also gives INBOUND.
         */
        private static Direction expressionDirection(String expression) {
            for (Direction direction : Direction.values()) {
                if (StringUtils.startsWith(expression, direction.name() + ":")) {
                    return direction;
                }
            }
            return Direction.INBOUND;
        }

        private static String expressionValue(String expression) {
            for (Direction direction : Direction.values()) {
                if (StringUtils.startsWith(expression, direction.name() + ":")) {
                    // Skips the constant name and the colon: for "INBOUND:x" the offset is 7 + 1 =
                    // 8 and substring(8) is "x".
                    return expression.substring(direction.name().length() + 1);
                }
            }
            // With no prefix the expression comes back unchanged, null included, which matches the
            // INBOUND that expressionDirection returns for it.
            return expression;
        }
    }

    /**
     * Expressions are separated by ';'; blank parts are dropped and the rest trimmed.
     */
    static List<String> splitExpressions(String expressions) {
        // Null, empty and whitespace-only input give a new empty list, never null. Otherwise,
        // e.g., " a ; ;b;" splits into [" a ", " ", "b"] (split drops the trailing empty part),
        // trims to ["a", "", "b"] and filters to [a, b].
        if (StringUtils.isBlank(expressions)) {
            return new ArrayList<>();
        }
        return Arrays.stream(expressions.split(";"))
            .map(String::trim)
            .filter(StringUtils::isNotEmpty)
            .collect(Collectors.toCollection(ArrayList::new));
    }

    public static String serializeTestConfiguration(TestConfiguration testConfiguration) {
        return writeJson(testConfiguration, "test configuration", "IntegrationObject");
    }

    /**
     * Unlike the additional data readers of the CPI and comparison entities, the readers for both
     * configurations pass null where those pass a factory for an empty object.
     */
    public static TestConfiguration deserializeTestConfiguration(String serializedTestConfiguration) {
        return readJson(serializedTestConfiguration, TestConfiguration.class, null, "test configuration", "IntegrationObject");
    }

    public static String serializeRecordingConfiguration(RecordingConfiguration recordingConfiguration) {
        return writeJson(recordingConfiguration, "recording configuration", "IntegrationObject");
    }

    public static RecordingConfiguration deserializeRecordingConfiguration(String serializedRecordingConfiguration) {
        return readJson(serializedRecordingConfiguration, RecordingConfiguration.class, null, "recording configuration", "IntegrationObject");
    }

    /**
     * Sets on every object the agent with its agentId, if given.
     */
    public static void fillAgent(List<IntegrationObject> integrationObjects, List<Agent> agents) {
        // Agents are indexed by id first, so each object needs one map lookup; when two agents
        // share an id the first one wins.
        Map<String, Agent> agentsById = agents.stream()
            .collect(Collectors.toMap(AbstractEntity::getId, Function.identity(), (first, second) -> first));
        for (IntegrationObject integrationObject : integrationObjects) {
            Agent agent = agentsById.get(integrationObject.getAgentId());
            // Objects whose agentId is null or matches no agent keep whatever agent they already
            // had.
            if (agent != null) {
                integrationObject.setAgent(agent);
            }
        }
    }

    /**
     * The platform data of the object, CPI or PRO, whichever is loaded.
     */
    @JsonIgnore
    public IntegrationObjectData getObjectData() {
        // Returns null when neither data field is loaded.
        return cpiIntegrationObjectData != null ? cpiIntegrationObjectData : proIntegrationObjectData;
    }

    /**
     * The loaded platform data as the given class; fails if it is of another kind.
     */
    public <T extends IntegrationObjectData> T getConcreteObjectData(Class<T> clazz) {
        // Class.cast lets null through, so an object with no loaded data gives null; data of the
        // wrong class throws ClassCastException.
        return clazz.cast(getObjectData());
    }

    /**
     * The agent's platform when the agent is loaded; otherwise PRO for objects with PRO data,
     * API_MANAGEMENT for API proxies and CPI for the rest.
     */
    public Platform getPlatform() {
        // An agent whose platform is null does not decide; the checks below run as if no agent
        // were loaded.
        if (agent != null && agent.getPlatform() != null) {
            return agent.getPlatform();
        }
        // Either the id or the loaded data is enough, so the platform is known before the PRO data
        // is fetched.
        if (proObjectDataId != null || proIntegrationObjectData != null) {
            return Platform.PRO;
        }
        // Example: an API_PROXY with no agent, no PRO id and no PRO data gives API_MANAGEMENT; any
        // other type in that state gives CPI.
        return objectType == IntegrationObjectType.API_PROXY ? Platform.API_MANAGEMENT : Platform.CPI;
    }

    @Override
    public String getEntityTitle() {
        return title;
    }

    @JsonIgnore
    public IntegrationObject getSelf() {
        return this;
    }
}
