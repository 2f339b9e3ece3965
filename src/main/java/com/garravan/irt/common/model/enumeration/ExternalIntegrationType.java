/*
 * Alerts go out either by email or by HTTP call.
 */
package com.garravan.irt.common.model.enumeration;

/**
 * Channel through which an alert rule notifies outside systems.
 */
public enum ExternalIntegrationType {
    EMAIL,
    HTTP
}
