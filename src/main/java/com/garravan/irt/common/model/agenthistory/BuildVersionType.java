/*
 * Names the build numbers of an agent's system for which AgentVersionChangeInfo records one
 * version value each.
 */
package com.garravan.irt.common.model.agenthistory;

/**
 * Build numbers of an agent's system that are tracked for changes.
 */
public enum BuildVersionType {
    GLOBAL_BUILD_NUMBER,
    CLOUD_INTEGRATION_BUILD_NUMBER,
    CLOUD_INTEGRATION_RUNTIME_BUILD_NUMBER,
    API_MANAGEMENT_BUILD_NUMBER,
    INTEGRATION_ADVISOR_BUILD_NUMBER
}
