/*
 * Holds back notifications for alerts whose message is still in RETRY. A handled alert in RETRY is
 * first marked as waiting for the final message status. Later, waiting alerts are grouped per
 * consumer and message, and each group's message processing log is queried through the consumer's
 * agent. Still retrying leaves the group waiting. COMPLETED marks every alert NOT_NEEDED. Any
 * other status keeps only the newest alert and returns it as a rebuilt request for external
 * integrations.
 */
package com.garravan.irt.monitoring.alert.handler;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.client.MessageProcessingLogClient;
import com.garravan.integration.cpi.entity.message_processing.MessageProcessingLog;
import com.garravan.irt.common.dto.criteria.AlertSearchCriteria;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.supporttool.Alert;
import com.garravan.irt.common.model.supporttool.Consumer;
import com.garravan.irt.common.model.supporttool.Rule;
import com.garravan.irt.dao.AgentMapper;
import com.garravan.irt.dao.ConsumerMapper;
import com.garravan.irt.service.supporttool.AlertService;
import com.garravan.irt.service.supporttool.RuleService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Alerts of messages that the system still retries (status RETRY) wait with their notifications
 * until the message has a final status: none are sent when it completes, and only the newest
 * alert of the message is notified when it fails for good.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class AlertsWithRetryStatusProcessingService {

    /**
     * Also assumed when the log query returns nothing, so an unknown message keeps waiting.
     */
    public static final String RETRY_STATUS = "RETRY";
    private static final String COMPLETED_STATUS = "COMPLETED";

    private final AlertService alertService;
    private final ConsumerMapper consumerMapper;
    private final AgentMapper agentMapper;
    private final RuleService ruleService;
    private final MessageProcessingLogClient messageProcessingLogClient;
    private final RequestContextCreationService requestContextCreationService;

    /**
     * True, and the alert marked as waiting, when its message is being retried.
     */
    public boolean isAlertWithRetryStatusShouldBeHandledLater(HandleAlertRequest request) {
        // Any other status, null included, returns false and leaves the alert untouched.
        if (!RETRY_STATUS.equals(request.getAlert().getStatus())) {
            return false;
        }
        alertService.updateNotificationsStatus(request.getAlert(), Alert.NotificationsStatus.WAITING_FOR_FINAL_MESSAGE_STATUS);
        request.setNotificationsStatus(Alert.NotificationsStatus.WAITING_FOR_FINAL_MESSAGE_STATUS);
        return true;
    }

    /**
     * The waiting alerts of the consumers of the handled alerts, one group per message.
     */
    public List<List<Alert>> groupWaitingAlertsWithSameMessageId(List<HandleAlertRequest> requests) {
        // Consumers are deduplicated by id in first-seen order, so several requests of one
        // consumer lead to a single search.
        Map<String, Consumer> consumers = new LinkedHashMap<>();
        for (HandleAlertRequest request : requests) {
            consumers.putIfAbsent(request.getConsumer().getId(), request.getConsumer());
        }
        Map<String, List<Alert>> groups = new LinkedHashMap<>();
        for (Consumer consumer : consumers.values()) {
            AlertSearchCriteria criteria = new AlertSearchCriteria(consumer.getOrganizationId());
            criteria.setConsumerId(consumer.getId());
            criteria.setNotificationsStatus(Alert.NotificationsStatus.WAITING_FOR_FINAL_MESSAGE_STATUS);
            for (Alert alert : alertService.searchAlerts(criteria, false)) {
                // The key joins consumer id and message id. For example, consumer A with waiting
                // alerts on m1, m1 and m2 gives two groups: A/m1 with two alerts and A/m2 with
                // one. Every group holds at least one alert.
                groups.computeIfAbsent(consumer.getId() + "/" + alert.getMessageId(), key -> new ArrayList<>()).add(alert);
            }
        }
        return new ArrayList<>(groups.values());
    }

    /**
     * Asks the system for the status of the group's message: still retried, nothing; completed,
     * the alerts need no notification; else the newest alert, to be notified.
     */
    public List<HandleAlertRequest> collectAlertsWithRetryStatusForWhichExternalIntegrationShouldBeDone(List<Alert> alerts) {
        // Expects a non-empty group; the first alert supplies the consumer, organization and
        // message id for the whole group.
        Alert first = alerts.get(0);
        Consumer consumer = consumerMapper.getByIdAndOrganizationId(first.getConsumerId(), first.getOrganizationId());
        Agent agent = consumer == null ? null : agentMapper.getById(consumer.getAgentId());
        // Without a consumer, without an agent, or with a non-CPI agent, nothing is queried and
        // the alerts stay waiting.
        if (agent == null || !Platform.CPI.equals(agent.getPlatform())) {
            return Collections.emptyList();
        }
        consumer.setAgent(agent);
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent, consumer.getDeserializedAdditionalData().getRuntimeLocationId());
        List<MessageProcessingLog> logs = messageProcessingLogClient.getMessageProcessingLogsByFilter(
            requestContext, String.format("MessageGuid eq '%s'", first.getMessageId().replace("'", "''")), new Date());
        // An empty result counts as still retrying; otherwise the status of the first log decides.
        String status = logs.isEmpty() ? RETRY_STATUS : logs.get(0).getStatus();
        if (RETRY_STATUS.equals(status)) {
            return Collections.emptyList();
        }
        List<Alert> sorted = new ArrayList<>(alerts);
        sorted.sort(Comparator.comparing(Alert::getCreationDate).reversed());
        Alert newest = sorted.get(0);
        // Take alerts created at t1 < t2 < t3 with a final status other than COMPLETED: the t1 and
        // t2 alerts become NOT_NEEDED and the t3 alert is kept. With COMPLETED, all three become
        // NOT_NEEDED.
        for (Alert alert : sorted) {
            if (alert != newest || COMPLETED_STATUS.equals(status)) {
                alertService.updateNotificationsStatus(alert, Alert.NotificationsStatus.NOT_NEEDED);
            }
        }
        if (COMPLETED_STATUS.equals(status)) {
            log.debug("Message {} was completed after retries, its alerts are not notified", first.getMessageId());
            return Collections.emptyList();
        }
        alertService.updateNotificationsStatus(newest, Alert.NotificationsStatus.NOTIFICATIONS_WILL_BE_SENT);
        Rule rule = ruleService.getRuleById(newest.getRuleId(), newest.getOrganizationId());
        // Rebuilt from the stored newest alert as a CPI MPL alert with the final status and an
        // empty map, carrying only that alert's rule.
        HandleAlertRequest request = new HandleAlertRequest(
            ReceivedAlert.of(ReceivedAlert.Type.CPI_MPL_ALERT, newest.getReceivedAlertId(), newest.getMessageId(), status, newest.getCreationDate(), Map.of()),
            consumer, List.of(rule));
        new ReceivedAlertEnricher(ReceivedAlert.Type.CPI_MPL_ALERT).enrich(request);
        request.setRule(rule);
        request.setAlert(newest);
        request.setNotificationsStatus(Alert.NotificationsStatus.NOTIFICATIONS_WILL_BE_SENT);
        // These are set after enrichment, so the DTO's rule id, subject and message come from the
        // stored alert and its rule.
        request.getAlertDto().setRuleId(rule.getId());
        request.getAlertDto().setRule(newest.getSubject());
        request.getAlertDto().setNotificationMessage(newest.getMessage());
        return List.of(request);
    }
}
