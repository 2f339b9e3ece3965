/*
 * Covers the support tool for CPI consumers: the rule REST API with its email integrations and
 * XPath test evaluation, the alerts handler job, and the alerts cleaner job. The handler job turns
 * a tenant's message processing logs into alerts and notifies HTTP integrations. Agents and
 * consumers are inserted through JdbcTemplate and the mappers. A flow is deployed onto the agent's
 * CpiSystemState tenant through the CPI clients, and processing messages there creates the logs.
 * Jobs start by sending to Camel source channels with the organization header, then run
 * asynchronously, so results are polled for up to 20 seconds.
 */
package com.garravan.irt.monitoring.alert;

import static org.assertj.core.api.Assertions.assertThat;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.client.CpiIntegrationFlowClient;
import com.garravan.integration.standin.CpiSystemState;
import com.garravan.irt.AbstractApplicationTest;
import com.garravan.irt.common.dto.criteria.AlertSearchCriteria;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.jobs.Constants;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.ExternalIntegration;
import com.garravan.irt.common.model.enumeration.ExternalIntegrationType;
import com.garravan.irt.common.model.supporttool.Alert;
import com.garravan.irt.common.model.supporttool.Consumer;
import com.garravan.irt.common.model.supporttool.ConsumerType;
import com.garravan.irt.common.model.supporttool.Rule;
import com.garravan.irt.dao.ConsumerMapper;
import com.garravan.irt.dao.ExternalIntegrationMapper;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.hcp.integration.client.CpiClientsDecorator;
import com.garravan.irt.service.supporttool.AlertService;
import com.garravan.irt.service.supporttool.RuleService;
import com.garravan.irt.util.cipher.GarravanCipher;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.camel.ProducerTemplate;
import org.apache.commons.lang3.time.DateUtils;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;

class SupportToolAlertsTest extends AbstractApplicationTest {

    /**
     * A fixed organization id used by the rule API test, in place of a new one.
     */
    private static final String DEFAULT_ORGANIZATION = "00000000-0000-0000-0000-000000000001";
    /**
     * A port counter starting at 43001, which keeps this file's agents apart from MonitoringTest's
     * range starting at 44001.
     */
    private static final AtomicInteger PORT = new AtomicInteger(43000);
    private static final ObjectMapper JSON = new ObjectMapper();

    @Autowired JdbcTemplate jdbc;
    @Autowired AgentDao agentDao;
    @Autowired ConsumerMapper consumerMapper;
    @Autowired ExternalIntegrationMapper externalIntegrationMapper;
    @Autowired RuleService ruleService;
    @Autowired AlertService alertService;
    @Autowired ProducerTemplate producerTemplate;
    @Autowired RequestContextCreationService requestContextCreationService;
    @Autowired CpiClientsDecorator cpiClientsDecorator;
    @Autowired CpiIntegrationFlowClient cpiIntegrationFlowClient;

    @Test
    void rulesAreCreatedWithTheirEmailIntegrationsAndTriedOnTestXml() throws Exception {
        // The condition only needs to exist; here the consumer serves only as the owner of the
        // rules.
        Consumer consumer = insertConsumer(insertAgent(DEFAULT_ORGANIZATION), "IntegrationFlowName eq 'Any'");
        HttpHeaders headers = logInAsSuperUser();
        headers.setContentType(MediaType.APPLICATION_JSON);

        // The email integration is created together with the rule through
        // newEmailExternalIntegrations, not inserted beforehand.
        ResponseEntity<String> created = restTemplate.exchange("/api/rule", HttpMethod.POST, new HttpEntity<>(Map.of(
            "consumerId", consumer.getId(), "stepNum", 1, "xpath", "//Status='FAILED'", "subject", "Failed: {//IntegrationFlowName}",
            "message", "See {$serverUrl}", "newEmailExternalIntegrations", List.of(Map.of("name", "ops", "recipients", List.of("ops@example.com")))
        ), headers), String.class);
        assertThat(created.getStatusCode().is2xxSuccessful()).as(created.getBody()).isTrue();
        // the default rule comes after every rule a user writes
        ResponseEntity<String> lastStep = restTemplate.exchange("/api/rule", HttpMethod.POST, new HttpEntity<>(Map.of(
            "consumerId", consumer.getId(), "stepNum", RuleService.MAX_STEP_NUM, "xpath", "/", "subject", "s", "message", "m"), headers), String.class);
        // The refused request stores nothing, so the consumer keeps only the first rule.
        assertThat(lastStep.getStatusCode().is2xxSuccessful()).isFalse();

        JsonNode rules = JSON.readTree(restTemplate.exchange("/api/rule/consumer-id/" + consumer.getId(), HttpMethod.GET,
            new HttpEntity<>(headers), String.class).getBody()).path("data");
        assertThat(rules).hasSize(1);
        // The recipient is read back from the rule's stored integration.
        assertThat(rules.get(0).path("externalIntegrations").get(0).path("recipients").get(0).asText()).isEqualTo("ops@example.com");

        // Takes the CPI_MPL_ALERT example from the CPI test XML examples under data.
        String testXml = JSON.readTree(restTemplate.exchange("/api/rule/test-xml-examples/CPI", HttpMethod.GET, new HttpEntity<>(headers),
            String.class).getBody()).path("data").path("CPI_MPL_ALERT").asText();
        // The example is expected to have Status FAILED and flow Order_Replication. {$serverUrl}
        // is replaced with the server's address instead of being read from the XML.
        JsonNode evaluation = JSON.readTree(restTemplate.exchange("/api/rule/test-rule-message", HttpMethod.POST, new HttpEntity<>(Map.of(
            "consumerId", consumer.getId(), "xpath", "//Status='FAILED'", "subject", "Failed: {//IntegrationFlowName}",
            "message", "See {$serverUrl}", "testXml", testXml), headers), String.class).getBody()).path("data");
        assertThat(evaluation.path("status").asBoolean()).isTrue();
        assertThat(evaluation.path("subject").asText()).isEqualTo("Failed: Order_Replication");
        assertThat(evaluation.path("message").asText()).isEqualTo("See http://localhost:8080");

        JsonNode mismatch = JSON.readTree(restTemplate.exchange("/api/rule/test-rule-message", HttpMethod.POST, new HttpEntity<>(Map.of(
            "consumerId", consumer.getId(), "xpath", "//Status='COMPLETED'", "subject", "s", "message", "m", "testXml", testXml), headers),
            String.class).getBody()).path("data");
        // The example's status is FAILED, so a rule expecting COMPLETED does not match and status
        // comes back false.
        assertThat(mismatch.path("status").asBoolean()).isFalse();
    }

    /**
     * The handler job looks up the consumer's message processing logs; the first matching rule
     * catches each, and its HTTP integration is notified once: the second alert of the same subject
     * falls in the rule's mute period. A later run skips the alerts already stored.
     */
    @Test
    void alertsHandlerJobStoresAlertsAndNotifiesTheRuleIntegrations() throws Exception {
        // A thread-safe list, because the server's handler threads append to it while the test
        // thread reads it.
        List<String> posted = new CopyOnWriteArrayList<>();
        // Port 0 lets the system choose a free port, which is read back when the integration URL
        // is built.
        HttpServer receiver = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        receiver.createContext("/alerts", exchange -> {
            posted.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A length of -1 sends the 200 with no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        receiver.start();
        try {
            String org = newOrganization();
            Agent agent = insertAgent(org);
            deployFlow(agent);
            RequestContext tenant = requestContextCreationService.createRequestContext(agent);
            // Two messages give two message processing logs, and so two alerts for the same
            // subject.
            for (int i = 0; i < 2; i++) {
                CpiSystemState.of(tenant).processMessage("/http/alerts", new HttpEntity<>("<Order/>".getBytes(StandardCharsets.UTF_8)));
            }
            Consumer consumer = insertConsumer(agent, "IntegrationFlowName eq 'AlertFlow'");
            ExternalIntegration http = new ExternalIntegration();
            http.setOrganizationId(org);
            http.setName("receiver");
            http.setIntegrationType(ExternalIntegrationType.HTTP);
            http.setUrl("http://127.0.0.1:" + receiver.getAddress().getPort() + "/alerts");
            externalIntegrationMapper.insert(http);
            Rule rule = new Rule();
            rule.setConsumerId(consumer.getId());
            rule.setStepNum(1);
            rule.setXpath("//Status='COMPLETED'");
            rule.setSubject("{//IntegrationFlowName} completed");
            rule.setMessage("Message {//MessageGuid}");
            // The mute period is what turns the second alert with the same subject into MUTED
            // instead of sending it.
            rule.setMuteSimilarNotificationsPeriod(60);
            ruleService.insertRule(rule, List.of(http.getId()), org);

            runAlertsHandlerJob(org);
            // The first wait ends only once both alerts exist and each has a notifications status.
            List<Alert> alerts = awaitAlerts(org, consumer, 2);
            long deadline = System.currentTimeMillis() + 20_000;
            // The POST arrives separately from the alerts being stored, so it gets its own wait.
            while (posted.isEmpty() && System.currentTimeMillis() < deadline) {
                Thread.sleep(100);
            }
            alerts = awaitAlerts(org, consumer, 2);
            assertThat(alerts).extracting(Alert::getSubject).containsOnly("AlertFlow completed");
            assertThat(alerts).extracting(Alert::getNotificationsStatus)
                .containsExactlyInAnyOrder(Alert.NotificationsStatus.NOTIFICATIONS_WILL_BE_SENT, Alert.NotificationsStatus.MUTED);
            // Exactly one POST shows that the muted alert was never sent.
            assertThat(posted).hasSize(1);
            assertThat(JSON.readTree(posted.get(0)).path("alertType").asText()).isEqualTo("CPI_MPL_ALERT");

            // A second run over the same logs. The fixed sleep is there because nothing is
            // expected to change, and the count must stay at 2.
            runAlertsHandlerJob(org);
            Thread.sleep(3000);
            assertThat(awaitAlerts(org, consumer, 2)).hasSize(2);
        } finally {
            // The receiver is stopped even when an assertion fails, so its port and threads are
            // released.
            receiver.stop(0);
        }
    }

    @Test
    void alertsCleanerJobRemovesAlertsOlderThanTheLifetime() throws Exception {
        String org = newOrganization();
        // Sets an alerts lifetime of 30 for this organization only.
        jdbc.update("INSERT INTO property (organization_id, name, property_value) VALUES (?, 'alertsLifetime', '30')", org);
        // The alerts sit 31 and 29 days back, on either side of the 30-day lifetime.
        String old = insertAlert(org, DateUtils.addDays(new Date(), -31));
        String recent = insertAlert(org, DateUtils.addDays(new Date(), -29));

        producerTemplate.sendBodyAndHeader(Constants.CoreRoutes.ALERTS_CLEANER_ROUTE.sourceChannel, null, "organizationId", org);

        long deadline = System.currentTimeMillis() + 20_000;
        // Waits only for the old alert to disappear. The final assertion then checks that the
        // recent one was kept.
        while (alertIds(org).contains(old) && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        assertThat(alertIds(org)).containsExactly(recent);
    }

    private void runAlertsHandlerJob(String org) {
        producerTemplate.sendBodyAndHeader(Constants.CoreRoutes.SUPPORT_TOOL_ALERTS_HANDLER_ROUTE.sourceChannel, null, "organizationId", org);
    }

    /**
     * Waits until at least count alerts exist and every one has a notifications status. After 20
     * seconds it returns whatever it found and leaves the assertions to the caller.
     */
    private List<Alert> awaitAlerts(String org, Consumer consumer, int count) throws InterruptedException {
        AlertSearchCriteria criteria = new AlertSearchCriteria(org);
        criteria.setConsumerId(consumer.getId());
        long deadline = System.currentTimeMillis() + 20_000;
        List<Alert> alerts = alertService.searchAlerts(criteria, false);
        while ((alerts.size() < count || alerts.stream().anyMatch(alert -> alert.getNotificationsStatus() == null))
            && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
            alerts = alertService.searchAlerts(criteria, false);
        }
        return alerts;
    }

    private List<String> alertIds(String org) {
        return jdbc.queryForList("SELECT id FROM alert WHERE organization_id = ?", String.class, org);
    }

    private String insertAlert(String org, Date creationDate) {
        String id = UUID.randomUUID().toString();
        // A minimal alert with only the columns the cleaner needs: organization, creation date and
        // subject.
        jdbc.update("INSERT INTO alert (id, organization_id, creation_date, subject) VALUES (?, ?, ?, 's')", id, org, creationDate);
        return id;
    }


    private Agent insertAgent(String org) {
        String id = UUID.randomUUID().toString();
        // A CPI agent on Cloud Foundry with its own port, an encrypted password and a unique
        // system_id.
        jdbc.update("INSERT INTO agent (id, organization_id, system_id, platform, protocol, host, port, username, password, additional_data)"
                + " VALUES (?, ?, ?, 'CPI', 'HTTPS', 'localhost', ?, 'user', ?, '{\"cloudPlatformType\":\"CLOUD_FOUNDRY\"}')",
            id, org, "CPI-" + id, PORT.incrementAndGet(), GarravanCipher.create().encrypt("secret"));
        return agentDao.getById(id);
    }

    private Consumer insertConsumer(Agent agent, String condition) {
        Consumer consumer = new Consumer();
        consumer.setOrganizationId(agent.getOrganizationId());
        consumer.setName("consumer " + agent.getId());
        consumer.setAgentId(agent.getId());
        consumer.setConsumerType(ConsumerType.MPL_CONSUMER);
        // Platform and condition are set on the deserialized form and only reach the stored data
        // through serializeAdditionalData before the insert.
        consumer.getDeserializedAdditionalData().setPlatform(agent.getPlatform());
        consumer.getDeserializedAdditionalData().setCondition(condition);
        consumer.serializeAdditionalData();
        consumerMapper.insert(consumer);
        return consumer;
    }

    /**
     * Deploys "AlertFlow" with an HTTPS sender at /alerts on the agent's tenant.
     */
    private void deployFlow(Agent agent) throws IOException {
        String model;
        try (InputStream template = CpiSystemState.class.getResourceAsStream("/standin/iflow.iflw")) {
            // Fills the template's ${name} and ${senderProperties} placeholders, giving an HTTPS
            // sender at /alerts.
            model = new String(template.readAllBytes(), StandardCharsets.UTF_8).replace("${name}", "AlertFlow").replace("${senderProperties}",
                "<ifl:property><key>ComponentType</key><value>HTTPS</value></ifl:property>"
                    + "<ifl:property><key>urlPath</key><value>/alerts</value></ifl:property>");
        }
        ByteArrayOutputStream bundle = new ByteArrayOutputStream();
        // The model is zipped at the path where the flow's iflw file is stored in the bundle.
        try (ZipOutputStream zip = new ZipOutputStream(bundle)) {
            zip.putNextEntry(new ZipEntry("src/main/resources/scenarioflows/integrationflow/AlertFlow.iflw"));
            zip.write(model.getBytes(StandardCharsets.UTF_8));
        }
        // Creates the package, stores the bundle as the AlertFlow iflow inside it, and then
        // deploys that flow on the agent's tenant.
        cpiClientsDecorator.createIntegrationPackage(agent, "Alerts", "Alerts", null);
        cpiClientsDecorator.createOrUpdateIflow(agent, "Alerts", "Alerts", "Alerts", "AlertFlow", "AlertFlow", null, bundle.toByteArray());
        cpiIntegrationFlowClient.deployIFlow(requestContextCreationService.createRequestContext(agent), "Alerts", "AlertFlow", "AlertFlow");
    }
}
