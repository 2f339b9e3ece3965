/*
 * Stages of a MIG update, ending in FINISHED.
 */
package com.garravan.irt.changetracking.migupdateprocess.domain;

/**
 * The steps of a MIG update: the synchronization of the target system, then the update of its
 * MIG model.
 */
public enum MigUpdateProcessStage {
    SYNCHRONIZATION,
    MODEL_UPDATE,
    FINISHED
}
