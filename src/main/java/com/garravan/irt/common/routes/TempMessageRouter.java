/*
 * Feeds temp messages into test-run comparison. An optional scheduler route triggers a route that
 * asks tempMessagesService to distribute messages, splits the resulting map by organization and
 * calls the comparison service for each non-empty list. A Hazelcast idempotent repository keyed by
 * organization and minute lets each pair be compared only once.
 */
package com.garravan.irt.common.routes;

import com.garravan.irt.common.jobs.Constants;
import com.hazelcast.core.HazelcastInstance;

import org.apache.camel.LoggingLevel;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.processor.idempotent.hazelcast.HazelcastIdempotentRepository;
import org.apache.commons.lang3.time.FastDateFormat;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class TempMessageRouter extends RouteBuilder {

    /**
     * Defaults to true. When false, only the scheduler route is left out; the results route is
     * still built and can be reached on its own channel.
     */
    private final boolean enableScheduledTempMessageDownload;
    private final HazelcastInstance hazelcastInstance;

    public TempMessageRouter(
        @Value("${irt.testing.enable-scheduled-temp-message-download:true}") boolean enableScheduledTempMessageDownload,
        HazelcastInstance hazelcastInstance
    ) {
        this.enableScheduledTempMessageDownload = enableScheduledTempMessageDownload;
        this.hazelcastInstance = hazelcastInstance;
    }

    @Override
    public void configure() throws Exception {

        // Keys are never removed here, so a jobRunId stays blocked after its first use; because
        // the map lives in the Hazelcast instance, every route sharing that map name sees the same
        // keys.
        HazelcastIdempotentRepository tempMessageIdempotentRepository = new HazelcastIdempotentRepository(hazelcastInstance, "tempMessageIdempotentRepository");

        // The pattern is precise to the minute: two fires for organization 7 at 12:05:10 and
        // 12:05:40 on the same day give the same jobRunId, so the second is skipped.
        FastDateFormat dateFormat = FastDateFormat.getInstance("yyyyMMddHHmm");

        if (enableScheduledTempMessageDownload) {
            from(Constants.CoreRoutes.TEMP_MESSAGE_SCHEDULER_ROUTE.sourceChannel)
                .routeId(Constants.CoreRoutes.TEMP_MESSAGE_SCHEDULER_ROUTE.routeId)
                .startupOrder(Constants.CoreRoutes.TEMP_MESSAGE_SCHEDULER_ROUTE.order)
                .to(Constants.CoreRoutes.TEMP_MESSAGE_TEST_RUN_RESULTS_ROUTE.sourceChannel);
        }

        // The split iterates the entrySet of what distributeTempMessages returns. Each entry's key
        // becomes organizationId and its value, the message list, becomes the body. Entries with
        // empty lists match no branch of the choice and go no further. The comparison bean sits
        // inside the idempotent block after the 50 ms delay, so it runs only for a key not yet
        // stored.
        from(Constants.CoreRoutes.TEMP_MESSAGE_TEST_RUN_RESULTS_ROUTE.sourceChannel).routeId(Constants.CoreRoutes.TEMP_MESSAGE_TEST_RUN_RESULTS_ROUTE.routeId).startupOrder(Constants.CoreRoutes.TEMP_MESSAGE_TEST_RUN_RESULTS_ROUTE.order)
            .log(LoggingLevel.TRACE, log,  "Distributing temp messages to test run results")
            .bean("tempMessagesService", "distributeTempMessages")
            .split(simple("${body.entrySet}"))
                .choice()
                    .when(simple("${body.value.size()} > 0"))
                    .setHeader("organizationId", simple("${body.key}"))
                    .process(exchange -> {
                        // The header is an Object, so format(Object) is used, which accepts Date,
                        // Calendar or Long. Any other fireTime type, or a missing one, throws
                        // IllegalArgumentException. Key example: organization "7" gives "7-"
                        // followed by the 12-digit minute stamp.
                        exchange.getIn().setHeader("jobRunId", String.format("%s-%s", exchange.getIn().getHeader("organizationId"), dateFormat.format(exchange.getIn().getHeader("fireTime"))));
                    })
                    .setBody(simple("${body.value}"))
                        .log(LoggingLevel.DEBUG, log,  "Comparing test run results: ${body}, jobRunId: ${header.jobRunId}")
                        .idempotentConsumer(simple("${header.jobRunId}"), tempMessageIdempotentRepository)
                            .delay(50)
                            .syncDelayed()
                        .end()
                        .bean("testingResultsComparisonService", "compareTestRunResults")
                    .end()
                .endChoice()
                .end()
            .end();
    }
}
