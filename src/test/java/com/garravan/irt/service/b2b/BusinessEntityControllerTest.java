/*
 * Exercises /api/business-entities over HTTP as the administrator of a fresh organization, using
 * CPI agents inserted on distinct ports so each agent has a TPM state of its own. Responses are
 * parsed as JSON trees. Results are also checked against the TPM state read directly through
 * TpmSystemState. Creation calls return a process id, which finishedProcess polls through
 * /result/{id} until the process completes or reports an error. A licence is inserted only where
 * the synchronization that follows a creation has to succeed.
 */
package com.garravan.irt.service.b2b;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.integration.standin.TpmSystemState;
import com.garravan.integration.tpm.entity.CreateBusinessEntityRequest;
import com.garravan.integration.tpm.entity.trading.AggregatedTpmObject;
import com.garravan.integration.tpm.entity.trading.Channel;
import com.garravan.integration.tpm.entity.trading.CreateSystemRequest;
import com.garravan.integration.tpm.entity.trading.verbose.TpmObjectDetails;
import com.garravan.irt.AbstractApplicationTest;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.util.cipher.GarravanCipher;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Business entities of a Cloud TPM tenant (its stand-in) through /api/business-entities.
 */
class BusinessEntityControllerTest extends AbstractApplicationTest {

    /**
     * Shared port counter: incrementAndGet hands out 43001, 43002 and so on, so no two agents in
     * this class share an address and with it a TPM state.
     */
    private static final AtomicInteger PORT = new AtomicInteger(43000);
    /**
     * One mapper parses every response body into a tree.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    @Autowired JdbcTemplate jdbc;
    @Autowired AgentDao agentDao;
    @Autowired RequestContextCreationService requestContextCreationService;

    /**
     * Replaced before each test, so no test sees another's organization or session.
     */
    private String organizationId;
    private HttpHeaders headers;

    /**
     * An administrator of an organization of its own, which has no licence.
     */
    @BeforeEach
    void logInToNewOrganization() {
        organizationId = newOrganization();
        // Headers carry the admin's session; every call and exchange sends them.
        headers = logInAsAdminOf(organizationId);
    }

    @Test
    void readsTheTpmCatalogueAndCreatesSystemTypes() throws Exception {
        // No licence in this test: reading the catalogue and creating a system type succeed
        // without one.
        String agentId = insertAgent();

        Map<String, Object> systemType = Map.of("agentId", agentId, "name", "Mainframe", "deploymentType", "ON_PREMISE", "metadataId", "SAP_ERP");
        // The created system type's id comes back in "data".
        JsonNode created = call(HttpMethod.POST, "/system-type", systemType);
        assertThat(created.path("message").asText()).isEqualTo("System Type created successfully");
        // Checks the tenant itself: its system types payload must hold the new id and the metadata
        // id sent.
        assertThat(tpm(agentId).getSystemTypesPayload()).contains(created.path("data").asText(), "SAP_ERP");

        // "External System" is already in the tenant's catalogue; the created "Mainframe" is
        // listed beside it.
        assertThat(call(HttpMethod.GET, "/agent/" + agentId + "/system-types", null).path("data").findValuesAsText("name"))
            .contains("External System", "Mainframe");
        // containsExactly also fixes the order of the versions returned for UN-EDIFACT.
        assertThat(call(HttpMethod.GET, "/agent/" + agentId + "/type-system-versions/UN-EDIFACT", null).path("data").findValuesAsText("id"))
            .containsExactly("D.96A", "D.01B");
    }

    @Test
    void createsATradingPartnerWithItsComponents() throws Exception {
        // Needed here: without a licence the synchronization after creation fails the process (see
        // aFailedStageFinishesTheProcessWithItsError).
        insertLicense(organizationId);
        String agentId = insertAgent();

        // An empty path posts to /api/business-entities itself; "data" is the id of the started
        // process.
        JsonNode process = finishedProcess(call(HttpMethod.POST, "", tradingPartner(agentId, "Acme Corp", "ACME")).path("data").asText());

        assertThat(process.path("processTitle").asText()).isEqualTo("Trading partner creation process");
        // The process's error message serves as the assertion description, so a failing stage
        // shows why.
        assertThat(process.path("stage").asText()).as(process.path("errorMessage").asText()).isEqualTo("COMPLETED");
        assertThat(process.path("progressLogs").toString()).contains("Trading Partner 'Acme Corp' is created", "Identifier 'ACME DUNS' is created",
            "System 'Acme Corp Test' is created", "Signature Verification Configuration 'acme_test' is created");
        // The partner's object id is assigned by the tenant, so it is found by the short name
        // sent.
        String partnerId = tpm(agentId).listBusinessEntities(TpmSystemState.TRADING_PARTNER, null).stream()
            .filter(partner -> "ACME".equals(partner.getShortName())).findFirst().orElseThrow().getObjectId();
        AggregatedTpmObject partner = tpm(agentId).getBusinessEntity(TpmSystemState.TRADING_PARTNER, null, partnerId);
        // Systems come back in the order Test, then Prod; later lines rely on index 1 being Prod.
        assertThat(partner.getSystems()).extracting("purpose").containsExactly("Test", "Prod");
        assertThat(partner.getSystems().get(0).getRawPayload()).contains("UN-EDIFACT", "D.96A");
        assertThat(partner.getIdentifiers()).singleElement().extracting(identifier -> identifier.getRawPayload()).asString().contains("123456789");
        assertThat(partner.getProfileConfiguration().getRawPayload()).contains("acme_test");
        // Channels are keyed by system id; this picks the Prod system's channels.
        List<Channel> prodChannels = partner.getSystemIdToChannels().get(partner.getSystems().get(1).getId());
        // Aliases combine the "Acme" alias prefix with the adapter and direction, as in
        // tradingPartner's parameters.
        assertThat(prodChannels).extracting(Channel::getAlias).containsExactly("Acme AS2 Sender", "Acme Process_Direct Receiver");
        // The channel payload carries the AS2 partner id in lower case, although "ACME" was sent.
        assertThat(prodChannels.get(0).getRawPayload()).contains("\"as2PartnerId\":\"acme\"");

        // its systems with their communications, read from the tenant
        Map<String, Object> filter = Map.of("agentId", agentId, "trackedObjectType", "CLOUD_TRADING_PARTNER", "businessEntityId", partnerId);
        JsonNode systems = call(HttpMethod.POST, "/communications", filter).path("data");
        assertThat(systems.findValuesAsText("systemName")).containsExactly("Acme Corp Test", "Acme Corp Prod");
        assertThat(systems.findValuesAsText("systemTypeName")).containsExactly("External System", "External System");
        // The Prod system holds both communications, sender first.
        assertThat(systems.get(1).path("communications").findValuesAsText("communicationName")).containsExactly("AS2 in", "PD out");

        // the synchronization after the creation tracks it
        JsonNode profiles = call(HttpMethod.GET, "/agent/" + agentId + "/partner-profiles", null).path("data");
        // The first tracked profile; the next line checks that it is also the only one.
        JsonNode profile = profiles.path("businessEntities").get(0);
        assertThat(profiles.path("businessEntities")).hasSize(1);
        // The four fields go into one list so a mismatch reports them all at once.
        assertThat(List.of(profile.path("externalId").asText(), profile.path("name").asText(), profile.path("shortName").asText(),
            profile.path("country").asText())).containsExactly(partnerId, "Acme Corp", "ACME", "DE");
        assertThat(profiles.path("typeSystems").findValuesAsText("id")).contains("UN-EDIFACT");
    }

    @Test
    void createsCommunicationsForTheSystemsOfASubsidiary() throws Exception {
        insertLicense(organizationId);
        String agentId = insertAgent();
        // The subsidiary and its system are written straight into the tenant, not through the
        // controller.
        TpmSystemState tpm = tpm(agentId);
        CreateBusinessEntityRequest subsidiaryRequest = new CreateBusinessEntityRequest(TpmSystemState.SUBSIDIARY);
        subsidiaryRequest.setName("Plant");
        subsidiaryRequest.setShortName("PLANT");
        // The subsidiary hangs under TpmSystemState.DEFAULT_COMPANY_ID, which is what
        // parentCompanyId holds later.
        TpmObjectDetails subsidiary = tpm.createBusinessEntity(TpmSystemState.SUBSIDIARY, TpmSystemState.DEFAULT_COMPANY_ID, subsidiaryRequest);
        CreateSystemRequest systemRequest = new CreateSystemRequest();
        systemRequest.setName("Plant ERP");
        systemRequest.setPurpose("Test");
        // One Test system on the subsidiary; its id is the only entry in systemIds.
        String systemId = tpm.createSystem(TpmSystemState.SUBSIDIARY, null, subsidiary.getId(), systemRequest).getId();

        // Only sender parameters: the request asks for an AS2 sender communication and nothing on
        // the receiver side.
        Map<String, Object> parameters = new HashMap<>(Map.of("senderAdapterType", "AS2", "senderCommunicationName", "AS2 in",
            "senderCommunicationAliasPrefix", "Plant", "senderAs2UserNameForBtpAuthentication", "plant",
            "senderAs2UserNameForSecurityCorrelation", "plantsec"));
        // parentCompanyId is taken from the tenant's answer rather than written as a literal.
        Map<String, Object> request = Map.of("agentId", agentId, "trackedObjectType", "CLOUD_SUBSIDIARY", "businessEntityId", subsidiary.getId(),
            "parentCompanyId", subsidiary.getParentCompanyId(), "systemIds", List.of(systemId), "communicationsParameters", parameters);
        JsonNode process = finishedProcess(call(HttpMethod.POST, "/create-communications", request).path("data").asText());

        assertThat(process.path("processTitle").asText()).isEqualTo("Communications creation process");
        assertThat(process.path("stage").asText()).as(process.path("errorMessage").asText()).isEqualTo("COMPLETED");
        assertThat(process.path("progressLogs").toString()).contains("Communication 'AS2 in' is created for 'Plant ERP'");
        Channel channel = tpm.getBusinessEntity(TpmSystemState.SUBSIDIARY, null, subsidiary.getId()).getSystemIdToChannels().get(systemId).get(0);
        assertThat(channel.getAlias()).isEqualTo("Plant AS2 Sender");
        // The channel's user account in the payload is not the plain "plant" that was sent.
        assertThat(channel.getRawPayload()).contains("\"securityConfigurationMode\":\"CHANNEL\"", "\"userAccount\":\"plant_test_user\"");

        JsonNode companies = call(HttpMethod.GET, "/agent/" + agentId + "/company-and-subsidiaries", null).path("data");
        // "My Company" is the tenant's default company, listed alongside its subsidiary.
        assertThat(companies.path("businessEntities").findValuesAsText("name")).containsExactlyInAnyOrder("My Company", "Plant");
        assertThat(companies.path("businessEntities").findValuesAsText("parentCompanyId")).contains(TpmSystemState.DEFAULT_COMPANY_ID);
    }

    @Test
    void aFailedStageFinishesTheProcessWithItsError() throws Exception {
        // No licence here; the second half of the test depends on that.
        String agentId = insertAgent();
        CreateBusinessEntityRequest existing = new CreateBusinessEntityRequest(TpmSystemState.TRADING_PARTNER);
        existing.setName("Other name");
        existing.setShortName("TAKEN");
        // The clash is set up on the tenant directly: a partner with short name TAKEN.
        tpm(agentId).createBusinessEntity(TpmSystemState.TRADING_PARTNER, null, existing);

        // "taken" differs from TAKEN only in case and still clashes, as the expected message below
        // shows.
        JsonNode process = finishedProcess(call(HttpMethod.POST, "", tradingPartner(agentId, "New name", "taken")).path("data").asText());

        assertThat(process.path("stage").asText()).isEqualTo("FAILED");
        // The error names the route that failed along with the tenant's refusal.
        assertThat(process.path("errorMessage").asText()).contains("businessEntityCreationRoute",
            "Trading Partner with name 'New name' or short name 'taken' already exists");
        assertThat(process.path("progressLogs").toString()).contains("Trading partner creation process is failed");
        // Still one partner: the failed creation left nothing behind.
        assertThat(tpm(agentId).listBusinessEntities(TpmSystemState.TRADING_PARTNER, null)).hasSize(1);
        // an administrator of another organization doesn't see the process
        ResponseEntity<String> foreign = restTemplate.exchange("/api/business-entities/result/" + process.path("requestId").asText(), HttpMethod.GET,
            new HttpEntity<>(logInAsAdminOf(newOrganization())), String.class);
        // The lookup answers as if the id were unknown and leaks none of the request's data.
        assertThat(foreign.getBody()).contains("is null").doesNotContain("New name");

        // the organization has no licence: the tenant holds the new partner, the synchronization after it refuses
        process = finishedProcess(call(HttpMethod.POST, "", tradingPartner(agentId, "New name", "NEW")).path("data").asText());
        assertThat(process.path("stage").asText()).isEqualTo("FAILED");
        assertThat(process.path("errorMessage").asText()).contains("finishBusinessEntityProcessAfterPostSynchronizationRoute", "There is no license");
        // Two partners now: the partner created on the tenant stays there after the process fails.
        assertThat(tpm(agentId).listBusinessEntities(TpmSystemState.TRADING_PARTNER, null)).hasSize(2);
    }

    @Test
    void refusesAnInvalidRequestAndAnUnknownProcess() throws Exception {
        Map<String, Object> request = tradingPartner(insertAgent(), "Acme Corp", "ACME");
        // Dropping a mandatory field is refused before any process starts.
        request.remove("shortName");

        ResponseEntity<String> refused = exchange(HttpMethod.POST, "", request);
        // Validation failures come back as 500 with the message in the body, so exchange is used
        // instead of call.
        assertThat(refused.getStatusCode()).isEqualTo(HttpStatus.INTERNAL_SERVER_ERROR);
        assertThat(refused.getBody()).contains("shortName must be defined");

        request.put("shortName", "ACME");
        // shortName is restored so that only the missing communicationsParameters is reported.
        request.remove("communicationsParameters");
        assertThat(exchange(HttpMethod.POST, "", request).getBody()).contains("communicationsParameters must be defined");
        // A communications request without parameters is refused with the same message.
        Map<String, Object> communications = Map.of("agentId", request.get("agentId"), "trackedObjectType", "CLOUD_TRADING_PARTNER",
            "businessEntityId", "partner", "systemIds", List.of("system"));
        assertThat(exchange(HttpMethod.POST, "/create-communications", communications).getBody()).contains("communicationsParameters must be defined");

        ResponseEntity<String> unknown = exchange(HttpMethod.GET, "/result/unknown", null);
        assertThat(unknown.getStatusCode()).isEqualTo(HttpStatus.INTERNAL_SERVER_ERROR);
        // An unknown id is refused with a message naming it, again as 500.
        assertThat(unknown.getBody()).contains("processId unknown is null");
    }

    /**
     * Returns a mutable HashMap so tests can remove and put fields. dunsIdentifier is added
     * afterwards because Map.of takes at most ten pairs and all ten are used.
     */
    private static Map<String, Object> tradingPartner(String agentId, String name, String shortName) {
        // The sender side is AS2 and the receiver side Process_Direct, and both use the "Acme"
        // alias prefix, which yields the aliases asserted in
        // createsATradingPartnerWithItsComponents.
        Map<String, Object> parameters = Map.of("senderAdapterType", "AS2", "senderCommunicationName", "AS2 in",
            "senderCommunicationAliasPrefix", "Acme", "senderAs2PartnerId", "ACME", "receiverAdapterType", "Process_Direct",
            "receiverCommunicationName", "PD out", "receiverCommunicationAliasPrefix", "Acme", "receiverProcessDirectUrl", "/acme");
        Map<String, Object> request = new HashMap<>(Map.of("agentId", agentId, "trackedObjectType", "CLOUD_TRADING_PARTNER", "name", name,
            "shortName", shortName, "countryCode", "DE", "countryName", "Germany", "systemType", Map.of("id", "EXTERNAL_SYSTEM"),
            "typeSystem", Map.of("id", "UN-EDIFACT"), "typeSystemVersions", List.of(Map.of("id", "D.96A")), "communicationsParameters", parameters));
        request.put("dunsIdentifier", "123456789");
        return request;
    }

    /**
     * Polls every 100 ms for up to 40 s. It stops on COMPLETED, on a non-null error message, or at
     * the deadline. The finished assertion then fails a process that was still running when time
     * ran out.
     */
    private JsonNode finishedProcess(String processId) throws Exception {
        long deadline = System.currentTimeMillis() + 40_000;
        JsonNode process = call(HttpMethod.GET, "/result/" + processId, null).path("data");
        // the finalizer sets the error message last
        while (!process.path("stage").asText().equals("COMPLETED") && !process.hasNonNull("errorMessage") && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
            process = call(HttpMethod.GET, "/result/" + processId, null).path("data");
        }
        assertThat(process.path("finished").asBoolean()).isTrue();
        return process;
    }

    /**
     * Asserts 200, using the body as the description, and parses the body; refusals go through
     * exchange instead.
     */
    private JsonNode call(HttpMethod method, String path, Object body) throws Exception {
        ResponseEntity<String> response = exchange(method, path, body);
        assertThat(response.getStatusCode()).as(response.getBody()).isEqualTo(HttpStatus.OK);
        return JSON.readTree(response.getBody());
    }

    /**
     * Returns the raw response without checking its status.
     */
    private ResponseEntity<String> exchange(HttpMethod method, String path, Object body) {
        return restTemplate.exchange("/api/business-entities" + path, method, new HttpEntity<>(body, headers), String.class);
    }

    /**
     * A Cloud Integration agent of the organization, at an address of its own (so a TPM
     * stand-in of its own).
     */
    private String insertAgent() {
        // Each agent gets the next port, hence its own TPM state; its password is stored encrypted
        // by GarravanCipher.
        String id = UUID.randomUUID().toString();
        jdbc.update("INSERT INTO agent (id, organization_id, system_id, platform, protocol, host, port, username, password, additional_data)"
                + " VALUES (?, ?, ?, 'CPI', 'HTTPS', '127.0.0.1', ?, 'user', ?, '{\"cloudPlatformType\":\"CLOUD_FOUNDRY\"}')",
            id, organizationId, "TPM-" + id, PORT.incrementAndGet(), GarravanCipher.create().encrypt("secret"));
        return id;
    }

    private TpmSystemState tpm(String agentId) {
        // Loads the agent scoped to this test's organization and builds its request context, so
        // assertions read the TPM state at that agent's address.
        return TpmSystemState.of(requestContextCreationService.createRequestContext(agentDao.getByIdAndOrganizationId(agentId, organizationId)));
    }
}
