/*
 * Builds Camel routes for two report pipelines. For test cases, an optional scheduler sends each
 * active organization to a filtering route, which asks a service for changed test run ids. A
 * splitting route then drops empty results and passes each id through a Hazelcast idempotent
 * repository under a testRunId|organizationId key before putting it on a hazelcast-seda queue. The
 * queue's consumers build the report and remove the key in a finally step, whether or not the
 * build fails, so that test run can be queued again later. Test suite run reports follow a similar
 * scheduler, filter and build chain with no idempotent step.
 */
package com.garravan.irt.common.routes;

import com.garravan.irt.common.jobs.Constants;
import com.hazelcast.core.HazelcastInstance;

import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Exchange;
import org.apache.camel.LoggingLevel;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.processor.idempotent.hazelcast.HazelcastIdempotentRepository;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Builds test case reports. Test runs are found per organization, deduplicated through a
 * cluster-wide repository, and built from a hazelcast-seda queue.
 */
@Component
@Slf4j
public class TestCaseReportGenerationRouter extends RouteBuilder {

    /**
     * Public so other code can reach the same Hazelcast-backed repository by name.
     */
    public static final String TEST_CASE_REPORT_GENERATION_IDEMPOTENT_REPOSITORY = "testCaseReportGenerationIdempotentRepository";

    /**
     * Number of consumer threads on the report queue. The default of 1 builds one report at a time
     * per consumer.
     */
    private final int testCaseReportGenerationConcurrentConsumersLimit;
    /**
     * This one switch governs both scheduler routes, for test case reports and for test suite run
     * reports. The filtering and build routes are built either way.
     */
    private final boolean enableScheduledTestCaseReportGeneration;
    /**
     * Backs the idempotent repository created in configure. A Hazelcast instance shares its maps
     * across the cluster, so every node using the same repository name sees the same keys.
     */
    private final HazelcastInstance hazelcastInstance;

    /**
     * Spring injects both properties. If they are absent, the consumer limit is 1 and both
     * schedulers are built.
     */
    public TestCaseReportGenerationRouter(
        @Value("${irt.testing.test-case-report-generation-concurrent-consumers-limit:1}") int testCaseReportGenerationConcurrentConsumersLimit,
        @Value("${irt.testing.enable-scheduled-test-case-report-generation:true}") boolean enableScheduledTestCaseReportGeneration,
        HazelcastInstance hazelcastInstance
    ) {
        // Goes as-is into the %d slot of the queue URI. For example, 3 gives
        // concurrentConsumers=3.
        this.testCaseReportGenerationConcurrentConsumersLimit = testCaseReportGenerationConcurrentConsumersLimit;
        this.enableScheduledTestCaseReportGeneration = enableScheduledTestCaseReportGeneration;
        this.hazelcastInstance = hazelcastInstance;
    }

    /**
     * Camel calls this once when the builder is added. The repository stays a local variable,
     * shared by the splitting route's idempotent step and the queue route's finally step.
     */
    @Override
    public void configure() throws Exception {

        // The splitting route's key claim and the removal after each build both go through this
        // one object, keyed by the public name.
        HazelcastIdempotentRepository testCaseReportGenerationIdempotentRepository = new HazelcastIdempotentRepository(hazelcastInstance, TEST_CASE_REPORT_GENERATION_IDEMPOTENT_REPOSITORY);

        // When false, only the scheduler route is left out. The filtering route can still be
        // triggered directly, with organizationId set.
        if (enableScheduledTestCaseReportGeneration) {
            // Each active organization becomes its own exchange, with organizationId copied from
            // its id. The filtering route's log reads that header, and the splitting and queue
            // routes build their keys from it.
            from(Constants.CoreRoutes.TEST_CASE_REPORT_GENERATION_SCHEDULER_ROUTE.sourceChannel)
                .routeId(Constants.CoreRoutes.TEST_CASE_REPORT_GENERATION_SCHEDULER_ROUTE.routeId)
                .startupOrder(Constants.CoreRoutes.TEST_CASE_REPORT_GENERATION_SCHEDULER_ROUTE.order)
                .log(LoggingLevel.DEBUG, log,  "Starting scheduled process for test case report generation.")
                .bean("organizationDao", "getActiveOrganizations")
                .split(body())
                    .setHeader("organizationId", simple("${body.id}"))
                    .to(Constants.CoreRoutes.TEST_CASE_REPORT_GENERATION_FILTERING_ROUTE.sourceChannel)
                .end();
        }

        // Whatever the service returns becomes the body sent on. The splitting route calls size()
        // on it and splits it into single ids, so it must be a collection of test run ids.
        from(Constants.CoreRoutes.TEST_CASE_REPORT_GENERATION_FILTERING_ROUTE.sourceChannel)
            .routeId(Constants.CoreRoutes.TEST_CASE_REPORT_GENERATION_FILTERING_ROUTE.routeId)
            .startupOrder(Constants.CoreRoutes.TEST_CASE_REPORT_GENERATION_FILTERING_ROUTE.order)
            .log(LoggingLevel.DEBUG, log, "Test case report generation for organization ${header.organizationId}. Fetching and filtering test run ids")
            .bean("testCaseReportGenerationService", "fetchAndFilterChangedTestRunsForReportGeneration")
            .to(Constants.CoreRoutes.TEST_CASE_REPORT_GENERATION_SPLITTING_ROUTE.sourceChannel);

        // An empty list of changed test runs is skipped.
        from(Constants.CoreRoutes.TEST_CASE_REPORT_GENERATION_SPLITTING_ROUTE.sourceChannel)
            .routeId(Constants.CoreRoutes.TEST_CASE_REPORT_GENERATION_SPLITTING_ROUTE.routeId)
            .startupOrder(Constants.CoreRoutes.TEST_CASE_REPORT_GENERATION_SPLITTING_ROUTE.order)
            .choice()
                .when(simple("${body.size()} > 0"))
                    .log(LoggingLevel.DEBUG, log, "Found ${body.size()} test runs with updates. Excel report will be generated for test runs: ${body}")
                    .split(body())
                        .setHeader("testRunId", simple("${body}"))
                        .idempotentConsumer(simple("${header.testRunId}|${header.organizationId}"), testCaseReportGenerationIdempotentRepository)
                            .log(LoggingLevel.DEBUG, log, "Adding test run ${header.testRunId} to the queue for report generation.")
                            .delay(50)
                            .syncDelayed()
                        .end()
                        .setBody(simple("${header.testRunId}"))
                        .to(Constants.CoreRoutes.TEST_CASE_REPORT_GENERATION_ROUTE.sourceChannel)
                    .end()
                .end()
            .endChoice()
        .end();

        // transferExchange=true sends the headers along with the body through the queue. The
        // finally step needs testRunId and organizationId to rebuild the key.
        fromF("hazelcast-seda:testing/testRunsPreparedForReportGeneration?concurrentConsumers=%d&transferExchange=true", testCaseReportGenerationConcurrentConsumersLimit)
            .routeId(Constants.CoreRoutes.TEST_CASE_REPORT_GENERATION_ROUTE.routeId)
            .startupOrder(Constants.CoreRoutes.TEST_CASE_REPORT_GENERATION_ROUTE.order)
            .doTry()
                .log(LoggingLevel.DEBUG, log, "Generating report for test run: ${header.testRunId} (organizationId: ${header.organizationId})")
                .bean("testCaseReportGenerationService", "buildReport")
                .log(LoggingLevel.DEBUG, log, "Report generation task finished for test run ${header.testRunId} (organizationId: ${header.organizationId}).")
            .endDoTry()
            .doFinally()
                .log(LoggingLevel.DEBUG, log, "Removing test run entry ${header.testRunId} from idempotent repository.")
                .process(exchange -> testCaseReportGenerationIdempotentRepository.remove(buildReportGenerationIdempotentConsumerKey(exchange)))
            .end();

        // The suite run routes are added in the same configure call, after the test case routes,
        // and use the same scheduling switch.
        configureTestingTemplateReportGeneration();
    }

    /**
     * The reports of test suite runs follow those of their test runs: a suite run whose test runs
     * got a newer report gets its report built again, one at a time.
     */
    private void configureTestingTemplateReportGeneration() {
        // Checks the same switch as the test case scheduler. When it is off, suite run reports can
        // only start from the filtering route's channel.
        if (enableScheduledTestCaseReportGeneration) {
            // After organizationId is copied into a header, the body is set to null, so the
            // organization object itself does not travel on to the filtering route.
            from(Constants.CoreRoutes.TESTING_TEMPLATE_REPORT_GENERATION_SCHEDULER_ROUTE.sourceChannel)
                .routeId(Constants.CoreRoutes.TESTING_TEMPLATE_REPORT_GENERATION_SCHEDULER_ROUTE.routeId)
                .startupOrder(Constants.CoreRoutes.TESTING_TEMPLATE_REPORT_GENERATION_SCHEDULER_ROUTE.order)
                .bean("organizationDao", "getActiveOrganizations")
                .split(body())
                    .setHeader("organizationId", simple("${body.id}"))
                    .setBody(constant(null))
                    .to(Constants.CoreRoutes.TESTING_TEMPLATE_REPORT_GENERATION_FILTERING_ROUTE.sourceChannel)
                .end();
        }

        // Each id the service returns is sent on as its own exchange. Unlike the test case flow,
        // no idempotent repository guards these ids.
        from(Constants.CoreRoutes.TESTING_TEMPLATE_REPORT_GENERATION_FILTERING_ROUTE.sourceChannel)
            .routeId(Constants.CoreRoutes.TESTING_TEMPLATE_REPORT_GENERATION_FILTERING_ROUTE.routeId)
            .startupOrder(Constants.CoreRoutes.TESTING_TEMPLATE_REPORT_GENERATION_FILTERING_ROUTE.order)
            .bean("testingTemplateReportGenerationService", "fetchAndFilterChangedTestingTemplateReportIds")
            .split(body())
                .to(Constants.CoreRoutes.TESTING_TEMPLATE_REPORT_GENERATION_ROUTE.sourceChannel)
            .end();

        // The body is the suite run id from the split. organizationId is only logged here and
        // comes from whatever route set it upstream.
        from(Constants.CoreRoutes.TESTING_TEMPLATE_REPORT_GENERATION_ROUTE.sourceChannel)
            .routeId(Constants.CoreRoutes.TESTING_TEMPLATE_REPORT_GENERATION_ROUTE.routeId)
            .startupOrder(Constants.CoreRoutes.TESTING_TEMPLATE_REPORT_GENERATION_ROUTE.order)
            .log(LoggingLevel.DEBUG, log, "Generating report for test suite run ${body} (organizationId: ${header.organizationId})")
            .bean("testingTemplateReportGenerationService", "buildReport");
    }

    /**
     * Must produce exactly the same format as the idempotentConsumer expression above. Otherwise
     * the removal misses and the key stays in the repository.
     */
    private String buildReportGenerationIdempotentConsumerKey(Exchange exchange) {
        // For example, testRunId 42 and organizationId 7 give "42|7", the same string the simple
        // expression in the splitting route produces for those headers.
        return "%s|%s".formatted(exchange.getIn().getHeader("testRunId"), exchange.getIn().getHeader("organizationId"));
    }
}
