/*
 * Runs the monitoring jobs against CpiSystemState tenants and the PiMessageMonitorState of the PI
 * system. Agents, integration objects and monitors are written directly through JdbcTemplate.
 * Scheduled polling is switched on and off through PollingSchedulerService, whose per-agent Camel
 * route is looked up by name. Single runs are sent to Camel direct endpoints and source channels
 * instead. Because those jobs run asynchronously, every check repeats a database query through
 * await until the expected count appears. Each test makes its own organization, so queries
 * filtered by organization, agent or monitor only see that test's rows.
 */
package com.garravan.irt.monitoring;

import static org.assertj.core.api.Assertions.assertThat;

import com.garravan.integration.standin.CpiSystemState;
import com.garravan.integration.standin.PiMessageMonitorState;
import com.garravan.irt.AbstractApplicationTest;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.jobs.Constants;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.monitoring.service.polling.PollingSchedulerService;
import com.garravan.irt.util.cipher.GarravanCipher;

import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import org.apache.camel.CamelContext;
import org.apache.camel.ProducerTemplate;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Monitored message polling of CPI and PI systems on the agents' schedules, infrastructure metrics
 * and their cleaning.
 */
class MonitoringTest extends AbstractApplicationTest {

    /**
     * Gives each CPI agent in the run a distinct port, starting at 44001, because incrementAndGet
     * returns the value after adding.
     */
    private static final AtomicInteger PORT = new AtomicInteger(44000);
    /**
     * A six-field cron expression with every field *, combined with the enabled flag that the
     * first test later flips to false.
     */
    private static final String POLLING = "{\"cloudPlatformType\":\"CLOUD_FOUNDRY\",\"monitoredMessagesPollingEnabled\":true,"
        + "\"monitoredMessagesPollingCronExpression\":\"* * * * * *\"}";
    /**
     * Carries no polling settings; only the message processing host the latency probe needs.
     */
    private static final String LATENCY_PROBE = "{\"cloudPlatformType\":\"CLOUD_FOUNDRY\",\"messageProcessingHost\":\"localhost\"}";

    @Autowired JdbcTemplate jdbc;
    @Autowired AgentDao agentDao;
    @Autowired PollingSchedulerService pollingSchedulerService;
    @Autowired RequestContextCreationService requestContextCreationService;
    @Autowired CamelContext camelContext;
    @Autowired ProducerTemplate producerTemplate;

    /**
     * Each poll stores the messages of the monitored flow that started since the last poll, once,
     * with their runs and traced payloads; a disabled agent is no longer scheduled.
     */
    @Test
    void cpiAgentIsPolledOnItsScheduleAndItsNewMessagesAreStoredOnce() throws Exception {
        String org = newOrganization();
        Agent agent = insertAgent(org, "CPI", "localhost", PORT.incrementAndGet(), POLLING);
        // The monitor links the agent and its CPI integration object within the organization, and
        // the queries below filter by its id.
        String monitorId = insertMonitor(org, agent.getId(), insertCpiObject(org, agent.getId()));
        CpiSystemState tenant = CpiSystemState.of(requestContextCreationService.createRequestContext(agent));
        deployCpiFlow(tenant, "Flow", "/flow");
        // Only "Flow" gets TRACE, so only its messages are expected to keep run step payloads for
        // tracedPayloads to count.
        tenant.setLogLevel("Flow", "TRACE");
        tenant.processMessage("/http/flow", new HttpEntity<>("<a/>".getBytes(StandardCharsets.UTF_8)));
        // The "Other" flow is not monitored, and the flow name check at the end proves its message
        // was never stored.
        deployCpiFlow(tenant, "Other", "/other");
        tenant.processMessage("/http/other", new HttpEntity<>("<b/>".getBytes(StandardCharsets.UTF_8)));

        pollingSchedulerService.updateMonitoredMessagesPollingRoute(agent);
        assertThat(camelContext.getRoute("monitoredMessagesPollingScheduleRouter-" + agent.getId())).isNotNull();
        // The first scheduled poll is done once the single "Flow" message has stored its two
        // traced payloads.
        await(() -> tracedPayloads(monitorId) == 2);
        // Rewrites additional_data with the polling flag false. The replace only touches the
        // "true" of the enabled flag.
        jdbc.update("UPDATE agent SET additional_data = ? WHERE id = ?", POLLING.replace("true", "false"), agent.getId());
        // The agent is reloaded so that the route update sees the changed additional data instead
        // of the stale object.
        pollingSchedulerService.updateMonitoredMessagesPollingRoute(agentDao.getById(agent.getId()));
        assertThat(camelContext.getRoute("monitoredMessagesPollingScheduleRouter-" + agent.getId())).isNull();

        // the next polls are started as the schedule starts them (a schedule polls an agent once a minute at most)
        tenant.processMessage("/http/flow", new HttpEntity<>("<c/>".getBytes(StandardCharsets.UTF_8)));
        // With the schedule removed, one poll is started by hand through the direct endpoint, with
        // the agent and organization as headers.
        producerTemplate.sendBodyAndHeaders("direct:monitoring/findIntegrationObjectMonitorsForPolling", null,
            Map.of("agentId", agent.getId(), "organizationId", org));
        // The new <c/> message adds two payloads, bringing the total to four.
        await(() -> tracedPayloads(monitorId) == 4);
        // A second manual poll with no new messages, which must store nothing.
        producerTemplate.sendBodyAndHeaders("direct:monitoring/findIntegrationObjectMonitorsForPolling", null,
            Map.of("agentId", agent.getId(), "organizationId", org));
        // A fixed wait is used because the expected outcome is that nothing changes, which await
        // cannot detect.
        Thread.sleep(1000);

        // Two messages, not three, shows that the repeated poll did not store any message a second
        // time.
        assertThat(messages(monitorId)).hasSize(2).containsOnly("COMPLETED");
        assertThat(jdbc.queryForList("SELECT integration_flow_name FROM cpi_monitored_message_metadata WHERE organization_id = ?", String.class, org))
            .containsExactly("Flow", "Flow");
    }

    @Test
    void piAgentMessagesOfTheMonitoredInterfaceAreStoredWithTheirLoggedVersions() throws Exception {
        String org = newOrganization();
        // PRO agents get HTTP from insertAgent, and this one points at the PI system's port on
        // 127.0.0.1.
        Agent agent = insertAgent(org, "PRO", "127.0.0.1", piSystem().getPort(), POLLING);
        String objectId = UUID.randomUUID().toString();
        String objectDataId = UUID.randomUUID().toString();
        // The interface data names sender Sender and interface SI_Monitored. Only messages of that
        // interface belong to the monitor.
        jdbc.update("INSERT INTO pro_integration_object_data (id, organization_id, sender_component_id, interface_name, interface_namespace)"
            + " VALUES (?, ?, 'Sender', 'SI_Monitored', 'urn:x')", objectDataId, org);
        jdbc.update("INSERT INTO integration_object (id, organization_id, agent_id, title, object_type, deleted, pro_object_data_id)"
            + " VALUES (?, ?, ?, 'ICO', 'ICO', FALSE, ?)", objectId, org, agent.getId(), objectDataId);
        String monitorId = insertMonitor(org, agent.getId(), objectId);
        String messageId = UUID.randomUUID().toString();
        PiMessageMonitorState.MessageEntry entry = piMessageEntry(messageId, null, "SI_Monitored");
        // The PI status is stored as given, and the BI version is expected to be kept as a
        // payload.
        entry.setStatus("systemError");
        entry.getVersions().put("BI", "<order/>".getBytes(StandardCharsets.UTF_8));
        PiMessageMonitorState.of(piSystem().getSystemKey()).addMessageEntry(entry);
        // A message of another interface, which the monitor must skip.
        PiMessageMonitorState.of(piSystem().getSystemKey()).addMessageEntry(piMessageEntry(UUID.randomUUID().toString(), null, "SI_Other"));

        pollingSchedulerService.updateMonitoredMessagesPollingRoute(agent);
        // Waits for the BI payload row of the monitored message.
        await(() -> count("SELECT COUNT(*) FROM pro_monitored_message_payload WHERE version = 'BI' AND monitored_message_id IN"
            + " (SELECT id FROM monitored_message WHERE integration_object_monitor_id = ?)", monitorId) == 1);

        // Only the SI_Monitored message is stored, and it keeps its PI status.
        assertThat(messages(monitorId)).containsExactly("systemError");
        // A virtual agent loses its polling route just like one whose polling is disabled.
        jdbc.update("UPDATE agent SET virtual = TRUE WHERE id = ?", agent.getId());
        pollingSchedulerService.updateMonitoredMessagesPollingRoute(agentDao.getById(agent.getId()));
        assertThat(camelContext.getRoute("monitoredMessagesPollingScheduleRouter-" + agent.getId())).isNull();
    }

    /**
     * The latency probe of a tenant that answers is measured, one that doesn't is recorded as -1;
     * the cleaner removes the organization's metrics older than its lifetime.
     */
    @Test
    void infrastructureMetricsAreCollectedAndOldOnesCleaned() throws Exception {
        String org = newOrganization();
        Agent answering = insertAgent(org, "CPI", "localhost", PORT.incrementAndGet(), LATENCY_PROBE);
        Agent silent = insertAgent(org, "CPI", "localhost", PORT.incrementAndGet(), LATENCY_PROBE);
        // Only the answering agent gets the flow at the latency test path. The silent agent has no
        // such endpoint.
        deployCpiFlow(CpiSystemState.of(requestContextCreationService.createRequestContext(answering)), "Latency", "/figafirt/latencytest");

        // One monitoring run for the organization is expected to write one metric per agent, two
        // in all.
        producerTemplate.sendBodyAndHeader(Constants.CoreRoutes.MONITORING_ROUTE.sourceChannel, null, "organizationId", org);
        await(() -> count("SELECT COUNT(*) FROM metric m JOIN metric_spec s ON s.id = m.metric_spec_id JOIN agent a ON a.id = s.agent_id"
            + " WHERE a.organization_id = ?", org) == 2);
        assertThat(metricValue(answering)).isGreaterThanOrEqualTo(0);
        assertThat(metricValue(silent)).isEqualTo(-1);

        // Sets a metrics lifetime of 30 for this organization only.
        jdbc.update("INSERT INTO property (organization_id, name, property_value) VALUES (?, 'metricsLifetime', '30')", org);
        String specId = jdbc.queryForObject("SELECT id FROM metric_spec WHERE agent_id = ?", String.class, silent.getId());
        // Adds a metric dated 31 days back with value 5 next to the silent agent's -1, so its spec
        // briefly holds two rows.
        jdbc.update("INSERT INTO metric (id, metric_spec_id, collecting_date, metric_value) VALUES (?, ?, ?, 5)",
            UUID.randomUUID().toString(), specId, Timestamp.from(Instant.now().minus(31, ChronoUnit.DAYS)));
        producerTemplate.sendBodyAndHeader(Constants.CoreRoutes.METRICS_CLEANER_ROUTE.sourceChannel, null, "organizationId", org);
        // The cleaner is done when the silent agent's spec is down to one row.
        await(() -> count("SELECT COUNT(*) FROM metric WHERE metric_spec_id = ?", specId) == 1);
        // The row that survives is the fresh -1. queryForObject would also fail if two rows
        // remained.
        assertThat(metricValue(silent)).isEqualTo(-1);
    }

    private double metricValue(Agent agent) {
        // queryForObject needs exactly one metric row per agent, which holds as long as each agent
        // has a single spec and a single measurement.
        return jdbc.queryForObject("SELECT m.metric_value FROM metric m JOIN metric_spec s ON s.id = m.metric_spec_id WHERE s.agent_id = ?",
            Double.class, agent.getId());
    }

    private int tracedPayloads(String monitorId) {
        // Counts payloads through their run steps, because the monitor id is stored on the step,
        // not on the payload.
        return count("SELECT COUNT(*) FROM cpi_monitored_message_run_step_payload p JOIN cpi_monitored_message_run_step s"
            + " ON s.id = p.cpi_monitored_message_run_step_id WHERE s.integration_object_monitor_id = ?", monitorId);
    }

    private List<String> messages(String monitorId) {
        return jdbc.queryForList("SELECT status FROM monitored_message WHERE integration_object_monitor_id = ?", String.class, monitorId);
    }

    private int count(String sql, String parameter) {
        return jdbc.queryForObject(sql, Integer.class, parameter);
    }

    /**
     * Checks the condition up to 200 times, 100 ms apart, so about 20 seconds. It then asserts
     * once more, so a timeout fails the test instead of passing silently.
     */
    private static void await(Supplier<Boolean> condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.get(); i++) {
            Thread.sleep(100);
        }
        assertThat(condition.get()).isTrue();
    }

    private Agent insertAgent(String org, String platform, String host, int port, String additionalData) {
        String id = UUID.randomUUID().toString();
        // PRO agents get HTTP and all others get HTTPS. The system_id combines platform and id, so
        // it is unique. The password is stored encrypted.
        jdbc.update("INSERT INTO agent (id, organization_id, system_id, platform, protocol, host, port, username, password, additional_data)"
                + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", id, org, platform + "-" + id, platform, "PRO".equals(platform) ? "HTTP" : "HTTPS",
            host, port, "pi-user", GarravanCipher.create().encrypt("pi-password"), additionalData);
        // Reloaded through AgentDao, so the returned Agent is the one the application reads.
        return agentDao.getById(id);
    }

    private String insertMonitor(String org, String agentId, String integrationObjectId) {
        String id = UUID.randomUUID().toString();
        jdbc.update("INSERT INTO integration_object_monitor (id, organization_id, agent_id, integration_object_id) VALUES (?, ?, ?, ?)",
            id, org, agentId, integrationObjectId);
        return id;
    }
}
