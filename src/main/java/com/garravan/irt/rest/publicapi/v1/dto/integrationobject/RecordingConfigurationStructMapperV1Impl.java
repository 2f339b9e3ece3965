/*
 * Creates a new IntegrationObject.RecordingConfiguration and copies the V1 fields onto it with
 * setters. The expressions and booleans are always copied, while the run step strategy and filter
 * are set only when present.
 */
package com.garravan.irt.rest.publicapi.v1.dto.integrationobject;

import com.garravan.irt.common.model.IntegrationObject;

import java.util.LinkedHashSet;

/**
 * Implementation of RecordingConfigurationStructMapperV1. The message count has no place in the
 * internal configuration; a null strategy or filter keeps the internal default.
 */
public class RecordingConfigurationStructMapperV1Impl implements RecordingConfigurationStructMapperV1 {

    @Override
    public IntegrationObject.RecordingConfiguration recordingConfigurationV1ToRecordingConfiguration(RecordingConfigurationV1 recordingConfigurationV1) {
        if ( recordingConfigurationV1 == null ) {
            return null;
        }

        IntegrationObject.RecordingConfiguration recordingConfiguration = new IntegrationObject.RecordingConfiguration();

        recordingConfiguration.setMessageExpression( recordingConfigurationV1.getMessageExpression() );
        recordingConfiguration.setPartnerExpression( recordingConfigurationV1.getPartnerExpression() );
        recordingConfiguration.setOrderExpressions( recordingConfigurationV1.getOrderExpressions() );
        // The V1 booleans are primitives, so a flag the caller left unset arrives as false and
        // switches the internal flag off.
        recordingConfiguration.setRecord3rdStageMessage( recordingConfigurationV1.isRecord3rdStageMessage() );
        recordingConfiguration.setRecordBiCaptionForInboundMessagesForcibly( recordingConfigurationV1.isRecordBiCaptionForInboundMessagesForcibly() );
        // Skipping the setter on null keeps whatever strategy a new configuration starts with; for
        // example, a V1 configuration without a strategy gets the internal default.
        if ( recordingConfigurationV1.getRunStepsSelectionStrategy() != null ) {
            recordingConfiguration.setRunStepsSelectionStrategy( recordingConfigurationV1.getRunStepsSelectionStrategy() );
        }
        if ( recordingConfigurationV1.getRunStepsFilter() != null ) {
            // Copying into a LinkedHashSet keeps the V1 set's iteration order and does not share
            // the caller's set.
            recordingConfiguration.setRunStepsFilter( new LinkedHashSet<String>( recordingConfigurationV1.getRunStepsFilter() ) );
        }
        recordingConfiguration.setUseOnlyFinishingRunSteps( recordingConfigurationV1.isUseOnlyFinishingRunSteps() );

        return recordingConfiguration;
    }
}
