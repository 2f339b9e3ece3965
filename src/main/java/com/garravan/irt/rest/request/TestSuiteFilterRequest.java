/*
 * Holds the JSON body of a test-suite search and builds a TestSuiteFilter for one organization. It
 * uses the filter's builder, which takes the organization id up front and each criterion by name.
 */
package com.garravan.irt.rest.request;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.garravan.irt.common.dto.filter.SortEntity;
import com.garravan.irt.common.dto.filter.TestSuiteFilter;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Setter
@Getter
@ToString
public class TestSuiteFilterRequest {

    private List<SortEntity> sortEntities;
    private int countOfObjectsOnPage;
    private int countOfSkippedObjects;
    @JsonProperty("TITLE")
    private String title;
    @JsonProperty("CREATED_BY")
    private String createdBy;
    @JsonProperty("TICKET_TITLE")
    private String ticketTitle;
    /**
     * The Boolean flags are wrappers, so a missing key leaves null rather than false.
     */
    @JsonProperty("SCHEDULED")
    private Boolean scheduled;
    @JsonProperty("EMAIL_NOTIFICATION")
    private Boolean emailNotification;
    @JsonProperty("USE_DEFAULT_TEST_SYSTEMS")
    private Boolean useDefaultTestSystems;
    private Boolean onlyNonTicketRelatedTestingTemplates;

    /**
     * The named builder calls make argument order irrelevant, unlike the positional constructors
     * used by the other filter requests.
     */
    public TestSuiteFilter toTestSuiteFilter(String organizationId) {
        return new TestSuiteFilter.TestSuiteFilterBuilder(organizationId)
            .sortEntities(sortEntities)
            .countOfObjectsOnPage(countOfObjectsOnPage)
            .countOfSkippedObjects(countOfSkippedObjects)
            .title(title)
            .createdBy(createdBy)
            .ticketTitle(ticketTitle)
            .scheduled(scheduled)
            .emailNotification(emailNotification)
            .useDefaultTestSystems(useDefaultTestSystems)
            .onlyNonTicketRelatedTestingTemplates(onlyNonTicketRelatedTestingTemplates)
            .build();
    }
}
