/*
 * Builds a new IntegrationObject.TestConfiguration from an UpdateTestConfigurationRequest by
 * copying each request value into the builder setter of the same name. A null request gives null
 * rather than an empty configuration. Most values go to the builder exactly as the request's
 * getters return them. The list of additional message properties and the run steps filter set are
 * copied into a new ArrayList and a new LinkedHashSet, so changing the request's collections later
 * does not change the built configuration. The class keeps no state between calls.
 */
package com.garravan.irt.common.dto.structmapper;

import com.garravan.irt.common.dto.request.UpdateTestConfigurationRequest;
import com.garravan.irt.common.model.DynamicProperty;
import com.garravan.irt.common.model.IntegrationObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class TestConfigurationStructMapperImpl implements TestConfigurationStructMapper {

    /**
     * Calls build() only once, after every setter, so each configuration reflects one request.
     */
    @Override
    public IntegrationObject.TestConfiguration updateTestConfigurationRequestToTestConfiguration(UpdateTestConfigurationRequest updateTestConfigurationRequest) {
        // Stops early so that no getter is called on a null request.
        if ( updateTestConfigurationRequest == null ) {
            return null;
        }

        IntegrationObject.TestConfiguration.TestConfigurationBuilder testConfiguration = IntegrationObject.TestConfiguration.builder();

        // The two ignore-expression collections and the order expressions are not copied here, so
        // the configuration shares them with the request.
        testConfiguration.itemIgnoreExpressions( updateTestConfigurationRequest.getItemIgnoreExpressions() );
        testConfiguration.messagePropertiesIgnoreExpressions( updateTestConfigurationRequest.getMessagePropertiesIgnoreExpressions() );
        testConfiguration.orderExpressions( updateTestConfigurationRequest.getOrderExpressions() );
        testConfiguration.useExpectedMessageEncodingDuringComparison( updateTestConfigurationRequest.isUseExpectedMessageEncodingDuringComparison() );
        testConfiguration.useAlphaNumericOrderNumber( updateTestConfigurationRequest.isUseAlphaNumericOrderNumber() );
        testConfiguration.dontCalculateOrderNumberForSingleEntry( updateTestConfigurationRequest.isDontCalculateOrderNumberForSingleEntry() );
        testConfiguration.comparisonStrategyType( updateTestConfigurationRequest.getComparisonStrategyType() );
        testConfiguration.ediFunctionalGroupCorrelationKey( updateTestConfigurationRequest.getEdiFunctionalGroupCorrelationKey() );
        testConfiguration.ediMessageCorrelationKey( updateTestConfigurationRequest.getEdiMessageCorrelationKey() );
        testConfiguration.resultNotificationDelay( updateTestConfigurationRequest.getResultNotificationDelay() );
        testConfiguration.ignoreXmlAttributes( updateTestConfigurationRequest.isIgnoreXmlAttributes() );
        testConfiguration.compareXmlAttributes( updateTestConfigurationRequest.isCompareXmlAttributes() );
        testConfiguration.trimWhitespacesInXmlBeforeComparison( updateTestConfigurationRequest.isTrimWhitespacesInXmlBeforeComparison() );
        testConfiguration.runOnSenderScenario( updateTestConfigurationRequest.isRunOnSenderScenario() );
        testConfiguration.senderScenarioId( updateTestConfigurationRequest.getSenderScenarioId() );
        testConfiguration.captionLabelOfMessageEntryToLookupTestIdentifiers( updateTestConfigurationRequest.getCaptionLabelOfMessageEntryToLookupTestIdentifiers() );
        testConfiguration.testWithMockData( updateTestConfigurationRequest.isTestWithMockData() );
        testConfiguration.testWithOrWithoutModulesAutomatically( updateTestConfigurationRequest.isTestWithOrWithoutModulesAutomatically() );
        testConfiguration.testWithAgentSenderModules( updateTestConfigurationRequest.isTestWithAgentSenderModules() );
        testConfiguration.testWithTransmissionNumberModule( updateTestConfigurationRequest.isTestWithTransmissionNumberModule() );
        testConfiguration.stopMessageWhenProcessingIsFinished( updateTestConfigurationRequest.isStopMessageWhenProcessingIsFinished() );
        testConfiguration.test3rdStageMessageInBaselineTestCases( updateTestConfigurationRequest.isTest3rdStageMessageInBaselineTestCases() );
        testConfiguration.dontSkipAdapterSpecificPropertiesByDefaultDuringMessageSending( updateTestConfigurationRequest.isDontSkipAdapterSpecificPropertiesByDefaultDuringMessageSending() );
        // The aggregation settings object is passed as the same reference, not copied.
        testConfiguration.aggregationSettings( updateTestConfigurationRequest.getAggregationSettings() );

        // A null list is skipped rather than wrapped, because the ArrayList copy constructor
        // throws on null; the builder value is then left unset.
        List<DynamicProperty> list = updateTestConfigurationRequest.getAdditionalMessagePropertiesToSendWithTestMessage();
        if ( list != null ) {
            // Copying keeps the elements in list order, so properties added to the request list
            // afterwards do not show up in the configuration.
            testConfiguration.additionalMessagePropertiesToSendWithTestMessage( new ArrayList<DynamicProperty>( list ) );
        }
        testConfiguration.validateReceiverIntegration( updateTestConfigurationRequest.isValidateReceiverIntegration() );
        testConfiguration.defineHeadersFromInboundMessageToSendForcibly( updateTestConfigurationRequest.isDefineHeadersFromInboundMessageToSendForcibly() );
        testConfiguration.runStepsSelectionStrategy( updateTestConfigurationRequest.getRunStepsSelectionStrategy() );

        // A LinkedHashSet keeps the source set's iteration order; a null set is skipped just like
        // the list above.
        Set<String> set = updateTestConfigurationRequest.getRunStepsFilter();
        if ( set != null ) {
            testConfiguration.runStepsFilter( new LinkedHashSet<String>( set ) );
        }
        testConfiguration.useOnlyFinishingRunSteps( updateTestConfigurationRequest.isUseOnlyFinishingRunSteps() );

        return testConfiguration.build();
    }
}
