// Stands in for the PI/PO systems the program calls over HTTP/SOAP itself: the admin web log-on and the IRT component's recording and stored-message services.
package com.garravan.integration.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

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
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.namespace.QName;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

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
    static final String RECORDING_NS = "urn:garravan.com:irt:pro:recording";
    private static final int MAX_FAILED_LOGONS = 3;

    private final HttpServer server;
    @Getter
    private final int port;
    private final String username;
    private final String password;
    private final Map<String, String> salts = new ConcurrentHashMap<>();
    private final Map<String, Integer> failedLogons = new ConcurrentHashMap<>();

    public PiSystemStandIn(Environment environment) throws IOException {
        username = environment.getProperty("irt.standin.pi.username", "pi-user");
        password = environment.getProperty("irt.standin.pi.password", "pi-password");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", environment.getProperty("irt.standin.pi.port", Integer.class, 0)), 0);
        server.createContext(ADMIN_APP, this::logon);
        server.createContext("/IrtProdComponent/", this::soap);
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
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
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
                default -> body.addFault(new QName("http://schemas.xmlsoap.org/soap/envelope/", "Client"), "Unknown operation " + in.getLocalName());
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            response.writeTo(bytes);
            reply(exchange, body.hasFault() ? 500 : 200, "text/xml; charset=utf-8", bytes.toString(StandardCharsets.UTF_8));
        } catch (Exception ex) {
            log.warn("PI system stand-in could not answer {}", exchange.getRequestURI(), ex);
            reply(exchange, 400, "text/plain", String.valueOf(ex.getMessage()));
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

    @Override
    public void destroy() {
        server.stop(0);
    }
}
