/*
 * Enumerates the profile kinds a migration can take, with null-tolerant helpers that test for
 * grouped kinds.
 */
package com.garravan.irt.devops.pitocpimigration.dto;

public enum ProfileType {
    SINGLE_PROCESS,
    LOCAL_PROCESSES,
    /**
     * Deprecated but still matched by isB2bScenarioOrPipelineOutbound.
     */
    @Deprecated(since = "2510")
    B2B_SCENARIO,
    PIPELINE_INBOUND,
    PIPELINE_INBOUND_CONVERSION,
    PIPELINE_OUTBOUND,
    PIPELINE_ALL,
    EMBED_OPERATION_MAPPING;

    /**
     * Called on the constant, so a null argument returns false instead of throwing.
     */
    public static boolean isB2bScenarioOrPipelineOutbound(ProfileType profileType) {
        return B2B_SCENARIO.equals(profileType) || PIPELINE_OUTBOUND.equals(profileType);
    }

    /**
     * True only for the two inbound pipeline kinds; PIPELINE_ALL returns false.
     */
    public static boolean isPipelineInboundProcessingOrConversionProfile(ProfileType profileType) {
        return PIPELINE_INBOUND.equals(profileType) || PIPELINE_INBOUND_CONVERSION.equals(profileType);
    }
}
