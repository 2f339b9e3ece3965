/*
 * Camel routes that poll integration object monitors and download message payloads. Monitor ids
 * from pollingSchedulerService are split, locked one by one, and queued on a Hazelcast SEDA queue,
 * where up to five consumers poll and handle messages and release the lock in a finally step.
 * Handled messages are split, filtered by message id through a Hazelcast idempotent repository,
 * and queued for payload download. The id is removed once its download ends, so a later poll can
 * queue that message again. A one-shot timer also triggers payload downloads at startup.
 */
package com.garravan.irt.monitoring.routers;

import com.hazelcast.core.HazelcastInstance;

import lombok.RequiredArgsConstructor;

import org.apache.camel.LoggingLevel;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.processor.idempotent.hazelcast.HazelcastIdempotentRepository;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class PollingRouter extends RouteBuilder {

    private final HazelcastInstance hazelcastInstance;

    @Override
    public void configure() throws Exception {
        // A single repository instance is shared by the split route and the download route.
        // Because it is backed by Hazelcast, its entries are visible to every cluster member using
        // the same instance.
        HazelcastIdempotentRepository repository = new HazelcastIdempotentRepository(hazelcastInstance, "testRunResultComparisonIdempotentRepository");

        from("direct:monitoring/findIntegrationObjectMonitorsForPolling")
            .routeId("monitoring/findIntegrationObjectMonitorsForPolling")
            .bean("pollingSchedulerService", "getIntegrationObjectMonitorIdsForPolling")
            .to("direct:monitoring/pollingRoute");

        from("direct:monitoring/pollingRoute")
            .routeId("monitoring/pollingRoute")
            .log(LoggingLevel.INFO, log, "Start polling for ${body.size} integration object monitors")
            .split(simple("${body}"))
                .setHeader("integrationObjectMonitorId", simple("${body}"))
                .bean("pollingService", "acquireLockForIntegrationObjectMonitor")
                .to("hazelcast-seda:monitoring/pollingForIntegrationObjectMonitorRoute?transferExchange=true")
            .end();

        from("hazelcast-seda:monitoring/pollingForIntegrationObjectMonitorRoute?transferExchange=true&concurrentConsumers=5")
            .routeId("monitoring/pollingForIntegrationObjectMonitorRoute")
            .doTry()
                .bean("pollingService", "pollMessages")
                .setHeader("agentId", simple("${body.agent.id}"))
                .setHeader("checkMplExistence", simple("false", Boolean.class))
                .bean("pollingService", "handlePolledMessages")
                .to("direct:monitoring/splitMonitoredMessagesRoute")
            .endDoTry()
            .doFinally()
                .bean("pollingService", "releaseLockForIntegrationObjectMonitor")
            .end();

        from("direct:monitoring/splitMonitoredMessagesRoute")
            .routeId("monitoring/splitMonitoredMessagesRoute")
            .log(LoggingLevel.INFO, log, "Download payloads for ${body.size} monitored messages")
            .split(simple("${body}"))
                .setHeader("monitoredMessageId", simple("${body.messageId}"))
                .idempotentConsumer(simple("${body.messageId}"), repository)
                .delay(50)
                .syncDelayed()
                .end()
            .to("hazelcast-seda:monitoring/downloadPayloadsRoute?transferExchange=true")
            .end()
            .end();

        from("hazelcast-seda:monitoring/downloadPayloadsRoute?concurrentConsumers=5&transferExchange=true")
            .routeId("monitoring/downloadPayloadsRoute")
            .doTry()
                .bean("pollingService", "downloadPayloads")
            .endDoTry()
            .doFinally()
                .process(exchange -> repository.remove((String) exchange.getIn().getHeader("monitoredMessageId")))
            .end();

        // Runs once, 5000 ms after the route starts.
        from("timer://monitoring/run-once-on-startup?repeatCount=1&delay=5000")
            .bean("pollingService", "downloadMessagePayloadsOnStartup");
    }
}
