/*
 * Holds the conditions for searching the testing template runs of one organization: templates,
 * result status, email flags, a date range and run ids. It is filled either by setters after the
 * one-argument constructor or by the all-argument constructor in field order.
 */
package com.garravan.irt.common.dto.criteria;

import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
public class TestingTemplateRunSearchCriteria extends AbstractEntitySearchCriteria {

    private List<String> testingTemplateIds;
    /**
     * Name of a TestRunStatus.
     */
    private String resultStatus;
    /**
     * Both email flags are boxed, so each one can stay null on its own, apart from the other.
     */
    private Boolean shouldBeSentByEmail;
    private Boolean sentByEmail;
    private Date startDate;
    private Date endDate;
    private List<String> testingTemplateRunIds;

    public TestingTemplateRunSearchCriteria(String organizationId) {
        super(organizationId);
    }

    /**
     * The arguments follow the field order; the dates and flags are stored without any check.
     */
    public TestingTemplateRunSearchCriteria(
        String organizationId,
        List<String> testingTemplateIds,
        String resultStatus,
        Boolean shouldBeSentByEmail,
        Boolean sentByEmail,
        Date startDate,
        Date endDate,
        List<String> testingTemplateRunIds
    ) {
        super(organizationId);
        this.testingTemplateIds = testingTemplateIds;
        this.resultStatus = resultStatus;
        this.shouldBeSentByEmail = shouldBeSentByEmail;
        this.sentByEmail = sentByEmail;
        this.startDate = startDate;
        this.endDate = endDate;
        this.testingTemplateRunIds = testingTemplateRunIds;
    }
}
