/*
 * Sends the result mail of test suite runs for one organization. doInternal reads the
 * organization's mail properties, builds one JavaMailSender and walks the runs flagged to be sent
 * but not sent yet. A run whose report is built and whose delay has passed is mailed through
 * buildEmail, then marked sent and updated, so later passes skip it. buildEmail fills in the
 * recipients, subject and text, and attaches the stored report when the run has one.
 */
package com.garravan.irt.common.jobs;

import com.garravan.irt.common.dto.criteria.TestingTemplateRunSearchCriteria;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TestingTemplateRun;
import com.garravan.irt.common.model.enumeration.TestingReportType;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.OrganizationDao;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.garravan.irt.dao.daowrapper.TestingTemplateRunDao;
import com.garravan.irt.email.factory.EmailSenderFactory;
import com.garravan.irt.service.MailPropertiesService;
import com.garravan.irt.service.MailPropertiesService.MailProperties;
import com.hazelcast.core.HazelcastInstance;

import jakarta.mail.internet.MimeMessage;

import java.util.Date;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.CamelContext;
import org.apache.commons.lang3.time.DateUtils;
import org.slf4j.Logger;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.MimeMessageHelper;
import org.springframework.stereotype.Component;

/**
 * E-mails the results of the test suite runs that should be sent by e-mail and weren't yet, once
 * their report was built and the run's notification delay (minutes) has passed; the report goes
 * along as an attachment. Nothing is sent while the organization's e-mail integration is off.
 */
@Slf4j
@Component
public class TemplateResultNotifierJob extends OrganizationPropertyJob {

    private static final String EMAIL_SUBJECT = "Test suite %s: %s";
    /**
     * Eleven placeholders are filled in order: title, run date, runner and result status, then the
     * seven counts as %d; %n gives the platform line separator.
     */
    private static final String EMAIL_BODY = "Test suite %s was run on %s by %s.%n%nResult: %s%nTest cases: %d%nSuccessful: %d%n"
        + "Failed: %d%nErrored: %d%nNot compared: %d%nUnfinished: %d%nTimeout elapsed: %d%n";

    @Getter
    private final Logger logger = log;
    private final TestingTemplateRunDao testingTemplateRunDao;
    private final BlobStoreEntryDao blobStoreEntryDao;
    private final MailPropertiesService mailPropertiesService;
    private final EmailSenderFactory emailSenderFactory;

    public TemplateResultNotifierJob(
        OrganizationDao organizationDao,
        PropertyDao propertyDao,
        CamelContext camelContext,
        HazelcastInstance hazelcastInstance,
        TestingTemplateRunDao testingTemplateRunDao,
        BlobStoreEntryDao blobStoreEntryDao,
        MailPropertiesService mailPropertiesService,
        EmailSenderFactory emailSenderFactory
    ) throws Exception {
        super(organizationDao, propertyDao, camelContext, hazelcastInstance,
            "templateResultNotifier", "Test suite result notifier", "0 14 * * * *",
            Constants.CoreRoutes.TEMPLATE_RESULT_NOTIFIER_SCHEDULER_ROUTE, Constants.CoreRoutes.TEMPLATE_RESULT_NOTIFIER_ROUTE);
        this.testingTemplateRunDao = testingTemplateRunDao;
        this.blobStoreEntryDao = blobStoreEntryDao;
        this.mailPropertiesService = mailPropertiesService;
        this.emailSenderFactory = emailSenderFactory;
    }

    @Override
    protected void doInternal(String organizationId) {
        MailProperties mailProperties = mailPropertiesService.getMailProperties(organizationId);
        // Both checks come before the sender is created, so an organization with mail off or no
        // recipients builds no sender and keeps its runs unsent for a later pass.
        if (!mailProperties.isEmailIntegrationEnabled() || mailProperties.getTo().isEmpty()) {
            log.info("E-mail integration is disabled or has no recipients for organization {}, no test suite results are sent", organizationId);
            return;
        }
        JavaMailSender mailSender = emailSenderFactory.createEmailSender(mailProperties);
        // Read once, so every run of this pass is judged against the same instant.
        Date now = new Date();
        TestingTemplateRunSearchCriteria criteria = new TestingTemplateRunSearchCriteria(organizationId);
        criteria.setShouldBeSentByEmail(true);
        criteria.setSentByEmail(false);
        for (TestingTemplateRun testingTemplateRun : testingTemplateRunDao.searchByCriteria(criteria, false)) {
            // A run without a report build date waits. Otherwise it is due once the build date
            // plus the delay is not after now: a run built at 10:00 with a delay of 30 is skipped
            // at 10:14 and sent by the first pass at or after 10:30.
            if (testingTemplateRun.getLastReportBuildDate() == null
                || DateUtils.addMinutes(testingTemplateRun.getLastReportBuildDate(), testingTemplateRun.getResultNotificationDelay()).after(now)) {
                continue;
            }
            // one run that can't be sent doesn't keep the others from being sent
            try {
                mailSender.send(buildEmail(mailSender, mailProperties, testingTemplateRun));
                // The sent flag is stored only after send returns, so a run whose mail fails keeps
                // sentByEmail false and is tried again on the next pass.
                testingTemplateRun.setSentByEmail(true);
                testingTemplateRunDao.update(testingTemplateRun, false);
            } catch (Exception ex) {
                log.error("Results of test suite run {} couldn't be sent by e-mail: {}", testingTemplateRun.getId(), ex.getMessage(), ex);
            }
        }
    }

    private MimeMessage buildEmail(JavaMailSender mailSender, MailProperties mailProperties, TestingTemplateRun testingTemplateRun) throws Exception {
        // Falls back to the template id when the run has no template loaded, so the subject and
        // the attachment name still get a title.
        String title = testingTemplateRun.getTestingTemplate() != null ? testingTemplateRun.getTestingTemplate().getTitle() : testingTemplateRun.getTestingTemplateId();
        MimeMessage mimeMessage = mailSender.createMimeMessage();
        // Multipart mode is switched on only when a report will be attached, because
        // MimeMessageHelper.addAttachment refuses a message that isn't multipart.
        MimeMessageHelper message = new MimeMessageHelper(mimeMessage, testingTemplateRun.getExcelReportId() != null, "UTF-8");
        // Without a configured sender address, the From header isn't set here.
        if (mailProperties.getFrom() != null) {
            message.setFrom(mailProperties.getFrom());
        }
        message.setTo(mailProperties.getTo().toArray(new String[0]));
        message.setSubject(EMAIL_SUBJECT.formatted(title, testingTemplateRun.getResultStatus()));
        message.setText(EMAIL_BODY.formatted(
            title, testingTemplateRun.getRunDate(), testingTemplateRun.getRunBy(), testingTemplateRun.getResultStatus(),
            testingTemplateRun.getTestCaseCount(), testingTemplateRun.getSuccessfulCount(), testingTemplateRun.getFailedCount(),
            testingTemplateRun.getErroredCount(), testingTemplateRun.getNotComparedCount(), testingTemplateRun.getUnfinishedCount(),
            testingTemplateRun.getTimeoutElapsedCount()
        ));
        if (testingTemplateRun.getExcelReportId() != null) {
            // The report is read decompressed and within the run's organization, and its payload
            // bytes become the attachment unchanged.
            BlobStoreEntry report = blobStoreEntryDao.getDecompressedEntry(testingTemplateRun.getExcelReportId(), testingTemplateRun.getOrganizationId());
            // A BUNDLED_CSV_REPORT goes out as a zip archive and any other report type as an Excel
            // workbook, so a suite titled Orders with a bundled CSV report gets Orders.zip.
            String extension = testingTemplateRun.getReportType() == TestingReportType.BUNDLED_CSV_REPORT ? "zip" : "xlsx";
            message.addAttachment("%s.%s".formatted(title, extension), new ByteArrayResource(report.getPayload()));
        }
        return mimeMessage;
    }
}
