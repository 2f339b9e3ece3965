/*
 * Milestone names; OrganizationProgressEvent pairs one with an organization and a timestamp.
 */
package com.garravan.irt.common.model.organizationprogress;

/**
 * Milestones an organization reaches while setting up and using the tool.
 */
public enum OrganizationProgressEventType {
    SYSTEM_STARTED,
    PRO_AGENT_TEST_SUCCESSFUL,
    TEST_RUN_SUCCESSFUL,
    EM_TEST_RUN_SUCCESSFUL
}
