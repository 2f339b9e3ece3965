/*
 * Names the recording requests, test runs or testing template runs to poll, plus two option flags.
 */
package com.garravan.irt.rest.publicapi.v1.dto.polling;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.LinkedHashSet;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Setter
@Getter
@ToString
@Schema(description = "Only one of these 3 collections must be provided")
public class PollMessagesAndResultsRequestV1 {
    private Set<String> recordingRequestIds;
    private Set<String> testRunIds;
    private Set<String> testingTemplateRunIds;
    private boolean ignoreMessagesCache;
    private boolean debugMode;

    /**
     * Replaces the Lombok getter and creates an empty insertion-ordered set on first read, so
     * callers can add ids without a null check; the next two getters work the same way.
     */
    public Set<String> getRecordingRequestIds() {
        if (recordingRequestIds == null) {
            recordingRequestIds = new LinkedHashSet<>();
        }
        return recordingRequestIds;
    }

    public Set<String> getTestRunIds() {
        if (testRunIds == null) {
            testRunIds = new LinkedHashSet<>();
        }
        return testRunIds;
    }

    public Set<String> getTestingTemplateRunIds() {
        if (testingTemplateRunIds == null) {
            testingTemplateRunIds = new LinkedHashSet<>();
        }
        return testingTemplateRunIds;
    }
}
