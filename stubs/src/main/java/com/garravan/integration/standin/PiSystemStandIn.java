// Stands in for the PI/PO systems the program calls over HTTP/SOAP itself: the admin web log-on, the NWA system properties application, the IRT component's recording and stored-message services, the adapter message monitoring and alert retrieval services, the TPM query service, the repository/directory simple query and the XI SOAP adapter message servlet; and, on the same server, the catalog of the SAP API Business Hub (favorite API packages).
package com.garravan.integration.standin;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;
import jakarta.xml.bind.DatatypeConverter;
import jakarta.xml.soap.MessageFactory;
import jakarta.xml.soap.MimeHeaders;
import jakarta.xml.soap.SOAPBody;
import jakarta.xml.soap.SOAPElement;
import jakarta.xml.soap.SOAPMessage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.text.StringEscapeUtils;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.core.env.Environment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Listens on 127.0.0.1 at irt.standin.pi.port (a free port when unset); an agent with host 127.0.0.1
 * and that port is a PI system held in memory, keyed by the address its requests name. Log-on accepts
 * irt.standin.pi.username / irt.standin.pi.password and locks the user after three failures.
 */
@Slf4j
@AutoConfiguration
public class PiSystemStandIn implements DisposableBean {

    static final String ADMIN_APP = "/webdynpro/dispatcher/sap.com/com.sap.xi.adminweb/AdminApp";
    static final String SYSTEM_PROPERTIES_APP = "/webdynpro/resources/sap.com/tc~lm~itsam~ui~mainframe~wd/FloorPlanApp";
    static final String RECORDING_NS = "urn:garravan.com:irt:pro:recording";
    static final String MONITOR_NS = "urn:AdapterMessageMonitoringVi";
    static final String AFW_NS = "urn:com.sap.aii.mdt.server.adapterframework.ws";
    static final String DATA_NS = "urn:com.sap.aii.mdt.api.data";
    static final String ALERT_NS = "urn:AlertRetrieveAPI_V2";
    private static final int MAX_FAILED_LOGONS = 3;
    /** TPM query service: object type to the answer's element and the element holding the object's name. */
    private static final Map<String, String[]> TPM_ELEMENTS = Map.of("AGREEMENT", new String[]{"agreement", "description"},
        "CERTIFICATE_PROFILE", new String[]{"certificateProfile", "profileName"}, "CODELIST", new String[]{"codelist", "codelistName"},
        "FUNCTIONAL_PROFILE", new String[]{"functionalProfile", "functionalProfileName"}, "PARTNER", new String[]{"partner", "partnerName"},
        "TEMPLATE", new String[]{"template", "templateName"});

    private final HttpServer server;
    @Getter
    private final int port;
    private final String username;
    private final String password;
    /** The Authorization header of a request that authenticates with basic authentication. */
    private final String basicAuthorization;
    private final Map<String, String> salts = new ConcurrentHashMap<>();
    private final Map<String, Integer> failedLogons = new ConcurrentHashMap<>();
    /** Web Dynpro sessions of the system properties application: secure id to the UI step reached (0 opened, 1 services tab, 2 XI service). */
    private final Map<String, Integer> webDynproSessions = new ConcurrentHashMap<>();

    public PiSystemStandIn(Environment environment) throws IOException {
        username = environment.getProperty("irt.standin.pi.username", "pi-user");
        password = environment.getProperty("irt.standin.pi.password", "pi-password");
        // Requests are checked by comparing their Authorization header with this exact string, so
        // a scheme written as "basic" or spaced otherwise is refused here, though HTTP treats the
        // scheme name case-insensitively.
        basicAuthorization = "Basic " + Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", environment.getProperty("irt.standin.pi.port", Integer.class, 0)), 0);
        server.createContext(ADMIN_APP, this::logon);
        server.createContext("/IrtProdComponent/", this::soap);
        server.createContext(SYSTEM_PROPERTIES_APP, this::systemProperties);
        server.createContext("/AdapterMessageMonitoring/", this::soap);
        server.createContext("/AlertRetrieveAPI_V2_Service/", this::soap);
        server.createContext("/TPMQueryService/", this::soap);
        server.createContext("/rep/support/SimpleQuery", this::simpleQuery);
        server.createContext("/dir/support/SimpleQuery", this::simpleQuery);
        server.createContext("/XISOAPAdapter/MessageServlet", this::xiMessage);
        server.createContext("/odata/1.0/catalog.svc/ContentEntities.ContentPackages", this::apiHubPackages);
        server.start();
        port = server.getAddress().getPort();
        log.info("PI system stand-in listens on 127.0.0.1:{}", port);
    }

    private void logon(HttpExchange exchange) throws IOException {
        if ("GET".equals(exchange.getRequestMethod())) {
            String salt = UUID.randomUUID().toString();
            salts.put(salt, salt);
            reply(exchange, 200, "text/html", "<html><body><form method=\"post\"><input type=\"hidden\" name=\"j_salt\" value=\"" + salt
                + "\"/><input name=\"j_username\"/><input type=\"password\" name=\"j_password\"/></form></body></html>");
            return;
        }
        Map<String, String> form = readForm(exchange);
        String user = form.getOrDefault("j_username", "");
        String error = null;
        if (form.get("j_salt") == null || salts.remove(form.get("j_salt")) == null) {
            error = "Logon page expired";
        } else if (failedLogons.getOrDefault(user, 0) >= MAX_FAILED_LOGONS) {
            error = "User account locked";
        } else if (!username.equals(user) || !password.equals(form.get("j_password"))) {
            error = failedLogons.merge(user, 1, Integer::sum) >= MAX_FAILED_LOGONS ? "User account locked" : "User authentication failed";
        } else {
            failedLogons.remove(user);
        }
        reply(exchange, 200, "text/html", error == null
            ? "<html><body><div class=\"urMsgBar\">Welcome</div></body></html>"
            : "<html><body><div class=\"urMsgBarErr\">" + error + "</div></body></html>");
    }

    /**
     * GET opens a session (basic authentication, else the log-on page); each POSTed event moves its UI on:
     * services tab, the XI adapter service, then a property filter whose matches are listed.
     */
    private void systemProperties(HttpExchange exchange) throws IOException {
        String systemKey = "http://" + exchange.getRequestHeaders().getFirst("Host");
        if ("GET".equals(exchange.getRequestMethod())) {
            if (!basicAuthorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                reply(exchange, 200, "text/html", "<html><body><form><label class=\"urLblStdNew\"><nobr>User<span class=urLblReq>&nbsp;*</span></nobr></label>"
                    + "<label class=\"urLblStdNew\" for=\"logonpassfield\"><nobr>Password<span class=urLblReq>&nbsp;*</span></nobr></label></form></body></html>");
                return;
            }
            String secureId = UUID.randomUUID().toString();
            webDynproSessions.put(secureId, 0);
            reply(exchange, 200, "text/html", "<html><body><form name=\"sap.client.SsrClient.form\" method=\"post\">"
                + "<input type=\"hidden\" name=\"sap-wd-appwndid\" value=\"" + UUID.randomUUID() + "\">"
                + "<input type=\"hidden\" name=\"sap-wd-cltwndid\" value=\"WID" + System.nanoTime() + "\">"
                + "<input type=\"hidden\" name=\"sap-wd-norefresh\" value=\"X\">"
                + "<input type=\"hidden\" name=\"sap-wd-secure-id\" value=\"" + secureId + "\"></form></body></html>");
            return;
        }
        Map<String, String> form = readForm(exchange);
        Integer step = webDynproSessions.get(form.getOrDefault("sap-wd-secure-id", ""));
        String events = form.getOrDefault("SAPEVENTQUEUE", "");
        if (step == null) {
            reply(exchange, 400, "text/html", "<html><body>Web Dynpro session expired</body></html>");
            return;
        }
        StringBuilder page = new StringBuilder("<html><body>");
        if (events.contains("TabStrip_TabSelect") && events.contains("DetailsTabStrip")) {
            step = 1;
        } else if (step >= 1 && events.contains("ServicesTable")) {
            step = 2;
        } else if (step >= 2 && events.contains("ConfigurationPropertyTableView.Table")) {
            String filter = events.replaceAll("(?s).*ConfigurationPropertyTableView\\.Table:\\d+\ue005Value\ue004([^\ue003]*)\ue003.*", "$1");
            page.append("<table>");
            PiSystemPropertiesState.of(systemKey).find("XPI Adapter: XI", filter).forEach((name, value) -> page.append("<tr><td><span>")
                .append(name).append("</span></td><td><input value=\"").append(escapeWebDynpro(value)).append("\"></td></tr>"));
            page.append("</table>");
        }
        webDynproSessions.put(form.get("sap-wd-secure-id"), step);
        reply(exchange, 200, "text/html", page.append("</body></html>").toString());
    }

    private static String escapeWebDynpro(String value) {
        return value.replace("&", "&amp;").replace("\"", "&quot;").replace("=", "&#x3d;").replace(" ", "&#x20;").replace("<", "&lt;");
    }

    private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return form;
    }

    /**
     * The simple query (basic authentication): an HTML table of the directory state's objects of the posted type changed since
     * the date ("yyyy-MM-dd'T'HH:mm:ss.SSS" in the posted timezone).
     */
    private void simpleQuery(HttpExchange exchange) throws IOException {
        if (!basicAuthorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            reply(exchange, 401, "text/plain", "Unauthorized");
            return;
        }
        Map<String, String> form = readForm(exchange);
        Date changedSince;
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
            format.setTimeZone(TimeZone.getTimeZone(form.getOrDefault("timezone", "UTC")));
            changedSince = format.parse(form.getOrDefault("changedSince", ""));
        } catch (ParseException ex) {
            reply(exchange, 400, "text/plain", ex.getMessage());
            return;
        }
        DirectorySystemState state = SystemStandIns.state("http://" + exchange.getRequestHeaders().getFirst("Host"), DirectorySystemState.class,
            DirectorySystemState::new);
        StringBuilder html = new StringBuilder("<html><body><table><tr><th>Type</th><th>Name</th><th>Namespace</th><th>Changed On</th><th>Deleted</th></tr>");
        for (DirectorySystemState.RegistryObject object : state.findObjects(form.get("type"), changedSince, "true".equals(form.get("deleted")),
            form.get("name"), form.get("namespace"))) {
            html.append("<tr>");
            for (Object value : List.of(object.getType(), object.getName(), Objects.toString(object.getNamespace(), ""),
                DateTimeFormatter.ISO_INSTANT.format(object.getChangedOn().toInstant()), object.isDeleted())) {
                html.append("<td>").append(StringEscapeUtils.escapeHtml4(value.toString())).append("</td>");
            }
            html.append("</tr>");
        }
        reply(exchange, 200, "text/html; charset=utf-8", html.append("</table></body></html>").toString());
    }

    /**
     * The API hub's packages (basic authentication) as OData JSON; only the filter "Favorite eq true" is known.
     */
    private void apiHubPackages(HttpExchange exchange) throws IOException {
        if (!basicAuthorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            reply(exchange, 401, "text/plain", "Unauthorized");
            return;
        }
        String filter = URLDecoder.decode(Objects.toString(exchange.getRequestURI().getRawQuery(), ""), StandardCharsets.UTF_8);
        // A request with no $filter, or any other filter, gets 400 here, whereas an OData service
        // answers a request without $filter with all entities of the set.
        if (!filter.contains("$filter=Favorite eq true")) {
            reply(exchange, 400, "application/json", "{\"error\":{\"message\":\"Only favorite packages can be listed\"}}");
            return;
        }
        List<Map<String, String>> packages = ApiHubState.of("http://" + exchange.getRequestHeaders().getFirst("Host")).getFavoritePackages();
        reply(exchange, 200, "application/json", new ObjectMapper().writeValueAsString(Map.of("d", Map.of("results", packages))));
    }

    private void soap(HttpExchange exchange) throws IOException {
        String systemKey = "http://" + exchange.getRequestHeaders().getFirst("Host");
        try {
            MimeHeaders headers = new MimeHeaders();
            exchange.getRequestHeaders().forEach((name, values) -> values.forEach(value -> headers.addHeader(name, value)));
            SOAPMessage request = MessageFactory.newInstance().createMessage(headers, exchange.getRequestBody());
            Element in = firstElement(request.getSOAPBody());
            SOAPMessage response = MessageFactory.newInstance().createMessage();
            SOAPBody body = response.getSOAPBody();
            PiMessageMonitorState state = PiMessageMonitorState.of(systemKey);
            switch (in.getLocalName()) {
                case "testRecordingIn" -> {
                    String id = state.store(text(in, "testRunId").getBytes(StandardCharsets.UTF_8), Map.of("contentType", "text/plain"));
                    SOAPElement out = body.addChildElement("messageObjectOut", "ns", RECORDING_NS);
                    out.addChildElement("responseCode", "ns").addTextNode("SUCCESS");
                    out.addChildElement("responseMessage", "ns").addTextNode(id);
                }
                case "getStoredMessagesIn" -> {
                    SOAPElement out = body.addChildElement("getStoredMessagesOut", "ns", RECORDING_NS);
                    boolean withPayload = "true".equals(text(in, "withPayload"));
                    List<String> ids = texts(in, "messageIds");
                    for (PiMessageMonitorState.StoredEntry entry : ids.isEmpty() ? state.all() : state.find(ids)) {
                        addStoredMessage(out.addChildElement("storedMessages", "ns"), entry, withPayload);
                    }
                }
                case "deleteStoredMessagesIn" -> body.addChildElement("deleteStoredMessagesOut", "ns", RECORDING_NS)
                    .addChildElement("deletedCount", "ns").addTextNode(String.valueOf(state.delete(texts(in, "messageIds"))));
                case "getUploadedMessageIn" -> {
                    SOAPElement out = body.addChildElement("getUploadedMessageOut", "ns", RECORDING_NS);
                    List<String> ids = List.of(text(in, "messageId"));
                    for (PiMessageMonitorState.StoredEntry entry : state.find(ids)) {
                        addStoredMessage(out.addChildElement("storedMessage", "ns"), entry, "true".equals(text(in, "withPayload")));
                    }
                    if ("true".equals(text(in, "deleteAfterRead"))) {
                        state.delete(ids);
                    }
                }
                case "getMessageList" -> {
                    Date from = date(text(in, "fromTime"));
                    Date to = date(text(in, "toTime"));
                    List<PiMessageMonitorState.MessageEntry> found = state.findMessageEntries(e ->
                        (from == null || !e.getStartTime().before(from)) && (to == null || !e.getStartTime().after(to))
                            && ("OUTBOUND".equals(e.getDirection()) ? "true".equals(text(in, "includeOutbound")) : "true".equals(text(in, "includeInbound")))
                            && matches(in, "senderInterfaceName", e.getSenderInterfaceName()) && matches(in, "senderInterfaceNamespace", e.getSenderInterfaceNamespace())
                            && matches(in, "senderParty", e.getSenderParty()) && matches(in, "senderName", e.getSenderName())
                            && matches(in, "status", e.getStatus()) && matches(in, "qualityOfService", e.getQualityOfService())
                            && matches(in, "receiverParty", e.getReceiverParty()) && matches(in, "receiverName", e.getReceiverName())
                            && matches(in, "receiverInterfaceName", e.getReceiverInterfaceName())
                            && matches(in, "receiverInterfaceNamespace", e.getReceiverInterfaceNamespace())
                            && matches(in, "scenarioIdentifier", e.getScenarioIdentifier()));
                    int max = text(in, "maxMessages").isEmpty() ? found.size() : Integer.parseInt(text(in, "maxMessages"));
                    addEntries(body, "getMessageListResponse", found.subList(0, Math.min(max, found.size())));
                }
                case "getMessagesByIDs" -> {
                    List<String> ids = texts(in, "messageIds");
                    List<String> referenceIds = texts(in, "referenceIds");
                    List<String> correlationIds = texts(in, "correlationIds");
                    addEntries(body, "getMessagesByIDsResponse", state.findMessageEntries(e -> ids.contains(e.getMessageId())
                        || referenceIds.contains(e.getReferenceId()) || correlationIds.contains(e.getCorrelationId())));
                }
                case "getMessagesWithSuccessors" -> {
                    List<String> ids = texts(in, "messageIds");
                    addEntries(body, "getMessagesWithSuccessorsResponse", state.findMessageEntries(e -> ids.contains(e.getMessageId()) || ids.contains(e.getParentId())));
                }
                case "cancelMessages" -> {
                    SOAPElement resultList = body.addChildElement("cancelMessagesResponse", "vi", MONITOR_NS).addChildElement("response", "vi")
                        .addChildElement(new QName("resultList"));
                    for (String key : texts(in, "messageKeys")) {
                        addAdminActionResult(resultList.addChildElement("adminActionResult", "afw", AFW_NS), key, state.changeStatus(key, "canceled"));
                    }
                }
                case "resendMessages" -> {
                    SOAPElement resultList = body.addChildElement("resendMessagesResponse", "vi", MONITOR_NS).addChildElement("response", "vi")
                        .addChildElement(new QName("resultList"));
                    for (String key : texts(in, "messageKeys")) {
                        boolean resent = state.resend(key);
                        SOAPElement result = resultList.addChildElement("adminActionResult", "afw", AFW_NS);
                        result.addChildElement("messageKey", "afw").addTextNode(key);
                        result.addChildElement("successful", "afw").addTextNode(String.valueOf(resent));
                        if (!resent) {
                            result.addChildElement("resultCode", "afw").addTextNode("NOT_RESTARTABLE");
                            result.addChildElement("resultText", "afw").addTextNode("No restartable message in error with key " + key);
                        }
                    }
                }
                case "RetrieveSingleAlerts" -> {
                    SOAPElement out = body.addChildElement("RetrieveSingleAlertsResponse", "al", ALERT_NS);
                    for (PiMessageMonitorState.MessageEntry entry : state.takeAlerts(text(in, "ConsumerID"))) {
                        out.addChildElement("return", "al").addTextNode(alertJson(entry));
                    }
                }
                case "failEoioMessage" -> addAdminActionResult(body.addChildElement("failEoioMessageResponse", "vi", MONITOR_NS)
                    .addChildElement("response", "vi"), text(in, "messageKey"), state.changeStatus(text(in, "messageKey"), "systemError"));
                case "getLoggedMessageBytes" -> {
                    byte[] bytes = state.findMessageEntries(e -> text(in, "messageKey").equals(e.getMessageKey())).stream()
                        .map(e -> e.getVersions().get(text(in, "version"))).filter(Objects::nonNull).findFirst().orElse(null);
                    if (bytes == null) {
                        body.addFault(new QName("http://schemas.xmlsoap.org/soap/envelope/", "Server"), "No logged version " + text(in, "version") + " of " + text(in, "messageKey"));
                    } else {
                        body.addChildElement("getLoggedMessageBytesResponse", "vi", MONITOR_NS).addChildElement("response", "vi")
                            .addTextNode(Base64.getEncoder().encodeToString(bytes));
                    }
                }
                case "tpmQueryRequest" -> {
                    String[] element = TPM_ELEMENTS.get(text(in, "objectType"));
                    if (element == null) {
                        body.addFault(new QName("http://schemas.xmlsoap.org/soap/envelope/", "Client"), "Unknown TPM object type " + text(in, "objectType"));
                    } else {
                        SOAPElement out = body.addChildElement(new QName("tpmQueryResponse"));
                        for (Map.Entry<String, String> object : PiTpmState.of(systemKey).find(text(in, "objectType")).entrySet()) {
                            SOAPElement item = out.addChildElement(new QName(element[0]));
                            item.addChildElement(new QName("id")).addTextNode(object.getKey());
                            item.addChildElement(new QName(element[1])).addTextNode(object.getValue());
                        }
                    }
                }
                default -> body.addFault(new QName("http://schemas.xmlsoap.org/soap/envelope/", "Client"), "Unknown operation " + in.getLocalName());
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            response.writeTo(bytes);
            reply(exchange, body.hasFault() ? 500 : 200, "text/xml; charset=utf-8", bytes.toString(StandardCharsets.UTF_8));
        } catch (Exception ex) {
            log.warn("PI system stand-in could not answer {}", exchange.getRequestURI(), ex);
            // A request that cannot be parsed or answered gets a plain-text 400 here, not the SOAP
            // fault with HTTP status 500 that SOAP 1.1 over HTTP gives for a processing error.
            reply(exchange, 400, "text/plain", String.valueOf(ex.getMessage()));
        }
    }

    private static boolean matches(Element request, String filter, String value) {
        String expected = text(request, filter);
        return expected.isEmpty() || expected.equals(value);
    }

    private static Date date(String value) {
        return value.isEmpty() ? null : DatatypeConverter.parseDateTime(value).getTime();
    }

    private static void addEntries(SOAPBody body, String response, List<PiMessageMonitorState.MessageEntry> entries) throws Exception {
        SOAPElement list = body.addChildElement(response, "vi", MONITOR_NS).addChildElement("response", "vi").addChildElement(new QName("list"));
        for (PiMessageMonitorState.MessageEntry entry : entries) {
            SOAPElement afd = list.addChildElement("adapterFrameworkData", "afw", AFW_NS);
            Map<String, String> values = new java.util.LinkedHashMap<>();
            values.put("messageID", entry.getMessageId());
            values.put("messageKey", entry.getMessageKey());
            values.put("parentID", entry.getParentId());
            values.put("referenceID", entry.getReferenceId());
            values.put("correlationID", entry.getCorrelationId());
            values.put("direction", entry.getDirection());
            values.put("status", entry.getStatus());
            values.put("qualityOfService", entry.getQualityOfService());
            values.put("protocol", entry.getProtocol());
            values.put("connectionName", entry.getConnectionName());
            values.put("scenarioIdentifier", entry.getScenarioIdentifier());
            values.put("senderName", entry.getSenderName());
            values.put("senderParty", entry.getSenderParty());
            values.put("senderInterfaceName", entry.getSenderInterfaceName());
            values.put("senderInterfaceNamespace", entry.getSenderInterfaceNamespace());
            values.put("receiverName", entry.getReceiverName());
            values.put("receiverParty", entry.getReceiverParty());
            values.put("receiverInterfaceName", entry.getReceiverInterfaceName());
            values.put("receiverInterfaceNamespace", entry.getReceiverInterfaceNamespace());
            Calendar startTime = Calendar.getInstance();
            startTime.setTime(entry.getStartTime());
            values.put("startTime", DatatypeConverter.printDateTime(startTime));
            for (Map.Entry<String, String> value : values.entrySet()) {
                if (value.getValue() != null) {
                    SOAPElement element = afd.addChildElement(value.getKey(), "afw");
                    (value.getKey().endsWith("Party") ? element.addChildElement("name", "data", DATA_NS) : element).addTextNode(value.getValue());
                }
            }
        }
    }

    /**
     * The alert of a message entry in error: a JSON object of its error, message and parties.
     */
    private static String alertJson(PiMessageMonitorState.MessageEntry entry) throws JsonProcessingException {
        Map<String, Object> alert = new LinkedHashMap<>();
        alert.put("UniqueId", UUID.randomUUID().toString());
        alert.put("ErrCat", entry.getErrorCategory());
        alert.put("ErrCode", entry.getErrorCode());
        alert.put("ErrText", entry.getErrorText());
        alert.put("MsgId", entry.getMessageId());
        alert.put("MsgStatus", entry.getStatus());
        alert.put("Restartable", entry.isRestartable());
        alert.put("Timestamp", entry.getStartTime().toInstant().toString());
        alert.put("FromParty", entry.getSenderParty());
        alert.put("FromService", entry.getSenderName());
        alert.put("ToParty", entry.getReceiverParty());
        alert.put("ToService", entry.getReceiverName());
        alert.put("Interface", entry.getSenderInterfaceName());
        alert.put("Namespace", entry.getSenderInterfaceNamespace());
        alert.put("ScenarioId", entry.getScenarioIdentifier());
        return new ObjectMapper().writeValueAsString(alert);
    }

    private static void addAdminActionResult(SOAPElement result, String messageKey, boolean successful) throws Exception {
        result.addChildElement("messageKey", "afw", AFW_NS).addTextNode(messageKey);
        result.addChildElement("successful", "afw", AFW_NS).addTextNode(String.valueOf(successful));
        if (!successful) {
            result.addChildElement("resultCode", "afw", AFW_NS).addTextNode("NOT_FOUND");
            result.addChildElement("resultText", "afw", AFW_NS).addTextNode("No message with key " + messageKey);
        }
    }

    private static void addStoredMessage(SOAPElement element, PiMessageMonitorState.StoredEntry entry, boolean withPayload) throws Exception {
        element.addChildElement("id", "ns").addTextNode(entry.getId());
        element.addChildElement("checksum", "ns").addTextNode(entry.getChecksum());
        element.addChildElement("creationDate", "ns").addTextNode(
            DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(entry.getCreationDate().toInstant().atOffset(ZoneOffset.UTC)));
        SOAPElement values = element.addChildElement("metadata", "ns").addChildElement("values", "ns");
        for (Map.Entry<String, String> value : entry.getMetadata().entrySet()) {
            SOAPElement mapEntry = values.addChildElement("entry");
            mapEntry.addChildElement("key").addTextNode(value.getKey());
            mapEntry.addChildElement("value").addTextNode(value.getValue());
        }
        if (withPayload) {
            element.addChildElement("payload", "ns").addTextNode(Base64.getEncoder().encodeToString(entry.getPayload()));
        }
    }

    private static Element firstElement(Node parent) {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element element) {
                return element;
            }
        }
        throw new IllegalArgumentException("Empty SOAP body");
    }

    private static List<String> texts(Element parent, String localName) {
        List<String> result = new ArrayList<>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element element && localName.equals(element.getLocalName())) {
                result.add(element.getTextContent().trim());
            }
        }
        return result;
    }

    private static String text(Element parent, String localName) {
        List<String> values = texts(parent, localName);
        return values.isEmpty() ? "" : values.get(0);
    }

    private static void reply(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * The XI SOAP adapter's message servlet: a multipart request (the XI envelope, then the payload) with basic
     * authentication is taken in as a message entry of the system's message monitor, its payload as version "BI".
     */
    private void xiMessage(HttpExchange exchange) throws IOException {
        if (!basicAuthorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            reply(exchange, 401, "text/plain", "Unauthorized");
            return;
        }
        try {
            MimeMultipart multipart = new MimeMultipart(new ByteArrayDataSource(exchange.getRequestBody(), exchange.getRequestHeaders().getFirst("Content-Type")));
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            org.w3c.dom.Document envelope = factory.newDocumentBuilder().parse(multipart.getBodyPart(0).getInputStream());
            Element main = (Element) envelope.getElementsByTagNameNS("*", "Main").item(0);
            Element sender = (Element) main.getElementsByTagNameNS("*", "Sender").item(0);
            Element receiver = (Element) main.getElementsByTagNameNS("*", "Receiver").item(0);
            Element senderInterface = (Element) main.getElementsByTagNameNS("*", "Interface").item(0);
            PiMessageMonitorState.MessageEntry entry = new PiMessageMonitorState.MessageEntry();
            entry.setMessageId(text(main, "MessageId"));
            entry.setSenderParty(text(sender, "Party"));
            entry.setSenderName(text(sender, "Service"));
            if (receiver != null) {
                entry.setReceiverParty(text(receiver, "Party"));
                entry.setReceiverName(text(receiver, "Service"));
            }
            entry.setSenderInterfaceName(senderInterface.getTextContent().trim());
            entry.setSenderInterfaceNamespace(senderInterface.getAttribute("namespace"));
            entry.setQualityOfService(envelope.getElementsByTagNameNS("*", "QualityOfService").item(0).getTextContent().trim());
            entry.getVersions().put("BI", multipart.getBodyPart(1).getInputStream().readAllBytes());
            PiMessageMonitorState.of("http://" + exchange.getRequestHeaders().getFirst("Host")).addMessageEntry(entry);
            reply(exchange, 200, "text/plain", "");
        } catch (Exception ex) {
            reply(exchange, 500, "text/plain", String.valueOf(ex.getMessage()));
        }
    }

    @Override
    public void destroy() {
        server.stop(0);
    }
}
