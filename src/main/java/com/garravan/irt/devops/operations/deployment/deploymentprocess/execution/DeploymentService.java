/*
 * Runs a batch deploy or undeploy of tracked IFlows against a Cloud Integration runtime and
 * reports the progress and final counts to the given process. executeDeployment keeps up to a
 * batch size of requests in flight: processDeploymentWithoutCheckingResult sends each request, and
 * checkDeploymentResult polls the runtime until the task finishes, fails or times out. The outcome
 * of each task goes into the process counters and its progress log. A finished deploy or undeploy
 * also stores a change record through the DAO. waitIfNeeds spaces out both the requests and the
 * polling rounds.
 */
package com.garravan.irt.devops.operations.deployment.deploymentprocess.execution;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.common.exception.ClientIntegrationException;
import com.garravan.integration.cpi.client.CpiIntegrationFlowClient;
import com.garravan.integration.cpi.client.IntegrationContentClient;
import com.garravan.integration.cpi.entity.runtime_artifacts.DeployedArtifact;
import com.garravan.integration.cpi.entity.runtime_artifacts.IntegrationContent;
import com.garravan.integration.cpi.entity.runtime_artifacts.RuntimeArtifactIdentifier;
import com.garravan.irt.common.facade.CpiRuntimeArtifactServiceFacade;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.ctt.ObjectVersionChangedByGarravan;
import com.garravan.irt.common.util.TimeFormatter;
import com.garravan.irt.dao.daowrapper.ObjectVersionChangedByGarravanDao;
import com.garravan.irt.devops.operations.deployment.deploymentprocess.api.dto.DeploymentRequestDto;
import com.garravan.irt.devops.operations.deployment.deploymentprocess.domain.DeploymentProcess;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Body;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.mutable.MutableInt;
import org.apache.commons.lang3.time.DateUtils;
import org.springframework.stereotype.Service;
import org.springframework.web.client.HttpClientErrorException;

/**
 * Spring service whose collaborators are injected through the Lombok-generated constructor over
 * the final fields.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class DeploymentService {

    /**
     * Minimum gap between two status-check rounds, counted in DEPLOYMENT_TIME_UNIT, so 10 seconds.
     */
    private static final long RESULT_CHECK_PERIOD = 10;
    private static final TimeUnit DEPLOYMENT_TIME_UNIT = TimeUnit.SECONDS;

    private final RequestContextCreationService requestContextCreationService;
    private final ObjectVersionChangedByGarravanDao objectVersionChangedByGarravanDao;
    private final CpiIntegrationFlowClient cpiIntegrationFlowClient;
    private final IntegrationContentClient integrationContentClient;
    private final CpiRuntimeArtifactServiceFacade cpiRuntimeArtifactServiceFacade;

    /**
     * Camel passes the message body in as the process. The loop alternates a fill phase, which
     * starts new tasks while there are free batch slots, with a check phase, which polls every
     * task in flight. It ends when both the queue and the in-flight list are empty. For example,
     * with batch size 3 and 5 objects, three requests go out first. Each slot freed by a finished
     * task is refilled in the next round.
     */
    public void executeDeployment(@Body DeploymentProcess process) {
        log.debug("#executeDeployment: process={}", process);
        DeploymentRequestDto requestDto = process.getRequest().getBusinessData();
        try {
            // The effective parameters are logged before any request, so the progress log shows
            // which batch size, delay and timeout produced the later results.
            process.logProgress(
                    String.format(
                            "Parameters: %n" +
                                    "\tbatch size: %d,%n" +
                                    "\tdelay between deploy/undeploy requests: %d sec,%n" +
                                    "\tobject timeout: %d sec",
                            requestDto.getDeploymentBatchSize(),
                            requestDto.getDeploymentDelayInSeconds(),
                            requestDto.getDeploymentTimeoutInSeconds()
                    )
            );
            DeploymentRequestDto.Operation operation = requestDto.getOperation();

            // A copy is drained, so the process's own tracked list keeps its full size for the
            // totals and messages.
            Queue<TrackedObject> objectsToProcess = new LinkedList<>(process.getTrackedObjects());
            List<DeploymentTask> tasksInProgress = new ArrayList<>();
            Date lastDeploymentDate = null;
            Date lastCheckDate = null;
            // Numbers only the objects that get a task, giving the n in the "[n/total]" message
            // prefixes.
            MutableInt objectCounter = new MutableInt(0);
            // The total includes objects that may later be skipped or fail, so n can stop short of
            // it.
            int totalCountOfObjects = process.getTrackedObjects().size();
            while (!objectsToProcess.isEmpty() || !tasksInProgress.isEmpty()) {
                while (!objectsToProcess.isEmpty() && tasksInProgress.size() < requestDto.getDeploymentBatchSize()) {
                    // Spaces consecutive accepted requests by at least the configured delay. The
                    // first request goes out at once because lastDeploymentDate starts as null.
                    waitIfNeeds(lastDeploymentDate, requestDto.getDeploymentDelayInSeconds(), DEPLOYMENT_TIME_UNIT);

                    TrackedObject nextObjectToProcess = objectsToProcess.poll();

                    // The loop condition already checked that the queue is not empty, so poll
                    // returns null here only for a null element in the tracked list, and that ends
                    // the fill phase.
                    if (nextObjectToProcess == null) {
                        log.trace("No remaining objects from initial request to process. Process id: {}", process.getRequestId());
                        break;
                    } else if (process.isCancelled()) {
                        process.incSkippedCount();
                        continue;
                    }


                    DeploymentTask deploymentTask = new DeploymentTask(
                            objectCounter.incrementAndGet(),
                            nextObjectToProcess,
                            process.getAgent(),
                            operation,
                            requestDto.getDeploymentTimeoutInSeconds()
                    );
                    // Only a task whose request was accepted enters the in-flight list and resets
                    // the delay clock. A failed request frees its slot at once.
                    try {
                        processDeploymentWithoutCheckingResult(process, deploymentTask);
                        tasksInProgress.add(deploymentTask);
                        lastDeploymentDate = new Date();
                    } catch (RuntimeArtifactNotDeployedException ex) {
                        log.trace("Runtime artifact {} is not deployed, no need to undeploy it", nextObjectToProcess.getName());
                    } catch (Exception ex) {
                        String errorMessage = String.format(
                                "[%d/%d] Couldn't %s IFlow %s from package %s. Error: %s. See logs for details",
                                deploymentTask.getObjectNumber(),
                                totalCountOfObjects,
                                operation == DeploymentRequestDto.Operation.DEPLOY ? "deploy" : "undeploy",
                                buildIFlowNameForLog(nextObjectToProcess),
                                nextObjectToProcess.getSwcName(),
                                ExceptionUtils.getMessage(ex)
                        );
                        log.error(errorMessage, ex);
                        // A failed request counts as failed and never reaches the check phase.
                        process.incFailedCount();
                        process.logProgress(errorMessage);
                    }
                }

                // The first check round runs at once. Later rounds start at least 10 seconds after
                // the previous round ended.
                waitIfNeeds(lastCheckDate, RESULT_CHECK_PERIOD, DEPLOYMENT_TIME_UNIT);
                ListIterator<DeploymentTask> tasksInProgressIterator = tasksInProgress.listIterator();
                while (tasksInProgressIterator.hasNext()) {
                    DeploymentTask deploymentTask = tasksInProgressIterator.next();
                    // Cancellation removes each remaining in-flight task as skipped. Requests
                    // already sent to the runtime are not reversed here.
                    if (process.isCancelled()) {
                        tasksInProgressIterator.remove();
                        process.incSkippedCount();
                        continue;
                    }

                    try {
                        boolean finished = checkDeploymentResult(process, deploymentTask);
                        if (finished) {
                            // Unfinished tasks stay in the list and are polled again next round.
                            tasksInProgressIterator.remove();
                        }
                    } catch (Exception ex) {
                        String errorMessage = String.format(
                                "[%d/%d] Couldn't check runtime status of IFlow %s from package %s. Error: %s. See logs for details",
                                deploymentTask.getObjectNumber(),
                                totalCountOfObjects,
                                buildIFlowNameForLog(deploymentTask.getObjectToProcess()),
                                deploymentTask.getObjectToProcess().getSwcName(),
                                ExceptionUtils.getMessage(ex)
                        );
                        log.error(errorMessage, ex);
                        process.incFailedCount();
                        process.logProgress(errorMessage);
                        // A task whose status check throws is dropped, so one broken lookup is
                        // counted once and not retried.
                        tasksInProgressIterator.remove();
                    }
                }
                // Set after the whole round, so the wait before the next round is measured from
                // when this one ended.
                lastCheckDate = new Date();

            }
        } finally {
            process.logProgress(
                    String.format(
                            "%s statistics:%n" +
                                    "\tTotal count: %d objects%n" +
                                    "\tSuccessfully completed: %d objects%n" +
                                    "\tFailed: %d objects%n" +
                                    "\tSkipped: %d objects%n" +
                                    "\tTimeout elapsed: %d objects",
                            requestDto.getOperation() == DeploymentRequestDto.Operation.DEPLOY ? "Deployment" : "Undeployment",
                            process.getTrackedObjects().size(),
                            process.getSuccessCount(),
                            process.getFailedCount(),
                            process.getSkippedCount(),
                            process.getTimeoutElapsedCount()
                    )
            );
        }
    }

    /**
     * request deployment without waiting deployment end
     */
    private void processDeploymentWithoutCheckingResult(
            DeploymentProcess process,
            DeploymentTask deploymentTask
    ) {
        // Sends the request and returns without waiting. The runtime location of the object
        // selects which runtime the context targets.
        RequestContext requestContext = requestContextCreationService.createRequestContext(
                deploymentTask.getAgent(),
                deploymentTask.getObjectToProcess().getDeserializedAdditionalData().getRuntimeLocationId()
        );

        String iFlowTechnicalName = deploymentTask.getObjectToProcess().getName();
        if (deploymentTask.getOperation() == DeploymentRequestDto.Operation.DEPLOY) {
            cpiIntegrationFlowClient.deployIFlowViaPublicApi(requestContext, iFlowTechnicalName);
        } else {
            // Undeploy needs the runtime artifact id as well as the technical name, so the
            // deployed artifact is looked up first.
            DeployedArtifact deployedArtifactInfo;
            try {
                deployedArtifactInfo = cpiIntegrationFlowClient.getDeployedArtifactInfo(requestContext, iFlowTechnicalName);
            } catch (ClientIntegrationException ex) {
                // A 404 on the lookup means nothing is deployed. The object is counted and logged
                // as skipped, and the marker exception stops the caller from treating it as in
                // flight. Any other client failure is rethrown, and the caller counts it as
                // failed.
                if (ex.getCause() instanceof HttpClientErrorException.NotFound) {
                    String errorMessage = String.format(
                            "[%d/%d] Skipping IFlow %s from package %s because it is not deployed",
                            deploymentTask.getObjectNumber(),
                            process.getTrackedObjects().size(),
                            buildIFlowNameForLog(deploymentTask.getObjectToProcess()),
                            deploymentTask.getObjectToProcess().getSwcName()
                    );
                    process.incSkippedCount();
                    process.logProgress(errorMessage);
                    throw new RuntimeArtifactNotDeployedException();
                } else {
                    throw ex;
                }
            }
            RuntimeArtifactIdentifier runtimeArtifactIdentifier =
                    RuntimeArtifactIdentifier.builder()
                            .runtimeArtifactId(deployedArtifactInfo.getId())
                            .technicalName(iFlowTechnicalName).build();
            integrationContentClient.undeployIntegrationRuntimeArtifact(requestContext, runtimeArtifactIdentifier);
        }

        // Set only after the request succeeded. It starts both the timeout clock and the duration
        // shown in the logs.
        deploymentTask.setDeploymentProcessingDate(new Date());
        process.logProgress(String.format(
                "[%d/%d] %s IFlow %s from package %s (runtime: %s) ...",
                deploymentTask.getObjectNumber(),
                process.getTrackedObjects().size(),
                deploymentTask.getOperation() == DeploymentRequestDto.Operation.DEPLOY ? "Deploying" : "Undeploying",
                buildIFlowNameForLog(deploymentTask.getObjectToProcess()),
                deploymentTask.getObjectToProcess().getSwcName(),
                deploymentTask.getObjectRuntime()
        ));
    }

    /**
     * periodically check deployment result
     */
    private boolean checkDeploymentResult(
            DeploymentProcess process,
            DeploymentTask deploymentTask
    ) {
        // Returns true when the task is finished, whether it succeeded, failed or timed out, and
        // false when it should be polled again. A new request context is built for each check.
        RequestContext requestContext = requestContextCreationService.createRequestContext(
                deploymentTask.getAgent(),
                deploymentTask.getObjectToProcess().getDeserializedAdditionalData().getRuntimeLocationId()
        );

        String iFlowTechnicalName = deploymentTask.getObjectToProcess().getName();
        try {
            DeployedArtifact deployedArtifactInfo = cpiIntegrationFlowClient.getDeployedArtifactInfo(requestContext, iFlowTechnicalName);
            // A deploy is decided only when the deploy state is DEPLOYED and the semantic state is
            // STARTED or ERROR. Any other combination, and any successful lookup during undeploy
            // (the artifact is still present), falls through to the timeout test.
            if (deploymentTask.getOperation() == DeploymentRequestDto.Operation.DEPLOY && deployedArtifactInfo.getDeployState().equals("DEPLOYED")) {
                // The runtime artifact is fetched to get its deployedOn time, which becomes the
                // time of the change record.
                IntegrationContent integrationContent = cpiRuntimeArtifactServiceFacade.getIFlowRuntimeArtifact(
                        iFlowTechnicalName,
                        deployedArtifactInfo.getId(),
                        requestContext
                );
                if (deployedArtifactInfo.getSemanticState().equals("STARTED")) {
                    createObjectVersionChangedByGarravan(
                            deploymentTask,
                            addFromGarravanToolPostfix(process.getRequest().getCurrentUserTechnicalId()),
                            integrationContent.getDeployedOn()
                    );
                    process.incSuccessCount();
                    process.logProgress(String.format(
                            "[%d/%d] IFlow %s from package %s is deployed and started successfully (runtime: %s). Duration: %s",
                            deploymentTask.getObjectNumber(),
                            process.getTrackedObjects().size(),
                            buildIFlowNameForLog(deploymentTask.getObjectToProcess()),
                            deploymentTask.getObjectToProcess().getSwcName(),
                            deploymentTask.getObjectRuntime(),
                            TimeFormatter.formatTime(deploymentTask.timePassedMillis())
                    ));
                    return true;
                } else if (deployedArtifactInfo.getSemanticState().equals("ERROR")) {
                    // A start error still writes a DEPLOYED change record with the runtime's
                    // deploy time, but it counts as failed, not succeeded.
                    createObjectVersionChangedByGarravan(
                            deploymentTask,
                            addFromGarravanToolPostfix(process.getRequest().getCurrentUserTechnicalId()),
                            integrationContent.getDeployedOn()
                    );
                    process.incFailedCount();
                    process.logProgress(String.format(
                            "[%d/%d] Couldn't start IFlow %s from package %s after deployment (runtime: %s). Click on `Error` status on Landscape overview page to see details or check object on target system",
                            deploymentTask.getObjectNumber(),
                            process.getTrackedObjects().size(),
                            buildIFlowNameForLog(deploymentTask.getObjectToProcess()),
                            deploymentTask.getObjectToProcess().getSwcName(),
                            deploymentTask.getObjectRuntime()
                    ));
                    return true;
                }
            }
            // The timeout is counted from the processing date. With timeout 300 and the request
            // sent at t, it fires on the first check strictly after t+300s. The message reports
            // the last states seen.
            if (deploymentTask.timeoutElapsed()) {
                process.incTimeoutElapsedCount();
                process.logProgress(String.format(
                        "[%d/%d] Couldn't %s IFlow %s from package %s within specified timeout %s sec. Current deploy status: %s, current runtime status: %s",
                        deploymentTask.getObjectNumber(),
                        process.getTrackedObjects().size(),
                        deploymentTask.getOperation() == DeploymentRequestDto.Operation.DEPLOY ? "deploy and start" : "stop and undeploy",
                        buildIFlowNameForLog(deploymentTask.getObjectToProcess()),
                        deploymentTask.getObjectToProcess().getSwcName(),
                        deploymentTask.getDeploymentTimeoutInSeconds(),
                        deployedArtifactInfo.getDeployState(),
                        deployedArtifactInfo.getSemanticState()
                ));
                return true;
            }
            return false;
        } catch (ClientIntegrationException ex) {
            // For undeploy, the change time is the moment the request was sent, because no runtime
            // record is left to supply one.
            if (deploymentTask.getOperation() == DeploymentRequestDto.Operation.UNDEPLOY
                    && ex.getCause() instanceof HttpClientErrorException.NotFound) {
                // a 404 response is treated as a signal that the artifact is undeployed
                createObjectVersionChangedByGarravan(
                        deploymentTask,
                        addFromGarravanToolPostfix(process.getRequest().getCurrentUserTechnicalId()),
                        deploymentTask.getDeploymentProcessingDate()
                );
                process.incSuccessCount();
                process.logProgress(
                        String.format(
                                "[%d/%d] IFlow %s from package %s is stopped and undeployed successfully. Duration: %s",
                                deploymentTask.getObjectNumber(),
                                process.getTrackedObjects().size(),
                                buildIFlowNameForLog(deploymentTask.getObjectToProcess()),
                                deploymentTask.getObjectToProcess().getSwcName(),
                                TimeFormatter.formatTime(deploymentTask.timePassedMillis())
                        )
                );
                return true;
            } else if (deploymentTask.getOperation() == DeploymentRequestDto.Operation.DEPLOY
                    && ex.getCause() instanceof HttpClientErrorException.NotFound) {
                // artifact not found yet while deploying: keep checking its status until the timeout
                if (deploymentTask.timeoutElapsed()) {
                    process.incTimeoutElapsedCount();
                    process.logProgress(String.format(
                            "[%d/%d] Couldn't deploy and start IFlow %s from package %s within specified timeout %s sec. Artifact is not found on runtime",
                            deploymentTask.getObjectNumber(),
                            process.getTrackedObjects().size(),
                            buildIFlowNameForLog(deploymentTask.getObjectToProcess()),
                            deploymentTask.getObjectToProcess().getSwcName(),
                            deploymentTask.getDeploymentTimeoutInSeconds()
                    ));
                    return true;
                }
                return false;
            }
            // Any other client error propagates to the check loop, which counts the task as failed
            // and drops it.
            throw ex;
        }
    }

    /**
     * Sleeps until delay has passed since lastActionDate, and returns at once when there is no
     * previous action. For example, with the last action at t, delay 10 s and now t+4s, it sleeps
     * 6000 ms.
     */
    private void waitIfNeeds(Date lastActionDate, long delay, TimeUnit timeUnit) {
        if (lastActionDate == null) {
            return;
        }
        Date currentDate = new Date();
        // The delay is converted to whole seconds and cast to int before being added.
        Date nextPossibleActionDate = DateUtils.addSeconds(lastActionDate, (int) timeUnit.toSeconds(delay));
        if (nextPossibleActionDate.after(currentDate)) {
            long millisToWait = nextPossibleActionDate.getTime() - currentDate.getTime();
            try {
                Thread.sleep(millisToWait);
            } catch (InterruptedException ex) {
                // Restores the interrupt flag and goes on without the rest of the wait. With the
                // flag set, later Thread.sleep calls throw at once, so the following waits end
                // immediately.
                Thread.currentThread().interrupt();
                log.warn("Waiting was interrupted", ex);
            }
        }
    }

    /**
     * Stores one change record for a task that reached a final runtime state: DEPLOYED for a
     * deploy (started or errored) and UNDEPLOYED for an undeploy. Both branches differ only in the
     * change type. Timed-out tasks get no record.
     */
    private void createObjectVersionChangedByGarravan(DeploymentTask deploymentTask, String executedBy, Date executedOn) {
        TrackedObject trackedObject = deploymentTask.getObjectToProcess();
        ObjectVersionChangedByGarravan objectVersionChangedByGarravan;
        if (deploymentTask.getOperation() == DeploymentRequestDto.Operation.DEPLOY) {
            objectVersionChangedByGarravan = new ObjectVersionChangedByGarravan(
                    trackedObject.getOrganizationId(),
                    trackedObject.getAgentId(),
                    ObjectVersionChangedByGarravan.ChangeType.DEPLOYED,
                    trackedObject.getObjectType(),
                    trackedObject.getName(),
                    executedOn,
                    executedBy
            );
        } else {
            objectVersionChangedByGarravan = new ObjectVersionChangedByGarravan(
                    trackedObject.getOrganizationId(),
                    trackedObject.getAgentId(),
                    ObjectVersionChangedByGarravan.ChangeType.UNDEPLOYED,
                    trackedObject.getObjectType(),
                    trackedObject.getName(),
                    executedOn,
                    executedBy
            );
        }
        objectVersionChangedByGarravanDao.insert(objectVersionChangedByGarravan);
    }

    /**
     * Shows the technical name alone when it matches the displayed name. Otherwise it shows both,
     * e.g. name "A" with displayed name "Order Flow" gives "A (Order Flow)".
     */
    private String buildIFlowNameForLog(TrackedObject trackedObject) {
        if (StringUtils.equals(trackedObject.getName(), trackedObject.getDisplayedName())) {
            return trackedObject.getName();
        }
        return String.format("%s (%s)", trackedObject.getName(), trackedObject.getDisplayedName());
    }

    /**
     * Appends a fixed suffix to the user id in the change record, e.g. "u1" becomes "u1 from Garravan
     * Tool".
     */
    private String addFromGarravanToolPostfix(String userTechnicalName) {
        return String.format("%s %s", userTechnicalName, "from Garravan Tool");
    }

    /**
     * Per-object state for one deploy or undeploy in flight. All fields are fixed at construction
     * except the processing date, which is set once the request is accepted.
     */
    @RequiredArgsConstructor
    @Getter
    private static class DeploymentTask {
        /**
         * One-based position in send order, used in the "[n/total]" message prefixes.
         */
        private final int objectNumber;
        private final TrackedObject objectToProcess;
        private final Agent agent;
        private final DeploymentRequestDto.Operation operation;
        private final int deploymentTimeoutInSeconds;

        /**
         * Null until the request succeeds. While it is null, the task never times out and its
         * elapsed time reads as 0.
         */
        @Setter
        private Date deploymentProcessingDate;

        /**
         * True only when the current time is strictly past the processing date plus the timeout
         * seconds.
         */
        public boolean timeoutElapsed() {
            if (deploymentProcessingDate == null) {
                return false;
            }
            Date currentDate = new Date();
            Date endDateByTimeout = DateUtils.addSeconds(deploymentProcessingDate, deploymentTimeoutInSeconds);

            return endDateByTimeout.before(currentDate);
        }

        /**
         * Milliseconds since the request was accepted, used for the duration in success messages.
         */
        public long timePassedMillis() {
            if (deploymentProcessingDate == null) {
                return 0;
            }
            return System.currentTimeMillis() - deploymentProcessingDate.getTime();
        }

        /**
         * A blank runtime location id is reported as the label "Cloud Integration". Otherwise the
         * id itself is shown.
         */
        public String getObjectRuntime() {
            if (StringUtils.isNotBlank(objectToProcess.getDeserializedAdditionalData().getRuntimeLocationId())) {
                return objectToProcess.getDeserializedAdditionalData().getRuntimeLocationId();
            } else {
                return "Cloud Integration";
            }
        }
    }

}
