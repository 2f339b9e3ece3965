/*
 * Filters test suites by text and flag conditions. wrapParams rewrites the three texts in place,
 * while the Boolean flags are used exactly as given. A Lombok builder on the full constructor,
 * extended with a constructor that takes the organization id, offers a fluent way to build the
 * filter.
 */
package com.garravan.irt.common.dto.filter;

import java.util.Arrays;
import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
public class TestSuiteFilter extends AbstractFilter {

    /**
     * The JSON keys of TestSuiteFilterRequest.
     */
    private static final List<String> POSSIBLE_COLUMN_NAMES = Arrays.asList(
        "TITLE",
        "CREATED_BY",
        "TICKET_TITLE",
        "SCHEDULED",
        "EMAIL_NOTIFICATION",
        "USE_DEFAULT_TEST_SYSTEMS"
    );

    private String title;
    private String createdBy;
    private String ticketTitle;
    private Boolean scheduled;
    private Boolean emailNotification;
    private Boolean useDefaultTestSystems;
    /**
     * This flag is not in POSSIBLE_COLUMN_NAMES, so it cannot be named as a sort column.
     */
    private Boolean onlyNonTicketRelatedTestingTemplates;

    public TestSuiteFilter(String organizationId) {
        super(organizationId);
    }

    /**
     * Lombok generates TestSuiteFilterBuilder from these parameters. Primitive counts that are
     * never set on the builder stay 0.
     */
    @Builder
    public TestSuiteFilter(
        String organizationId,
        List<SortEntity> sortEntities,
        int countOfObjectsOnPage,
        int countOfSkippedObjects,
        String title,
        String createdBy,
        String ticketTitle,
        Boolean scheduled,
        Boolean emailNotification,
        Boolean useDefaultTestSystems,
        Boolean onlyNonTicketRelatedTestingTemplates
    ) {
        super(organizationId, sortEntities, countOfObjectsOnPage, countOfSkippedObjects);
        this.title = title;
        this.createdBy = createdBy;
        this.ticketTitle = ticketTitle;
        this.scheduled = scheduled;
        this.emailNotification = emailNotification;
        this.useDefaultTestSystems = useDefaultTestSystems;
        this.onlyNonTicketRelatedTestingTemplates = onlyNonTicketRelatedTestingTemplates;
    }

    @Override
    public void wrapParams() {
        // Uses the variant that also passes over empty strings, so a title of "" is treated like
        // an absent one instead of being rewritten.
        title = wrapParamForLikeStatementIfNeedsWithIgnoringNullAndEmptyString(title);
        createdBy = wrapParamForLikeStatementIfNeedsWithIgnoringNullAndEmptyString(createdBy);
        ticketTitle = wrapParamForLikeStatementIfNeedsWithIgnoringNullAndEmptyString(ticketTitle);
    }

    @Override
    public List<String> getPossibleColumnNames() {
        return POSSIBLE_COLUMN_NAMES;
    }

    /**
     * Builder that starts with the organization set.
     */
    public static class TestSuiteFilterBuilder {

        /**
         * Lombok adds no builder constructor once one is declared, so this package-private no-args
         * constructor keeps the generated builder() method working.
         */
        TestSuiteFilterBuilder() {
        }

        /**
         * Sets the builder field that Lombok generates from the organizationId parameter, so
         * chains can start with the organization already fixed.
         */
        public TestSuiteFilterBuilder(String organizationId) {
            this.organizationId = organizationId;
        }
    }
}
