/*
 * Entity for one execution of a testing template: who ran it and when, counts per test outcome,
 * overall status, report and email flags, and the linked template and test runs. Its string form
 * holds only the included fields plus the superclass output.
 */
package com.garravan.irt.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.irt.common.model.enumeration.TestRunStatus;
import com.garravan.irt.common.model.enumeration.TestingReportType;

import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang3.time.FastDateFormat;

@Setter
@Getter
@ToString(callSuper = true, onlyExplicitlyIncluded = true)
public class TestingTemplateRun extends AbstractEntity {

    @ToString.Include
    private String testingTemplateId;

    @ToString.Include
    private Date runDate;

    private String runBy;

    private int testCaseCount;
    private int successfulCount;
    private int erroredCount;
    private int notComparedCount;
    private int unfinishedCount;
    private int failedCount;
    private int timeoutElapsedCount;

    @ToString.Include
    private TestRunStatus resultStatus;

    private String excelReportId;

    private TestingReportType reportType;

    @ToString.Include
    private boolean shouldBeSentByEmail;

    @ToString.Include
    private boolean sentByEmail;

    private Date lastReportBuildDate;

    private int resultNotificationDelay;

    @ToString.Include
    private String mappingConfigurationId;

    /**
     * Jackson leaves this field out of JSON in both directions.
     */
    @JsonIgnore
    private String organizationId;

    private TestingTemplate testingTemplate;


    private List<TestRun> testRuns;

    private int totalRunsCount;

    @Override
    public String getEntityTitle() {
        FastDateFormat dateFormat = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
        String dateString = dateFormat.format(runDate);
        // With no linked template a fixed label is used, e.g. "Testing Suite Run--<id> on
        // <runDate>".
        if (testingTemplate != null) {
            return String.format("%s--%s on %s", testingTemplate.getTitle(), id, dateString);
        } else {
            return String.format("%s--%s on %s", "Testing Suite Run", id, dateString);
        }
    }

    public int getTotalRunsCount() {
        // Each call overwrites the field with the sum of the six outcome counters, so a set value
        // is replaced. For example, 5 successful, 2 failed and 1 timed out gives 8. testCaseCount
        // is not included.
        totalRunsCount = this.successfulCount + this.erroredCount + this.notComparedCount + this.unfinishedCount + this.failedCount + this.timeoutElapsedCount;
        return totalRunsCount;
    }

}
