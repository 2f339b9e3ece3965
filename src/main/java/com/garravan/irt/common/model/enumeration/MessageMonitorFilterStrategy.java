/*
 * Three modes: no artifact selection, an include list, or an exclude list.
 */
package com.garravan.irt.common.model.enumeration;

/**
 * Whether a message monitor filter shows the logs of all runtime artifacts, only of the chosen
 * ones, or of all but the chosen ones.
 */
public enum MessageMonitorFilterStrategy {
    ALL_ARTIFACTS,
    INCLUDE_SELECTED_ARTIFACTS,
    EXCLUDE_SELECTED_ARTIFACTS
}
