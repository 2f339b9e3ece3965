/*
 * Both modes use the same step list, read either as an include list or an exclude list.
 */
package com.garravan.irt.common.model.enumeration;

/**
 * Whether the run steps filter lists the steps to compare or the steps to skip.
 */
public enum RunStepsSelectionStrategy {
    INCLUDE_RUN_STEPS,
    EXCLUDE_RUN_STEPS
}
