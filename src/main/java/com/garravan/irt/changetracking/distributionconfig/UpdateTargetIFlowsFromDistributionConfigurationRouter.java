/*
 * Defines Camel routes that carry an update of target iFlows from distribution configurations
 * through up to five stages. These are an optional synchronization first, an update of each
 * configuration's target iFlows, a synchronization afterwards, a model update for each
 * configuration, and a closing call. Work passes between routes through direct endpoints, which
 * run in the caller's thread, and seda queues, which hand off asynchronously. State travels in
 * exchange headers: requestId, organizationId, agent, agentId and updateTargetIFlowsResultStage.
 * Each per-configuration step is guarded by one shared Hazelcast idempotent repository keyed by
 * configuration id. Every route catches Throwable, logs it and calls
 * finishUpdateTargetIFlowsProcess, so a failed process is still closed out.
 */
package com.garravan.irt.changetracking.distributionconfig;

import com.garravan.irt.changetracking.distributionconfig.dto.UpdateTargetIFlowsFromDistributionConfigurationResult;
import com.garravan.irt.common.jobs.Constants;
import com.hazelcast.core.HazelcastInstance;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.LoggingLevel;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.processor.idempotent.hazelcast.HazelcastIdempotentRepository;
import org.springframework.stereotype.Component;

@RequiredArgsConstructor
@Component
@Slf4j
public class UpdateTargetIFlowsFromDistributionConfigurationRouter extends RouteBuilder {

    /**
     * Backs the idempotent repository, whose keys live in Hazelcast rather than in this node's
     * memory.
     */
    private final HazelcastInstance hazelcastInstance;

    @Override
    public void configure() {
        // The same repository instance guards both the target iFlow update and the model update. A
        // configuration id held by one of them is therefore skipped by either split until the
        // doFinally of the per-configuration route removes it.
        HazelcastIdempotentRepository hazelcastIdempotentRepository = new HazelcastIdempotentRepository(
            hazelcastInstance, "updateTargetIFlowsIdempotentRepository"
        );

        // Entry point. It registers the process and checks the objects, then queues the work on a
        // seda endpoint, so the caller returns once the message is queued. When the
        // needInitialSynchronization header is true, the work goes to pre-synchronization first.
        // Otherwise it goes straight to the update.
        from("direct:updateTargetIFlowsFromDistributionConfigurationEntryPoint")
            .routeId("updateTargetIFlowsFromDistributionConfigurationEntryPointRoute").doTry()
            .bean(
                "cpiIFlowDistributionConfigManagementService",
                "registerUpdateTargetIFlowsFromDistributionConfigurationProcess"
            ).bean("cpiIFlowDistributionConfigManagementService", "checkObjectsBeforeIFlowsUpdate")
            .choice()
            .when(simple("${header.needInitialSynchronization}"))
                .to("seda:startPreSynchronizationBeforeUpdatingTargetIFlows")
            .otherwise().to("seda:updateTargetIFlows").endChoice().end()
            .endDoTry().doCatch(Throwable.class)
            .setHeader(
                "errorMessage",
                simple(
                    "Updating of target iFlows ${header.requestId} failed. Cause: ${exception.message}. Stacktrace:\n ${exception.stacktrace}"
                )
            ).log(LoggingLevel.ERROR, log, "${header.errorMessage}")
            .bean("cpiIFlowDistributionConfigManagementService", "finishUpdateTargetIFlowsProcess")
            .endDoTry();

        // The stage header is set to INITIAL_SYNCHRONIZATION. The bean then replaces the body with
        // a synchronization request, and agentId and the request itself are copied into headers
        // before the core synchronization filtering route is called. The destinationRoute header
        // names direct:processSynchronizationResult, the route in this class that takes a
        // synchronization-finished event as its body. purgeWhenStopping drops queued messages when
        // the route stops.
        from("seda:startPreSynchronizationBeforeUpdatingTargetIFlows?purgeWhenStopping=true")
            .routeId("startPreSynchronizationBeforeUpdatingTargetIFlowsRoute").doTry()
            .setHeader("destinationRoute", simple("direct:processSynchronizationResult"))
            .setHeader(
                "updateTargetIFlowsResultStage",
                constant(UpdateTargetIFlowsFromDistributionConfigurationResult.Stage.INITIAL_SYNCHRONIZATION)
            ).bean("cpiIFlowDistributionConfigManagementService", "createSynchronizationRequestForTargetIFlowsUpdateProcess")
            .log(
                LoggingLevel.INFO,
                log,
                "Starting synchronization before updating of target iFlows ${body}."
            )
            .setHeader("agentId", simple("${body.agentId}"))
            .setHeader("synchronizationRequest", body())
            .to(Constants.CoreRoutes.CTT_SYNCHRONIZATION_FILTERING_ROUTE.sourceChannel)
            .endDoTry().doCatch(Throwable.class)
            .setHeader(
                "errorMessage",
                simple(
                    "Processing of pre synchronization request ${body} failed. Cause: ${exception.message}. Stacktrace:\n ${exception.stacktrace}"
                )
            ).log(LoggingLevel.ERROR, log, "${header.errorMessage}")
            .bean("cpiIFlowDistributionConfigManagementService", "finishUpdateTargetIFlowsProcess")
            .endDoTry();

        // The incoming event is saved in a header before the bean replaces the body. requestId and
        // organizationId are then read from the new body. checkIfSynchronizationIsNotFailed runs
        // before the update is queued, so an exception from it ends in the catch block and the
        // process is finished instead of updated.
        from("direct:processSynchronizationResult").routeId("processSynchronizationResultRoute").doTry()
            .setHeader("synchronizationFinishedEvent", body())
            .bean("cpiIFlowDistributionConfigManagementService", "processSynchronizationResultOfTargetIFlowsUpdateProcess")
            .setHeader("requestId", simple("${body.requestId}"))
            .setHeader("organizationId", simple("${body.organizationId}"))
            .bean("trackedObjectsSynchronizationService", "checkIfSynchronizationIsNotFailed").to("seda:updateTargetIFlows")
            .endDoTry().doCatch(Throwable.class)
            .setHeader(
                "errorMessage",
                simple(
                    "Processing of updating target iFlows ${body} failed. Cause: ${exception.message}. Stacktrace:\n ${exception.stacktrace}"
                )
            ).log(LoggingLevel.ERROR, log, "${header.errorMessage}")
            .bean("cpiIFlowDistributionConfigManagementService", "finishUpdateTargetIFlowsProcess")
            .endDoTry();

        // The stage is set and the agent is resolved, then the prepared configurations are split
        // and streamed through the updateCpiIFlowDistributionConfigurationPool executor. The
        // idempotent consumer lets through only configuration ids not already in the repository,
        // and each accepted one waits 50 ms before its update. The split ends before
        // post-synchronization, so that step runs once, after all configurations are done.
        from("seda:updateTargetIFlows?purgeWhenStopping=true")
            .routeId("updateTargetIFlowsRoute").doTry()
            .setHeader(
                "updateTargetIFlowsResultStage",
                constant(UpdateTargetIFlowsFromDistributionConfigurationResult.Stage.UPDATING_TARGET_IFLOWS)
            ).setHeader("agent", method("cpiIFlowDistributionConfigManagementService", "getAgent"))
            .bean("cpiIFlowDistributionConfigManagementService", "prepareDistributionConfigurationsForUpdate")
            .split(body()).synchronous(true).executorService("updateCpiIFlowDistributionConfigurationPool").streaming()
            .setHeader("cpiIFlowDistributionConfigurationId", simple("${body.cpiIFlowDistributionConfigurationId}"))
            .idempotentConsumer(simple("${header[cpiIFlowDistributionConfigurationId]}"), hazelcastIdempotentRepository)
            .log(
                LoggingLevel.DEBUG,
                log,
                "Adding cpi iFlow distribution configuration ${header[cpiIFlowDistributionConfigurationId]} to the queue for updating target iFlows."
            )
            .delay(50).syncDelayed()
            .end()
            .to("direct:updateTargetIFlowsForDistributionConfiguration")
            .end()
            .end().to("direct:startPostSynchronizationAfterUpdatingTargetIFlows")
            .endDoTry().doCatch(Throwable.class)
            .setHeader(
                "errorMessage",
                simple(
                    "Processing of updating target iFlows ${body} failed. Cause: ${exception.message}. Stacktrace:\n ${exception.stacktrace}"
                )
            ).log(LoggingLevel.ERROR, log, "${header.errorMessage}")
            .bean("cpiIFlowDistributionConfigManagementService", "finishUpdateTargetIFlowsProcess")
            .endDoTry();

        // Runs the update for one configuration. The doFinally removes its id from the repository
        // whether updateOrAddTargetIFlows succeeds or throws, so the configuration can be
        // processed again later.
        from("direct:updateTargetIFlowsForDistributionConfiguration")
            .routeId("updateTargetIFlowsForDistributionConfigurationRoute").doTry()
            .log(
                LoggingLevel.DEBUG,
                log,
                "Update target iFlows for distribution configuration : ${header[cpiIFlowDistributionConfigurationId]} (organizationId: ${header.organizationId})"
            )
            .bean("cpiIFlowDistributionConfigManagementService", "updateOrAddTargetIFlows")
            .log(
                LoggingLevel.DEBUG,
                log,
                "Update target iFlows task finished for distribution configuration ${header[cpiIFlowDistributionConfigurationId]} (organizationId: ${header.organizationId})."
            )
            .endDoTry().doFinally()
            .log(
                LoggingLevel.DEBUG,
                log,
                "Removing cpi iFlow distribution configuration entry ${header[cpiIFlowDistributionConfigurationId]} from idempotent repository."
            ).process(exchange -> hazelcastIdempotentRepository.remove((String) exchange.getIn().getHeader("cpiIFlowDistributionConfigurationId")))
            .end();

        // Mirrors the pre-synchronization route with the POST_SYNCHRONIZATION stage. Here
        // destinationRoute names direct:finishUpdateTargetIFlowsProcess, so the result of this
        // synchronization leads to the model update and the closing step.
        from("direct:startPostSynchronizationAfterUpdatingTargetIFlows")
            .routeId("startPostSynchronizationAfterUpdatingTargetIFlowsRoute").doTry()
            .setHeader("destinationRoute", simple("direct:finishUpdateTargetIFlowsProcess"))
            .setHeader(
                "updateTargetIFlowsResultStage",
                constant(UpdateTargetIFlowsFromDistributionConfigurationResult.Stage.POST_SYNCHRONIZATION)
            ).bean("cpiIFlowDistributionConfigManagementService", "createSynchronizationRequestForTargetIFlowsUpdateProcess")
            .log(
                LoggingLevel.INFO,
                log,
                "Starting synchronization after updating of target iFlows ${body}."
            )
            .setHeader("agentId", simple("${body.agentId}"))
            .setHeader("synchronizationRequest", body())
            .to(Constants.CoreRoutes.CTT_SYNCHRONIZATION_FILTERING_ROUTE.sourceChannel)
            .endDoTry().doCatch(Throwable.class)
            .setHeader(
                "errorMessage",
                simple(
                    "Processing of post synchronization request ${body} failed. Cause: ${exception.message}. Stacktrace:\n ${exception.stacktrace}"
                )
            ).log(LoggingLevel.ERROR, log, "${header.errorMessage}")
            .bean("cpiIFlowDistributionConfigManagementService", "finishUpdateTargetIFlowsProcess")
            .endDoTry();

        // Checks the synchronization result as the result route does, then sets the model-update
        // stage and splits the configurations again under the same idempotent guard and 50 ms
        // delay. Unlike the other routes, finishUpdateTargetIFlowsProcess is called in doFinally,
        // so it runs on success and on failure alike. The catch block therefore only logs.
        from("direct:finishUpdateTargetIFlowsProcess").routeId("finishUpdateTargetIFlowsProcessRoute").doTry()
            .setHeader("synchronizationFinishedEvent", body())
            .bean("cpiIFlowDistributionConfigManagementService", "processSynchronizationResultOfTargetIFlowsUpdateProcess")
            .setHeader("requestId", simple("${body.requestId}"))
            .setHeader("organizationId", simple("${body.organizationId}"))
            .bean("trackedObjectsSynchronizationService", "checkIfSynchronizationIsNotFailed")
            .setHeader(
                "updateTargetIFlowsResultStage",
                constant(UpdateTargetIFlowsFromDistributionConfigurationResult.Stage.UPDATING_DISTRIBUTION_CONFIGURATION_MODEL)
            ).setHeader("agent", method("cpiIFlowDistributionConfigManagementService", "getAgent"))
            .bean("cpiIFlowDistributionConfigManagementService", "prepareDistributionConfigurationsForUpdate")
            .split(body()).synchronous(true).executorService("updateCpiIFlowDistributionConfigurationPool").streaming()
            .setHeader("cpiIFlowDistributionConfigurationId", simple("${body.cpiIFlowDistributionConfigurationId}"))
            .idempotentConsumer(simple("${header[cpiIFlowDistributionConfigurationId]}"), hazelcastIdempotentRepository)
            .log(
                LoggingLevel.DEBUG,
                log,
                "Adding cpi iFlow distribution configuration ${header[cpiIFlowDistributionConfigurationId]} to the queue for updating target iFlows."
            )
            .delay(50).syncDelayed()
            .end()
            .to("direct:updateCpiIFlowDistributionConfigurationModel")
            .end()
            .end().endDoTry().doCatch(Throwable.class)
            .setHeader(
                "errorMessage",
                simple(
                    "Processing of updating cpi iFlow distribution configuration ${body} failed. Cause: ${exception.message}. Stacktrace:\n ${exception.stacktrace}"
                )
            ).log(LoggingLevel.ERROR, log, "${header.errorMessage}")
            .endDoTry().doFinally()
            .bean("cpiIFlowDistributionConfigManagementService", "finishUpdateTargetIFlowsProcess")
            .endDoTry();

        // Runs the model update for one configuration. As in the target iFlow route, the doFinally
        // releases the configuration id from the shared repository whatever the outcome.
        from("direct:updateCpiIFlowDistributionConfigurationModel")
            .routeId("updateCpiIFlowDistributionConfigurationModelRoute").doTry()
            .log(
                LoggingLevel.DEBUG,
                log,
                "Update cpi iFlow distribution configuration model: ${header[cpiIFlowDistributionConfigurationId]} (organizationId: ${header.organizationId})"
            )
            .bean("cpiIFlowDistributionConfigManagementService", "updateCpiIFlowDistributionConfigurationModel")
              .log(
                LoggingLevel.DEBUG,
                log,
                "Update model task finished for distribution configuration ${header[cpiIFlowDistributionConfigurationId]} (organizationId: ${header.organizationId})."
            ) .endDoTry().doFinally()
            .log(
                LoggingLevel.DEBUG,
                log,
                "Removing cpi iFlow distribution configuration entry ${header[cpiIFlowDistributionConfigurationId]} from idempotent repository."
            ).process(exchange -> hazelcastIdempotentRepository.remove((String) exchange.getIn().getHeader("cpiIFlowDistributionConfigurationId")))
            .end();
    }

}
