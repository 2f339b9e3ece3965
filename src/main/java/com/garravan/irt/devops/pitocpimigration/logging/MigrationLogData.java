/*
 * Collects user-facing migration messages in the order they were written; MigrationLogger appends
 * to the list while locked on this object.
 */
package com.garravan.irt.devops.pitocpimigration.logging;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * The messages a migration check or conversion collected for the user, in the order they were
 * written.
 */
@Getter
@ToString
public class MigrationLogData implements Serializable {

    /**
     * The list itself can't be swapped out, but its contents change through the getter; writers
     * that add without locking on this object can race with MigrationLogger.
     */
    private final List<Message> messages = new ArrayList<>();

    @Getter
    @Setter
    @ToString
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Message implements Serializable {
        private MigrationLogType type;
        private MigrationLogStage stage;
        private String text;
        private String objectName;
    }
}
