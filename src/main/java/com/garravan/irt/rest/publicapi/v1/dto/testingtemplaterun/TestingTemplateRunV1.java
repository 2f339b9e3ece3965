/*
 * Describes one test suite run as the public API returns it: its identity, who ran it and when,
 * counts of its test cases by outcome, its result status, report data and email-notification
 * flags. Most fields are marked required in the schema. resultStatus, excelReportId and
 * lastReportBuildDate are not.
 */
package com.garravan.irt.rest.publicapi.v1.dto.testingtemplaterun;

import com.garravan.irt.common.model.enumeration.TestRunStatus;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Represents a testing template run result.
 *
 */
@Getter
@Setter
@ToString
public class TestingTemplateRunV1 {

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private String id;

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private String testingTemplateId;

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private Date runDate;

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private String runBy;

    /**
     * This is the total number of test cases. The successful, failed, not-compared and unfinished
     * counts below are reported beside it, and nothing here checks that they add up to it.
     */
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private int testCaseCount;

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private int successfulCount;

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private int failedCount;

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private int notComparedCount;

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private int unfinishedCount;

    private TestRunStatus resultStatus;
    private String excelReportId;

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private boolean shouldBeSentByEmail;

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private boolean sentByEmail;

    private Date lastReportBuildDate;
    /**
     * A primitive int with no schema annotation, so it reads as 0 when it is never set.
     */
    private int resultNotificationDelay;
}
