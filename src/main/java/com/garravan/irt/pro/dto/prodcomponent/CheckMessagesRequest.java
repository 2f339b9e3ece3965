/*
 * Holds a request to check messages for three id lists (recording requests, test runs and
 * testing-template runs), with flags for cache, debug and skipped-request registration. Instances
 * come either from the no-argument constructor plus setters or from the static create factories.
 * The list getters never return null.
 */
package com.garravan.irt.pro.dto.prodcomponent;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Lombok turns the all-args constructor into a six-argument static create method. The hand-written
 * list getters below take the place of Lombok's for those three fields.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor(staticName = "create")
public class CheckMessagesRequest {

    private List<String> recordingRequestIds;
    private List<String> testRunIds;
    private List<String> testingTemplateRunIds;

    private boolean ignoreMessagesCache;
    private boolean debugMode;
    /**
     * This initializer only takes effect through the no-argument constructor. The six-argument
     * create stores whatever strategy is passed in, including null.
     */
    private SkippedGlobalPollingRequestsRegistrationStrategy skippedGlobalPollingRequestsRegistrationStrategy = SkippedGlobalPollingRequestsRegistrationStrategy.REGISTER;

    public static CheckMessagesRequest create(
        List<String> recordingRequestIds,
        List<String> testRunIds,
        List<String> testingTemplateRunIds,
        boolean ignoreMessagesCache,
        boolean debugMode
    ) {
        // This five-argument overload keeps callers that don't pick a strategy on REGISTER, which
        // matches the field default.
        return create(recordingRequestIds, testRunIds, testingTemplateRunIds, ignoreMessagesCache, debugMode, SkippedGlobalPollingRequestsRegistrationStrategy.REGISTER);
    }

    /**
     * Replaces a null list with a new empty ArrayList and stores it, so callers can add ids to the
     * returned list. If a setter sets the list to null, the next get undoes that.
     */
    public List<String> getRecordingRequestIds() {
        if (recordingRequestIds == null) {
            recordingRequestIds = new ArrayList<>();
        }
        return recordingRequestIds;
    }

    public List<String> getTestRunIds() {
        if (testRunIds == null) {
            testRunIds = new ArrayList<>();
        }
        return testRunIds;
    }

    public List<String> getTestingTemplateRunIds() {
        if (testingTemplateRunIds == null) {
            testingTemplateRunIds = new ArrayList<>();
        }
        return testingTemplateRunIds;
    }

    /**
     * The strategy travels with the request, and its default is REGISTER.
     */
    public enum SkippedGlobalPollingRequestsRegistrationStrategy {
        REGISTER, DO_NOT_REGISTER, THROW_AN_ERROR
    }
}
