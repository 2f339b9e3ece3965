/*
 * Response model for a test suite, holding its identity and settings plus run and message
 * statistics. The first seven fields are marked required in the schema.
 */
package com.garravan.irt.rest.publicapi.v1.dto.testingtemplate;

import com.garravan.irt.common.model.enumeration.TestRunStatus;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@ToString
@Getter
@Setter
public class TestingTemplateV1 {

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private String id;
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private String title;
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private Date creationDate;
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private String createdBy;
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private boolean scheduled;
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private boolean emailNotification;
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private boolean useDefaultTestSystems;
    /**
     * These statistics are not marked required. The int counters read 0 when never set, and
     * lastRunStatus stays null.
     */
    private int totalRuns;
    private int totalSuccessfulRuns;
    private int countOfInboundMessages;
    private TestRunStatus lastRunStatus;
    private int countOfTestCases;
    private int countOfRecordings;
}
