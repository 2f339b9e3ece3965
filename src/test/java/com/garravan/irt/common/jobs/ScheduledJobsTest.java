/*
 * Checks that a job becomes scheduled from its organization properties, fires on its cron through
 * its route, and is removed from the scheduler when disabled; the testing-results cleaner is also
 * run once through its route directly. In the first test, properties are inserted through
 * propertyDao and only take effect once jobAggregator.resetScheduling is called for the
 * organization, both when enabling and when disabling. The test then polls the database until the
 * job has deleted the expired monitored message. The agent, integration object and monitor rows
 * exist only so the monitored messages have a monitor to belong to.
 */
package com.garravan.irt.common.jobs;

import static org.assertj.core.api.Assertions.assertThat;

import com.garravan.irt.AbstractApplicationTest;
import com.garravan.irt.common.model.Property;
import com.garravan.irt.dao.daowrapper.PropertyDao;

import java.sql.Timestamp;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.UUID;

import org.apache.camel.ProducerTemplate;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * A job is scheduled from its organization properties, fires on its cron through its seda route,
 * and is taken off the scheduler again when it is disabled.
 */
class ScheduledJobsTest extends AbstractApplicationTest {

    private static final String ORGANIZATION_ID = "00000000-0000-0000-0000-000000000001";

    @Autowired
    private JobAggregator jobAggregator;
    @Autowired
    private MonitoredMessagesCleanerJob monitoredMessagesCleanerJob;
    @Autowired
    private PropertyDao propertyDao;
    @Autowired
    private JdbcTemplate jdbc;
    @Autowired
    private ProducerTemplate producerTemplate;

    @Test
    void enabledJobRunsOnItsCronAndDisabledJobIsUnscheduled() throws InterruptedException {
        String agentId = UUID.randomUUID().toString();
        jdbc.update("INSERT INTO agent (id, organization_id, system_id, platform) VALUES (?, ?, 'CPI-JOBS', 'CPI')", agentId, ORGANIZATION_ID);
        String integrationObjectId = UUID.randomUUID().toString();
        jdbc.update("INSERT INTO integration_object (id, organization_id, agent_id, title) VALUES (?, ?, ?, 'flow')", integrationObjectId, ORGANIZATION_ID, agentId);
        String monitorId = UUID.randomUUID().toString();
        jdbc.update("INSERT INTO integration_object_monitor (id, organization_id, agent_id, integration_object_id) VALUES (?, ?, ?, ?)",
            monitorId, ORGANIZATION_ID, agentId, integrationObjectId);
        // With a lifetime of 30 days, the 40-day-old message is expired and the 5-day-old one is
        // not.
        String oldMessage = insertMonitoredMessage(monitorId, Instant.now().minus(40, ChronoUnit.DAYS));
        String newMessage = insertMonitoredMessage(monitorId, Instant.now().minus(5, ChronoUnit.DAYS));

        // Before any properties exist the job is not scheduled and reports no delay.
        assertThat(monitoredMessagesCleanerJob.isScheduled(ORGANIZATION_ID)).isFalse();
        assertThat(monitoredMessagesCleanerJob.getDelay(ORGANIZATION_ID)).isEmpty();

        propertyDao.insert(new Property(ORGANIZATION_ID, MonitoredMessagesCleanerJob.LIFETIME_PROPERTY, "30"), false);
        // A six-field cron of all wildcards fires every second, so the job runs almost at once.
        propertyDao.insert(new Property(ORGANIZATION_ID, "monitoredMessagesCleanerJobCronExpression", "* * * * * *"), false);
        Property enabled = new Property(ORGANIZATION_ID, "monitoredMessagesCleanerJobEnabled", "TRUE");
        propertyDao.insert(enabled, false);
        jobAggregator.resetScheduling(ORGANIZATION_ID);

        // The aggregator reports seven jobs, and only the one enabled here is scheduled.
        assertThat(jobAggregator.getRuntimeInfo(ORGANIZATION_ID)).hasSize(7)
            .filteredOn(JobAggregator.RuntimeJobInfo::isScheduled)
            .extracting(JobAggregator.RuntimeJobInfo::getJobEnablePropertyName)
            .containsExactly("monitoredMessagesCleanerJobEnabled");
        // Waits up to 200 × 100 ms = 20 seconds for the job to delete the old message.
        for (int i = 0; i < 200 && count(oldMessage) > 0; i++) {
            Thread.sleep(100);
        }
        assertThat(count(oldMessage)).isZero();
        assertThat(count(newMessage)).isOne();

        // After the value changes to "no" and scheduling is reset, the job is taken off the
        // scheduler.
        enabled.setValue("no");
        propertyDao.update(enabled, false);
        jobAggregator.resetScheduling(ORGANIZATION_ID);
        assertThat(monitoredMessagesCleanerJob.isScheduled(ORGANIZATION_ID)).isFalse();
    }

    @Test
    void testingResultsCleanerRemovesOldTestRunsOutsideTestSuites() {
        String org = newOrganization();
        propertyDao.insert(new Property(org, TestingResultsCleanerJob.LIFETIME_PROPERTY, "30"), false);
        String old = insertTestRun(org, 40, null);
        String recent = insertTestRun(org, 5, null);
        String oldOfSuite = insertTestRun(org, 40, UUID.randomUUID().toString());

        producerTemplate.requestBodyAndHeader(Constants.CoreRoutes.TESTING_RESULT_CLEANER_ROUTE.sourceChannel, null, "organizationId", org);

        assertThat(jdbc.queryForList("SELECT id FROM test_run WHERE organization_id = ?", String.class, org)).containsExactlyInAnyOrder(recent, oldOfSuite);
    }

    /**
     * Stores a test run dated daysAgo days back; a null testingTemplateRunId marks a run outside
     * any suite.
     */
    private String insertTestRun(String org, int daysAgo, String testingTemplateRunId) {
        String id = UUID.randomUUID().toString();
        jdbc.update("INSERT INTO test_run (id, organization_id, testing_template_run_id, run_date, has_confidential_data) VALUES (?, ?, ?, ?, FALSE)",
            id, org, testingTemplateRunId, Timestamp.from(Instant.now().minus(daysAgo, ChronoUnit.DAYS)));
        return id;
    }

    private String insertMonitoredMessage(String monitorId, Instant registrationDate) {
        String id = UUID.randomUUID().toString();
        jdbc.update("INSERT INTO monitored_message (id, organization_id, integration_object_monitor_id, registration_date) VALUES (?, ?, ?, ?)",
            id, ORGANIZATION_ID, monitorId, Timestamp.from(registrationDate));
        return id;
    }

    /**
     * Counts 0 or 1 rows, since the id is looked up exactly.
     */
    private int count(String monitoredMessageId) {
        return jdbc.queryForObject("SELECT COUNT(*) FROM monitored_message WHERE id = ?", Integer.class, monitoredMessageId);
    }
}
