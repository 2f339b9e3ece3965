/*
 * Serializable settings for a bulk deploy or undeploy request, with Lombok accessors and both
 * constructors. The three int fields default to zero when unset, and this class checks no range on
 * them.
 */
package com.garravan.irt.devops.operations.deployment.deploymentprocess.api.dto;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * How a batch of iFlows is deployed or undeployed: how many at once, the pause between two
 * requests and how long one object may take.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class DeploymentRequestDto implements Serializable {

    /**
     * One of the two values of the nested Operation enum; it is null when never set.
     */
    private Operation operation;
    private int deploymentBatchSize;
    private int deploymentDelayInSeconds;
    private int deploymentTimeoutInSeconds;

    public enum Operation {
        DEPLOY,
        UNDEPLOY
    }
}
