/*
 * Holds the JSON body of a test-run search and turns it into a TestRunFilter for one organization.
 * Jackson fills the fields through the Lombok setters, using upper-case keys where @JsonProperty
 * names them. toTestRunFilter then copies every field, plus the caller's organization id, into the
 * filter in one constructor call.
 */
package com.garravan.irt.rest.request;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.garravan.irt.common.dto.filter.SortEntity;
import com.garravan.irt.common.dto.filter.TestRunFilter;

import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Setter
@Getter
@ToString
public class TestRunFilterRequest {

    private List<SortEntity> sortEntities;
    private int countOfObjectsOnPage;
    private int countOfSkippedObjects;
    @JsonProperty("AGENT_SYSTEM_ID")
    private String agentSystemId;
    @JsonProperty("TEST_SYSTEM_ID")
    private String testSystemId;
    @JsonProperty("AGENT_OBJECT_TITLE")
    private String agentObjectTitle;
    @JsonProperty("TEST_OBJECT_TITLE")
    private String testObjectTitle;
    @JsonProperty("TEST_CASE_TITLE")
    private String testCaseTitle;
    @JsonProperty("STATUS")
    private String status;
    @JsonProperty("MESSAGE")
    private String message;
    @JsonProperty("PARTNER")
    private String partner;
    @JsonProperty("RUN_BY")
    private String runBy;
    @JsonProperty("TEST_CASE_TYPE")
    private String testCaseTypeString;
    private Date startDate;
    private Date endDate;
    private List<String> testCaseIds;

    /**
     * organizationId is not a field, so the request body cannot set it. The arguments are
     * positional and must follow the TestRunFilter constructor's parameter order.
     */
    public TestRunFilter toTestRunFilter(String organizationId) {
        return new TestRunFilter(
            organizationId,
            sortEntities,
            countOfObjectsOnPage,
            countOfSkippedObjects,
            agentSystemId,
            testSystemId,
            agentObjectTitle,
            testObjectTitle,
            testCaseTitle,
            status,
            message,
            partner,
            runBy,
            testCaseTypeString,
            startDate,
            endDate,
            testCaseIds
        );
    }

}
