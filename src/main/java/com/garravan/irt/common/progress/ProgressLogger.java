package com.garravan.irt.common.progress;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

import org.apache.commons.lang3.time.FastDateFormat;

/**
 * Collects human-readable progress messages of a long-running lookup or polling.
 */
public interface ProgressLogger {

    // thread-safe, shared by all traces
    FastDateFormat DATE_FORMAT_FOR_TRACES = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss.SSS");

    void logProgress(String message);

    @Getter
    class SimpleProgressLogger implements ProgressLogger {

        private final List<String> progressLogs = new ArrayList<>();

        @Override
        public synchronized void logProgress(String message) {
            progressLogs.add(message);
        }
    }
}
