/*
 * Sets up the routes that create global polling requests and poll them. The cron scheduler route
 * exists only when scheduled polling is enabled, and it feeds the preparation route. That route
 * creates one request per organization with started recording requests and passes each request id
 * on to the global polling route. The global route also receives requests from the test message
 * sending route.
 */
package com.garravan.irt.common.routes;

import com.garravan.irt.common.jobs.Constants;

import org.apache.camel.LoggingLevel;
import org.apache.camel.builder.RouteBuilder;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Polling of messages and results: the global polling requests of the polling endpoint, and, on
 * the cron, one for the started recording requests of each organization. The scheduled polling
 * takes the place of the agent component, so a started recording request records the messages its
 * system logged until it has them all or is stopped.
 */
@Component
public class WsPollingRouter extends RouteBuilder {

    /**
     * When false, only the scheduler route is left out; the polling routes stay.
     */
    private final boolean enableScheduledPolling;
    /**
     * A Quartz-style cron with a seconds field; by default it fires every 30 seconds.
     */
    private final String cronExpression;

    public WsPollingRouter(
        @Value("${irt.testing.enable-scheduled-ws-polling:true}") boolean enableScheduledPolling,
        @Value("${irt.testing.ws-polling-cron:0/30 * * * * ?}") String cronExpression
    ) {
        this.enableScheduledPolling = enableScheduledPolling;
        this.cronExpression = cronExpression;
    }

    @Override
    public void configure() {
        if (enableScheduledPolling) {
            // Spaces are not allowed in an endpoint URI, so runs of whitespace become "+": "0/30 *
            // * * * ?" becomes "0/30+*+*+*+*+?" before it is put into the scheduler channel.
            from(String.format(Constants.CoreRoutes.WS_POLLING_SCHEDULER_ROUTE.sourceChannel, cronExpression.trim().replaceAll("\\s+", "+")))
                .routeId(Constants.CoreRoutes.WS_POLLING_SCHEDULER_ROUTE.routeId)
                .startupOrder(Constants.CoreRoutes.WS_POLLING_SCHEDULER_ROUTE.order)
                .to(Constants.CoreRoutes.WS_POLLING_PREPARE_GLOBAL_POLLING_REQUEST_ROUTE.sourceChannel);
        }

        from(Constants.CoreRoutes.WS_POLLING_PREPARE_GLOBAL_POLLING_REQUEST_ROUTE.sourceChannel)
            .routeId(Constants.CoreRoutes.WS_POLLING_PREPARE_GLOBAL_POLLING_REQUEST_ROUTE.routeId)
            .startupOrder(Constants.CoreRoutes.WS_POLLING_PREPARE_GLOBAL_POLLING_REQUEST_ROUTE.order)
            .bean("wsPollingService", "prepareGlobalPollingRequestsForStartedRecordingRequests")
            .split(body())
                .setHeader("globalPollingRequestId", simple("${body.pollingRequestId}"))
                .to(Constants.CoreRoutes.WS_POLLING_GLOBAL_ROUTE.sourceChannel)
            .end();

        // Polls a single request, whose id is in the globalPollingRequestId header, through
        // wsPollingService.
        from(Constants.CoreRoutes.WS_POLLING_GLOBAL_ROUTE.sourceChannel)
            .routeId(Constants.CoreRoutes.WS_POLLING_GLOBAL_ROUTE.routeId)
            .startupOrder(Constants.CoreRoutes.WS_POLLING_GLOBAL_ROUTE.order)
            .log(LoggingLevel.DEBUG, log, "Polling of global polling request ${header.globalPollingRequestId}")
            .bean("wsPollingService", "pollGlobalPollingRequest");
    }
}
