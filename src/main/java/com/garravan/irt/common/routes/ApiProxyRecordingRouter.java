/*
 * Sends each exchange on the in-memory queue seda:recordApiProxyMessage to recordMessages of the
 * apiProxyRecordingService bean.
 */
package com.garravan.irt.common.routes;

import org.apache.camel.builder.RouteBuilder;
import org.springframework.stereotype.Component;

/**
 * Records the request and response pairs of API proxies that ApiProxyRecordingService queues.
 */
@Component
public class ApiProxyRecordingRouter extends RouteBuilder {

    @Override
    public void configure() {
        from("seda:recordApiProxyMessage")
            .routeId("recordApiProxyMessageRoute")
            .bean("apiProxyRecordingService", "recordMessages");
    }
}
