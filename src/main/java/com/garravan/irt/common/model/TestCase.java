/*
 * Holds a test case row together with values joined in or counted when it is loaded, and uses its
 * title as the entity title. Its toString prints only the fields marked for inclusion.
 */
package com.garravan.irt.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.irt.common.model.enumeration.ProcessingType;
import com.garravan.irt.common.model.enumeration.TestCaseType;
import com.garravan.irt.common.model.enumeration.TestRunStatus;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Recorded messages of an agent (source) integration object, grouped to be run against test
 * objects. The counters and the last run data are filled by the queries that load test cases.
 */
@Getter
@Setter
@ToString(callSuper = true, onlyExplicitlyIncluded = true)
public class TestCase extends AbstractEntity {

    @JsonIgnore
    private String organizationId;

    @ToString.Include
    private String title;
    @ToString.Include
    private String agentObjectId;
    private String agentSystemId;
    @ToString.Include
    private String message;
    @ToString.Include
    private String partner;
    private String landscapeName;
    @ToString.Include
    private TestCaseType testCaseType;
    private ProcessingType processingType;
    private Date creationDate;
    private String createdBy;
    private boolean hasConfidentialData;
    private String additionalData;

    /**
     * The primitive counters read 0, and lastTestRunStatus reads null, whenever the loading query
     * does not set them.
     */
    private int receivedInboundCount;
    private int receivedOutboundCount;
    private int testRunsCount;
    private TestRunStatus lastTestRunStatus;
    private int lastTestRunDuration;

    /**
     * The integration object named by agentObjectId, set separately and left out of toString.
     */
    private IntegrationObject agentObject;

    @Override
    public String getEntityTitle() {
        return title;
    }
}
