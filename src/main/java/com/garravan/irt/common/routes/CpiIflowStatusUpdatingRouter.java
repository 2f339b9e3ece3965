/*
 * Runs a two-step scheduled job that refreshes CPI iFlow statuses for each active organization.
 * The scheduler route loads active organization ids, splits them into one exchange each, and tags
 * each exchange with a jobRunId built from the organization and the firing minute. That key goes
 * through a Hazelcast idempotent consumer, so a run key already recorded on any cluster member is
 * treated as a duplicate. Each exchange is then sent to the worker route, which calls
 * cpiIflowStatusUpdateService.updateStatusesToTraceLevel.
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
public class CpiIflowStatusUpdatingRouter extends RouteBuilder {

    private final HazelcastInstance hazelcastInstance;

    @Override
    public void configure() throws Exception {
        // Keys live in a Hazelcast distributed map under the name given here, so every node
        // running this route checks the same set of jobRunIds. Nothing in this class removes a
        // key, so each organization-minute pair is accepted once.
        HazelcastIdempotentRepository cpiIflowStatusUpdatingIdempotentRepository = new HazelcastIdempotentRepository(hazelcastInstance, "\u0441piIflowStatusUpdatingIdempotentRepository");

        // FastDateFormat is thread-safe, so one instance serves every split exchange. Minute
        // precision means two firings within the same minute produce the same key.
        FastDateFormat fastDateFormat = FastDateFormat.getInstance("yyyyMMddHHmm");

        // Start order comes from the shared Constants entries, and Camel requires startupOrder
        // values to be unique across all routes.
        from(Constants.CoreRoutes.CPI_IFLOW_STATUS_UPDATING_SCHEDULER_ROUTE.sourceChannel)
            .routeId(Constants.CoreRoutes.CPI_IFLOW_STATUS_UPDATING_SCHEDULER_ROUTE.routeId)
            .startupOrder(Constants.CoreRoutes.CPI_IFLOW_STATUS_UPDATING_SCHEDULER_ROUTE.order)
            
            .log(LoggingLevel.DEBUG, log, "Starting scheduled process for cpi iflow status updating.")
            .bean("organizationDao", "getActiveOrganizationIds")
            .split(body())
                .setHeader("organizationId", simple("${body}"))
                // one job run per organization and scheduled minute
                .process(exchange -> {
                    final Message in = exchange.getIn();
                    // The key joins the organizationId header, copied from the split element, with
                    // the fireTime header formatted to the minute. For organization 42 it is "42-"
                    // followed by twelve digits in yyyyMMddHHmm form.
                    in.setHeader("jobRunId", String.format(
                        "%s-%s",
                        in.getHeader("organizationId"),
                        fastDateFormat.format(in.getHeader("fireTime"))
                ));
                })
                .idempotentConsumer(
                    simple("${header.jobRunId}"),
                    cpiIflowStatusUpdatingIdempotentRepository
                )
                .log(LoggingLevel.DEBUG, log, "Adding organization ${header.organizationId} to the queue for cpi iFlow status updating.")
                .delay(50).syncDelayed()
                .end()
                .to(Constants.CoreRoutes.CPI_IFLOW_STATUS_UPDATING_ROUTE.sourceChannel)
                .end()
            .end();

        // Worker route. The exchange still carries the organization id both as its body and in the
        // organizationId header.
        from(Constants.CoreRoutes.CPI_IFLOW_STATUS_UPDATING_ROUTE.sourceChannel)
            .routeId(Constants.CoreRoutes.CPI_IFLOW_STATUS_UPDATING_ROUTE.routeId)
            .startupOrder(Constants.CoreRoutes.CPI_IFLOW_STATUS_UPDATING_ROUTE.order)
            
            .log(LoggingLevel.DEBUG, log, "Cpi iflow status updating for organization: ${header.organizationId}.")
            .bean("cpiIflowStatusUpdateService", "updateStatusesToTraceLevel")
            .log(LoggingLevel.DEBUG, log, "Cpi iflow status updating task finished for organization: ${header.organizationId}.");
    }
}
