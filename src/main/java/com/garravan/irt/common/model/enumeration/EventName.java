/*
 * The generic lifecycle events come first, followed by the module and logging actions on PI
 * scenarios.
 */
package com.garravan.irt.common.model.enumeration;

/**
 * What happened in an audited event.
 */
public enum EventName {
    CREATED,
    CHANGED,
    DELETED,
    GARRAVAN_AGENT_MODULE_ADDED,
    GARRAVAN_AGENT_MODULE_REMOVED,
    SAP_LOG_MODULE_ADDED,
    SAP_LOG_MODULE_REMOVED,
    BI_AND_AM_LOGGING_ENABLED
}
