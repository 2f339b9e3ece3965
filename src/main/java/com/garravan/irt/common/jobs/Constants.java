/*
 * Collects the fixed endpoint definitions for the job routes: each constant pairs a route id and
 * an order number with the Camel endpoint URI that route consumes from. The endpoints are of four
 * kinds: seda in-memory queues, one Hazelcast-backed queue, synchronous direct endpoints, and
 * quartz timers. Each timer either carries a fixed cron expression or has a %s slot that is filled
 * before use. Route ids, order numbers and endpoint names vary independently, so code needing one
 * must read that field rather than derive it from another.
 */
package com.garravan.irt.common.jobs;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;
import lombok.RequiredArgsConstructor;

/**
 * Holder for constants only; it cannot be instantiated.
 */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class Constants {

    /**
     * Each entry gives a route id, an order number and the source endpoint URI. Order numbers are
     * unique but skip values, so do not assume they are contiguous.
     */
    @NoArgsConstructor(access = AccessLevel.PRIVATE)
    public static class CoreRoutes {

        /**
         * For seda queues, purgeWhenStopping=true discards pending messages when the route stops,
         * so queued work is lost on shutdown.
         */
        public static final Route TESTING_TEMPLATE_REPORT_GENERATION_ROUTE =
            Route.of("testing/testingTemplateReportGenerationRoute", 1, "seda:testingTemplateReportGenerationRoute?purgeWhenStopping=true");
        /**
         * This is the only hazelcast-seda source. The queue is shared through Hazelcast, and
         * transferExchange=true sends the whole exchange, not just the body.
         */
        public static final Route TEST_CASE_REPORT_GENERATION_ROUTE =
            Route.of("testing/testCaseReportGenerationRoute", 2, "hazelcast-seda:testing/testRunsPreparedForReportGeneration?transferExchange=true");
        /**
         * The seda queue name differs from the route id, so a producer must send to sourceChannel
         * and not to a URI built from routeId.
         */
        public static final Route TESTING_TEMPLATE_REPORT_GENERATION_FILTERING_ROUTE =
            Route.of("testing/testingTemplateReportGenerationFilteringRoute", 5, "seda:testingTemplateReportsPreparedForFilteringBeforeReportGeneration?purgeWhenStopping=true");
        /**
         * Order 6 follows 5 directly, but 3 and 4 are unused; the full set of gaps is 3, 4, 10, 42
         * and 43.
         */
        public static final Route TEST_CASE_REPORT_GENERATION_FILTERING_ROUTE =
            Route.of("testing/testCaseReportGenerationFilteringRoute", 6, "seda:testRunsPreparedForFilteringBeforeReportGeneration?purgeWhenStopping=true");
        /**
         * A direct endpoint runs synchronously in the caller's thread, with no queue.
         */
        public static final Route TEST_CASE_REPORT_GENERATION_SPLITTING_ROUTE =
            Route.of("testing/testCaseReportGenerationSplittingRoute", 7, "direct:testCaseReportGenerationSplittingRoute");
        /**
         * This plain seda queue is the cleaner's work queue; its per-organization timer is the
         * order-47 entry below.
         */
        public static final Route TESTING_RESULT_CLEANER_ROUTE =
            Route.of("testing/testingResultCleanerRoute", 8, "seda:preparedTestingResultCleanerRuns?purgeWhenStopping=true");
        /**
         * Unlike its neighbours, this id has no "testing/" prefix, so ids cannot be matched or
         * grouped by prefix.
         */
        public static final Route TEMPLATE_RESULT_NOTIFIER_ROUTE =
            Route.of("testingResultNotifierRoute", 9, "seda:preparedTestingResultNotifierRuns?purgeWhenStopping=true");
        /**
         * Order jumps from 9 to 11 here; 10 is unused.
         */
        public static final Route TEMPLATE_RUNNER_ROUTE =
            Route.of("testing/templateRunnerRoute", 11, "seda:preparedTemplateRunnerRuns?purgeWhenStopping=true");
        /**
         * '+' encodes a space, so this reads "0,30 * * * * ?" and fires at seconds 0 and 30 of
         * each minute. The schedulers below use 20/50 and 10/40, so none of the three fire at the
         * same second.
         */
        public static final Route TESTING_TEMPLATE_REPORT_GENERATION_SCHEDULER_ROUTE =
            Route.of("testing/testingTemplateReportGenerationSchedulerRoute", 12, "quartz://testingTemplateReportGenerationTimer?cron=0,30+*+*+*+*+?");
        /**
         * With the '+' signs read as spaces this is "20,50 * * * * ?", which fires twice a minute.
         */
        public static final Route TEST_CASE_REPORT_GENERATION_SCHEDULER_ROUTE =
            Route.of("testing/testCaseReportGenerationSchedulerRoute", 13, "quartz://testCaseReportGenerationTimer?cron=20,50+*+*+*+*+?");
        /**
         * With the '+' signs read as spaces this is "10,40 * * * * ?", which fires twice a minute.
         */
        public static final Route MESSAGE_COMPARISON_SCHEDULER_ROUTE =
            Route.of("testing/messageComparisonSchedulerRoute", 14, "quartz://messageComparisonTimer?cron=10,40+*+*+*+*+?");
        /**
         * Fires every 15 seconds: at seconds 0, 15, 30 and 45.
         */
        public static final Route TEST_RUNNER_MESSAGE_SENDER_SCHEDULER_ROUTE =
            Route.of("testing/testRunnerMessageSenderSchedulerRoute", 15, "quartz://testRunnerTimer?cron=0,15,30,45+*+*+*+*+?");
        /**
         * A plain seda queue without concurrentConsumers takes Camel's default of a single
         * consumer thread.
         */
        public static final Route IMPORT_TEST_CASES_FROM_OLD_SYSTEM_ROUTE =
            Route.of("testing/importTestCasesFromOldSystemRoute", 16, "seda:importTestCasesFromOldSystemRoute?purgeWhenStopping=true");
        public static final Route IMPORT_TESTING_TEMPLATES_FROM_OLD_SYSTEM_ROUTE =
            Route.of("testing/importTestingTemplatesFromOldSystemRoute", 17, "seda:importTestingTemplatesFromOldSystemRoute?purgeWhenStopping=true");
        /**
         * Fires once a minute, at second 0.
         */
        public static final Route TEMP_MESSAGE_SCHEDULER_ROUTE =
            Route.of("testing/tempMessageScheduleRouter", 18, "quartz://tempMessageTimer?cron=0+*+*+*+*+?");
        /**
         * The queue name matches the route id's last segment, while the scheduler id above ends in
         * "Router".
         */
        public static final Route TEMP_MESSAGE_TEST_RUN_RESULTS_ROUTE =
            Route.of("testing/tempMessageTestRunResultsRoute", 19, "seda:tempMessageTestRunResultsRoute?purgeWhenStopping=true");
        /**
         * The "monitoring/" prefix sets this id apart from the "testing/" ones; the endpoint name
         * has no prefix.
         */
        public static final Route SUPPORT_TOOL_ALERTS_HANDLER_ROUTE =
            Route.of("monitoring/supportToolAlertsHandlerRoute", 20, "seda:supportToolAlertsHandlerRoute?purgeWhenStopping=true");
        public static final Route SUPPORT_TOOL_REPROCESSING_ROUTE =
            Route.of("monitoring/supportToolReprocessingRoute", 21, "seda:supportToolReprocessingRoute?purgeWhenStopping=true");
        /**
         * The %s placeholder takes the cron expression, so this URI only works after formatting.
         */
        public static final Route WS_POLLING_SCHEDULER_ROUTE =
            Route.of("wsPollingScheduleRouter", 22, "quartz://wsPollingTimer?cron=%s");
        /**
         * The route id has no path prefix, and the queue name equals the id.
         */
        public static final Route WS_POLLING_PREPARE_GLOBAL_POLLING_REQUEST_ROUTE =
            Route.of("wsPollingPrepareGlobalPollingRequestRoute", 23, "seda:wsPollingPrepareGlobalPollingRequestRoute?purgeWhenStopping=true");
        /**
         * concurrentConsumers=5 lets five threads take from this queue in parallel.
         */
        public static final Route WS_POLLING_GLOBAL_ROUTE =
            Route.of("wsPollingGlobalRoute", 24, "seda:wsPollingGlobalRoute?purgeWhenStopping=true&concurrentConsumers=5");
        /**
         * Like the WS polling timer, this URI holds %s and cannot be used until a cron expression
         * is formatted in.
         */
        public static final Route CTT_SYNCHRONIZATION_SCHEDULER_ROUTE =
            Route.of("cttSynchronizationSchedulerRouter", 25, "quartz://cttSynchronizationTimer?cron=%s");
        /**
         * Being a direct endpoint, a sender blocks until this route finishes, and the endpoint
         * needs a consumer to be started.
         */
        public static final Route CTT_SYNCHRONIZATION_FILTERING_ROUTE =
            Route.of("cttSynchronizationFilteringRoute", 26, "direct:cttSynchronizationFilteringRoute");
        /**
         * Three consumer threads take from this queue at once, so messages on it may finish out of
         * their arrival order.
         */
        public static final Route CTT_SYNCHRONIZATION_ROUTE =
            Route.of("cttSynchronizationRoute", 27, "seda:cttSynchronizationRoute?purgeWhenStopping=true&concurrentConsumers=3");
        /**
         * concurrentConsumers=1 processes messages strictly one at a time.
         */
        public static final Route OPERATION_MAPPING_USAGE_REPORT_PREPARING_ROUTE =
            Route.of("operationMappingUsageReportPreparingRoute", 28, "seda:operationMappingUsageReportPreparingRoute?purgeWhenStopping=true&concurrentConsumers=1");
        /**
         * This states the single-consumer default explicitly, so report generation runs one
         * message at a time.
         */
        public static final Route OPERATION_MAPPING_USAGE_REPORT_GENERATION_ROUTE =
            Route.of("operationMappingUsageReportGenerationRoute", 29, "seda:operationMappingUsageReportGenerationRoute?purgeWhenStopping=true&concurrentConsumers=1");
        /**
         * Fires every five minutes, at second 0.
         */
        public static final Route MONITORING_SCHEDULER_ROUTE =
            Route.of("monitoringSchedulerRoute", 30, "quartz://monitoringSchedulerRouteTimer?cron=0+0/5+*+*+*+?");
        /**
         * This queue has the single default consumer, unlike the five-thread polling queue.
         */
        public static final Route MONITORING_ROUTE =
            Route.of("monitoringRoute", 31, "seda:monitoringRoute?purgeWhenStopping=true");
        /**
         * A single consumer keeps ticket report preparation strictly sequential.
         */
        public static final Route TICKET_REPORT_PREPARING_ROUTE =
            Route.of("ticketReportPreparingRoute", 32, "seda:ticketReportPreparingRoute?purgeWhenStopping=true&concurrentConsumers=1");
        /**
         * As with the preparing queue, only one report generation runs at a time.
         */
        public static final Route TICKET_REPORT_GENERATION_ROUTE =
            Route.of("ticketReportGenerationRoute", 33, "seda:ticketReportGenerationRoute?purgeWhenStopping=true&concurrentConsumers=1");
        /**
         * The queue name "alertsCleaner" lacks the "Route" suffix that the id has.
         */
        public static final Route ALERTS_CLEANER_ROUTE =
            Route.of("alertsCleanerRoute", 34, "seda:alertsCleaner?purgeWhenStopping=true");
        /**
         * As with the alerts cleaner, the queue name and the route id differ.
         */
        public static final Route MONITORED_MESSAGES_CLEANER_ROUTE =
            Route.of("monitoredMessagesCleanerRoute", 35, "seda:monitoredMessagesCleaner?purgeWhenStopping=true");
        /**
         * Fires once an hour, at minute 40, second 0.
         */
        public static final Route METRICS_CLEANER_SCHEDULE_ROUTE =
            Route.of("metricsCleanerSchedulerRoute", 36, "quartz://metricsCleanerSchedulerRouteTimer?cron=0+40+*+*+*+?");
        /**
         * Unlike the cleaner queues above, this queue name keeps the "Route" suffix.
         */
        public static final Route METRICS_CLEANER_ROUTE =
            Route.of("metricsCleanerRoute", 37, "seda:metricsCleanerRoute?purgeWhenStopping=true");
        /**
         * A direct endpoint, so the caller's thread runs this route to completion.
         */
        public static final Route CTT_JOIN_SYNCHRONIZATION_ROUTE =
            Route.of("cttJoinSynchronizationRoute", 38, "direct:cttJoinSynchronizationRoute");
        /**
         * The timer URI needs a cron expression formatted into %s before the route can start.
         */
        public static final Route PARTIAL_TEST_CASE_RUNNING_SCHEDULER_ROUTE =
            Route.of("partialTestCaseRunningSchedulerRouter", 39, "quartz://partialTestCaseRunning?cron=%s");
        /**
         * This seda queue has the default single consumer.
         */
        public static final Route PARTIAL_TEST_CASE_RUNNING_ROUTE =
            Route.of("partialTestCaseRunningRoute", 40, "seda:partialTestCaseRunningRoute?purgeWhenStopping=true");
        /**
         * The endpoint name "testing/sendRegressionTestMessageForTestRuns" differs from the route
         * id in both prefix and wording.
         */
        public static final Route SEND_REGRESSION_MESSAGE_FOR_TEST_RUNS_ROUTE =
            Route.of("sendRegressionMessageForTestRunsRoute", 41, "direct:testing/sendRegressionTestMessageForTestRuns");
        public static final Route CPI_IFLOW_STATUS_UPDATING_SCHEDULER_ROUTE =
            Route.of("testing/cpiIflowStatusUpdatingSchedulerRoute", 44, "quartz://cpiIflowStatusUpdatingTimer?cron=0+*/5+*+?+*+*");
        /**
         * The queue name repeats the route id, including the "testing/" segment.
         */
        public static final Route CPI_IFLOW_STATUS_UPDATING_ROUTE =
            Route.of("testing/cpiIflowStatusUpdatingRoute", 45, "seda:testing/cpiIflowStatusUpdatingRoute?purgeWhenStopping=true");
        /**
         * The queue name "auditCleaner" differs from the id, as with the other cleaner queues.
         */
        public static final Route AUDIT_CLEANER_ROUTE =
            Route.of("auditCleanerRoute", 46, "seda:auditCleaner?purgeWhenStopping=true");
        /**
         * Per-organization cron schedulers of the jobs; ScheduledRouter puts "-organizationId"
         * before '?' and the cron expression in place of %s.
         */
        public static final Route TESTING_RESULT_CLEANER_SCHEDULER_ROUTE =
            Route.of("testing/testingResultCleanerSchedulerRoute", 47, "quartz://testingResultCleanerTimer?cron=%s");
        public static final Route TEMPLATE_RESULT_NOTIFIER_SCHEDULER_ROUTE =
            Route.of("testingResultNotifierSchedulerRoute", 48, "quartz://testingResultNotifierTimer?cron=%s");
        /**
         * Because the organization id is appended to the timer name, each organization's trigger
         * stays separate from every other.
         */
        public static final Route TEMPLATE_RUNNER_SCHEDULER_ROUTE =
            Route.of("testing/templateRunnerSchedulerRoute", 49, "quartz://templateRunnerTimer?cron=%s");
        /**
         * This timer is filled in per organization in the same way as the other %s timers.
         */
        public static final Route SUPPORT_TOOL_ALERTS_HANDLER_SCHEDULER_ROUTE =
            Route.of("monitoring/supportToolAlertsHandlerSchedulerRoute", 50, "quartz://supportToolAlertsHandlerTimer?cron=%s");
        /**
         * Like its neighbours, this URI is unusable until a cron expression is formatted in.
         */
        public static final Route SUPPORT_TOOL_REPROCESSING_SCHEDULER_ROUTE =
            Route.of("monitoring/supportToolReprocessingSchedulerRoute", 51, "quartz://supportToolReprocessingTimer?cron=%s");
        /**
         * The cron expression comes from formatting, so this entry has no fixed firing times.
         */
        public static final Route ALERTS_CLEANER_SCHEDULER_ROUTE =
            Route.of("alertsCleanerSchedulerRoute", 52, "quartz://alertsCleanerTimer?cron=%s");
        /**
         * This is the highest order in use; a new entry needs a number not taken above, such as
         * one of the gaps.
         */
        public static final Route MONITORED_MESSAGES_CLEANER_SCHEDULER_ROUTE =
            Route.of("monitoredMessagesCleanerSchedulerRoute", 53, "quartz://monitoredMessagesCleanerTimer?cron=%s");

    }

    /**
     * Immutable value built with Route.of(routeId, order, sourceChannel). This is not Camel's
     * Route type, which AbstractJob imports under the same simple name.
     */
    @RequiredArgsConstructor(staticName = "of")
    public static class Route {
        /**
         * Lombok builds the of factory from the final fields in their declared order, so
         * reordering routeId and sourceChannel would still compile but swap every argument
         * silently.
         */
        public final String routeId;
        /**
         * Values run from 1 to 53 with gaps and no duplicates.
         */
        public final int order;
        /**
         * Some values contain %s and must go through String.format before use; Lombok adds no null
         * check here.
         */
        public final String sourceChannel;
    }

}
