/*
 * Serializable polling state of one agent: the agent, the ids of its integration object polling
 * requests, and a status, reason, finished flag and error message. The id list starts empty, so
 * ids can be appended directly.
 */
package com.garravan.irt.common.dto.wspolling;

import com.garravan.irt.common.model.Agent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Polling of one agent within a global polling request. Its integration object requests are kept
 * in the integration object polling cache under the ids listed here.
 */
@Getter
@Setter
@ToString
public class AgentPollingRequest implements Serializable {

    private Agent agent;
    private List<String> integrationObjectPollingRequestIds = new ArrayList<>();
    private WsPollingStatus status;
    private String reason;
    private boolean finished;
    private String errorMessage;
}
