/*
 * Two-valued switch between real and mock data for a test case run.
 */
package com.garravan.irt.common.model.testcaserunning;

/**
 * Which data a test case runs with: the normal receiver communication, or mock endpoints
 * (the test configuration's testWithMockData flag). Keys the test running data of an iflow.
 */
public enum SourceOfDataForTestCaseRunning {
    RUN_WITH_NORMAL_DATA,
    RUN_WITH_MOCK_DATA
}
