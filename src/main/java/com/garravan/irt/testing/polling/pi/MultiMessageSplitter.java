/*
 * Takes polling results and replaces each downloaded multi-message with one result per contained
 * message. Other results pass through in their original order. splitMessagePollingResultsIfNeeded
 * asks split to parse the payload. An empty answer means the original result is kept. Otherwise
 * each part gets a copied result whose payload, external id and order number are its own. split
 * turns any parse or transform failure into an empty answer, so a payload that isn't XML never
 * stops the caller.
 */
package com.garravan.irt.testing.polling.pi;

import com.garravan.commons.HashBuilder;
import com.garravan.irt.common.dto.wspolling.MessagePollingResult;
import com.garravan.irt.common.dto.wspolling.MessagePollingStatus;
import com.garravan.irt.pro.integration.ProReceivedMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Splits the downloaded multi-messages (a root element with the split element name, e.g.
 * "Messages", holding one element per message, "Message1", "Message2", ...) into one result per
 * contained message; every other result stays as it is.
 */
@Slf4j
@RequiredArgsConstructor
public class MultiMessageSplitter {

    /**
     * Compared with the local name of the payload's root element. Parsing is namespace aware, so a
     * prefixed root such as "ns:Messages" still matches "Messages".
     */
    private final String splitElementName;

    /**
     * Output order follows input order, with the parts of one message kept together in document
     * order.
     */
    public List<MessagePollingResult> splitMessagePollingResultsIfNeeded(List<MessagePollingResult> messagePollingResults) {
        List<MessagePollingResult> splitResults = new ArrayList<>();
        for (MessagePollingResult messagePollingResult : messagePollingResults) {
            // Only results that were downloaded and carry a received message are parsed. Every
            // other result gets no parts and is kept as is.
            List<byte[]> parts = MessagePollingStatus.DOWNLOADED.equals(messagePollingResult.getStatus()) && messagePollingResult.getProReceivedMessage() != null
                ? split(messagePollingResult.getProReceivedMessage().getPayload())
                : List.of();
            // No parts covers a payload that isn't a multi-message, one that failed to parse, and
            // one whose message elements hold no child elements.
            if (parts.isEmpty()) {
                splitResults.add(messagePollingResult);
                continue;
            }
            for (int i = 0; i < parts.size(); i++) {
                // Each part starts from deepCopy() of the original received message and of the
                // original result, then gets its own payload, id and order number.
                ProReceivedMessage part = messagePollingResult.getProReceivedMessage().deepCopy();
                part.setPayload(parts.get(i));
                // The external id is a hash of the original external id and the 1-based part
                // number, so the parts of one message get distinct ids. The first part (i = 0)
                // appends 1 and gets order number "1".
                part.setExternalId(HashBuilder.init().append(messagePollingResult.getExternalId()).append(i + 1).build());
                part.setOrderNum(String.valueOf(i + 1));
                MessagePollingResult partResult = messagePollingResult.deepCopy();
                partResult.setProReceivedMessage(part);
                partResult.setExternalId(part.getExternalId());
                splitResults.add(partResult);
            }
        }
        return splitResults;
    }

    /**
     * The messages in a multi-message payload, each as a document of its own; empty when the
     * payload is not a multi-message.
     */
    List<byte[]> split(byte[] payload) {
        // Null or empty payloads are never parsed.
        if (payload == null || payload.length == 0) {
            return List.of();
        }
        try {
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            documentBuilderFactory.setNamespaceAware(true);
            documentBuilderFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            // A payload with a DOCTYPE declaration fails to parse here and is therefore kept whole
            // by the caller.
            documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document document = documentBuilderFactory.newDocumentBuilder().parse(new ByteArrayInputStream(payload));
            Element root = document.getDocumentElement();
            if (!splitElementName.equals(root.getLocalName())) {
                return List.of();
            }
            List<byte[]> parts = new ArrayList<>();
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            // Each part is written as a standalone document that includes an XML declaration.
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
            // There are two levels. The root's element children are the message wrappers, and each
            // element child of a wrapper becomes one part. For example,
            // "<Messages><Message1><A/></Message1><Message2><B/></Message2></Messages>" yields the
            // two parts "<A/>" and "<B/>".
            for (Node messageNode : elements(root.getChildNodes())) {
                for (Node content : elements(messageNode.getChildNodes())) {
                    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                    transformer.transform(new DOMSource(content), new StreamResult(outputStream));
                    parts.add(outputStream.toByteArray());
                }
            }
            return parts;
        } catch (Exception ex) {
            // Parts already collected before a failure are discarded, and the whole payload is
            // treated as a single message.
            log.trace("Payload is not a multi-message: {}", ex.getMessage());
            return List.of();
        }
    }

    /**
     * Keeps only element nodes, which drops whitespace text, comments and processing instructions
     * from the child list.
     */
    private static List<Node> elements(NodeList nodes) {
        List<Node> elements = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
                elements.add(nodes.item(i));
            }
        }
        return elements;
    }
}
