/*
 * Sends an organization to the template-result notifier route, as the scheduler does, and checks
 * the mails received by an in-process GreenMail SMTP server. A first call with no e-mail
 * properties must send nothing; then the e-mail integration properties are stored, pointing at the
 * local server. Two suite runs whose reports were built an hour ago are set up: one with a
 * 30-minute notification delay, which is due, and one with 120 minutes, which is not. A third call
 * checks that the due run, now marked as sent, is not mailed again.
 */
package com.garravan.irt.common.jobs;

import static org.assertj.core.api.Assertions.assertThat;

import com.garravan.irt.AbstractApplicationTest;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.Property;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.Multipart;
import jakarta.mail.internet.MimeMessage;

import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.UUID;

import org.apache.camel.ProducerTemplate;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The notifier job, handed an organization through its seda route as the scheduler does, mails the
 * results of the suite runs whose notification delay has passed and marks them as sent.
 */
class TemplateResultNotifierJobTest extends AbstractApplicationTest {

    /**
     * The real SMTP port is read from the running server when the port property is written.
     */
    private final GreenMail smtpServer = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));

    @Autowired
    private ProducerTemplate producerTemplate;
    @Autowired
    private PropertyDao propertyDao;
    @Autowired
    private BlobStoreEntryDao blobStoreEntryDao;
    @Autowired
    private JdbcTemplate jdbc;

    /**
     * Stops the server after each test so that its port is released.
     */
    @AfterEach
    void stopSmtpServer() {
        smtpServer.stop();
    }

    @Test
    void runsWhoseDelayHasPassedAreMailedWithTheirReportOnce() throws Exception {
        smtpServer.start();
        String org = newOrganization();
        String templateId = UUID.randomUUID().toString();
        jdbc.update("INSERT INTO testing_template (id, organization_id, title, email_notification) VALUES (?, ?, 'Orders', TRUE)", templateId, org);
        BlobStoreEntry report = new BlobStoreEntry();
        report.setOrganizationId(org);
        report.setPayload("report".getBytes(StandardCharsets.UTF_8));
        // The report payload is compressed before being stored.
        report.compress();
        blobStoreEntryDao.insert(report);
        // Both runs had their report built one hour ago, so a 30-minute delay has passed and a
        // 120-minute delay has not.
        String dueRun = insertRun(org, templateId, report.getId(), 30);
        String notYetDueRun = insertRun(org, templateId, null, 120);

        // with the e-mail integration off nothing is sent
        producerTemplate.requestBodyAndHeader(Constants.CoreRoutes.TEMPLATE_RESULT_NOTIFIER_ROUTE.sourceChannel, null, "organizationId", org);
        assertThat(smtpServer.getReceivedMessages()).isEmpty();

        propertyDao.insert(new Property(org, AbstractJob.EMAIL_INTEGRATION_ENABLED_PROPERTY, "true"), false);
        propertyDao.insert(new Property(org, AbstractJob.SMTP_HOST_PROPERTY, "127.0.0.1"), false);
        propertyDao.insert(new Property(org, AbstractJob.SMTP_PORT_PROPERTY, String.valueOf(smtpServer.getSmtp().getPort())), false);
        propertyDao.insert(new Property(org, AbstractJob.EMAIL_FROM_PROPERTY, "irt@example.com"), false);
        // Two recipients separated by a semicolon; GreenMail keeps one received copy per
        // recipient, which is why one due run gives two messages.
        propertyDao.insert(new Property(org, AbstractJob.EMAIL_TO_PROPERTY, "qa@example.com; lead@example.com"), false);
        producerTemplate.requestBodyAndHeader(Constants.CoreRoutes.TEMPLATE_RESULT_NOTIFIER_ROUTE.sourceChannel, null, "organizationId", org);

        assertThat(smtpServer.getReceivedMessages()).hasSize(2);
        MimeMessage mail = smtpServer.getReceivedMessages()[0];
        // The subject is built from the suite title and the run's result status.
        assertThat(mail.getSubject()).isEqualTo("Test suite Orders: FAILED");
        Multipart content = (Multipart) mail.getContent();
        // The second body part is the stored report attached under the suite title with an .xlsx
        // name.
        assertThat(content.getBodyPart(1).getFileName()).isEqualTo("Orders.xlsx");
        assertThat(sentByEmail(dueRun)).isTrue();
        assertThat(sentByEmail(notYetDueRun)).isFalse();

        producerTemplate.requestBodyAndHeader(Constants.CoreRoutes.TEMPLATE_RESULT_NOTIFIER_ROUTE.sourceChannel, null, "organizationId", org);
        // The count stays at two because the due run was marked as sent and the other run is still
        // not due.
        assertThat(smtpServer.getReceivedMessages()).hasSize(2);
    }

    /**
     * Inserts a FAILED run with an Excel report and 2 test cases (1 failed), run two hours ago,
     * report built one hour ago, flagged to be sent, with the given delay in minutes.
     */
    private String insertRun(String org, String templateId, String reportId, int notificationDelayMinutes) {
        String id = UUID.randomUUID().toString();
        jdbc.update("INSERT INTO testing_template_run (id, organization_id, testing_template_id, run_date, result_status, excel_report_id,"
                + " report_type, should_be_sent_by_email, last_report_build_date, result_notification_delay, test_case_count, failed_count)"
                + " VALUES (?, ?, ?, ?, 'FAILED', ?, 'EXCEL_REPORT', TRUE, ?, ?, 2, 1)",
            id, org, templateId, Timestamp.from(Instant.now().minus(2, ChronoUnit.HOURS)), reportId,
            Timestamp.from(Instant.now().minus(1, ChronoUnit.HOURS)), notificationDelayMinutes);
        return id;
    }

    private boolean sentByEmail(String runId) {
        // Reads the flag the notifier sets once a run has been mailed.
        return jdbc.queryForObject("SELECT sent_by_email FROM testing_template_run WHERE id = ?", Boolean.class, runId);
    }
}
