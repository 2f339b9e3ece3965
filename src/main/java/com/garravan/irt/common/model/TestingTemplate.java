/*
 * Describes a testing template owned by an organization: its title, scheduling and notification
 * flags, the recordings and test cases it uses, its run history and its summary counters.
 */
package com.garravan.irt.common.model;

import com.garravan.irt.common.model.enumeration.TestRunStatus;
import com.garravan.irt.common.model.mappingconfiguration.MappingConfiguration;

import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true, onlyExplicitlyIncluded = true)
public class TestingTemplate extends AbstractEntity {

    @ToString.Include
    private String title;

    @ToString.Include
    private String organizationId;
    private Date creationDate;
    private String createdBy;

    @ToString.Include
    private boolean scheduled;
    @ToString.Include
    private boolean emailNotification;
    @ToString.Include
    private boolean useDefaultTestSystems;

    private List<RecordingRequest> recordingRequests;
    private List<TestCase> testCases;
    private List<String> testCaseIds;

    private Ticket ticket;
    private String ticketTitle;

    /**
     * The counters and last-run status are plain stored values; nothing here recomputes them from
     * templateRuns or testCases.
     */
    private int totalRuns;
    private int totalSuccessfulRuns;
    private int countOfInboundMessages;
    private TestRunStatus lastRunStatus;

    private int countOfTestCases;

    private List<TestingTemplateRun> templateRuns;
    private TestingTemplateRun lastTemplateRun;
    private MappingConfiguration testingTemplateMappingConfiguration;

    private int countOfAllRecordings;

    private int countOfTestingTemplateRuns;

    private boolean hasCpiTestCases;

    /**
     * The title field serves as the entity title and is null if it was never set.
     */
    @Override
    public String getEntityTitle() {
        return title;
    }
}
