/*
 * Describes a test case migration: the source integration object, the test cases, the target test
 * suite, and a map from piMessageInterfaceKey strings to IFlowElement values.
 */
package com.garravan.irt.common.dto.request;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class MigrateTestCasesRequest {

    private String cpiIntegrationObjectId;

    private List<String> testCaseIds;

    private String testSuiteId;

    private String testSuiteTitle;

    private Map<String, IFlowElement> piMessageInterfaceKeyToIFlowElement;

    private boolean overrideRunStepsSelection;

    @Getter
    @Setter
    @ToString
    public static class IFlowElement {

        private String iflowElementId;

        private String iflowTechnicalName;

    }
}
