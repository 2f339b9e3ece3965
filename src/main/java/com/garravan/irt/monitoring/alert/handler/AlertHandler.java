/*
 * Turns one received alert into a stored Alert for a consumer and writes the outcome back onto the
 * request. RuleEvaluator picks the rule from the alert's XML and builds the subject and message
 * using the configured report URL and the consumer's agent id. AlertService then stores the alert,
 * after which the request gets the rule and the alert, and its alert DTO gets the rule id, subject
 * and message.
 */
package com.garravan.irt.monitoring.alert.handler;

import com.garravan.irt.common.exception.RuleNotFoundException;
import com.garravan.irt.common.model.supporttool.Alert;
import com.garravan.irt.common.model.supporttool.Consumer;
import com.garravan.irt.common.model.supporttool.Rule;
import com.garravan.irt.service.supporttool.AlertService;
import com.garravan.irt.service.supporttool.RuleEvaluator;

import java.util.Date;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Applies the consumer's rules to an enriched alert: the first matching rule, by step number,
 * gives the subject and message of the stored alert.
 */
@Component("alertHandler")
public class AlertHandler {

    private final AlertService alertService;
    private final String serverUrl;

    /**
     * The report.url property is read once at construction and passed to the evaluator for every
     * alert.
     */
    public AlertHandler(AlertService alertService, @Value("${report.url}") String serverUrl) {
        this.alertService = alertService;
        this.serverUrl = serverUrl;
    }

    public void handle(HandleAlertRequest request) {
        ReceivedAlert receivedAlert = request.getReceivedAlert();
        Consumer consumer = request.getConsumer();
        Rule rule = RuleEvaluator.findMatchingRule(request.getRules(), receivedAlert.getXml());
        // When no rule matches, nothing is stored and the request is left unchanged.
        if (rule == null) {
            throw new RuleNotFoundException(String.format("No rule of consumer %s matches alert %s", consumer.getName(), receivedAlert.getId()));
        }
        RuleEvaluator.ConversionResult conversionResult = RuleEvaluator.buildSubjectAndMessage(rule, receivedAlert.getXml(), serverUrl, consumer.getAgentId());
        Alert alert = new Alert();
        alert.setOrganizationId(consumer.getOrganizationId());
        alert.setConsumerId(consumer.getId());
        alert.setRuleId(rule.getId());
        alert.setReceivedAlertId(receivedAlert.getId());
        alert.setMessageId(receivedAlert.getMessageId());
        alert.setStatus(receivedAlert.getStatus());
        alert.setCreationDate(new Date());
        alert.setSubject(conversionResult.getSubject());
        alert.setMessage(conversionResult.getMessage());
        alert.setSupportsReprocessing(request.getAlertDto().isSupportsReprocessing());
        // The request and its DTO are filled only after the insert, so an exception from
        // insertAlert leaves them as they were.
        alertService.insertAlert(alert);
        request.setRule(rule);
        request.setAlert(alert);
        request.getAlertDto().setRuleId(rule.getId());
        request.getAlertDto().setRule(conversionResult.getSubject());
        request.getAlertDto().setNotificationMessage(conversionResult.getMessage());
    }
}
