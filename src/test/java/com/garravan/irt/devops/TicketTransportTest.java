/*
 * Drives one ticket through the public ticket API from creation to resolution and a follow-up
 * ticket, checking the transport it triggers between CPI tenants and the notification mails. setUp
 * starts a local SMTP server, creates a fresh organization with a license and a developer user,
 * and points the default organization's mail properties at that server; tearDown removes them and
 * stops the server. Every request goes through MockMvc with a security context built from the
 * current scopes. Background steps are polled through await, and mails through mail.
 */
package com.garravan.irt.devops;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.integration.cpi.entity.runtime_artifacts.CpiExternalConfiguration;
import com.garravan.integration.standin.CpiSystemState;
import com.garravan.irt.AbstractApplicationTest;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationRequest;
import com.garravan.irt.common.dto.synchronization.SynchronizationFinishedEvent;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.jobs.Constants;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.auth.User;
import com.garravan.irt.common.model.auth.UserAuthority;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.util.cipher.GarravanCipher;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.internet.MimeMessage;
import jakarta.servlet.Filter;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.camel.ConsumerTemplate;
import org.apache.camel.ProducerTemplate;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextImpl;
import org.springframework.security.web.context.RequestAttributeSecurityContextRepository;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

/**
 * A ticket through the public API /api/v1/ticket, its transport from the DEV stand-in tenant to the
 * QA one with approval, import and deployment, and the mails about them. The API's callers are
 * technical users holding its scopes; the test stands for one such, with the landscape rights of
 * an admin.
 */
class TicketTransportTest extends AbstractApplicationTest {

    /**
     * Each created agent takes the next value as its port, so no two agents in one JVM share a
     * port.
     */
    private static final AtomicInteger PORT = new AtomicInteger(43000);
    private static final String DEFAULT_ORGANIZATION = "00000000-0000-0000-0000-000000000001";
    /**
     * Camel SEDA endpoint that synchronize names as destination of the finished event and then
     * waits on.
     */
    private static final String SYNCHRONIZED = "seda:ticketTransportTestSynchronized";
    /**
     * Names of the mail properties written in setUp, in the same order as the values list there.
     */
    private static final List<String> MAIL_PROPERTIES = List.of("emailIntegrationEnabled", "smtpHost", "smtpPort", "emailFrom");

    @Autowired JdbcTemplate jdbc;
    @Autowired AgentDao agentDao;
    @Autowired RequestContextCreationService requestContextCreationService;
    @Autowired ProducerTemplate producerTemplate;
    @Autowired ConsumerTemplate consumerTemplate;
    @Autowired WebApplicationContext context;

    private final ObjectMapper json = new ObjectMapper();
    /**
     * Port 0 lets the server pick a free port, which setUp reads back after starting it.
     */
    private final GreenMail smtpServer = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
    private MockMvc mockMvc;
    private String org;
    private String developer;
    /**
     * Authorities of the simulated caller; perform reads this field on every request, so the test
     * can narrow it for a few calls.
     */
    private List<String> scopes = List.of("ROLE_IRTAdmin", "ticket:read", "ticket:create", "ticket:import", "ticket:resolve", "transport:prepare");

    @BeforeEach
    void setUp() throws Exception {
        // Started first because the port the server picked is read below when the properties are
        // written.
        smtpServer.start();
        // The security filter chain is added explicitly so the scope checks apply to MockMvc
        // requests.
        mockMvc = MockMvcBuilders.webAppContextSetup(context).addFilters(context.getBean("springSecurityFilterChain", Filter.class)).build();
        org = newOrganization();
        insertLicense(org);
        developer = "dev-" + UUID.randomUUID() + "@example.com";
        jdbc.update("INSERT INTO irt_user (username, password, organization_id, name) VALUES (?, 'x', ?, 'Dev')", developer, org);
        // Leftover rows are removed before inserting, so a run that failed earlier cannot leave
        // duplicate properties.
        jdbc.update("DELETE FROM property WHERE organization_id = ? AND name IN ('emailIntegrationEnabled', 'smtpHost', 'smtpPort', 'emailFrom')", DEFAULT_ORGANIZATION);
        List<String> values = List.of("true", "127.0.0.1", String.valueOf(smtpServer.getSmtp().getPort()), "irt@example.com");
        for (int index = 0; index < MAIL_PROPERTIES.size(); index++) {
            jdbc.update("INSERT INTO property (organization_id, name, property_value) VALUES (?, ?, ?)", DEFAULT_ORGANIZATION, MAIL_PROPERTIES.get(index), values.get(index));
        }
    }

    @AfterEach
    void tearDown() {
        // Removing the properties keeps later tests from mailing a server that is stopped on the
        // next line.
        jdbc.update("DELETE FROM property WHERE organization_id = ? AND name IN ('emailIntegrationEnabled', 'smtpHost', 'smtpPort', 'emailFrom')", DEFAULT_ORGANIZATION);
        smtpServer.stop();
    }

    @Test
    void ticketIsCreatedTransportedWithApprovalImportedDeployedAndResolved() throws Exception {
        // Three agents for DEV, QA and PRD; only DEV and QA get tenant content, while PRD appears
        // in the landscape and the follow-up ticket.
        Agent dev = cpiAgent();
        Agent qa = cpiAgent();
        Agent prd = cpiAgent();
        CpiSystemState devTenant = CpiSystemState.of(requestContextCreationService.createRequestContext(dev));
        deployCpiFlow(devTenant, "Orders_DEV", "/orders");
        // The external parameter holds dev.example.com, which the landscape's SUBSTRING rule is
        // expected to turn into qa.example.com on import.
        devTenant.getExternalConfigurations().put("Orders_DEV", List.of(new CpiExternalConfiguration("receiverUrl", "https://dev.example.com/orders", "xsd:string")));
        // Synchronizing loads the deployed flows into tracked_object, which the flow id query
        // below relies on.
        synchronize(dev);
        CpiSystemState qaTenant = CpiSystemState.of(requestContextCreationService.createRequestContext(qa));
        // QA already runs Orders_QA at another path, so the comparisons later can show /orders-old
        // being replaced.
        deployCpiFlow(qaTenant, "Orders_QA", "/orders-old");
        synchronize(qa);
        String flowId = jdbc.queryForObject("SELECT id FROM tracked_object WHERE agent_id = ? AND name = 'Orders_DEV'", String.class, dev.getId());
        // Binary landscape with transport approval, the developer as the only QA reviewer and
        // mails for approvals and completion; the id read back is that of the first landscape
        // inside the composite.
        String landscapeId = call(HttpMethod.POST, "/api/composite-landscape", """
            {"name":"Orders %s","platform":"CPI","binary":true,"requireTransportApproval":true,
             "replacementRules":[{"parameters":{"DEV":"dev.example.com","QA":"qa.example.com","PRD":"prd.example.com"},"ruleType":"SUBSTRING"}],
             "commonObjectNameMappingRules":{"rules":[{"sourcePattern":"(.*)_DEV","targetReplacement":"$1_QA"}]},
             "emailNotificationConfig":{"enableForApprovalActions":true,"enableForTransportProcessCompletion":true},
             "systems":[{"agentId":"%s","systemDescription":"DEV"},{"agentId":"%s","systemDescription":"QA","reviewerEmails":["%s"]},
              {"agentId":"%s","systemDescription":"PRD"}]}
            """.formatted(UUID.randomUUID(), dev.getId(), qa.getId(), developer, prd.getId()), 200).at("/data/createdCompositeLandscape/landscapes/0/id").asText();

        // The external ticket id set here is how start-transport and next-ticket find the ticket
        // later.
        JsonNode ticket = call(HttpMethod.POST, "/api/v1/ticket", """
            {"name":"New orders flow","landscapeId":"%s","trackedObjectIds":["%s"],"assigneeEmail":"%s","externalTicketId":"JIRA-1"}
            """.formatted(landscapeId, flowId, developer), 200);
        String ticketId = ticket.at("/id").asText();
        assertThat(ticket.at("/status").asText()).isEqualTo("IN_DEVELOPMENT");

        // The transport starts in the background; the response gives a path that await polls until
        // the stage leaves START_TRANSPORT_IN_PROGRESS.
        JsonNode started = call(HttpMethod.POST, "/api/v1/ticket/start-transport", "{\"externalTicketId\":\"JIRA-1\"}", 200);
        JsonNode creation = await(started.at("/resultApiPath").asText(), result -> !result.at("/stage").asText().equals("START_TRANSPORT_IN_PROGRESS"));
        assertThat(creation.at("/stage").asText()).isEqualTo("STARTED_SUCCESSFULLY");
        String transportId = creation.at("/createdTransportIds/0").asText();
        // QA has a reviewer, so an approval request mail must reach the developer, which mail also
        // checks as first recipient.
        assertThat(mail("Please approve transports for").getContent().toString()).contains("Landscape name: Orders");

        // Import before approval is refused with a server error.
        assertThat(call(HttpMethod.POST, "/api/v1/ticket/import", "{\"ticketIdOrTechnicalTicketId\":\"" + ticketId + "\"}", 500).toString())
            .contains("Ticket is not ready for import");
        // Approving as the reviewer triggers the mail about the approval result.
        call(HttpMethod.POST, "/api/transport/" + transportId + "/approval", "{\"approve\":true,\"comment\":\"fine\"}", 200);
        assertThat(mail("Request of transports approval").getContent().toString()).contains("approved");

        assertThat(call(HttpMethod.POST, "/api/license/validate-devops-or-documentation-license", null, 500).toString()).contains("license");
        // Import is sent with ticket:import alone, showing that scope suffices; the full list is
        // restored for the calls after it.
        List<String> allScopes = scopes;
        scopes = List.of("ticket:import");
        JsonNode imported = call(HttpMethod.POST, "/api/v1/ticket/import", "{\"ticketIdOrTechnicalTicketId\":\"" + ticketId + "\"}", 200);
        // This await waits for one exact stage, so a failed process polls all 150 rounds before
        // the assertion below reports the result.
        JsonNode result = await(imported.at("/resultApiPath").asText(), process -> process.at("/stage").asText().equals("TRANSPORT_PROCESS_COMPLETED"));
        scopes = allScopes;
        assertThat(result.at("/resultItems/0/status").asText()).as(result.toString()).isEqualTo("IMPORTED_SUCCESSFULLY");

        // After import QA runs Orders_QA, and its external parameter carries the QA host produced
        // by the SUBSTRING rule from the DEV value.
        assertThat(qaTenant.getRuntimeArtifact("Orders_QA", null).getContent().getStatus()).isEqualTo("STARTED");
        assertThat(qaTenant.getExternalConfigurations().get("Orders_QA")).extracting(CpiExternalConfiguration::getParameterValue)
            .containsExactly("https://qa.example.com/orders");
        assertThat(mail("Import process of").getContent().toString()).contains("was completed for transport");

        // The target-side transport item is the one that points back to a source item.
        String targetItemId = jdbc.queryForObject("SELECT id FROM transport_item WHERE transport_id = ? AND source_transport_item_id IS NOT NULL", String.class, transportId);
        // The bundle comparison returns unified-diff text for files under the integration flow
        // folder, including the old path.
        String bundleDiff = call(HttpMethod.POST, "/api/transport/transport-items/compare",
            "{\"transportItemId\":\"" + targetItemId + "\",\"comparison\":\"IMPORTED_VS_BEFORE_IMPORT_BUNDLE\"}", 200).at("/data").asText();
        assertThat(bundleDiff).contains("--- a/src/main/resources/scenarioflows/integrationflow/").contains("-").contains("/orders-old").contains("+");
        assertThat(call(HttpMethod.POST, "/api/transport/transport-items/compare", "{\"transportItemId\":\"" + targetItemId
            + "\",\"comparison\":\"IMPORTED_VS_BEFORE_IMPORT_PAYLOAD\",\"comparisonMode\":\"SIMPLIFIED_PAYLOAD_DIFF\"}", 200).toString()).contains("orders-old");
        // The message mappings comparison returns a file whose name ends with message mappings
        // diff.txt.
        assertThat(call(HttpMethod.POST, "/api/transport/transport-items/compare", "{\"transportItemId\":\"" + targetItemId
            + "\",\"comparison\":\"IMPORTED_VS_BEFORE_IMPORT_MESSAGE_MAPPINGS\"}", 200).at("/data/fileName").asText()).endsWith("message mappings diff.txt");

        // Resolving with operation RESOLVE completes the ticket; the same call without an
        // operation is refused further down.
        assertThat(call(HttpMethod.POST, "/api/v1/ticket/resolve", "{\"ticketIdOrTechnicalTicketId\":\"" + ticketId + "\",\"operation\":\"RESOLVE\"}", 200)
            .at("/message").asText()).isEqualTo("Ticket is resolved");
        assertThat(call(HttpMethod.GET, "/api/v1/ticket/" + ticketId, null, 200).at("/status").asText()).isEqualTo("COMPLETED");
        // The report is generated first and downloaded by its id as an XLSX workbook; the ticket
        // name sits in the second cell of the fifth row of the first sheet, and the fifth sheet
        // lists transport numbers starting with TR-.
        String reportId = call(HttpMethod.POST, "/api/ticket/" + ticketId + "/report", null, 200).at("/data").asText();
        try (XSSFWorkbook report = new XSSFWorkbook(new ByteArrayInputStream(download("/api/ticket/report/" + reportId)))) {
            assertThat(report.getSheetAt(0).getRow(4).getCell(1).getStringCellValue()).isEqualTo("New orders flow");
            assertThat(report.getSheetAt(4).getRow(3).getCell(0).getStringCellValue()).startsWith("TR-");
        }
        assertThat(call(HttpMethod.POST, "/api/v1/ticket/resolve", "{\"ticketIdOrTechnicalTicketId\":\"" + ticketId + "\"}", 500).toString())
            .contains("Operation must be defined");

        // The follow-up ticket targets the next landscape, whose items are QA then PRD by item
        // index.
        JsonNode next = call(HttpMethod.POST, "/api/v1/ticket/next-ticket", "{\"externalTicketId\":\"JIRA-1\",\"nextTicketName\":\"Orders to PRD\"}", 200);
        assertThat(next.at("/name").asText()).isEqualTo("Orders to PRD");
        assertThat(jdbc.queryForList("SELECT li.agent_id FROM ticket t JOIN landscape_item li ON li.landscape_id = t.target_landscape_id"
            + " WHERE t.id = ? ORDER BY li.item_index", String.class, next.at("/id").asText())).containsExactly(qa.getId(), prd.getId());
    }

    /**
     * Polls the received messages every 200 ms, up to 100 times or about 20 seconds, and returns
     * the first whose subject starts with the prefix, asserting that its first recipient is the
     * developer. On timeout the error lists every subject received.
     */
    private MimeMessage mail(String subjectStart) throws Exception {
        for (int attempt = 0; attempt < 100; attempt++) {
            for (MimeMessage message : smtpServer.getReceivedMessages()) {
                if (message.getSubject().startsWith(subjectStart)) {
                    assertThat(message.getAllRecipients()[0].toString()).isEqualTo(developer);
                    return message;
                }
            }
            Thread.sleep(200);
        }
        throw new AssertionError("No mail " + subjectStart + " among " + Arrays.stream(smtpServer.getReceivedMessages()).map(message -> {
            try {
                return message.getSubject();
            } catch (Exception ex) {
                return ex.getMessage();
            }
        }).collect(Collectors.toList()));
    }

    /**
     * Polls the URL every 200 ms, at most 150 times or about 30 seconds, stopping once the
     * predicate accepts the result. It sleeps before each request, and on timeout it returns the
     * last result without failing, leaving the check to the caller.
     */
    private JsonNode await(String url, Predicate<JsonNode> done) throws Exception {
        JsonNode result = null;
        for (int attempt = 0; attempt < 150 && (result == null || !done.test(result)); attempt++) {
            Thread.sleep(200);
            result = call(HttpMethod.GET, url, null, 200);
        }
        return result;
    }

    /**
     * Returns the raw bytes without the status check of call, because the body is a binary file.
     */
    private byte[] download(String url) throws Exception {
        return perform(HttpMethod.GET, url, null).getResponse().getContentAsByteArray();
    }

    /**
     * A status mismatch fails with the URL and body as description; empty content becomes a JSON
     * null node.
     */
    private JsonNode call(HttpMethod method, String url, String body, int expectedStatus) throws Exception {
        MvcResult result = perform(method, url, body);
        String content = result.getResponse().getContentAsString();
        assertThat(result.getResponse().getStatus()).as(url + " " + content).isEqualTo(expectedStatus);
        return content.isEmpty() ? json.nullNode() : json.readTree(content);
    }

    /**
     * Builds a fresh user of the test organization holding the current scopes as authorities, and
     * places an authenticated security context in the request attribute that
     * RequestAttributeSecurityContextRepository reads, so each request is authenticated without a
     * login. Since scopes is read here, changing it affects only later requests.
     */
    private MvcResult perform(HttpMethod method, String url, String body) throws Exception {
        User user = new User();
        user.setUsername(developer);
        user.setName("Dev");
        user.setOrganizationId(org);
        user.setActive(true);
        Set<UserAuthority> authorities = new HashSet<>();
        for (String authority : scopes) {
            UserAuthority userAuthority = new UserAuthority();
            userAuthority.setAuthority(authority);
            authorities.add(userAuthority);
        }
        user.setAuthorities(authorities);
        SecurityContextImpl securityContext = new SecurityContextImpl(UsernamePasswordAuthenticationToken.authenticated(user, null, authorities));
        var request = MockMvcRequestBuilders.request(method, url)
            .requestAttr(RequestAttributeSecurityContextRepository.DEFAULT_REQUEST_ATTR_NAME, securityContext)
            .accept(MediaType.APPLICATION_JSON);
        // Bodiless requests are sent without a content type.
        if (body != null) {
            request.contentType(MediaType.APPLICATION_JSON).content(body);
        }
        return mockMvc.perform(request).andReturn();
    }

    /**
     * Inserts a CPI agent of the test organization on the next port, with an encrypted password
     * and a Cloud Foundry platform type, then loads it through AgentDao as a full Agent.
     */
    private Agent cpiAgent() throws Exception {
        String id = UUID.randomUUID().toString();
        jdbc.update("INSERT INTO agent (id, organization_id, system_id, platform, protocol, host, port, username, password, additional_data)"
            + " VALUES (?, ?, ?, 'CPI', 'HTTPS', 'localhost', ?, 'user', ?, '{\"cloudPlatformType\":\"CLOUD_FOUNDRY\"}')",
            id, org, "CPI-" + id, PORT.incrementAndGet(), GarravanCipher.create().encrypt("secret"));
        return agentDao.getById(id);
    }

    /**
     * Sends a synchronization request into the filtering route, naming SYNCHRONIZED as destination
     * of the finished event. It then blocks up to 30 seconds for that event; the receive returns
     * null on timeout, which fails the test.
     */
    private void synchronize(Agent agent) {
        CttSynchronizationRequest request = new CttSynchronizationRequest();
        request.setAgentId(agent.getId());
        request.getSynchronizationFinishedEventHeaders().put(SynchronizationFinishedEvent.EventHeader.DESTINATION.name(), SYNCHRONIZED);
        producerTemplate.sendBodyAndHeaders(Constants.CoreRoutes.CTT_SYNCHRONIZATION_FILTERING_ROUTE.sourceChannel, request,
            Map.of("agentId", agent.getId(), "synchronizationRequest", request));
        assertThat(consumerTemplate.receiveBody(SYNCHRONIZED, 30_000, SynchronizationFinishedEvent.class)).isNotNull();
    }
}
