/*
 * Queues test run results for comparison and processes them with bounded concurrency. Two entry
 * routes take either a single result id or a list of testRunId-to-testRunResultId pairs. Both key
 * each result as testRunResultId|testRunId|organizationId in a shared Hazelcast idempotent
 * repository and put it on a Hazelcast SEDA queue. The consumer route runs the comparison,
 * retrying while the result is not ready. It always removes the key afterwards, so the same result
 * can be queued again later.
 */
package com.garravan.irt.common.routes;

import com.garravan.irt.common.TestRunResultIsNotReadyForComparisonException;
import com.hazelcast.core.HazelcastInstance;

import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Exchange;
import org.apache.camel.LoggingLevel;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.processor.idempotent.hazelcast.HazelcastIdempotentRepository;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class MessageComparisonRouter extends RouteBuilder {

    /**
     * This is the Hazelcast map name for comparison keys. The entry routes and the consumer route
     * must use this same repository, or the removal in the finally block would miss the key.
     */
    public static String COMPARISON_IDEMPOTENT_REPOSITORY = "testRunResultComparisonIdempotentRepository";

    /**
     * Number of parallel consumers on the comparison queue. It defaults to 5 when the irt.testing
     * property is absent.
     */
    private final int messageComparisonConcurrentConsumersLimit;
    private final HazelcastInstance hazelcastInstance;

    public MessageComparisonRouter(
        @Value("${irt.testing.message-comparison-concurrent-consumers-limit:5}") int messageComparisonConcurrentConsumersLimit,
        HazelcastInstance hazelcastInstance
    ) {
        this.messageComparisonConcurrentConsumersLimit = messageComparisonConcurrentConsumersLimit;
        this.hazelcastInstance = hazelcastInstance;
    }

 
    @Override
    public void configure() throws Exception {
        // Created once and captured by every route below, so the keys added on entry are the same
        // ones removed after processing.
        HazelcastIdempotentRepository testRunResultComparisonIdempotentRepository = new HazelcastIdempotentRepository(hazelcastInstance, COMPARISON_IDEMPOTENT_REPOSITORY);

        // The body is the result id, and the testRunId and organizationId headers must already be
        // set by the sender. For result 7, run 3 and organization 1 the key is 7|3|1.
        from("direct:testing/comparison/distributionForSingleTestRunResult")
            .routeId("testing/comparison/distributionForSingleTestRunResultRoute")
            .setHeader("testRunResultId", simple("${body}"))
            .idempotentConsumer(
                simple("${header.testRunResultId}|${header.testRunId}|${header.organizationId}"),
                testRunResultComparisonIdempotentRepository
            )
            .log(LoggingLevel.DEBUG, log, "Test run result ${header.testRunResultId} was added to the queue for comparison")
            .delay(50).syncDelayed()
            .end()
            .setBody(simple("${header.testRunResultId}"))
            .to("hazelcast-seda:testing/compareTestingResult?transferExchange=true")
            .end();


        // Each split element must expose key and value, which are read as testRunId and
        // testRunResultId. The organizationId header comes from the incoming exchange and is
        // copied to each part.
        from("seda:testing/comparison/distributionForListOfTestRunIdToTestRunResultIdPairs")
            .routeId("testing/comparison/distributionForListOfTestRunIdToTestRunResultIdPairsRoute")
            .split(body())
                .setHeader("testRunId", simple("${body.key}"))
                .setHeader("testRunResultId", simple("${body.value}"))
                .idempotentConsumer(
                    simple("${header.testRunResultId}|${header.testRunId}|${header.organizationId}"),
                    testRunResultComparisonIdempotentRepository
                )
                .log(LoggingLevel.DEBUG, log, "Test run result ${header.testRunResultId} was added to the queue for comparison")
                .delay(50).syncDelayed()
                .end()
                .setBody(simple("${header.testRunResultId}"))
                .to("hazelcast-seda:testing/compareTestingResult?transferExchange=true")
                .end()
            .end();

        // transferExchange=true carries the headers across the queue, and the finally step needs
        // them to rebuild the key. The finally step runs whether the comparison succeeds or fails,
        // so the key is released either way.
        fromF("hazelcast-seda:testing/compareTestingResult?concurrentConsumers=%d&transferExchange=true", messageComparisonConcurrentConsumersLimit)
            .routeId("testing/compareTestingResultRoute")
            .doTry()
                .to("direct:testing/comparison/processComparison")
            .endDoTry()
            .doFinally()
                .log(LoggingLevel.DEBUG, log, "Removing test run result entry ${header.testRunResultId} from idempotent repository.")
                .process(exchange -> testRunResultComparisonIdempotentRepository.remove(buildComparisonIdempotentConsumerKey(exchange)))
            .end();

        // Only TestRunResultIsNotReadyForComparisonException is retried. It gets up to five
        // redeliveries, waiting 500, 1000, 1500, 2000 and 2500 ms, which is 7.5 s in all.
        // handled(true) then absorbs the exception, so the failure does not propagate to the queue
        // consumer.
        from("direct:testing/comparison/processComparison")
            .routeId("testing/comparison/processComparisonRoute")
            .log(LoggingLevel.DEBUG, log, "Processing comparison for test run result: ${body}")
            .onException(TestRunResultIsNotReadyForComparisonException.class)
                .maximumRedeliveries(5)
                .delayPattern("1:500;2:1000;3:1500;4:2000;5:2500")
                .handled(true)
            .end()
            .bean("testingResultsComparisonService", "compareTestRunResult");
    }

    /**
     * Must produce exactly the text of the entry routes' simple expression, with the same order
     * and separator. Otherwise remove leaves the key in place, and later submissions of that
     * result count as duplicates.
     */
    private String buildComparisonIdempotentConsumerKey(Exchange exchange) {
        return "%s|%s|%s".formatted(
            exchange.getIn().getHeader("testRunResultId"),
            exchange.getIn().getHeader("testRunId"),
            exchange.getIn().getHeader("organizationId")
        );
    }

}
