// Stands in for the maker's client library (com.garravan.integration, cloud TPM): written from its callers.
package com.garravan.integration.tpm.entity.crossactions;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * The state of an import task: its overall status and one log entry per imported agreement, keyed by
 * the agreement id.
 */
@Getter
@Setter
@ToString
public class ImportTaskResult {

    private String overallTaskStatus;
    private Map<String, LogEntry> logEntries = new LinkedHashMap<>();

    @Getter
    @Setter
    @ToString
    @NoArgsConstructor
    @AllArgsConstructor
    public static class LogEntry {

        private String logStatus;
        private String logMessage;
    }
}
