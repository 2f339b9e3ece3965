/*
 * Process state kept in the cache while the update runs; the route steps write the stage, and the
 * finishing step writes the error and the finished flag.
 */
package com.garravan.irt.changetracking.distributionconfig.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * An update of target iFlows from distribution configurations while it runs and after it has
 * finished: the stage it reached, the configurations with what the update recorded in them, and the
 * error that stopped it.
 */
@Getter
@Setter
@ToString
public class UpdateTargetIFlowsFromDistributionConfigurationResult implements Serializable {

    private String requestId;
    private String organizationId;
    private String agentId;
    private List<CpiIFlowDistributionConfiguration> distributionConfigurations = new ArrayList<>();
    /**
     * Set from the route header by the synchronization and agent steps.
     */
    private Stage stage;
    private String errorMessage;
    /**
     * Set together with the error message; the message stays null unless one was passed in.
     */
    private boolean finished;

    /**
     * Listed in the order the update runs them.
     */
    public enum Stage {
        INITIAL_SYNCHRONIZATION,
        UPDATING_TARGET_IFLOWS,
        POST_SYNCHRONIZATION,
        UPDATING_DISTRIBUTION_CONFIGURATION_MODEL
    }
}
