/*
 * Gives integration tests one running application plus helpers that set up its data and log in
 * over HTTP. Most helpers write rows straight into the shared H2 database through JdbcTemplate:
 * organizations, users, licences, agents and objects. postLogin and logIn drive the running server
 * through TestRestTemplate. A typical test creates an organization, adds data for it, logs in and
 * calls routes with the returned headers. Every id is a random UUID because all subclasses share
 * one Spring context and its database, which keeps rows between tests. deployCpiFlow works on a
 * CpiSystemState passed in instead, building an iFlow archive from a template and deploying it.
 */
package com.garravan.irt;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.cpi.entity.designtime_artifacts.CpiArtifactType;
import com.garravan.integration.standin.CpiSystemState;
import com.garravan.integration.standin.PiMessageMonitorState;
import com.garravan.integration.standin.PiSystemStandIn;
import com.garravan.irt.common.model.enumeration.DeploymentType;
import com.garravan.irt.license.ProductLicense;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * Starts the whole program once for all tests that extend it: an in-memory H2 database built by
 * Liquibase, an embedded Hazelcast member that joins no one, and the web server on a random port.
 * The scheduled polling of started recording requests is off; tests start it through its route.
 */
@SpringBootTest(
    webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
    properties = {
        "irt.db.jdbc-url=jdbc:h2:mem:irt-test;DB_CLOSE_DELAY=-1",
        "cluster.configuration.members=",
        "irt.testing.enable-scheduled-ws-polling=false",
        "irt.oauth.clients[0].client-id=ci",
        "irt.oauth.clients[0].client-secret=ci-secret",
        "irt.oauth.clients[0].scope=ticket:read"
    })
public abstract class AbstractApplicationTest {

    /**
     * The first user, from the schema's seed data: all roles, default organization.
     */
    protected static final String SUPER_USER = "superUser";
    // Plain password of SUPER_USER as seeded; logInAsSuperUser sends it in the login form.
    protected static final String SUPER_USER_PASSWORD = "changeit";

    // Bound to the random port of the running server, so relative paths such as "/login" reach it.
    @Autowired
    protected TestRestTemplate restTemplate;

    @Autowired
    private PiSystemStandIn piSystemStandIn;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Autowired
    private PasswordEncoder passwordEncoder;

    /**
     * The PI system that the PI stand-in serves on this machine, with its default user.
     */
    protected ConnectionProperties piSystem() {
        ConnectionProperties system = new ConnectionProperties();
        system.setProtocol("http");
        system.setHost("127.0.0.1");
        // The PiSystemStandIn bean listens on a port of its own, so the port is read from it on
        // each call rather than fixed.
        system.setPort(piSystemStandIn.getPort());
        system.setUsername("pi-user");
        system.setPassword("pi-password");
        return system;
    }

    /**
     * A message entry of the PI stand-in, sent by "Sender" of party "Party" with the interface in namespace urn:x.
     */
    protected static PiMessageMonitorState.MessageEntry piMessageEntry(String id, String parentId, String interfaceName) {
        // Only the ids and the sender fields are set; everything else in the entry keeps its
        // default.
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
        // The status is not checked here, so tests can also assert on refused logins; logIn adds
        // that check.
        return restTemplate.postForEntity("/login", new HttpEntity<>(form, headers), String.class);
    }

    /**
     * Logs in and returns the headers of later requests as that user: its token as
     * "Authorization: Bearer ..." and JSON accepted.
     */
    protected HttpHeaders logIn(String email, String password) {
        ResponseEntity<String> response = postLogin(email, password);
        // Asserting OK here makes a failed login fail at this point, not later at a request sent
        // without a usable token.
        assertThat(response.getStatusCode()).isEqualTo(HttpStatus.OK);
        HttpHeaders headers = new HttpHeaders();
        // The token comes back in the IRT-AUTH-TOKEN response header and is sent on as a bearer
        // token.
        headers.setBearerAuth(response.getHeaders().getFirst("IRT-AUTH-TOKEN"));
        headers.setAccept(List.of(MediaType.APPLICATION_JSON));
        return headers;
    }

    protected HttpHeaders logInAsSuperUser() {
        return logIn(SUPER_USER, SUPER_USER_PASSWORD);
    }

    /**
     * Logs in as a new administrator of the organization; the headers of later requests.
     */
    protected HttpHeaders logInAsAdminOf(String org) {
        // A random address keeps users apart, because the database lives as long as the shared
        // context and still holds the users of earlier tests.
        String email = UUID.randomUUID() + "@example.com";
        // The password is stored encoded with the application's PasswordEncoder, so the login at
        // the end can match the plain password against it.
        jdbcTemplate.update("INSERT INTO irt_user (username, password, organization_id, name) VALUES (?, ?, ?, 'Admin')",
            email, passwordEncoder.encode("secret"), org);
        // Added after the user row it refers to; it gives the new user the ROLE_IRTAdmin role.
        jdbcTemplate.update("INSERT INTO irt_user_authority (username, authority) VALUES (?, 'ROLE_IRTAdmin')", email);
        return logIn(email, "secret");
    }

    /**
     * A new active organization; its id.
     */
    protected String newOrganization() {
        String id = UUID.randomUUID().toString();
        // Both id and name come from the same UUID, so each call adds a distinct row even in the
        // shared database; an id "ab12…" gets the name "org ab12…".
        jdbcTemplate.update("INSERT INTO organization (id, name, active) VALUES (?, ?, TRUE)", id, "org " + id);
        return id;
    }

    /**
     * A product licence of the organization, valid for a day, as a saved licence is stored (it
     * passes the checks that read it).
     */
    protected void insertLicense(String org) throws Exception {
        // 86,400,000 ms is 24 hours, so every date passed to the licence lies one day after now.
        Date end = new Date(System.currentTimeMillis() + 86_400_000L);
        ProductLicense license = new ProductLicense("L-" + org, DeploymentType.ON_PREMISE, "web-app", 5, 10, 0, end, 0,
            0, 0, end, 0, end, 0, end, 0, 0, 0, end, 0, 0, end, 0, 0, end, 0, end, 0, null);
        // Serialized to JSON with a plain ObjectMapper and stored as the organization's "license"
        // property row.
        jdbcTemplate.update("INSERT INTO property (organization_id, name, property_value) VALUES (?, 'license', ?)", org, new ObjectMapper().writeValueAsString(license));
    }

    /**
     * A new CPI agent of the organization at localhost:443; its id.
     */
    protected String newCpiAgent(String org) {
        String id = UUID.randomUUID().toString();
        // Platform CPI and protocol HTTPS, no password and empty JSON additional data; the system
        // id is "CPI-" plus the agent's own id.
        jdbcTemplate.update("INSERT INTO agent (id, organization_id, system_id, platform, protocol, host, port, username, additional_data)"
            + " VALUES (?, ?, ?, 'CPI', 'HTTPS', 'localhost', 443, 'user', '{}')", id, org, "CPI-" + id);
        return id;
    }

    /**
     * The integration flow "Flow" of the CPI agent; its id.
     */
    protected String insertCpiObject(String org, String agentId) {
        String objectDataId = UUID.randomUUID().toString();
        String objectId = UUID.randomUUID().toString();
        // The data row goes in first; the object row then refers to it through hcp_object_data_id,
        // and both are named "Flow".
        jdbcTemplate.update("INSERT INTO cpi_integration_object_data (id, organization_id, technical_name) VALUES (?, ?, 'Flow')", objectDataId, org);
        jdbcTemplate.update("INSERT INTO integration_object (id, organization_id, agent_id, title, object_type, deleted, hcp_object_data_id) VALUES (?, ?, ?, 'Flow', 'IFLOW', FALSE, ?)",
            objectId, org, agentId, objectDataId);
        return objectId;
    }

    /**
     * Deploys on the tenant an integration flow of that name, with an HTTPS sender at the URL path,
     * in a package of its own.
     */
    protected static void deployCpiFlow(CpiSystemState tenant, String name, String urlPath) throws IOException {
        String model;
        // The iFlow model is read from the /standin/iflow.iflw resource, with ${name} and
        // ${senderProperties} replaced in it.
        try (InputStream template = CpiSystemState.class.getResourceAsStream("/standin/iflow.iflw")) {
            // The sender gets two properties, ComponentType HTTPS and urlPath; urlPath is pasted
            // into the XML as given, so "/orders" becomes <value>/orders</value>.
            model = new String(template.readAllBytes(), StandardCharsets.UTF_8).replace("${name}", name).replace("${senderProperties}",
                "<ifl:property><key>ComponentType</key><value>HTTPS</value></ifl:property>"
                    + "<ifl:property><key>urlPath</key><value>" + urlPath + "</value></ifl:property>");
        }
        ByteArrayOutputStream bundle = new ByteArrayOutputStream();
        // Closing the zip stream at the end of this block writes the end of the archive, so
        // bundle.toByteArray() below reads a complete archive.
        try (ZipOutputStream zip = new ZipOutputStream(bundle)) {
            zip.putNextEntry(new ZipEntry("src/main/resources/scenarioflows/integrationflow/" + name + ".iflw"));
            zip.write(model.getBytes(StandardCharsets.UTF_8));
        }
        // The package is named after the flow ("Orders" gives "OrdersPackage") and is created
        // before the artifact that refers to it as its package.
        tenant.createPackage(name + "Package", null, null, null, null);
        tenant.createArtifact(CpiArtifactType.INTEGRATION_FLOW, name, name, null, name + "Package", name + "Package", bundle.toByteArray());
        // Deployment is by artifact name, so it runs last, after the artifact exists.
        tenant.deploy(name, "test");
    }
}
