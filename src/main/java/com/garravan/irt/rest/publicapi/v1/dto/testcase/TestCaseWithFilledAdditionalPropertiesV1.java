/*
 * Extends the test case response with message counts and test run statistics, exposing them
 * through Lombok getters and setters. Lombok's toString lists only these five fields, because
 * callSuper is not set.
 */
package com.garravan.irt.rest.publicapi.v1.dto.testcase;

import com.garravan.irt.common.model.enumeration.TestRunStatus;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@ToString
@Getter
@Setter
public class TestCaseWithFilledAdditionalPropertiesV1 extends TestCaseV1 {

    private int receivedInboundCount;
    private int receivedOutboundCount;
    private int testRunsCount;
    private TestRunStatus lastTestRunStatus;
    private int lastTestRunDuration;
}
