/*
 * Defines the Camel routes that run a business-entity process asynchronously. A creation route or
 * a communications route does its work, prepares a post-synchronization request and hands it to
 * the shared synchronization filtering route. When synchronization ends, its event arrives on the
 * post-synchronization destination. That route recovers the process id, checks the outcome and
 * forwards to the finish route. An exception in any of these four routes is caught, the route id
 * is put in failedRoute, and the exchange goes to the direct failure route, which builds an error
 * message and marks the process FAILED through the finalizer.
 */
package com.garravan.irt.service.b2b.process;

import com.garravan.irt.common.jobs.Constants;

import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.LoggingLevel;
import org.apache.camel.builder.RouteBuilder;
import org.springframework.stereotype.Service;

@Service
@Slf4j
@NoArgsConstructor
public class BusinessEntityProcessPipeline extends RouteBuilder {

    /**
     * SEDA endpoints are in-memory queues consumed on other threads, so a sender does not wait for
     * the work. purgeWhenStopping drops queued messages when the route stops, and their contexts
     * then stay unfinished.
     */
    public static final String BUSINESS_ENTITY_CREATION_ROUTE = "seda:businessEntityCreation?purgeWhenStopping=true";
    public static final String COMMUNICATIONS_CREATION_ROUTE = "seda:communicationsCreation?purgeWhenStopping=true";
    /**
     * This URI is written into the synchronization request's finished-event headers, telling the
     * synchronization side where to send its event.
     */
    public static final String DESTINATION_ROUTE_AFTER_POST_SYNCHRONIZATION = "seda:finishBusinessEntityProcessAfterPostSynchronizationRoute?purgeWhenStopping=true";
    /**
     * direct runs on the same thread and exchange as the catching route, so the failure route's
     * expression can still read the caught exception.
     */
    public static final String FINISH_BUSINESS_ENTITY_PROCESS_WITH_FAILURE_ROUTE = "direct:finishBusinessEntityProcessAfterFailure";
    public static final String FINISH_BUSINESS_ENTITY_PROCESS_ROUTE = "seda:finishBusinessEntityProcess?purgeWhenStopping=true";

    @Override
    public void configure() throws Exception {
        // Bean steps run in order, and each return value becomes the new body. Uniqueness is
        // checked before creation. After preparePostSynchronizationRequest the body is the
        // synchronization request, which is why agentId is read from ${body.agentId}.
        from(BUSINESS_ENTITY_CREATION_ROUTE)
                .routeId("businessEntityCreationRoute")
                .doTry()
                    .bean("businessEntityCreationService", "validateBusinessEntityUniqueness")
                    .bean("businessEntityCreationService", "createBusinessEntity")
                    .bean("businessEntityProcessSynchronizationService", "preparePostSynchronizationRequest")
                    .setHeader("agentId", simple("${body.agentId}"))
                    .setHeader("synchronizationRequest", body())
                    .to(Constants.CoreRoutes.CTT_SYNCHRONIZATION_FILTERING_ROUTE.sourceChannel)
                .endDoTry()
                .doCatch(Exception.class)
                    .setHeader("failedRoute", simple("${routeId}"))
                    .to(FINISH_BUSINESS_ENTITY_PROCESS_WITH_FAILURE_ROUTE)
                .end();

        from(COMMUNICATIONS_CREATION_ROUTE)
                .routeId("communicationsCreationRoute")
                .doTry()
                    .bean("communicationsCreationService", "createCommunications")
                    .bean("businessEntityProcessSynchronizationService", "preparePostSynchronizationRequest")
                    .setHeader("agentId", simple("${body.agentId}"))
                    .setHeader("synchronizationRequest", body())
                    .to(Constants.CoreRoutes.CTT_SYNCHRONIZATION_FILTERING_ROUTE.sourceChannel)
                .endDoTry()
                .doCatch(Exception.class)
                    .setHeader("failedRoute", simple("${routeId}"))
                    .to(FINISH_BUSINESS_ENTITY_PROCESS_WITH_FAILURE_ROUTE)
                .end();

        // The event body is copied to a header first because fetchProcessId reads it from that
        // header, and the processId header it sets is what the finalizer's parameter binds to. An
        // exception from checkIfSynchronizationIsNotFailed sends the process to the failure route
        // instead of completing it.
        from(DESTINATION_ROUTE_AFTER_POST_SYNCHRONIZATION)
                .routeId("finishBusinessEntityProcessAfterPostSynchronizationRoute")
                .setHeader("synchronizationFinishedEvent", body())
                .doTry()
                    .setHeader("processId").method("businessEntityProcessSynchronizationService", "fetchProcessId")
                    .bean("trackedObjectsSynchronizationService", "checkIfSynchronizationIsNotFailed")
                    .to(FINISH_BUSINESS_ENTITY_PROCESS_ROUTE)
                .endDoTry()
                .doCatch(Exception.class)
                    .setHeader("failedRoute", simple("${routeId}"))
                    .to(FINISH_BUSINESS_ENTITY_PROCESS_WITH_FAILURE_ROUTE)
                .end();

        // With no errorMessage header here, the finalizer marks the process COMPLETED and returns
        // the context as body.
        from(FINISH_BUSINESS_ENTITY_PROCESS_ROUTE)
                .routeId("finishBusinessEntityProcess")
                .doTry()
                    .bean("businessEntityProcessFinalizer", "finishBusinessEntityProcessIfRegistered")
                    .log(LoggingLevel.INFO, log, "${body.processTitle} is finished")
                .endDoTry()
                .doCatch(Exception.class)
                    .setHeader("failedRoute", simple("${routeId}"))
                    .to(FINISH_BUSINESS_ENTITY_PROCESS_WITH_FAILURE_ROUTE)
                .end();

        // Unlike the other routes, this one has no catch of its own.
        from(FINISH_BUSINESS_ENTITY_PROCESS_WITH_FAILURE_ROUTE)
                .routeId("finishBusinessEntityProcessAfterFailureRouter")
                .setHeader("errorMessage", simple("Unexpected error occurred in ${header.failedRoute}. Cause: ${exception.message}. Stacktrace:\n ${exception.stacktrace}"))
                .log(LoggingLevel.ERROR, log,"${header.errorMessage}")
                .bean("businessEntityProcessFinalizer", "finishBusinessEntityProcessIfRegistered");
    }
}
