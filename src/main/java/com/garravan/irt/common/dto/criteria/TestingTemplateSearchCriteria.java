/*
 * Holds the conditions for searching the testing templates of one organization: title, schedule
 * state, template ids, a test case restriction and two primitive flags. It is filled either by
 * setters after the one-argument constructor or by the all-argument constructor in field order.
 */
package com.garravan.irt.common.dto.criteria;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
public class TestingTemplateSearchCriteria extends AbstractEntitySearchCriteria {

    private String title;
    /**
     * Boxed, so it can stay null, while the two primitive flags below always hold true or false
     * and default to false.
     */
    private Boolean scheduled;
    private List<String> testingTemplateIds;
    /**
     * Test case ids that the found templates are restricted to.
     */
    private List<String> testCaseIdsFilter;
    /**
     * True: the test cases of the found templates are not loaded.
     */
    private boolean ignoreTestCases;
    private boolean onlyNonTicketRelatedTestingTemplates;

    public TestingTemplateSearchCriteria(String organizationId) {
        super(organizationId);
    }

    /**
     * The arguments follow the field order, and the two trailing booleans are easy to swap at a
     * call site.
     */
    public TestingTemplateSearchCriteria(
        String organizationId,
        String title,
        Boolean scheduled,
        List<String> testingTemplateIds,
        List<String> testCaseIdsFilter,
        boolean ignoreTestCases,
        boolean onlyNonTicketRelatedTestingTemplates
    ) {
        super(organizationId);
        this.title = title;
        this.scheduled = scheduled;
        this.testingTemplateIds = testingTemplateIds;
        this.testCaseIdsFilter = testCaseIdsFilter;
        this.ignoreTestCases = ignoreTestCases;
        this.onlyNonTicketRelatedTestingTemplates = onlyNonTicketRelatedTestingTemplates;
    }
}
