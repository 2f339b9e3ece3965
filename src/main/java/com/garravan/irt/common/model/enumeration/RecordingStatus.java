/*
 * Two recording states: STARTED and FINISHED.
 */
package com.garravan.irt.common.model.enumeration;

public enum RecordingStatus {
    STARTED,
    FINISHED
}
