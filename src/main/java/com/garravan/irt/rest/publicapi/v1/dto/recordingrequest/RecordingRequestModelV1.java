/*
 * Public API description of one recording request to create: the agent, its recording
 * configuration, the fetch policy and lookup periods, the messages or root messages to use, and
 * where the results go.
 */
package com.garravan.irt.rest.publicapi.v1.dto.recordingrequest;

import com.garravan.irt.common.model.enumeration.FetchPolicyType;
import com.garravan.irt.rest.publicapi.v1.dto.integrationobject.RecordingConfigurationV1;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * One recording request to create. A test run id, else a test suite id, else a new test suite
 * title says where the recorded messages go.
 */
@Getter
@Setter
@ToString
public class RecordingRequestModelV1 {

    private String agentObjectId;
    private RecordingConfigurationV1 recordingConfiguration;
    private boolean updateChannelsWithPassword;
    /**
     * Messages to take over directly; a request with such ids is not started.
     */
    private List<String> messageProcessingLogIds;
    private FetchPolicyType fetchPolicy;
    /**
     * Integer wrappers, so an omitted lookup period stays null rather than becoming 0.
     */
    private Integer historicLookupPeriod;
    private Integer dualStackHistoricLookupPeriod;
    /**
     * Optional list; it stays null when the caller sends none.
     */
    private List<String> rootMessageIds;
    private String testRunId;
    private String testingTemplateId;
    private String newTestingTemplateTitle;
}
