/*
 * Wires three Camel routes. The first runs the import from a SEDA queue and hands the
 * synchronization request to the core filtering route. The second receives the synchronization's
 * finished event on its own queue and checks it, and the third, a direct route, calls the
 * finalizer. An exception during the import skips synchronization and goes straight to finishing
 * with the exception message as errorMessage. Both SEDA queues drop their waiting messages when
 * stopped.
 */
package com.garravan.irt.devops.transport.transportprocess.process;

import com.garravan.irt.common.jobs.Constants;

import lombok.NoArgsConstructor;

import org.apache.camel.builder.RouteBuilder;
import org.springframework.stereotype.Service;

/**
 * A transport process imports its objects, then waits for the synchronization of the target
 * system, so the imported versions are tracked objects, and is finished with what that found.
 */
@Service
@NoArgsConstructor
public class TransportProcessPipeline extends RouteBuilder {

    /**
     * TransportProcessStarter sends newly registered processes to this queue.
     */
    public static final String TRANSPORT_PROCESS_ROUTE = "seda:transportProcess?purgeWhenStopping=true";
    /**
     * TransportProcessExecutionService names this queue in the synchronization request, so the
     * finished event comes back here.
     */
    public static final String DESTINATION_ROUTE_AFTER_POST_SYNCHRONIZATION = "seda:finishTransportProcessAfterPostSynchronization?purgeWhenStopping=true";
    public static final String FINISH_TRANSPORT_PROCESS_ROUTE = "direct:finishTransportProcess";

    @Override
    public void configure() {
        from(TRANSPORT_PROCESS_ROUTE)
            .routeId("transportProcessRoute")
            .doTry()
                .bean("transportProcessExecutionService", "importObjects")
                .setHeader("agentId", simple("${body.agentId}"))
                .setHeader("synchronizationRequest", body())
                .to(Constants.CoreRoutes.CTT_SYNCHRONIZATION_FILTERING_ROUTE.sourceChannel)
            .endDoTry()
            .doCatch(Exception.class)
                .setHeader("errorMessage", simple("${exception.message}"))
                .to(FINISH_TRANSPORT_PROCESS_ROUTE)
            .end();

        // the body is the synchronization's finished event; a failed synchronization still finishes
        // the process, with its error
        from(DESTINATION_ROUTE_AFTER_POST_SYNCHRONIZATION)
            .routeId("finishTransportProcessAfterPostSynchronizationRoute")
            .setHeader("synchronizationFinishedEvent", body())
            .doTry()
                .bean("trackedObjectsSynchronizationService", "checkIfSynchronizationIsNotFailed")
            .endDoTry()
            .doCatch(Exception.class)
                .setHeader("errorMessage", simple("${exception.message}"))
            .end()
            .to(FINISH_TRANSPORT_PROCESS_ROUTE);

        // Both earlier routes end here, so the finalizer is the only place a process is finished.
        // A direct route runs in the calling route's thread.
        from(FINISH_TRANSPORT_PROCESS_ROUTE)
            .routeId("finishTransportProcessRoute")
            .bean("transportProcessFinalizer", "finishTransportProcess");
    }
}
