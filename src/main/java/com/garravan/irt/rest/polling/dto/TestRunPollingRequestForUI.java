/*
 * Test run node of the UI polling tree, holding the polled test run next to the shared run fields
 * that fill sets.
 */
package com.garravan.irt.rest.polling.dto;

import com.garravan.irt.common.model.TestRun;

import lombok.Getter;
import lombok.experimental.SuperBuilder;

/**
 * UI view of the polling of one test run.
 */
@Getter
@SuperBuilder
public class TestRunPollingRequestForUI extends AbstractMessagesPollingRequestForUI {

    private TestRun testRun;
}
