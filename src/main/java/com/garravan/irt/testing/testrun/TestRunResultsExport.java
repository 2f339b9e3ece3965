/*
 * Groups the payloads of one test run for export into three maps keyed by file name: inbound,
 * expected and actual messages.
 */
package com.garravan.irt.testing.testrun;

import com.garravan.irt.common.model.BlobStoreEntry;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
public class TestRunResultsExport {

    private Map<String, BlobStoreEntry> inboundFileNameToPayload;

    private Map<String, BlobStoreEntry> expectedFileNameToPayload;

    private Map<String, BlobStoreEntry> actualFileNameToPayload;
}
