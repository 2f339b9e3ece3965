/*
 * Describes one run of a single test case against a test object as the public API returns it. It
 * carries status, case type, report data and counts of messages by outcome. testingTemplateRunId,
 * the optional link to a suite run, is not marked required and may be null.
 */
package com.garravan.irt.rest.publicapi.v1.dto.testrun;

import com.garravan.irt.common.model.enumeration.TestCaseType;
import com.garravan.irt.common.model.enumeration.TestRunStatus;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class TestRunV1 {

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private String id;

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private String testCaseId;

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private String testObjectId;

    private String testingTemplateRunId;

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private Date runDate;

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private String runBy;

    /**
     * This is a boxed Integer, unlike the counts, so it can be null when no duration is set.
     */
    private Integer duration;

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private TestRunStatus status;

    private String excelReportId;

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private Date lastReportBuildDate;

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private TestCaseType testCaseType;

    private String message;
    private String partner;

    /**
     * These primitive counters carry no schema annotation and read as 0 when unset, so a 0 cannot
     * tell "none" apart from "not filled".
     */
    private int totalTestedMessagesCount;
    private int successfulMessagesCount;
    private int failedMessagesCount;
    private int notReceivedMessagesCount;
    private int unexpectedMessagesCount;
    private int notComparedMessagesCount;
}
