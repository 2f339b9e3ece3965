/*
 * Root of the UI polling tree returned by PollingRequestsTransformer.prepareDataForUI, carrying
 * the global request's identity and status fields and only the agents left after filtering.
 */
package com.garravan.irt.rest.polling.dto;

import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.experimental.SuperBuilder;

/**
 * UI view of a global polling request with the polling of each of its agents.
 */
@Getter
@SuperBuilder
public class GlobalPollingRequestForUI extends AbstractPollingRequestForUI {

    private String pollingRequestId;
    private String createdBy;
    private Date creationDate;
    private boolean debugMode;
    private List<String> coveringGlobalPollingRequestIds;
    private List<AgentPollingRequestForUI> agentPollingRequests;
}
