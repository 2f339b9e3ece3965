/*
 * Holds the JSON body of a test case search. Jackson maps upper-case keys to filter strings, and
 * toTestCaseFilter copies them, with a caller-supplied organization id, into a TestCaseFilter.
 */
package com.garravan.irt.rest.request;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.garravan.irt.common.dto.filter.SortEntity;
import com.garravan.irt.common.dto.filter.TestCaseFilter;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class TestCaseFilterRequest {

    /**
     * These bind under their Java names; the int counts default to 0 when absent.
     */
    private List<SortEntity> sortEntities;
    private int countOfObjectsOnPage;
    private int countOfSkippedObjects;

    @JsonProperty("AGENT_SYSTEM_ID")
    private String agentSystemId;

    /**
     * Object type, last run status and test case type stay as raw strings and are passed on
     * unparsed.
     */
    @JsonProperty("AGENT_OBJECT_TYPE")
    private String agentObjectTypeStr;

    @JsonProperty("AGENT_OBJECT_TITLE")
    private String agentObjectTitle;

    @JsonProperty("TITLE")
    private String title;

    @JsonProperty("MESSAGE")
    private String message;

    @JsonProperty("PARTNER")
    private String partner;

    @JsonProperty("LANDSCAPE_NAME")
    private String landscapeName;

    @JsonProperty("TEST_OBJECT")
    private String testObjectTitle;

    @JsonProperty("TEST_SUITE")
    private String testSuiteTitle;

    @JsonProperty("LAST_TEST_RUN_STATUS")
    private String lastTestRunStatusStr;

    @JsonProperty("TEST_CASE_TYPE")
    private String testCaseTypeStr;

    @JsonProperty("CREATED_BY")
    private String createdBy;

    /**
     * The id lists and hasConfidentialData bind by field name; a null Boolean means "not given",
     * which differs from false.
     */
    private List<String> agentObjectIds;
    private List<String> testObjectIds;
    private List<String> testSuiteIds;
    private Boolean hasConfidentialData;

    /**
     * These initializers take effect when the body omits the keys, giving false and true
     * respectively.
     */
    private boolean initFullAgentObject = false;
    private boolean initTrimmedDataCollections = true;

    /**
     * The constructor takes its arguments by position, so this order must match TestCaseFilter's
     * parameters.
     */
    public TestCaseFilter toTestCaseFilter(String organizationId) {
        return new TestCaseFilter(
            organizationId,
            sortEntities,
            countOfObjectsOnPage,
            countOfSkippedObjects,
            agentSystemId,
            agentObjectTypeStr,
            agentObjectTitle,
            title,
            message,
            partner,
            landscapeName,
            testObjectTitle,
            testSuiteTitle,
            lastTestRunStatusStr,
            testCaseTypeStr,
            createdBy,
            agentObjectIds,
            testObjectIds,
            testSuiteIds,
            hasConfidentialData,
            initFullAgentObject,
            initTrimmedDataCollections
        );
    }

}
