/*
 * Each test builds Tenant objects. A Tenant inserts an agent, its integration object data and
 * integration object, and sets up a CPI state at the agent's port with the flow "Flow" deployed
 * and its resource parameter set to "orders". Tests call /api/send-message-requests as the super
 * user and read "data" or "message" from the JSON answer. They then check the stored requests, the
 * blob store and the message processing logs and run steps recorded in the tenant state. The last
 * test asks the two adapter factories directly which adapter serves which sender or object type.
 */
package com.garravan.irt.testing.messagesending;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.garravan.integration.cpi.entity.designtime_artifacts.CpiArtifactType;
import com.garravan.integration.cpi.entity.message_processing.MessageProcessingLog;
import com.garravan.integration.cpi.entity.message_processing.MessageProcessingLogRunStep;
import com.garravan.integration.cpi.entity.runtime_artifacts.CpiExternalConfiguration;
import com.garravan.integration.standin.CpiSystemState;
import com.garravan.integration.standin.SystemStandIns;
import com.garravan.irt.AbstractApplicationTest;
import com.garravan.irt.common.model.CpiIntegrationObjectData;
import com.garravan.irt.common.model.cpiobjectmodel.SenderMetadata;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.testing.messagesending.application.factory.SendMessageRequestAdapterFactory;
import com.garravan.irt.testing.messagesending.application.CpiFlowSendMessageRequestSender;
import com.garravan.irt.testing.testmessagesending.infrastructure.adapters.MessageAdapterFactory;
import com.garravan.irt.testing.testmessagesending.infrastructure.adapters.cpi.HttpsCpiMessageAdapter;
import com.garravan.irt.testing.testmessagesending.infrastructure.adapters.cpi.IdocCpiMessageAdapter;
import com.garravan.irt.testing.testmessagesending.infrastructure.adapters.cpi.JmsCpiMessageAdapter;
import com.garravan.irt.testing.testmessagesending.infrastructure.adapters.cpi.ProcessDirectCpiMessageAdapter;
import com.garravan.irt.testing.testmessagesending.infrastructure.adapters.cpi.SoapCpiMessageAdapter;
import com.garravan.irt.util.cipher.GarravanCipher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Send message requests of /api/send-message-requests, stored in the super user's organization and sent to the
 * Cloud Integration stand-in of their agent.
 */
class SendMessageRequestTest extends AbstractApplicationTest {

    /**
     * Organization id of every row a Tenant inserts.
     */
    private static final String ORG = "00000000-0000-0000-0000-000000000001";
    /**
     * Starts where BusinessEntityControllerTest's counter does; each Tenant takes the next port,
     * so each has its own CPI state.
     */
    private static final AtomicInteger PORT = new AtomicInteger(43000);

    @Autowired JdbcTemplate jdbc;
    @Autowired MessageAdapterFactory messageAdapterFactory;
    @Autowired SendMessageRequestAdapterFactory sendMessageRequestAdapterFactory;

    @Test
    void aRequestIsSavedFoundUpdatedAndDeleted() {
        Tenant tenant = new Tenant(false);
        // A JSON body is classified as JSON, and a matching Content-type header is added to the
        // stored headers.
        Map<String, Object> created = data(call(HttpMethod.POST, "", request(tenant.objectId, "Orders", "New order", "{\"id\":7}")));
        String id = (String) created.get("id");
        assertThat(created).containsEntry("requestBody", "{\"id\":7}").containsEntry("requestBodyContentType", "JSON");
        assertThat(headers(created)).contains(Map.of("key", "Content-type", "value", "application/json"));
        call(HttpMethod.POST, "", request(tenant.objectId, "Invoices", "Other", "text"));

        // The request created second is listed first.
        assertThat(list(call(HttpMethod.GET, "/agents/" + tenant.agentId, null))).extracting(dto -> dto.get("name")).containsExactly("Other", "New order");
        // Filtering on the Orders collection leaves only the first request.
        assertThat(list(call(HttpMethod.GET, "/agents/" + tenant.agentId + "/search-by-criteria?collections=Orders", null)))
            .extracting(dto -> dto.get("id")).containsExactly(id);
        assertThat(data(call(HttpMethod.GET, "/" + id, null))).containsEntry("integrationObjectName", "Flow").containsEntry("agentSystemId", tenant.systemId);
        // The collections come back as Invoices, Orders, which is not the order they were created
        // in.
        assertThat(call(HttpMethod.GET, "/collections/integration_object/" + tenant.objectId, null).getBody().get("data")).isEqualTo(List.of("Invoices", "Orders"));

        Map<String, Object> update = request(tenant.objectId, "Orders", "Changed order", "<Order/>");
        // An update is a PUT of the full request plus its id.
        update.put("id", id);
        // The new body "<Order/>" switches the detected content type to XML.
        assertThat(data(call(HttpMethod.PUT, "", update))).containsEntry("name", "Changed order").containsEntry("requestBodyContentType", "XML");
        assertThat(data(call(HttpMethod.GET, "/" + id, null))).containsEntry("requestBody", "<Order/>");
        // Reusing an existing name is refused; the refusal is read from "message" because call
        // does not check the status.
        assertThat(call(HttpMethod.POST, "", request(tenant.objectId, "Orders", "Changed order", "x")).getBody().get("message").toString())
            .contains("already exists");

        // Deleting by collection removes every request of Orders for the agent.
        call(HttpMethod.DELETE, "", Map.of("agentId", tenant.agentId, "collections", List.of("Orders")));
        assertThat(list(call(HttpMethod.GET, "/agents/" + tenant.agentId, null))).extracting(dto -> dto.get("name")).containsExactly("Other");
        // The deleted request's payload row in the blob store goes with it.
        assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM blob_store_entry WHERE id = ?", Integer.class, created.get("requestPayloadId"))).isZero();
    }

    @Test
    void aStoredRequestRunsAgainstTheFlowOfItsAgentWhichLogsHeadersAndBody() {
        Tenant tenant = new Tenant(false);
        String id = (String) data(call(HttpMethod.POST, "", request(tenant.objectId, "Orders", "Order", "<Order><Id>7</Id></Order>"))).get("id");

        // Runs the stored request by id against the tenant; isForRecording=true is passed through
        // as a query parameter.
        Map<String, Object> run = data(call(HttpMethod.GET, "/run/" + id + "?isForRecording=true", null));

        // The first processing log the tenant recorded is this run's.
        MessageProcessingLog log = tenant.state().getMessageProcessingLogs().get(0);
        assertThat(log.getIntegrationFlowName()).isEqualTo("Flow");
        assertThat(log.getSender()).isEqualTo("Shop");
        // The correlation id the run returns is the one the log holds, and it starts with
        // "garravan|".
        assertThat(log.getCorrelationId()).isEqualTo(run.get("correlationId")).startsWith("garravan|");
        MessageProcessingLogRunStep start = tenant.state().getRunSteps(log.getMessageGuid()).get(0);
        // The first run step's trace holds the request body byte for byte.
        assertThat(new String(start.getTracePayload(), StandardCharsets.UTF_8)).isEqualTo("<Order><Id>7</Id></Order>");
        // Stored headers reach the flow as run step properties, the added Content-type among them.
        assertThat(start.getProperties()).extracting(MessageProcessingLogRunStep.RunStepProperty::getName).contains("SAP_Sender", "Content-type");
        // The execution URL resolves "/{{resource}}" with the flow's externalized value "orders",
        // giving /orders, behind "/http" at the tenant's host and port.
        assertThat(run).containsEntry("messageProcessingLogId", log.getMessageGuid()).containsEntry("responseStatus", "200 OK")
            .containsEntry("responseBody", "<Order><Id>7</Id></Order>").containsEntry("executionUrl", "http://127.0.0.1:" + tenant.port + "/http/orders");
        // The response of the run is written back onto the stored request.
        assertThat(data(call(HttpMethod.GET, "/" + id, null))).containsEntry("responseBody", "<Order><Id>7</Id></Order>");

        // a flow answering without a body leaves the request's own content type as it is, and its run is kept
        String empty = (String) data(call(HttpMethod.POST, "", request(tenant.objectId, "Orders", "Empty", ""))).get("id");
        // The empty answer does not change the content type.
        assertThat(data(call(HttpMethod.GET, "/run/" + empty + "?isForRecording=false", null))).containsEntry("requestBodyContentType", "TEXT");
        // The run's status is kept on the stored request.
        assertThat(data(call(HttpMethod.GET, "/" + empty, null))).containsEntry("requestBodyContentType", "TEXT").containsEntry("responseStatus", "200 OK");
    }

    @Test
    void aLiveRunSendsTheGivenRequestWithoutStoringIt() {
        Tenant tenant = new Tenant(false);
        // Without collection and name the request is never stored, which the last line checks.
        Map<String, Object> liveRun = request(tenant.objectId, null, null, "plain text");
        // A correlation id header sent with the request replaces the generated one.
        liveRun.put("requestHeaders", List.of(Map.of("key", "SAP_MplCorrelationId", "value", "mine")));

        Map<String, Object> result = data(call(HttpMethod.POST, "/runlive?isForRecording=false", liveRun));

        assertThat(result).containsEntry("correlationId", "mine").containsEntry("responseBody", "plain text").containsEntry("responseStatus", "200 OK");
        assertThat(tenant.state().getMessageProcessingLogs()).extracting(MessageProcessingLog::getCorrelationId).containsExactly("mine");
        // No request was stored for the agent.
        assertThat(list(call(HttpMethod.GET, "/agents/" + tenant.agentId, null))).isEmpty();
    }

    @Test
    void theJiraTemplateTargetsTheSearchFlowOnANonProductionAgent() {
        Tenant production = new Tenant(true);
        // The search flow's technical name and package are given to the production agent's object
        // data only.
        jdbc.update("UPDATE cpi_integration_object_data SET technical_name = 'Search_Jira_Issues', package_name = 'Garravan Jira Integration',"
            + " additional_data = ? WHERE id = ?", senderData("Search_Jira_Issues", "/jira/production"), production.objectDataId);
        // A production agent alone does not satisfy the template, which answers that nothing was
        // found.
        assertThat(call(HttpMethod.GET, "/from-template/JiraSearchIssues", null).getBody().get("message").toString()).contains("wasn't found");
        Tenant tenant = new Tenant(false);
        jdbc.update("UPDATE cpi_integration_object_data SET technical_name = 'Search_Jira_Issues', package_name = 'Garravan Jira Integration',"
            + " additional_data = ? WHERE id = ?", senderData("Search_Jira_Issues", "/jira/search"), tenant.objectDataId);

        // With a non-production agent present, the template uses its object and its sender URL and
        // files the result under the collection "External Tickets Providers".
        assertThat(data(call(HttpMethod.GET, "/from-template/JiraSearchIssues", null))).containsEntry("url", "/jira/search")
            .containsEntry("integrationObjectId", tenant.objectId).containsEntry("collection", "External Tickets Providers");
        // An unknown template name is refused.
        assertThat(call(HttpMethod.GET, "/from-template/Other", null).getBody().get("message").toString()).contains("No template");
    }

    @Test
    void theValidatorRefusesIncompleteRequestsAndProductionSystems() {
        Tenant tenant = new Tenant(false);
        // A null name is left out of the map, and the url is removed as well.
        Map<String, Object> incomplete = request(tenant.objectId, "Orders", null, "body");
        incomplete.remove("url");
        // Key "a" appears twice, and its second value is blank.
        incomplete.put("requestHeaders", List.of(Map.of("key", "a", "value", "1"), Map.of("key", "a", "value", " ")));
        // All four problems are reported together in one message.
        assertThat(call(HttpMethod.POST, "", incomplete).getBody().get("message").toString())
            .contains("Name cannot be null or empty", "Url cannot be null or empty", "duplicate keys: a", "empty values: a");

        Tenant production = new Tenant(true);
        // A request for a production agent's object is refused.
        assertThat(call(HttpMethod.POST, "", request(production.objectId, "Orders", "Order", "body")).getBody().get("message").toString())
            .contains("not supported for production system");
        // Nothing was stored for the production agent.
        assertThat(list(call(HttpMethod.GET, "/agents/" + production.agentId, null))).isEmpty();
    }

    @Test
    void adapterFactoriesChooseBySenderAdapterAndObjectType() {
        assertThat(messageAdapterFactory.getMessageAdapter("HTTPS")).isInstanceOf(HttpsCpiMessageAdapter.class);
        assertThat(messageAdapterFactory.getMessageAdapter("SOAP")).isInstanceOf(SoapCpiMessageAdapter.class);
        assertThat(messageAdapterFactory.getMessageAdapter("IDOC")).isInstanceOf(IdocCpiMessageAdapter.class);
        assertThat(messageAdapterFactory.getMessageAdapter("ProcessDirect")).isInstanceOf(ProcessDirectCpiMessageAdapter.class);
        assertThat(messageAdapterFactory.getMessageAdapter("JMS")).isInstanceOf(JmsCpiMessageAdapter.class);
        // AS2 has no adapter in this factory and is refused with IllegalArgumentException.
        assertThatThrownBy(() -> messageAdapterFactory.getMessageAdapter("AS2")).isInstanceOf(IllegalArgumentException.class);
        assertThat(sendMessageRequestAdapterFactory.getMessageSenderAdapter(IntegrationObjectType.IFLOW)).isInstanceOf(CpiFlowSendMessageRequestSender.class);
        // Only IFLOW objects get a sender; ICO is refused.
        assertThatThrownBy(() -> sendMessageRequestAdapterFactory.getMessageSenderAdapter(IntegrationObjectType.ICO)).isInstanceOf(IllegalArgumentException.class);
    }

    /**
     * Every call logs in as the super user and maps the body to a Map; the status is left to the
     * caller.
     */
    private ResponseEntity<Map> call(HttpMethod method, String path, Object body) {
        return restTemplate.exchange("/api/send-message-requests" + path, method, new HttpEntity<>(body, logInAsSuperUser()), Map.class);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> data(ResponseEntity<Map> response) {
        assertThat(response.getStatusCode().is2xxSuccessful()).as(String.valueOf(response.getBody())).isTrue();
        return (Map<String, Object>) response.getBody().get("data");
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> list(ResponseEntity<Map> response) {
        return (List<Map<String, Object>>) response.getBody().get("data");
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> headers(Map<String, Object> dto) {
        return (List<Map<String, Object>>) dto.get("requestHeaders");
    }

    /**
     * Returns a mutable HashMap for callers to edit. Collection and name are put only when
     * non-null, since Map.of rejects null values. The url "/{{resource}}" is the flow's
     * parameterized path.
     */
    private static Map<String, Object> request(String objectId, String collection, String name, String body) {
        Map<String, Object> request = new java.util.HashMap<>(Map.of("integrationObjectId", objectId, "url", "/{{resource}}", "adapterType", "HTTPS",
            "requestBody", body, "requestHeaders", List.of(Map.of("key", "SAP_Sender", "value", "Shop"))));
        if (collection != null) {
            request.put("collection", collection);
        }
        if (name != null) {
            request.put("name", name);
        }
        return request;
    }

    /**
     * Maps the flow's technical name to one HTTPS sender metadata with the given URL and returns
     * it serialized for the additional_data column.
     */
    private static String senderData(String flow, String url) {
        CpiIntegrationObjectData.AdditionalData additionalData = new CpiIntegrationObjectData.AdditionalData();
        additionalData.getIflowTechnicalNameToSenderMetadataList().put(flow,
            List.of(SenderMetadata.builder().componentType("HTTPS").url(url).iFlowTechnicalName(flow).build()));
        return CpiIntegrationObjectData.serializeAdditionalData(additionalData);
    }

    /**
     * A CPI agent of the super user's organization with its tenant stand-in, on which the integration flow "Flow"
     * with the HTTPS sender "/{{resource}}" is deployed, its externalized parameter resource being "orders", and the integration object of that flow.
     */
    private class Tenant {
        /**
         * Port and system id come from the same counter value, so they match each other and are
         * unique within this class.
         */
        final int port = PORT.incrementAndGet();
        final String agentId = UUID.randomUUID().toString();
        final String systemId = "CPI-" + port;
        final String objectDataId = UUID.randomUUID().toString();
        final String objectId = UUID.randomUUID().toString();

        /**
         * The agent row comes first, then the object data, then the integration object that refers
         * to both. The tenant state is set up after the rows.
         */
        Tenant(boolean productionSystem) {
            jdbc.update("INSERT INTO agent (id, organization_id, system_id, platform, protocol, host, port, username, password, additional_data)"
                    + " VALUES (?, ?, ?, 'CPI', 'HTTP', '127.0.0.1', ?, 'user', ?, ?)", agentId, ORG, systemId, port, GarravanCipher.create().encrypt("secret"),
                "{\"cloudPlatformType\":\"CLOUD_FOUNDRY\",\"messageProcessingHost\":\"127.0.0.1\",\"productionSystem\":" + productionSystem + "}");
            jdbc.update("INSERT INTO cpi_integration_object_data (id, organization_id, technical_name, additional_data) VALUES (?, ?, 'Flow', ?)",
                objectDataId, ORG, senderData("Flow", "/{{resource}}"));
            jdbc.update("INSERT INTO integration_object (id, organization_id, agent_id, title, object_type, deleted, hcp_object_data_id)"
                + " VALUES (?, ?, ?, 'Flow', 'IFLOW', FALSE, ?)", objectId, ORG, agentId, objectDataId);
            // The package is created before the flow artifact placed in it. The flow is then
            // deployed and given its externalized parameter resource=orders.
            state().createPackage("Pkg", null, null, null, null);
            state().createArtifact(CpiArtifactType.INTEGRATION_FLOW, "Flow", "Flow", null, "Pkg", "Pkg", flowBundle());
            state().deploy("Flow", "user");
            state().getExternalConfigurations().put("Flow", List.of(new CpiExternalConfiguration("resource", "orders", "xsd:string")));
        }

        CpiSystemState state() {
            // Looks up the tenant state by its base URL; CpiSystemState::new is handed over to
            // supply one when none is found.
            return SystemStandIns.state("http://127.0.0.1:" + port, CpiSystemState.class, CpiSystemState::new);
        }
    }

    /**
     * Builds a zip holding one Flow.iflw whose XML declares an HTTPS sender with urlPath
     * "/{{resource}}".
     */
    private static byte[] flowBundle() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // try-with-resources closes the ZipOutputStream, which finishes the archive before the
        // bytes are read.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("Flow.iflw"));
            zip.write(("<definitions xmlns='http://www.omg.org/spec/BPMN/20100524/MODEL' xmlns:ifl='http:///com.sap.ifl.model/Ifl.xsd'>"
                + "<participant id='Sender'/><messageFlow sourceRef='Sender'><extensionElements>"
                + "<ifl:property><key>ComponentType</key><value>HTTPS</value></ifl:property>"
                + "<ifl:property><key>urlPath</key><value>/{{resource}}</value></ifl:property>"
                + "</extensionElements></messageFlow></definitions>").getBytes(StandardCharsets.UTF_8));
        } catch (IOException ex) {
            // The IOException of the zip stream is rethrown unchecked so that callers need no
            // throws clause.
            throw new IllegalStateException(ex);
        }
        return bytes.toByteArray();
    }
}
