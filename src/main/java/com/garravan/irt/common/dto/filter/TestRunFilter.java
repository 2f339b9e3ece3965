/*
 * Holds the criteria for listing test runs in one organization, on top of the paging and sorting
 * state kept by AbstractFilter. Callers fill the fields through a constructor or the setters, then
 * call wrapParams to normalize them in place. getPossibleColumnNames exposes a fixed column list.
 * copyTestRunFilter builds a second filter that takes over the first one's values.
 */
package com.garravan.irt.common.dto.filter;

import com.garravan.irt.common.model.enumeration.TestCaseType;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@Getter
@Setter
@ToString(callSuper = true)
public class TestRunFilter extends AbstractFilter {

    /**
     * Static list shared by every instance. Arrays.asList gives a fixed-size list, so adding or
     * removing a name at runtime throws UnsupportedOperationException.
     */
    private static final List<String> POSSIBLE_COLUMN_NAMES = Arrays.asList(
        "ID",
        "TEST_CASE_ID",
        "TEST_OBJECT_ID",
        "TEST_TEMPLATE_RUN_ID",
        "RUN_DATE",
        "RUN_BY",
        "DURATION",
        "STATUS",
        "EXCEL_REPORT_ID",
        "LAST_REPORT_BUILD_DATE",
        "TEST_CASE_TYPE",
        "AGENT_SYSTEM_ID",
        "TEST_SYSTEM_ID",
        "AGENT_OBJECT_TITLE",
        "TEST_OBJECT_TITLE",
        "TEST_CASE_TITLE",
        "TESTING_TEMPLATE_TITLE",
        "MESSAGE",
        "PARTNER",
        "TOTAL_TESTED_MESSAGES_COUNT",
        "SUCCESSFUL_MESSAGES_COUNT",
        "FAILED_MESSAGES_COUNT",
        "NOT_RECEIVED_MESSAGES_COUNT",
        "UNEXPECTED_MESSAGES_COUNT",
        "NOT_COMPARED_MESSAGES_COUNT",
        "HAS_CONFIDENTIAL_DATA"
    );

    private String agentSystemId;
    private String testSystemId;
    private String agentObjectTitle;
    private String testObjectTitle;
    private String testCaseTitle;
    private String status;
    private String message;
    private String partner;
    private String runBy;
    /**
     * Raw text the caller supplied for the test case type; wrapParams turns it into testCaseTypes.
     */
    private String testCaseTypeString;
    private Date startDate;
    private Date endDate;
    private List<String> testCaseIds;
    /**
     * Neither constructor sets this. It is filled only by wrapParams, which derives it from
     * testCaseTypeString, or by setTestCaseTypes, as copyTestRunFilter does.
     */
    private List<TestCaseType> testCaseTypes;

    /**
     * Sets only the organization. Every criterion stays null until a setter, or wrapParams for
     * testCaseTypes, fills it.
     */
    public TestRunFilter(String organizationId) {
        super(organizationId);
    }

    /**
     * Takes every criterion except testCaseTypes, which stays null here until wrapParams computes
     * it from testCaseTypeString.
     */
    public TestRunFilter(
        String organizationId,
        List<SortEntity> sortEntities,
        int countOfObjectsOnPage,
        int countOfSkippedObjects,
        String agentSystemId,
        String testSystemId,
        String agentObjectTitle,
        String testObjectTitle,
        String testCaseTitle,
        String status,
        String message,
        String partner,
        String runBy,
        String testCaseTypeString,
        Date startDate,
        Date endDate,
        List<String> testCaseIds
    ) {
        super(organizationId, sortEntities, countOfObjectsOnPage, countOfSkippedObjects);
        this.agentSystemId = agentSystemId;
        this.testSystemId = testSystemId;
        this.agentObjectTitle = agentObjectTitle;
        this.testObjectTitle = testObjectTitle;
        this.testCaseTitle = testCaseTitle;
        this.status = status;
        this.message = message;
        this.partner = partner;
        this.runBy = runBy;
        this.testCaseTypeString = testCaseTypeString;
        this.startDate = startDate;
        this.endDate = endDate;
        this.testCaseIds = testCaseIds;
    }

    /**
     * Normalizes the string criteria in place. startDate, endDate and testCaseIds are not touched.
     */
    public void wrapParams() {
        // A null type string stays null instead of failing on trim. For example, "  abc " becomes
        // "abc".
        testCaseTypeString = Objects.nonNull(testCaseTypeString) ? testCaseTypeString.trim() : null;
        // Runs before testCaseTypeString goes through the wrapping helper below, so the conversion
        // sees the trimmed text rather than the value the helper returns.
        this.testCaseTypes = TestCaseType.convertFromPartOfTestCaseType(testCaseTypeString);
        // Each remaining string criterion is replaced by the helper's result.
        this.agentSystemId = wrapParamForLikeStatementIfNeedsWithIgnoringNull(agentSystemId);
        this.testSystemId = wrapParamForLikeStatementIfNeedsWithIgnoringNull(testSystemId);
        this.agentObjectTitle = wrapParamForLikeStatementIfNeedsWithIgnoringNull(agentObjectTitle);
        this.testObjectTitle = wrapParamForLikeStatementIfNeedsWithIgnoringNull(testObjectTitle);
        this.testCaseTitle = wrapParamForLikeStatementIfNeedsWithIgnoringNull(testCaseTitle);
        this.status = wrapParamForLikeStatementIfNeedsWithIgnoringNull(status);
        this.message = wrapParamForLikeStatementIfNeedsWithIgnoringNull(message);
        this.partner = wrapParamForLikeStatementIfNeedsWithIgnoringNull(partner);
        this.runBy = wrapParamForLikeStatementIfNeedsWithIgnoringNull(runBy);
        this.testCaseTypeString = wrapParamForLikeStatementIfNeedsWithIgnoringNull(testCaseTypeString);
    }

    /**
     * Returns the shared static list itself, not a copy.
     */
    public List<String> getPossibleColumnNames() {
        return POSSIBLE_COLUMN_NAMES;
    }

    /**
     * Makes a shallow copy whose fields come from the source's getters. testCaseIds and
     * testCaseTypes end up as the same list objects in both filters, so changing the contents of
     * one changes the other. testCaseTypeString is not carried over; the copy relies on the
     * already converted testCaseTypes instead.
     */
    public static TestRunFilter copyTestRunFilter(TestRunFilter testRunFilter) {
        TestRunFilter newTestRunFilter = new TestRunFilter(testRunFilter.getOrganizationId());
        newTestRunFilter.setSortEntities(testRunFilter.getSortEntities());
        newTestRunFilter.setCountOfObjectsOnPage(testRunFilter.getCountOfObjectsOnPage());
        newTestRunFilter.setCountOfSkippedObjects(testRunFilter.getCountOfSkippedObjects());
        newTestRunFilter.setAgentSystemId(testRunFilter.getAgentSystemId());
        newTestRunFilter.setTestSystemId(testRunFilter.getTestSystemId());
        newTestRunFilter.setAgentObjectTitle(testRunFilter.getAgentObjectTitle());
        newTestRunFilter.setTestObjectTitle(testRunFilter.getTestObjectTitle());
        newTestRunFilter.setTestCaseTitle(testRunFilter.getTestCaseTitle());
        newTestRunFilter.setStatus(testRunFilter.getStatus());
        newTestRunFilter.setMessage(testRunFilter.getMessage());
        newTestRunFilter.setPartner(testRunFilter.getPartner());
        newTestRunFilter.setRunBy(testRunFilter.getRunBy());
        newTestRunFilter.setTestCaseTypes(testRunFilter.getTestCaseTypes());
        newTestRunFilter.setStartDate(testRunFilter.getStartDate());
        newTestRunFilter.setEndDate(testRunFilter.getEndDate());
        newTestRunFilter.setTestCaseIds(testRunFilter.getTestCaseIds());
        newTestRunFilter.setTestCaseTypes(testRunFilter.getTestCaseTypes());
        return newTestRunFilter;
    }

}
