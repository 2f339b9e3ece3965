/*
 * Sends an alert to the external integrations of a rule and records how each one went.
 * processExternalIntegrations notifies every integration of the caught rule and saves all outcomes
 * together. testIntegrations does the same for the rule's integrations of one type, using a test
 * alert built from the rule. Both go through notify, which mails EMAIL integrations and posts JSON
 * for any other type. notify turns every exception into a failed result, so one broken integration
 * doesn't stop the rest.
 */
package com.garravan.irt.monitoring.alert.handler;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.ExternalIntegration;
import com.garravan.irt.common.model.enumeration.ExternalIntegrationType;
import com.garravan.irt.common.model.supporttool.Alert;
import com.garravan.irt.common.model.supporttool.Consumer;
import com.garravan.irt.common.model.supporttool.Rule;
import com.garravan.irt.email.factory.EmailSenderFactory;
import com.garravan.irt.monitoring.alert.integration.export.AlertDto;
import com.garravan.irt.monitoring.alert.integration.export.AlertSerializer;
import com.garravan.irt.service.MailPropertiesService;
import com.garravan.irt.service.MailPropertiesService.MailProperties;
import com.garravan.irt.service.supporttool.AlertService;
import com.garravan.irt.service.supporttool.RuleEvaluator;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.mail.SimpleMailMessage;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

/**
 * Notifies the external integrations of the rule that caught an alert: an e-mail with the alert's
 * subject and message to the recipients, through the organization's SMTP settings, or the alert as
 * JSON posted to the integration's URL. The outcome of each is kept with the alert.
 */
@Slf4j
@Component("externalIntegrationProcessor")
public class ExternalIntegrationProcessor {

    private final AlertService alertService;
    private final MailPropertiesService mailPropertiesService;
    private final EmailSenderFactory emailSenderFactory;
    private final String serverUrl;
    /**
     * One RestTemplate with default settings serves every post of this processor.
     */
    private final RestTemplate restTemplate = new RestTemplate();

    public ExternalIntegrationProcessor(AlertService alertService, MailPropertiesService mailPropertiesService, EmailSenderFactory emailSenderFactory,
                                        @Value("${report.url}") String serverUrl) {
        this.alertService = alertService;
        this.mailPropertiesService = mailPropertiesService;
        this.emailSenderFactory = emailSenderFactory;
        this.serverUrl = serverUrl;
    }

    public void processExternalIntegrations(HandleAlertRequest request) {
        Alert alert = request.getAlert();
        // Outcomes are collected in the integrations' order and saved in one call after the loop;
        // a rule without integrations saves an empty list.
        List<Alert.ExternalIntegrationResult> results = new ArrayList<>();
        for (ExternalIntegration externalIntegration : request.getRule().getExternalIntegrations()) {
            results.add(notify(externalIntegration, alert.getOrganizationId(), alert.getSubject(), alert.getMessage(), request.getAlertDto()));
        }
        alertService.saveExternalIntegrationResults(alert, results);
    }

    /**
     * Sends the rule's subject and message, built from its test XML, to its integrations of the
     * type; the outcome of each.
     */
    public List<Alert.ExternalIntegrationResult> testIntegrations(Rule rule, Consumer consumer, ExternalIntegrationType type) {
        // The rule's own subject and message are used when there is no test XML or its conversion
        // fails.
        String subject = rule.getSubject();
        String message = rule.getMessage();
        if (StringUtils.isNotBlank(rule.getTestXml())) {
            RuleEvaluator.ConversionResult conversionResult = RuleEvaluator.buildSubjectAndMessage(rule, rule.getTestXml(), serverUrl, consumer.getAgentId());
            if (conversionResult.isConversionSuccessful()) {
                subject = conversionResult.getSubject();
                message = conversionResult.getMessage();
            }
        }
        AlertDto alertDto = new AlertDto();
        // Test alert: fixed id "test", the current time, and a null agent system id when the
        // consumer has no agent set.
        alertDto.setAlertId("test");
        alertDto.setConsumerId(consumer.getId());
        alertDto.setRuleId(rule.getId());
        alertDto.setAgentSystemId(consumer.getAgent() == null ? null : consumer.getAgent().getSystemId());
        alertDto.setAlertTime(new Date());
        alertDto.setRule(subject);
        alertDto.setNotificationMessage(message);
        List<Alert.ExternalIntegrationResult> results = new ArrayList<>();
        for (ExternalIntegration externalIntegration : rule.getExternalIntegrations()) {
            // The type parameter must not be null; integrations of other types are skipped and
            // yield no result.
            if (type.equals(externalIntegration.getIntegrationType())) {
                results.add(notify(externalIntegration, consumer.getOrganizationId(), subject, message, alertDto));
            }
        }
        return results;
    }

    private Alert.ExternalIntegrationResult notify(ExternalIntegration externalIntegration, String organizationId, String subject, String message, AlertDto alertDto) {
        // Any exception, from mail settings, the mail server, serialization or the HTTP post,
        // yields a result with success false and the exception message. A success carries a null
        // message.
        try {
            if (ExternalIntegrationType.EMAIL.equals(externalIntegration.getIntegrationType())) {
                sendEmail(organizationId, externalIntegration.getRecipients(), subject, message);
            } else {
                HttpHeaders headers = new HttpHeaders();
                headers.setContentType(MediaType.APPLICATION_JSON);
                // The body is the DTO serialized with the AlertWithMessageMetadata view, and the
                // response text is ignored. A 4xx or 5xx answer throws, which counts as a failure.
                String json = AlertSerializer.serialize(alertDto, AlertSerializer.SerializationViews.AlertWithMessageMetadata.class);
                restTemplate.postForEntity(externalIntegration.getUrl(), new HttpEntity<>(json, headers), String.class);
            }
            return new Alert.ExternalIntegrationResult(externalIntegration.getId(), externalIntegration.getIntegrationType(), true, null);
        } catch (Exception ex) {
            log.warn("Notification of external integration {} failed: {}", externalIntegration.getName(), ex.getMessage());
            return new Alert.ExternalIntegrationResult(externalIntegration.getId(), externalIntegration.getIntegrationType(), false, ex.getMessage());
        }
    }

    private void sendEmail(String organizationId, List<String> recipients, String subject, String message) {
        MailProperties mailProperties = mailPropertiesService.getMailProperties(organizationId);
        if (!mailProperties.isEmailIntegrationEnabled()) {
            // Disabled integration is an error here, so notify records a failed result.
            throw new ApplicationException("E-mail integration is not enabled");
        }
        SimpleMailMessage mailMessage = new SimpleMailMessage();
        mailMessage.setFrom(mailProperties.getFrom());
        mailMessage.setTo(recipients.toArray(new String[0]));
        mailMessage.setSubject(subject);
        mailMessage.setText(message);
        // A new sender is created from the properties for each plain-text mail.
        emailSenderFactory.createEmailSender(mailProperties).send(mailMessage);
    }
}
