package com.garravan.irt.monitoring.alert.handler;

import com.garravan.irt.common.dto.criteria.AlertSearchCriteria;
import com.garravan.irt.common.model.supporttool.Alert;
import com.garravan.irt.common.model.supporttool.Rule;
import com.garravan.irt.service.supporttool.AlertService;

import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.time.DateUtils;
import org.springframework.stereotype.Service;

/**
 * Decides for each alert a rule caught whether its rule's integrations are notified: not when the
 * rule has none, nor when an alert of the same rule with the same subject was notified within the
 * rule's mute period.
 */
@Service
@RequiredArgsConstructor
public class NotificationStatusProcessingService {

    private final AlertService alertService;

    /**
     * The requests whose alert was stored, each with its notifications status set and stored.
     */
    public List<HandleAlertRequest> determineNotificationStatus(List<HandleAlertRequest> requests) {
        List<HandleAlertRequest> handledRequests = new ArrayList<>();
        for (HandleAlertRequest request : requests) {
            if (request.getAlert() == null) {
                continue;
            }
            Alert.NotificationsStatus notificationsStatus = request.getRule().getExternalIntegrations().isEmpty()
                ? Alert.NotificationsStatus.NO_EXTERNAL_INTEGRATIONS
                : isMuted(request.getRule(), request.getAlert()) ? Alert.NotificationsStatus.MUTED : Alert.NotificationsStatus.NOTIFICATIONS_WILL_BE_SENT;
            alertService.updateNotificationsStatus(request.getAlert(), notificationsStatus);
            request.setNotificationsStatus(notificationsStatus);
            handledRequests.add(request);
        }
        return handledRequests;
    }

    private boolean isMuted(Rule rule, Alert alert) {
        if (rule.getMuteSimilarNotificationsPeriod() <= 0) {
            return false;
        }
        AlertSearchCriteria criteria = new AlertSearchCriteria(alert.getOrganizationId());
        criteria.setConsumerId(alert.getConsumerId());
        criteria.setRuleId(rule.getId());
        criteria.setSubject(alert.getSubject());
        criteria.setNotificationsStatus(Alert.NotificationsStatus.NOTIFICATIONS_WILL_BE_SENT);
        criteria.setCreatedAfter(DateUtils.addMinutes(alert.getCreationDate(), -rule.getMuteSimilarNotificationsPeriod()));
        return alertService.searchAlerts(criteria, false).stream().anyMatch(similar -> !similar.getId().equals(alert.getId()));
    }
}
