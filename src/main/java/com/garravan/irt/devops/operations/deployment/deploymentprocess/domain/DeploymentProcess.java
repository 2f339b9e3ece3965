/*
 * Tracks a single deployment run on one agent: the request, the agent, the objects to handle, a
 * cancel flag and four outcome counters. The inc methods are synchronized, so callers on several
 * threads can count outcomes on the same instance without losing increments. The cancelled field
 * is volatile, so a cancel set from one thread becomes visible to the others. Request, agent and
 * tracked objects are final and set once by the constructor.
 */
package com.garravan.irt.devops.operations.deployment.deploymentprocess.domain;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.progress.AbstractProcessRequest;
import com.garravan.irt.common.progress.AbstractProgressResult;
import com.garravan.irt.devops.operations.deployment.deploymentprocess.api.dto.DeploymentRequestDto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Deployment or undeployment of the given iFlows on one agent, with a counter per outcome.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class DeploymentProcess extends AbstractProgressResult {

    private final Request request;
    private final Agent agent;
    private final List<TrackedObject> trackedObjects;
    private volatile boolean cancelled;
    /**
     * Each tracked object is meant to end in one of these four counters, raised only through the
     * synchronized inc methods below.
     */
    private int successCount;
    private int failedCount;
    private int skippedCount;
    private int timeoutElapsedCount;

    public DeploymentProcess(String requestId, Request request, Agent agent, List<TrackedObject> trackedObjects) {
        // The organization handed to the superclass comes from the request, so the request must
        // not be null.
        super(requestId, request.getOrganizationId());
        this.request = request;
        this.agent = agent;
        this.trackedObjects = trackedObjects;
    }

    public synchronized void incSuccessCount() {
        successCount++;
    }

    public synchronized void incFailedCount() {
        failedCount++;
    }

    public synchronized void incSkippedCount() {
        skippedCount++;
    }

    public synchronized void incTimeoutElapsedCount() {
        timeoutElapsedCount++;
    }

    /**
     * Who asked for the deployment, and how.
     */
    @Getter
    @Setter
    @ToString(callSuper = true)
    public static class Request extends AbstractProcessRequest {
        /**
         * Holds the operation, batch size, delay and timeout chosen for the run; the requester
         * fields come from the parent request type.
         */
        private DeploymentRequestDto businessData;
    }
}
