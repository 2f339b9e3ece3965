/*
 * Request body for searching test suites, turned into a TestingTemplateSearchCriteria for one
 * organization. Three fields are visible in the API schema; three more are hidden from it but
 * still read by the conversion.
 */
package com.garravan.irt.rest.publicapi.v1.dto.testingtemplate;

import com.garravan.irt.common.dto.criteria.TestingTemplateSearchCriteria;
import com.garravan.irt.common.util.IrtUtils;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@ToString
@Getter
@Setter
@Schema(description = "Test suites search request")
public class TestSuitesSearchRequestV1 {

    @Schema(defaultValue = "[]")
    private List<String> testingTemplateIds;
    @Schema(nullable = true)
    private String title;
    @Schema(nullable = true)
    private Boolean scheduled;

    /**
     * Marked hidden, these three fields are left out of the published schema. The two booleans
     * start as false unless a setter changes them.
     */
    @Schema(hidden = true)
    private List<String> testCaseIdsFilter;
    @Schema(hidden = true)
    private boolean ignoreTestCases = false;
    @Schema(hidden = true)
    private boolean onlyNonTicketRelatedTestingTemplates = false;

    /**
     * Only testingTemplateIds goes through IrtUtils.nullIfEmpty; testCaseIdsFilter is passed as it
     * stands. The arguments are positional, so their order must match the
     * TestingTemplateSearchCriteria constructor.
     */
    public TestingTemplateSearchCriteria toTestingTemplateSearchCriteria(String organizationId) {
        return new TestingTemplateSearchCriteria(
            organizationId,
            title,
            scheduled,
            IrtUtils.nullIfEmpty(testingTemplateIds),
            testCaseIdsFilter,
            ignoreTestCases,
            onlyNonTicketRelatedTestingTemplates
        );
    }
}
