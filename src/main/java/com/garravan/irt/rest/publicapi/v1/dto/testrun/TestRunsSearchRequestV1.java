/*
 * Collects the filters a public API client sends to search individual test runs and converts them
 * into a TestRunSearchCriteria scoped to an organization. The organization ID comes from the
 * caller of toTestRunSearchCriteria, not from the request body. The three ID lists each pass
 * through IrtUtils.nullIfEmpty, while the single-valued filters pass unchanged.
 */
package com.garravan.irt.rest.publicapi.v1.dto.testrun;

import com.garravan.irt.common.dto.criteria.TestRunSearchCriteria;
import com.garravan.irt.common.model.enumeration.TestCaseType;
import com.garravan.irt.common.util.IrtUtils;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Request object for searching test runs via API.
 *
 */
@Getter
@Setter
@ToString
@Schema(
        description = "Test runs search request"
)
public class TestRunsSearchRequestV1 {

    @Schema(defaultValue = "[]")
    private List<String> testRunIds;

    @Schema(defaultValue = "[]")
    private List<String> testingTemplateRunIds;

    @Schema(defaultValue = "[]")
    private List<String> testCaseIds;

    @Schema(nullable = true)
    private String testObjectId;

    /**
     * The status is kept as a plain string and passed straight through, whereas testCaseType is
     * already typed as an enum.
     */
    @Schema(nullable = true)
    private String status;

    @Schema(nullable = true)
    private Date startDate;

    @Schema(nullable = true)
    private Date endDate;

    @Schema(nullable = true)
    private TestCaseType testCaseType;

    /**
     * Converts request to search criteria with organization ID.
     *
     * @param organizationId the organization ID
     * @return TestRunSearchCriteria
     */
    public TestRunSearchCriteria toTestRunSearchCriteria(String organizationId) {
        // The arguments are positional and three of them are List<String>: testCaseIds second,
        // testingTemplateRunIds fourth, testRunIds last. Reordering them would still compile and
        // filter on the wrong IDs.
        return new TestRunSearchCriteria(
                organizationId,
                IrtUtils.nullIfEmpty(testCaseIds),
                testObjectId,
                IrtUtils.nullIfEmpty(testingTemplateRunIds),
                status,
                startDate,
                endDate,
                testCaseType,
                IrtUtils.nullIfEmpty(testRunIds)
        );
    }

}
