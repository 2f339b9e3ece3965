/*
 * Holds one message entry as the monitoring service sends it. JAXB reads and writes the plain
 * fields directly, because access is by field. The getters do not expose those fields as they are:
 * each one wraps its field in a fresh JAXBElement through WsElements.of, and gives null when the
 * field is null. Callers such as AdapterFrameworkIrtData must therefore unwrap every getter's
 * result and check it for null. The setters are generated by Lombok and take plain values.
 */
package com.garravan.irt.pro.adaptermessagemonitor.ws;

import com.garravan.irt.pro.adaptermessagemonitor.ws.data.MessageParty;

import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import java.util.Date;

import lombok.Setter;

/**
 * One message entry of the adapter framework: ids, direction, status, parties, interfaces and start time.
 */
@Setter
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AdapterFrameworkData")
public class AdapterFrameworkData {

    /**
     * Field names match the element names the getters pass to WsElements.of. Renaming a field
     * changes the XML binding but not those element names.
     */
    private String messageID;
    private String messageKey;
    private String parentID;
    private String referenceID;
    private String correlationID;
    private String direction;
    private String status;
    private String qualityOfService;
    private String protocol;
    private String connectionName;
    private String scenarioIdentifier;
    private String senderName;
    private MessageParty senderParty;
    private String senderInterfaceName;
    private String senderInterfaceNamespace;
    private String receiverName;
    private MessageParty receiverParty;
    private String receiverInterfaceName;
    private String receiverInterfaceNamespace;
    private Date startTime;

    /**
     * Creates a new JAXBElement on each call; the wrapper is not cached. It gives null, not an
     * empty element, when messageID is null.
     */
    public JAXBElement<String> getMessageID() {
        return WsElements.of("messageID", String.class, messageID);
    }

    public JAXBElement<String> getMessageKey() {
        return WsElements.of("messageKey", String.class, messageKey);
    }

    public JAXBElement<String> getParentID() {
        return WsElements.of("parentID", String.class, parentID);
    }

    public JAXBElement<String> getReferenceID() {
        return WsElements.of("referenceID", String.class, referenceID);
    }

    /**
     * Nothing in AdapterFrameworkIrtData.buildFromAdapterFrameworkData reads this getter.
     */
    public JAXBElement<String> getCorrelationID() {
        return WsElements.of("correlationID", String.class, correlationID);
    }

    public JAXBElement<String> getDirection() {
        return WsElements.of("direction", String.class, direction);
    }

    public JAXBElement<String> getStatus() {
        return WsElements.of("status", String.class, status);
    }

    public JAXBElement<String> getQualityOfService() {
        return WsElements.of("qualityOfService", String.class, qualityOfService);
    }

    public JAXBElement<String> getProtocol() {
        return WsElements.of("protocol", String.class, protocol);
    }

    public JAXBElement<String> getConnectionName() {
        return WsElements.of("connectionName", String.class, connectionName);
    }

    public JAXBElement<String> getScenarioIdentifier() {
        return WsElements.of("scenarioIdentifier", String.class, scenarioIdentifier);
    }

    public JAXBElement<String> getSenderName() {
        return WsElements.of("senderName", String.class, senderName);
    }

    /**
     * Wraps the whole party object. Its name is wrapped once more inside MessageParty.getName, so
     * reading the name needs two unwraps.
     */
    public JAXBElement<MessageParty> getSenderParty() {
        return WsElements.of("senderParty", MessageParty.class, senderParty);
    }

    public JAXBElement<String> getSenderInterfaceName() {
        return WsElements.of("senderInterfaceName", String.class, senderInterfaceName);
    }

    public JAXBElement<String> getSenderInterfaceNamespace() {
        return WsElements.of("senderInterfaceNamespace", String.class, senderInterfaceNamespace);
    }

    public JAXBElement<String> getReceiverName() {
        return WsElements.of("receiverName", String.class, receiverName);
    }

    public JAXBElement<MessageParty> getReceiverParty() {
        return WsElements.of("receiverParty", MessageParty.class, receiverParty);
    }

    public JAXBElement<String> getReceiverInterfaceName() {
        return WsElements.of("receiverInterfaceName", String.class, receiverInterfaceName);
    }

    public JAXBElement<String> getReceiverInterfaceNamespace() {
        return WsElements.of("receiverInterfaceNamespace", String.class, receiverInterfaceNamespace);
    }

    /**
     * The only getter that gives the raw field, without a wrapper, so a null start time comes back
     * as plain null.
     */
    public Date getStartTimeAsDate() {
        return startTime;
    }
}
