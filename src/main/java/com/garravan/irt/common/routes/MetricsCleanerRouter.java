/*
 * Schedules per-organization cleanup of old metrics. The scheduler route loads active
 * organizations and splits them into one exchange each, carrying only an organizationId header. It
 * derives a jobRunId from the organization and the firing minute and passes it through a Hazelcast
 * idempotent consumer, so cluster members recognise a run already recorded. Each exchange then
 * reaches the worker route, which calls metricsCleanerJob.cleanMetrics.
 */
package com.garravan.irt.common.routes;

import com.garravan.irt.common.jobs.Constants;
import com.hazelcast.core.HazelcastInstance;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.LoggingLevel;
import org.apache.camel.Message;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.processor.idempotent.hazelcast.HazelcastIdempotentRepository;
import org.apache.commons.lang3.time.FastDateFormat;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@RequiredArgsConstructor
public class MetricsCleanerRouter extends RouteBuilder {

    private final HazelcastInstance hazelcastInstance;

    @Override
    public void configure() throws Exception {
        // Keys are added but never removed in this class, so the map gains one entry per
        // organization per firing minute.
        HazelcastIdempotentRepository idempotentRepository = new HazelcastIdempotentRepository(hazelcastInstance, "metricsCleanerIdempotentRepository");

        // Formatting to the minute makes every firing within one minute share a key.
        FastDateFormat fastDateFormat = FastDateFormat.getInstance("yyyyMMddHHmm");

        // Start order is taken from Constants and must differ from every other route's
        // startupOrder.
        from(Constants.CoreRoutes.METRICS_CLEANER_SCHEDULE_ROUTE.sourceChannel)
            .routeId(Constants.CoreRoutes.METRICS_CLEANER_SCHEDULE_ROUTE.routeId)
            .startupOrder(Constants.CoreRoutes.METRICS_CLEANER_SCHEDULE_ROUTE.order)
            .log(LoggingLevel.DEBUG, log, "Starting scheduled process for cleaning metrics")
            .bean("organizationDao", "getActiveOrganizations")
            .split(body())
                .setHeader("organizationId", simple("${body.id}"))
                .setBody(simple("${null}"))
                // one job run per organization and scheduled minute
                .process(exchange -> {
                    // The body was cleared just before this step, so both the key and the job
                    // depend on headers alone. Organization 5 gives "5-" plus the twelve-digit
                    // minute.
                    final Message in = exchange.getIn();
                    in.setHeader("jobRunId", String.format(
                        "%s-%s",
                        in.getHeader("organizationId"),
                        fastDateFormat.format(in.getHeader("fireTime"))
                    ));
                })
                .log(LoggingLevel.DEBUG, "Cleaning metrics for organization with id: ${header.organizationId}, jobRunId: ${header.jobRunId}")
                .idempotentConsumer(
                    simple("${header.jobRunId}"),
                    idempotentRepository
                )
                .delay(50).syncDelayed()
                .end()
                .to(Constants.CoreRoutes.METRICS_CLEANER_ROUTE.sourceChannel)
                .end()
            .end();

        // Worker route. The exchange arrives with a null body, so organizationId is its only
        // organization data.
        from(Constants.CoreRoutes.METRICS_CLEANER_ROUTE.sourceChannel)
            .routeId(Constants.CoreRoutes.METRICS_CLEANER_ROUTE.routeId)
            .startupOrder(Constants.CoreRoutes.METRICS_CLEANER_ROUTE.order)
            .log(LoggingLevel.DEBUG, log, "Cleaning old metrics for organization ${header.organizationId}")
            .bean("metricsCleanerJob", "cleanMetrics");
    }
}
