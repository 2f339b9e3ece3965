/*
 * Public API view of a test case. Fields marked REQUIRED are declared mandatory in the OpenAPI
 * schema, and the rest may be absent.
 */
package com.garravan.irt.rest.publicapi.v1.dto.testcase;

import com.garravan.irt.common.model.enumeration.ProcessingType;
import com.garravan.irt.common.model.enumeration.TestCaseType;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A test case as returned by the public API.
 */
@ToString
@Getter
@Setter
public class TestCaseV1 {

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private String id;
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private String title;
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private String agentObjectId;
    /**
     * Unlike the required agentObjectId, the agent system id is optional.
     */
    private String agentSystemId;
    private String message;
    private String partner;
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private Date creationDate;
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private String createdBy;
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private TestCaseType testCaseType;
    private ProcessingType processingType;
    /**
     * A primitive, so it reads false rather than null when unset.
     */
    private boolean hasConfidentialData;
}
