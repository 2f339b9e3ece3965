package com.garravan.irt;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.standin.PiMessageMonitorState;
import com.garravan.integration.standin.PiSystemStandIn;
import com.garravan.irt.common.model.enumeration.DeploymentType;
import com.garravan.irt.license.ProductLicense;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * Starts the whole program once for all tests that extend it: an in-memory H2 database built by
 * Liquibase, an embedded Hazelcast member that joins no one, and the web server on a random port.
 */
@SpringBootTest(
    webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
    properties = {
        "irt.db.jdbc-url=jdbc:h2:mem:irt-test;DB_CLOSE_DELAY=-1",
        "cluster.configuration.members="
    })
public abstract class AbstractApplicationTest {

    /**
     * The first user, from the schema's seed data: all roles, default organization.
     */
    protected static final String SUPER_USER = "superUser";
    protected static final String SUPER_USER_PASSWORD = "changeit";

    @Autowired
    protected TestRestTemplate restTemplate;

    @Autowired
    private PiSystemStandIn piSystemStandIn;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    /**
     * The PI system that the PI stand-in serves on this machine, with its default user.
     */
    protected ConnectionProperties piSystem() {
        ConnectionProperties system = new ConnectionProperties();
        system.setProtocol("http");
        system.setHost("127.0.0.1");
        system.setPort(piSystemStandIn.getPort());
        system.setUsername("pi-user");
        system.setPassword("pi-password");
        return system;
    }

    /**
     * A message entry of the PI stand-in, sent by "Sender" of party "Party" with the interface in namespace urn:x.
     */
    protected static PiMessageMonitorState.MessageEntry piMessageEntry(String id, String parentId, String interfaceName) {
        PiMessageMonitorState.MessageEntry entry = new PiMessageMonitorState.MessageEntry();
        entry.setMessageId(id);
        entry.setParentId(parentId);
        entry.setSenderName("Sender");
        entry.setSenderParty("Party");
        entry.setSenderInterfaceName(interfaceName);
        entry.setSenderInterfaceNamespace("urn:x");
        return entry;
    }

    /**
     * Form login at POST /login; the answer to it.
     */
    protected ResponseEntity<String> postLogin(String email, String password) {
        MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        form.add("email", email);
        form.add("password", password);
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
        return restTemplate.postForEntity("/login", new HttpEntity<>(form, headers), String.class);
    }

    /**
     * Logs in and returns the headers of later requests as that user: its token as
     * "Authorization: Bearer ..." and JSON accepted.
     */
    protected HttpHeaders logIn(String email, String password) {
        ResponseEntity<String> response = postLogin(email, password);
        assertThat(response.getStatusCode()).isEqualTo(HttpStatus.OK);
        HttpHeaders headers = new HttpHeaders();
        headers.setBearerAuth(response.getHeaders().getFirst("IRT-AUTH-TOKEN"));
        headers.setAccept(List.of(MediaType.APPLICATION_JSON));
        return headers;
    }

    protected HttpHeaders logInAsSuperUser() {
        return logIn(SUPER_USER, SUPER_USER_PASSWORD);
    }

    /**
     * A new active organization; its id.
     */
    protected String newOrganization() {
        String id = UUID.randomUUID().toString();
        jdbcTemplate.update("INSERT INTO organization (id, name, active) VALUES (?, ?, TRUE)", id, "org " + id);
        return id;
    }

    /**
     * A product licence of the organization, valid for a day, as a saved licence is stored (it
     * passes the checks that read it).
     */
    protected void insertLicense(String org) throws Exception {
        Date end = new Date(System.currentTimeMillis() + 86_400_000L);
        ProductLicense license = new ProductLicense("L-" + org, DeploymentType.ON_PREMISE, "web-app", 5, 10, 0, end, 0,
            0, 0, end, 0, end, 0, end, 0, 0, 0, end, 0, 0, end, 0, 0, end, 0, end, 0, null);
        jdbcTemplate.update("INSERT INTO property (organization_id, name, property_value) VALUES (?, 'license', ?)", org, new ObjectMapper().writeValueAsString(license));
    }

    /**
     * The integration flow "Flow" of the CPI agent; its id.
     */
    protected String insertCpiObject(String org, String agentId) {
        String objectDataId = UUID.randomUUID().toString();
        String objectId = UUID.randomUUID().toString();
        jdbcTemplate.update("INSERT INTO cpi_integration_object_data (id, organization_id, technical_name) VALUES (?, ?, 'Flow')", objectDataId, org);
        jdbcTemplate.update("INSERT INTO integration_object (id, organization_id, agent_id, title, object_type, deleted, hcp_object_data_id) VALUES (?, ?, ?, 'Flow', 'IFLOW', FALSE, ?)",
            objectId, org, agentId, objectDataId);
        return objectId;
    }
}
