/*
 * Filter read by PollingRequestsTransformer. integrationObjectId picks one integration object, the
 * id lists narrow recording requests and test runs by entity id, and the skip flags drop a kind
 * entirely. The transformer never calls validate, so a filter that skips both kinds there only
 * yields empty run lists.
 */
package com.garravan.irt.rest.polling.dto;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Narrows the polling results to one integration object and, within it, to the given recording
 * requests and test runs (all when none are given), or leaves out one of the two kinds.
 */
@Getter
@Setter
@ToString
public class PollingResultsFilter {

    private String integrationObjectId;
    /**
     * Empty by default, which keeps all recording requests; the transformer and validate treat a
     * null list the same way.
     */
    private List<String> recordingRequestIds = new ArrayList<>();
    private List<String> testRunIds = new ArrayList<>();
    private boolean skipRecordingRequestPollingResults;
    private boolean skipTestRunPollingResults;

    /**
     * Rejects a filter that leaves out both kinds, or names entities of a kind it leaves out.
     */
    public void validate() {
        if (skipRecordingRequestPollingResults && skipTestRunPollingResults) {
            throw new IllegalArgumentException("Polling results of recording requests and of test runs can't both be left out");
        }
        // Null and empty lists both pass this check, so only a non-empty list conflicts with the
        // skip flag.
        if (skipRecordingRequestPollingResults && recordingRequestIds != null && !recordingRequestIds.isEmpty()) {
            throw new IllegalArgumentException("Recording request ids are given although their polling results are left out");
        }
        if (skipTestRunPollingResults && testRunIds != null && !testRunIds.isEmpty()) {
            throw new IllegalArgumentException("Test run ids are given although their polling results are left out");
        }
    }
}
