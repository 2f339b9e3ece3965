/*
 * Eight selectable statuses, plain constants with no title or other data.
 */
package com.garravan.irt.common.model.enumeration;

/**
 * Statuses of CPI message processing logs that a message monitor filter can select.
 */
public enum MessageMonitorFilterStatus {
    COMPLETED,
    FAILED,
    RETRY,
    ESCALATED,
    PROCESSING,
    CANCELLED,
    DISCARDED,
    ABANDONED
}
