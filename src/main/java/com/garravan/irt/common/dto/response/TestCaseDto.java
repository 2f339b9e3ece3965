/*
 * Response shape for a test case: its identity, creation metadata, type and processing type,
 * message counters, and the status and duration of its latest run. It also holds lightweight id
 * and title references to its agent object, test objects and test suites. Lombok generates
 * accessors and toString for the outer class and both nested types.
 */
package com.garravan.irt.common.dto.response;

import com.garravan.irt.common.model.enumeration.ProcessingType;
import com.garravan.irt.common.model.enumeration.TestCaseType;
import com.garravan.irt.common.model.enumeration.TestRunStatus;

import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class TestCaseDto {

    private String id;
    private String agentObjectId;
    private Date creationDate;
    private String createdBy;
    private ProcessingType processingType;
    private String title;
    private TestCaseType testCaseType;
    private boolean hasConfidentialData;
    private String additionalData;

    private int receivedInboundCount;
    private int receivedOutboundCount;
    private int testRunsCount;
    private int countOfMessages;

    private TestRunStatus lastTestRunStatus;
    private int lastTestRunDuration;

    private IntegrationObjectDto agentObject;

    private List<IntegrationObjectDto> testObjects;

    private List<TestSuiteDto> testSuites;

    /**
     * Nested id and title reference, used for the single agent object and for each test object
     * entry.
     */
    @Getter
    @Setter
    @ToString
    public static class IntegrationObjectDto {
        private String id;
        private String title;
    }

    @Getter
    @Setter
    @ToString
    public static class TestSuiteDto {
        private String id;
        private String title;
    }

}
