/*
 * A mutable Lombok bean holding the stage reached and an error message.
 */
package com.garravan.irt.common.dto.restoring;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Outcome of a restore of CPI artifacts, reported per stage of the process.
 */
@Getter
@Setter
@ToString
public class RestoreArtifactsResult {

    private Stage stage;
    private String errorMessage;

    /**
     * The constants are declared in this order, so ordinal() and values() follow it.
     */
    public enum Stage {
        INITIAL_SYNCHRONIZATION,
        RESTORING,
        POST_SYNCHRONIZATION
    }
}
