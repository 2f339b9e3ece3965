/*
 * Holds a MIG update's request id, displayed name, current stage and last message.
 */
package com.garravan.irt.changetracking.migupdateprocess.domain;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A MIG update of a target system: which MIG, the step it is at and what it last reported.
 */
@Getter
@Setter
@ToString
public class MigUpdateProcess implements Serializable {

    private String requestId;
    private String displayedName;
    /**
     * A new process starts at the synchronization stage.
     */
    private MigUpdateProcessStage stage = MigUpdateProcessStage.SYNCHRONIZATION;
    private String message;
}
