/*
 * Runs the support tool's alerts handler and reprocessing jobs for PI consumers against
 * PiMessageMonitorState, the message store of the system that piSystem returns. Each test makes a
 * new organization and inserts a PRO agent for that system along with an MPL consumer. It adds
 * message entries to the shared state and sends the job to its Camel source channel, with the
 * organization as a header. The jobs run asynchronously, so the tests poll alerts or alert rows
 * for up to 20 seconds before asserting.
 */
package com.garravan.irt.monitoring.alert;

import static org.assertj.core.api.Assertions.assertThat;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.standin.PiMessageMonitorState;
import com.garravan.irt.AbstractApplicationTest;
import com.garravan.irt.common.dto.criteria.AlertSearchCriteria;
import com.garravan.irt.common.jobs.Constants;
import com.garravan.irt.common.model.supporttool.Alert;
import com.garravan.irt.common.model.supporttool.Consumer;
import com.garravan.irt.common.model.supporttool.ConsumerType;
import com.garravan.irt.common.model.supporttool.Rule;
import com.garravan.irt.dao.ConsumerMapper;
import com.garravan.irt.service.supporttool.AlertService;
import com.garravan.irt.service.supporttool.RuleService;
import com.garravan.irt.util.cipher.GarravanCipher;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.apache.camel.ProducerTemplate;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Alerts of PI consumers: looked up in the PI stand-in's alert service, and their messages resent
 * through its adapter message monitoring service.
 */
class PiAlertsTest extends AbstractApplicationTest {

    @Autowired JdbcTemplate jdbc;
    @Autowired ConsumerMapper consumerMapper;
    @Autowired RuleService ruleService;
    @Autowired AlertService alertService;
    @Autowired ProducerTemplate producerTemplate;

    @Test
    void alertsHandlerJobStoresTheAlertOfAPiMessageInError() throws Exception {
        String org = newOrganization();
        Consumer consumer = insertPiConsumer(org);
        // A random message id keeps this entry apart from other tests' entries in the same shared
        // state.
        PiMessageMonitorState.MessageEntry entry = piMessageEntry("m-" + UUID.randomUUID(), null, "AlertOut");
        entry.setStatus("systemError");
        entry.setErrorCategory("XIAdapter");
        entry.setErrorCode("ADAPTER.JAVA_EXCEPTION");
        entry.setErrorText("Connection refused");
        PiMessageMonitorState.of(piSystem().getSystemKey()).addMessageEntry(entry);
        Rule rule = new Rule();
        rule.setConsumerId(consumer.getId());
        rule.setStepNum(1);
        // The XPath matches only the entry with this MsgId.
        rule.setXpath("//MsgId='" + entry.getMessageId() + "'");
        // Braced XPath expressions are filled in from the message. Here they give
        // "ADAPTER.JAVA_EXCEPTION in AlertOut" as the subject and the error text as the message.
        rule.setSubject("{//ErrCode} in {//Interface}");
        rule.setMessage("{//ErrText}");
        // The rule has no external integrations, so only the stored alert is checked.
        ruleService.insertRule(rule, List.of(), org);

        producerTemplate.sendBodyAndHeader(Constants.CoreRoutes.SUPPORT_TOOL_ALERTS_HANDLER_ROUTE.sourceChannel, null, "organizationId", org);

        AlertSearchCriteria criteria = new AlertSearchCriteria(org);
        criteria.setConsumerId(consumer.getId());
        List<Alert> alerts = alertService.searchAlerts(criteria, false);
        // Searches again every 100 ms until the alert appears or 20 seconds pass.
        for (long deadline = System.currentTimeMillis() + 20_000; alerts.isEmpty() && System.currentTimeMillis() < deadline; ) {
            Thread.sleep(100);
            alerts = alertService.searchAlerts(criteria, false);
        }
        assertThat(alerts).hasSize(1);
        assertThat(alerts.get(0).getSubject()).isEqualTo("ADAPTER.JAVA_EXCEPTION in AlertOut");
        assertThat(alerts.get(0).getMessage()).isEqualTo("Connection refused");
        assertThat(alerts.get(0).getMessageId()).isEqualTo(entry.getMessageId());
        assertThat(alerts.get(0).getStatus()).isEqualTo("systemError");
        // Alerts built from PI messages are marked as reprocessable.
        assertThat(alerts.get(0).isSupportsReprocessing()).isTrue();
    }

    /**
     * A message still in error is resent; one that left the alert's status meanwhile is not, and
     * its alert records the failure; an alert already reprocessed is left alone.
     */
    @Test
    void reprocessingJobResendsTheMessagesOfAlertsOnce() throws Exception {
        String org = newOrganization();
        Consumer consumer = insertPiConsumer(org);
        PiMessageMonitorState state = PiMessageMonitorState.of(piSystem().getSystemKey());
        // All three entries start in systemError, each with its own random id.
        PiMessageMonitorState.MessageEntry inError = state.addMessageEntry(piEntryInError());
        PiMessageMonitorState.MessageEntry restarted = state.addMessageEntry(piEntryInError());
        // The second message leaves systemError after its alert exists, so the alert's status no
        // longer matches.
        restarted.setStatus("success");
        PiMessageMonitorState.MessageEntry reprocessedBefore = state.addMessageEntry(piEntryInError());
        // Alerts are inserted directly with status systemError. A null reprocessing status makes
        // them due for the job, unlike the third.
        String resentAlert = insertPiAlert(consumer, inError, null);
        String failedAlert = insertPiAlert(consumer, restarted, null);
        insertPiAlert(consumer, reprocessedBefore, "REPROCESSED");

        producerTemplate.sendBodyAndHeader(Constants.CoreRoutes.SUPPORT_TOOL_REPROCESSING_ROUTE.sourceChannel, null, "organizationId", org);

        // Waits until no alert of the organization still has a null reprocessing status, meaning
        // both due alerts were handled.
        for (long deadline = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < deadline
            && jdbc.queryForObject("SELECT COUNT(*) FROM alert WHERE organization_id = ? AND reprocessing_status IS NULL", Integer.class, org) > 0; ) {
            Thread.sleep(100);
        }
        // Resending moved the message that was still in error to success.
        assertThat(inError.getStatus()).isEqualTo("success");
        // The alert already marked REPROCESSED was skipped, so its message stays in error.
        assertThat(reprocessedBefore.getStatus()).isEqualTo("systemError");
        assertThat(jdbc.queryForObject("SELECT reprocessing_status FROM alert WHERE id = ?", String.class, resentAlert)).isEqualTo("REPROCESSED");
        assertThat(jdbc.queryForObject("SELECT reprocessing_status FROM alert WHERE id = ?", String.class, failedAlert)).isEqualTo("FAILED");
        // The failure text names the message and the status it was expected to still have.
        assertThat(jdbc.queryForObject("SELECT reprocessing_error FROM alert WHERE id = ?", String.class, failedAlert))
            .contains(restarted.getMessageId()).contains("systemError");
    }

    /**
     * An MPL consumer, named by the alert consumer of the PI system, of a PRO agent for the PI stand-in.
     */
    private Consumer insertPiConsumer(String org) {
        ConnectionProperties system = piSystem();
        String agentId = UUID.randomUUID().toString();
        // The agent carries the PI system's host, port and user, and its password is stored
        // encrypted.
        jdbc.update("INSERT INTO agent (id, organization_id, system_id, platform, protocol, host, port, username, password)"
                + " VALUES (?, ?, ?, 'PRO', 'HTTP', ?, ?, ?, ?)",
            agentId, org, "PI-" + agentId, system.getHost(), system.getPort(), system.getUsername(), GarravanCipher.create().encrypt(system.getPassword()));
        Consumer consumer = new Consumer();
        consumer.setOrganizationId(org);
        consumer.setName("ALERT_CONSUMER_" + agentId);
        consumer.setAgentId(agentId);
        consumer.setConsumerType(ConsumerType.MPL_CONSUMER);
        // The additional data is serialized without a platform or condition, unlike the CPI
        // consumer in SupportToolAlertsTest.
        consumer.serializeAdditionalData();
        consumerMapper.insert(consumer);
        return consumer;
    }

    private static PiMessageMonitorState.MessageEntry piEntryInError() {
        PiMessageMonitorState.MessageEntry entry = piMessageEntry("m-" + UUID.randomUUID(), null, "AlertOut");
        entry.setStatus("systemError");
        return entry;
    }

    private String insertPiAlert(Consumer consumer, PiMessageMonitorState.MessageEntry entry, String reprocessingStatus) {
        String id = UUID.randomUUID().toString();
        // Every alert is inserted as reprocessable with status systemError. Passing null as the
        // reprocessing status leaves it for the job.
        jdbc.update("INSERT INTO alert (id, organization_id, consumer_id, message_id, status, creation_date, subject, supports_reprocessing, reprocessing_status)"
            + " VALUES (?, ?, ?, ?, 'systemError', ?, 's', TRUE, ?)", id, consumer.getOrganizationId(), consumer.getId(), entry.getMessageId(), new Date(), reprocessingStatus);
        return id;
    }
}
