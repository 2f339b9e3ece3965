/*
 * Wires two Camel routes for synchronization. The filtering route moves the request from the
 * synchronizationRequest header into the body and forwards it to the synchronization channel. The
 * second route calls the service's synchronize method, whose returned event becomes the body and
 * which sets DESTINATION_HEADER on the exchange. The choice that follows sends the event on to
 * that endpoint, or only logs when it is null.
 */
package com.garravan.irt.changetracking.synchronization;

import com.garravan.irt.common.jobs.Constants;

import lombok.extern.slf4j.Slf4j;

import org.apache.camel.LoggingLevel;
import org.apache.camel.builder.RouteBuilder;
import org.springframework.stereotype.Component;

/**
 * Takes synchronization requests (body and header synchronizationRequest, header agentId) and
 * runs them on the synchronization queue, so the sender does not wait. The finished event is sent,
 * with the sender's headers, to the destination the request names: its DESTINATION event header,
 * else the header destinationRoute.
 */
@Slf4j
@Component
public class TrackedObjectsSynchronizationRouter extends RouteBuilder {

    @Override
    public void configure() {
        from(Constants.CoreRoutes.CTT_SYNCHRONIZATION_FILTERING_ROUTE.sourceChannel)
            .routeId(Constants.CoreRoutes.CTT_SYNCHRONIZATION_FILTERING_ROUTE.routeId)
            .setBody(header("synchronizationRequest"))
            .log(LoggingLevel.DEBUG, log, "Synchronization of agent ${header.agentId} is queued")
            .to(Constants.CoreRoutes.CTT_SYNCHRONIZATION_ROUTE.sourceChannel);

        from(Constants.CoreRoutes.CTT_SYNCHRONIZATION_ROUTE.sourceChannel)
            .routeId(Constants.CoreRoutes.CTT_SYNCHRONIZATION_ROUTE.routeId)
            .bean("trackedObjectsSynchronizationService", "synchronize")
            .choice()
                .when(header(TrackedObjectsSynchronizationService.DESTINATION_HEADER).isNotNull())
                    .toD("${header." + TrackedObjectsSynchronizationService.DESTINATION_HEADER + "}")
                .otherwise()
                    .log(LoggingLevel.DEBUG, log, "Synchronization ${body.synchronizationId} names no destination for its result")
            .end();
    }
}
