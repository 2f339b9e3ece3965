/*
 * Gathers seven scheduled jobs and presents them as one fixed group for a single organization.
 * getRuntimeInfo builds one RuntimeJobInfo per job through getInfo, mixing each job's property
 * metadata with that organization's scheduling state. resetScheduling forwards a reset for the
 * organization to every job. The only state is the injected final references, so the two public
 * methods can be called in any order.
 */
package com.garravan.irt.common.jobs;

import java.util.Arrays;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Spring creates this component once and fills each constructor parameter with the Job bean
 * registered under the quoted qualifier name; if a name has no matching bean, the application
 * context fails to start.
 */
@Slf4j
@Component
public class JobAggregator {

    /**
     * Set once in the constructor. The fields are declared in the same order used by both the
     * returned list and the reset sequence.
     */
    private final Job templateResultNotifierJob;
    private final Job templateRunnerJob;
    private final Job testingResultsCleanerJob;
    private final Job alertsCleanerJob;
    private final Job supportToolAlertsHandlerJob;
    private final Job supportToolReprocessingJob;
    private final Job monitoredMessagesCleanerJob;

    public JobAggregator(
        @Qualifier("templateResultNotifierJob") Job templateResultNotifierJob,
        @Qualifier("templateRunnerJob") Job templateRunnerJob,
        @Qualifier("testingResultsCleanerJob") Job testingResultsCleanerJob,
        @Qualifier("alertsCleanerJob") Job alertsCleanerJob,
        @Qualifier("supportToolAlertsHandlerJob") Job supportToolAlertsHandlerJob,
        @Qualifier("supportToolReprocessingJob") Job supportToolReprocessingJob,
        @Qualifier("monitoredMessagesCleanerJob") Job monitoredMessagesCleanerJob
    ) {
        this.templateResultNotifierJob = templateResultNotifierJob;
        this.templateRunnerJob = templateRunnerJob;
        this.testingResultsCleanerJob = testingResultsCleanerJob;
        this.alertsCleanerJob = alertsCleanerJob;
        this.supportToolAlertsHandlerJob = supportToolAlertsHandlerJob;
        this.supportToolReprocessingJob = supportToolReprocessingJob;
        this.monitoredMessagesCleanerJob = monitoredMessagesCleanerJob;
    }

    /**
     * Returns exactly seven entries in a fixed order. Arrays.asList makes a fixed-size list, so
     * callers may set elements, but adding or removing throws UnsupportedOperationException. The
     * descriptions come from this method rather than from the jobs. Their cron examples have six
     * fields with seconds first, so "0 14 * * * *" fires at second 0 of minute 14 every hour.
     */
    public List<RuntimeJobInfo> getRuntimeInfo(String organizationId) {
        return Arrays.asList(
            getInfo(
                organizationId,
                templateResultNotifierJob,
                "Cron expression used by job for test suite testing result notification, for example: 0 14 * * * * (job will be run every hour at 14th minute)"
            ),
            getInfo(
                organizationId,
                templateRunnerJob,
                "Cron expression used by job for running test suites, for example: 0 14 * * * * (job will be run every hour at 14th minute)"
            ),
            getInfo(
                organizationId,
                testingResultsCleanerJob,
                "Cron expression used by job for removing old testing results according to lifetime period, for example: 0 30 3 1 Jan,Apr,Jul,Oct * (job will be run every 3 months [Jan, Apr, Jul, Oct] on the 1st day at 3:30 am)"
            ),
            getInfo(
                organizationId,
                alertsCleanerJob,
                "Cron expression used by job for removing old alerts according to lifetime period, for example: 0 30 3 1 Jan,Apr,Jul,Oct * (job will be run every 3 months [Jan, Apr, Jul, Oct] on the 1st day at 3:30 am)"
            ),
            getInfo(
                organizationId,
                supportToolAlertsHandlerJob,
                "Cron expression used by job for handling alerts, for example: 0 1 * * * * (job will be run every hour at 1st minute)"
            ),
            getInfo(
                organizationId,
                supportToolReprocessingJob,
                "Cron expression used by job for reprocessing PI messages, for example: 0 5 * * * * (job will be run every hour at 5th minute)"
            ),
            getInfo(
                organizationId,
                monitoredMessagesCleanerJob,
                "Cron expression used by job for removing old monitored messages according to lifetime period, for example: 0 30 3 1 Jan,Apr,Jul,Oct * (job will be run every 3 months [Jan, Apr, Jul, Oct] on the 1st day at 3:30 am)"
            )
        );
    }

    /**
     * Resets the jobs one after another in field order. If one job throws, the jobs after it are
     * not reset for that organization.
     */
    public void resetScheduling(String organizationId) {
        templateResultNotifierJob.resetScheduling(organizationId);
        templateRunnerJob.resetScheduling(organizationId);
        testingResultsCleanerJob.resetScheduling(organizationId);
        alertsCleanerJob.resetScheduling(organizationId);
        supportToolAlertsHandlerJob.resetScheduling(organizationId);
        supportToolReprocessingJob.resetScheduling(organizationId);
        monitoredMessagesCleanerJob.resetScheduling(organizationId);
    }

    /**
     * Mutable holder with a no-argument constructor and setters. getInfo fills it positionally
     * through the all-arguments constructor, which follows field declaration order. Reordering
     * fields of the same type would therefore silently swap values, for example the property name
     * and the default value.
     */
    @Getter
    @Setter
    @AllArgsConstructor
    @NoArgsConstructor
    public static class RuntimeJobInfo {

        private String jobCronExpressionPropertyName;
        private String jobCronExpressionDefaultValue;
        private String jobEnablePropertyName;
        private String jobTitle;
        private String description;
        /**
         * Only this field and delay depend on the organization; the other fields are the same for
         * every organization.
         */
        private boolean scheduled;
        private String delay;

    }

    /**
     * Reads four organization-independent values from the job, inserts the caller's description
     * fifth, then asks the job for the scheduled flag and delay of the given organization.
     */
    private RuntimeJobInfo getInfo(String organizationId, Job job, String description) {
        return new RuntimeJobInfo(
            job.getCronExpressionPropertyName(),
            job.getCronExpressionDefaultValue(),
            job.getEnabledPropertyName(),
            job.getJobTitle(),
            description,
            job.isScheduled(organizationId),
            job.getDelay(organizationId)
        );
    }

}
