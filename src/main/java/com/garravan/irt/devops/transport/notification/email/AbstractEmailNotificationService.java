/*
 * Base for services that mail HTML notifications about transports. Subclasses call one of the two
 * sendEmail methods. Each call reads the mail properties of one organization and returns quietly
 * when e-mail integration is off; otherwise it builds a UTF-8 MIME message and sends it through a
 * sender created from those properties. The organization id comes from setter injection after
 * construction, so sending relies on that setter having run.
 */
package com.garravan.irt.devops.transport.notification.email;

import com.garravan.irt.email.factory.EmailSenderFactory;
import com.garravan.irt.service.MailPropertiesService;
import com.garravan.irt.service.MailPropertiesService.MailProperties;

import jakarta.mail.internet.MimeMessage;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.MimeMessageHelper;

/**
 * Sends the HTML notification mails of transports through the SMTP settings (organization
 * properties) of the installation's organization; nothing is sent while e-mail integration is
 * off. A mail that can't be sent is logged, it doesn't fail the transport.
 */
@Slf4j
abstract class AbstractEmailNotificationService {

    private final EmailSenderFactory emailSenderFactory;
    private final MailPropertiesService mailPropertiesService;
    private String organizationId;

    protected AbstractEmailNotificationService(EmailSenderFactory emailSenderFactory, MailPropertiesService mailPropertiesService) {
        this.emailSenderFactory = emailSenderFactory;
        this.mailPropertiesService = mailPropertiesService;
    }

    /**
     * Setter injection of the configured default organization id; every mail of every subclass
     * uses the settings of this one organization.
     */
    @Autowired
    void setOrganizationId(@Value("${organization.default.id}") String organizationId) {
        this.organizationId = organizationId;
    }

    /**
     * Single recipient, no CC: the call is passed on with an empty CC list.
     */
    protected void sendEmail(String subject, String recipient, String body) {
        sendEmail(subject, List.of(recipient), List.of(), body);
    }

    protected void sendEmail(String subject, List<String> recipients, List<String> ccList, String body) {
        MailProperties mailProperties = mailPropertiesService.getMailProperties(organizationId);
        if (!mailProperties.isEmailIntegrationEnabled()) {
            log.debug("E-mail integration is off, '{}' isn't sent to {}", subject, recipients);
            return;
        }
        // Everything from creating the sender to sending sits inside the try, so a bad address, an
        // SMTP failure or a sender that can't be built is logged with its stack trace and the
        // caller carries on.
        try {
            JavaMailSender mailSender = emailSenderFactory.createEmailSender(mailProperties);
            MimeMessage mimeMessage = mailSender.createMimeMessage();
            MimeMessageHelper message = new MimeMessageHelper(mimeMessage, "UTF-8");
            // Without a configured from address, this helper sets no sender.
            if (mailProperties.getFrom() != null) {
                message.setFrom(mailProperties.getFrom());
            }
            message.setTo(recipients.toArray(new String[0]));
            message.setCc(ccList.toArray(new String[0]));
            message.setSubject(subject);
            // The true flag marks the body as HTML.
            message.setText(body, true);
            mailSender.send(mimeMessage);
            log.info("'{}' is sent to {}", subject, recipients);
        } catch (Exception ex) {
            log.error("'{}' couldn't be sent to {}: {}", subject, recipients, ex.getMessage(), ex);
        }
    }
}
