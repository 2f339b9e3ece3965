/*
 * One agent's node in the UI polling tree, holding a copy of the agent with its password stubbed
 * and the integration object views the filter kept.
 */
package com.garravan.irt.rest.polling.dto;

import com.garravan.irt.common.model.Agent;

import java.util.List;

import lombok.Getter;
import lombok.experimental.SuperBuilder;

/**
 * UI view of the polling of one agent with its integration objects.
 */
@Getter
@SuperBuilder
public class AgentPollingRequestForUI extends AbstractPollingRequestForUI {

    private Agent agent;
    private List<IntegrationObjectPollingRequestForUI> integrationObjectPollingRequests;
}
