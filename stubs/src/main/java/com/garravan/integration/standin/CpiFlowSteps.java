// Stands in for the SAP system: how a Cloud Integration tenant runs the Groovy script and XSLT mapping steps of a deployed integration flow on a message.
package com.garravan.integration.standin;

import com.sap.gateway.ip.core.customdev.util.Message;

import groovy.lang.GroovyShell;
import groovy.lang.Script;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.springframework.http.HttpHeaders;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The steps of the flow's model (.iflw) run in the order they are written: a call activity of type
 * "Script" calls the function ("scriptFunction", processData when unset) of the Groovy script
 * src/main/resources/script/{script} of the bundle with the message; one of type "Mapping" with a
 * "mappingname" applies the XSLT src/main/resources/mapping/{mappingname}.xsl to the body. Other steps
 * leave the message as it is. A failing step fails the message with its error.
 */
final class CpiFlowSteps {

    private static final String SCRIPT_FOLDER = "src/main/resources/script/";
    private static final String MAPPING_FOLDER = "src/main/resources/mapping/";

    private CpiFlowSteps() {
    }

    /**
     * The body the flow gives for the payload sent with the headers.
     */
    static byte[] run(byte[] bundledModel, byte[] payload, HttpHeaders headers) throws Exception {
        Map<String, byte[]> entries = entries(bundledModel);
        byte[] model = entries.entrySet().stream().filter(entry -> entry.getKey().endsWith(".iflw")).map(Map.Entry::getValue)
            .findFirst().orElse(null);
        if (model == null) {
            return payload;
        }
        Message message = new Message();
        message.setBody(payload);
        headers.forEach((name, values) -> message.setHeader(name, String.join(",", values)));
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(model));
        NodeList activities = document.getElementsByTagNameNS("*", "callActivity");
        for (int i = 0; i < activities.getLength(); i++) {
            Map<String, String> properties = CpiSystemState.properties((Element) activities.item(i));
            if ("Script".equals(properties.get("activityType"))) {
                runScript(message, resource(entries, SCRIPT_FOLDER + properties.get("script")), properties.get("script"),
                    properties.getOrDefault("scriptFunction", "processData"));
            } else if ("Mapping".equals(properties.get("activityType")) && properties.containsKey("mappingname")) {
                message.setBody(transform(resource(entries, MAPPING_FOLDER + properties.get("mappingname") + ".xsl"), message.getBody(byte[].class)));
            }
        }
        return message.getBody(byte[].class);
    }

    private static void runScript(Message message, byte[] source, String name, String function) {
        Script script = new GroovyShell(CpiFlowSteps.class.getClassLoader()).parse(new String(source, StandardCharsets.UTF_8), name);
        Object result = script.invokeMethod(function, new Object[]{message});
        if (result instanceof Message resultMessage && resultMessage != message) {
            message.setBody(resultMessage.getBody());
            message.setHeaders(resultMessage.getHeaders());
            message.setProperties(resultMessage.getProperties());
        }
    }

    private static byte[] transform(byte[] xslt, byte[] body) throws Exception {
        TransformerFactory factory = TransformerFactory.newInstance();
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        factory.newTransformer(new StreamSource(new ByteArrayInputStream(xslt)))
            .transform(new StreamSource(new ByteArrayInputStream(body)), new StreamResult(result));
        return result.toByteArray();
    }

    private static byte[] resource(Map<String, byte[]> entries, String path) {
        byte[] resource = entries.get(path);
        if (resource == null) {
            throw new IllegalStateException("The flow has no resource " + path);
        }
        return resource;
    }

    private static Map<String, byte[]> entries(byte[] bundledModel) throws IOException {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(bundledModel == null ? new byte[0] : bundledModel))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                entries.put(entry.getName(), zip.readAllBytes());
            }
        }
        return entries;
    }
}
