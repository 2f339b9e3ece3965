/*
 * Carries the filters a public API client sends to search test suite runs and converts them into a
 * TestingTemplateRunSearchCriteria. Lombok generates the accessors that fill the fields.
 * toTestingTemplateRunSearchCriteria then adds the caller's organization ID and passes the other
 * filters through unchanged, except the two ID lists, which go through IrtUtils.nullIfEmpty.
 */
package com.garravan.irt.rest.publicapi.v1.dto.testingtemplaterun;

import com.garravan.irt.common.dto.criteria.TestingTemplateRunSearchCriteria;
import com.garravan.irt.common.util.IrtUtils;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Request object for searching test suite runs (testing template runs) via API.
 *
 */
@Getter
@Setter
@ToString
@Schema(
        description = "Test suite runs search request"
)
public class TestSuiteRunsSearchRequestV1 {

    @Schema(defaultValue = "[]")
    private List<String> testingTemplateRunIds;

    @Schema(defaultValue = "[]")
    private List<String> testingTemplateIds;

    @Schema(nullable = true)
    private String resultStatus;

    @Schema(nullable = true)
    private Boolean shouldBeSentByEmail;

    @Schema(nullable = true)
    private Boolean sentByEmail;

    @Schema(nullable = true)
    private Date startDate;

    @Schema(nullable = true)
    private Date endDate;

    /**
     * Converts request to search criteria with organization ID.
     *
     * @param organizationId the organization ID
     * @return TestingTemplateRunSearchCriteria
     */
    public TestingTemplateRunSearchCriteria toTestingTemplateRunSearchCriteria(String organizationId) {
        // The arguments are positional: testingTemplateIds goes second and the run IDs go last,
        // unlike the field order. Both are List<String>, so a swap would still compile and filter
        // on the wrong IDs.
        return new TestingTemplateRunSearchCriteria(
                organizationId,
                IrtUtils.nullIfEmpty(testingTemplateIds),
                resultStatus,
                shouldBeSentByEmail,
                sentByEmail,
                startDate,
                endDate,
                IrtUtils.nullIfEmpty(testingTemplateRunIds)
        );
    }
}
