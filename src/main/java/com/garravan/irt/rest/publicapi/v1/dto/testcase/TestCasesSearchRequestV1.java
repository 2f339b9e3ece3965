/*
 * Request body for searching test cases, turned into a TestCaseSearchCriteria scoped to one
 * organization. The list filters default to empty in the schema, while title and
 * hasConfidentialData are documented as nullable.
 */
package com.garravan.irt.rest.publicapi.v1.dto.testcase;

import com.garravan.irt.common.dto.criteria.TestCaseSearchCriteria;
import com.garravan.irt.common.util.IrtUtils;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@ToString
@Getter
@Setter
@Schema(description = "Test cases search request")
public class TestCasesSearchRequestV1 {

    @Schema(nullable = true)
    private String title;
    @Schema(defaultValue = "[]")
    private List<String> agentObjectIds;
    @Schema(defaultValue = "[]")
    private List<String> testCaseIds;
    @Schema(defaultValue = "[]")
    private List<String> agentSystemIds;
    @Schema(nullable = true)
    private Boolean hasConfidentialData;

    /**
     * The organization comes from the caller rather than the body. The three list filters go
     * through IrtUtils.nullIfEmpty, while title and hasConfidentialData are passed unchanged. The
     * arguments are positional, so their order must match the TestCaseSearchCriteria constructor.
     */
    public TestCaseSearchCriteria toTestCaseSearchCriteria(String organizationId) {
        return new TestCaseSearchCriteria(
            organizationId,
            title,
            IrtUtils.nullIfEmpty(agentObjectIds),
            IrtUtils.nullIfEmpty(testCaseIds),
            IrtUtils.nullIfEmpty(agentSystemIds),
            hasConfidentialData
        );
    }
}
