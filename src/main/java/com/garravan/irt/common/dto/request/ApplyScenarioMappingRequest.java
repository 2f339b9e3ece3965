/*
 * Request holder in which strategy decides which of the other two fields is read. Nothing here
 * checks that the matching field is set, and the unused one may stay null.
 */
package com.garravan.irt.common.dto.request;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Which source objects the scenario mapping is applied to: all objects of one agent, or the
 * chosen objects.
 */
@Getter
@Setter
@ToString
public class ApplyScenarioMappingRequest {

    private Strategy strategy;
    // used by ALL_INTEGRATION_OBJECTS_OF_CHOSEN_AGENT
    private String agentId;
    // used by CHOSEN_INTEGRATION_OBJECTS
    private List<String> agentObjectIds;

    public enum Strategy {
        ALL_INTEGRATION_OBJECTS_OF_CHOSEN_AGENT,
        CHOSEN_INTEGRATION_OBJECTS
    }
}
