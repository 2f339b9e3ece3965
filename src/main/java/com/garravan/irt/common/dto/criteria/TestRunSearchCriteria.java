/*
 * Holds the conditions for searching the test runs of one organization: test cases, a test object,
 * template runs, status, a date range, a case type and run ids. It is filled either by setters
 * after the one-argument constructor or by the all-argument constructor in field order.
 */
package com.garravan.irt.common.dto.criteria;

import com.garravan.irt.common.model.enumeration.TestCaseType;

import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
public class TestRunSearchCriteria extends AbstractEntitySearchCriteria {

    private List<String> testCaseIds;
    private String testObjectId;
    private List<String> testingTemplateRunIds;
    /**
     * Name of a TestRunStatus.
     */
    private String status;
    /**
     * Both date bounds are stored as given; nothing here checks that startDate comes before
     * endDate, or that either is set.
     */
    private Date startDate;
    private Date endDate;
    private TestCaseType testCaseType;
    private List<String> testRunIds;

    public TestRunSearchCriteria(String organizationId) {
        super(organizationId);
    }

    /**
     * The arguments follow the field order, so passing two lists of the same type in swapped
     * positions still compiles.
     */
    public TestRunSearchCriteria(
        String organizationId,
        List<String> testCaseIds,
        String testObjectId,
        List<String> testingTemplateRunIds,
        String status,
        Date startDate,
        Date endDate,
        TestCaseType testCaseType,
        List<String> testRunIds
    ) {
        super(organizationId);
        this.testCaseIds = testCaseIds;
        this.testObjectId = testObjectId;
        this.testingTemplateRunIds = testingTemplateRunIds;
        this.status = status;
        this.startDate = startDate;
        this.endDate = endDate;
        this.testCaseType = testCaseType;
        this.testRunIds = testRunIds;
    }
}
