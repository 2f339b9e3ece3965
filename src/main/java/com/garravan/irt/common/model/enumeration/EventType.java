/*
 * One lifecycle group and two PI preparation groups; no other groups exist.
 */
package com.garravan.irt.common.model.enumeration;

/**
 * Group of an audited event: object lifecycle or one of the PI scenario preparation actions.
 */
public enum EventType {
    OBJECT_LIFECYCLE,
    PI_MODULE_MANAGEMENT,
    PI_SCENARIO_LOGGING_CONFIGURATION_UPDATE
}
