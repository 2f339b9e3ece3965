/*
 * Resends the messages behind an organization's reprocessable alerts and records the outcome on
 * each alert. doInternal walks the alerts from AlertService, resolves each alert's agent through
 * its consumer and calls resendMessage. That method asks the adapter message monitor for the
 * message's entries, keeps the keys still in the alert's status and resends them, throwing on any
 * problem so that doInternal can mark the alert FAILED.
 */
package com.garravan.irt.common.jobs;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.supporttool.Alert;
import com.garravan.irt.common.model.supporttool.Consumer;
import com.garravan.irt.dao.AgentMapper;
import com.garravan.irt.dao.ConsumerMapper;
import com.garravan.irt.dao.daowrapper.OrganizationDao;
import com.garravan.irt.dao.daowrapper.PropertyDao;
import com.garravan.irt.pro.adaptermessagemonitor.AdapterMessageMonitorClient;
import com.garravan.irt.pro.adaptermessagemonitor.ws.AdapterFrameworkData;
import com.garravan.irt.pro.adaptermessagemonitor.ws.AdminActionResult;
import com.garravan.irt.pro.adaptermessagemonitor.ws.defaultnamespace.AdminActionResultMap;
import com.garravan.irt.pro.adaptermessagemonitor.ws.defaultnamespace.MessageSearchReturnValue;
import com.garravan.irt.service.supporttool.AlertService;
import com.hazelcast.core.HazelcastInstance;

import jakarta.xml.bind.JAXBElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.CamelContext;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.springframework.stereotype.Component;

/**
 * Resends, through the adapter message monitoring service of the consumer's PI system, the messages
 * of the organization's alerts that support reprocessing and were not reprocessed yet: the entries
 * of the alert's message that are still in the status the alert caught. Each alert records the
 * outcome, so its message is resent once.
 */
@Slf4j
@Component
public class SupportToolReprocessingJob extends OrganizationPropertyJob {

    @Getter
    private final Logger logger = log;
    private final AlertService alertService;
    private final ConsumerMapper consumerMapper;
    private final AgentMapper agentMapper;
    private final AdapterMessageMonitorClient adapterMessageMonitorClient;

    public SupportToolReprocessingJob(
        OrganizationDao organizationDao,
        PropertyDao propertyDao,
        CamelContext camelContext,
        HazelcastInstance hazelcastInstance,
        AlertService alertService,
        ConsumerMapper consumerMapper,
        AgentMapper agentMapper,
        AdapterMessageMonitorClient adapterMessageMonitorClient
    ) throws Exception {
        // The default cron fires at minute 5 of every hour, four minutes after the alerts handler
        // job's default.
        super(organizationDao, propertyDao, camelContext, hazelcastInstance,
            "supportToolReprocessing", "Support tool reprocessing", "0 5 * * * *",
            Constants.CoreRoutes.SUPPORT_TOOL_REPROCESSING_SCHEDULER_ROUTE, Constants.CoreRoutes.SUPPORT_TOOL_REPROCESSING_ROUTE);
        this.alertService = alertService;
        this.consumerMapper = consumerMapper;
        this.agentMapper = agentMapper;
        this.adapterMessageMonitorClient = adapterMessageMonitorClient;
    }

    @Override
    protected void doInternal(String organizationId) {
        // Caches agents per consumer for this pass only. HashMap.computeIfAbsent stores nothing
        // when the function returns null, so a missing consumer or agent is looked up again for
        // each of its alerts.
        Map<String, Agent> agentsByConsumerId = new HashMap<>();
        for (Alert alert : alertService.getAlertsToReprocess(organizationId)) {
            try {
                Agent agent = agentsByConsumerId.computeIfAbsent(alert.getConsumerId(), consumerId -> {
                    Consumer consumer = consumerMapper.getByIdAndOrganizationId(consumerId, organizationId);
                    return consumer == null ? null : agentMapper.getById(consumer.getAgentId());
                });
                // A missing consumer and a consumer without a known agent both end up here, and
                // the catch below marks the alert FAILED.
                if (agent == null) {
                    throw new ApplicationException(String.format("The agent of consumer %s was not found", alert.getConsumerId()));
                }
                resendMessage(agent.toConnectionProperties(), alert);
                // Reached only when resendMessage returned normally, since it reports every
                // failure by throwing.
                alertService.updateReprocessingStatus(alert, Alert.ReprocessingStatus.REPROCESSED, null);
                log.info("Message {} of alert {} was resent for organization {}", alert.getMessageId(), alert.getId(), organizationId);
            } catch (Exception ex) {
                log.warn("Message {} of alert {} could not be resent for organization {}: {}", alert.getMessageId(), alert.getId(), organizationId,
                    ex.getMessage());
                // The exception text is stored as the reason, for example the not-in-status text
                // from resendMessage when the message changed status before this pass.
                alertService.updateReprocessingStatus(alert, Alert.ReprocessingStatus.FAILED, ex.getMessage());
            }
        }
    }

    /**
     * Makes two calls on the adapter message monitor: one finds the message's entries and one
     * resends the matching keys. Every problem is thrown as an ApplicationException.
     */
    private void resendMessage(ConnectionProperties connectionProperties, Alert alert) {
        MessageSearchReturnValue found = adapterMessageMonitorClient.getMessagesByIDs(connectionProperties, List.of(alert.getMessageId()));
        List<String> messageKeys = new ArrayList<>();
        // A null result or a null list means no entries, which leads to the not-in-status
        // exception below instead of a NullPointerException.
        if (found != null && found.getList() != null) {
            for (AdapterFrameworkData entry : found.getList().getValue().getAdapterFrameworkData()) {
                // StringUtils.equals treats two nulls as equal, so an alert without a status
                // matches entries without a status; entries in any other status are left out.
                if (alert.getMessageId().equals(value(entry.getMessageID())) && StringUtils.equals(alert.getStatus(), value(entry.getStatus()))) {
                    messageKeys.add(value(entry.getMessageKey()));
                }
            }
        }
        if (messageKeys.isEmpty()) {
            throw new ApplicationException(String.format("Message %s is not in status %s any more", alert.getMessageId(), alert.getStatus()));
        }
        AdminActionResultMap results = adapterMessageMonitorClient.resendMessages(connectionProperties, messageKeys);
        List<String> failures = new ArrayList<>();
        // A missing result list counts as one failure, "no result", so a resend is never taken as
        // successful without a report.
        if (results == null || results.getResultList() == null) {
            failures.add("no result");
        } else {
            for (AdminActionResult result : results.getResultList().getValue().getAdminActionResult()) {
                if (!result.isSuccessful()) {
                    // Each unsuccessful key adds "key: code text". With two keys of which one
                    // fails, the exception reads "Message M was not resent: k2: C T".
                    failures.add(String.format("%s: %s %s", value(result.getMessageKey()), value(result.getResultCode()), value(result.getResultText())));
                }
            }
        }
        if (!failures.isEmpty()) {
            throw new ApplicationException(String.format("Message %s was not resent: %s", alert.getMessageId(), String.join("; ", failures)));
        }
    }

    /**
     * Unwraps an optional JAXB element, giving null when the element is absent.
     */
    private static String value(JAXBElement<String> element) {
        return element == null ? null : element.getValue();
    }
}
