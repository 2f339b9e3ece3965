/*
 * Holds the conditions for searching the test cases of one organization. It can be made either
 * empty, through the one-argument constructor and setters, or fully, through the all-argument
 * constructor.
 */
package com.garravan.irt.common.dto.criteria;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
public class TestCaseSearchCriteria extends AbstractEntitySearchCriteria {

    private String title;
    private List<String> agentObjectIds;
    private List<String> testCaseIds;
    private List<String> agentSystemIds;
    private Boolean hasConfidentialData;

    public TestCaseSearchCriteria(String organizationId) {
        super(organizationId);
    }

    /**
     * Takes the organization first and then each condition in field order. Any argument may be
     * null, because this constructor checks none of them.
     */
    public TestCaseSearchCriteria(
        String organizationId,
        String title,
        List<String> agentObjectIds,
        List<String> testCaseIds,
        List<String> agentSystemIds,
        Boolean hasConfidentialData
    ) {
        super(organizationId);
        this.title = title;
        this.agentObjectIds = agentObjectIds;
        this.testCaseIds = testCaseIds;
        this.agentSystemIds = agentSystemIds;
        this.hasConfidentialData = hasConfidentialData;
    }
}
