/*
 * Turns a message entry of the monitoring service, whose fields come as JAXBElement wrappers, into
 * a serializable object with plain values, then adds the message group ids, which are set later.
 * buildFromAdapterFrameworkData unwraps each field through value and party, so a missing element
 * becomes null and never throws. getCompressedMessageInterface derives one short interface label
 * from the copied sender or receiver fields. Equality and hashing use only messageId and
 * messageKey, so two copies of the same entry match even when their group ids differ.
 */
package com.garravan.irt.pro.adaptermessagemonitor.dto;

import com.garravan.irt.pro.adaptermessagemonitor.ws.AdapterFrameworkData;
import com.garravan.irt.pro.adaptermessagemonitor.ws.data.MessageParty;

import jakarta.xml.bind.JAXBElement;

import java.io.Serializable;
import java.util.Date;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A message entry of the adapter framework with plain values, and the message group it was put in while polling.
 */
@Getter
@Setter
@ToString
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
public class AdapterFrameworkIrtData implements Serializable {

    /**
     * Only this field and messageKey count for equals and hashCode, so entries with equal ids and
     * keys are equal whatever their other fields hold.
     */
    @EqualsAndHashCode.Include
    private String messageId;
    @EqualsAndHashCode.Include
    private String messageKey;
    private String parentId;
    private String referenceId;
    private String direction;
    private String status;
    private String qualityOfService;
    private String protocol;
    private String connectionName;
    private String scenarioIdentifier;
    private String senderParty;
    private String senderName;
    private String senderInterfaceName;
    private String senderInterfaceNamespace;
    private String receiverParty;
    private String receiverName;
    private String receiverInterfaceName;
    private String receiverInterfaceNamespace;
    private Date startTime;
    /**
     * buildFromAdapterFrameworkData does not set this, so it is null until a caller sets it.
     */
    private String groupId;
    /**
     * Also left null by buildFromAdapterFrameworkData.
     */
    private String outboundGroupId;

    /**
     * Copies field by field, so a null element on the source gives a null field here. The
     * correlation id of the source is not carried over.
     */
    public static AdapterFrameworkIrtData buildFromAdapterFrameworkData(AdapterFrameworkData afd) {
        AdapterFrameworkIrtData data = new AdapterFrameworkIrtData();
        data.setMessageId(value(afd.getMessageID()));
        data.setMessageKey(value(afd.getMessageKey()));
        data.setParentId(value(afd.getParentID()));
        data.setReferenceId(value(afd.getReferenceID()));
        data.setDirection(value(afd.getDirection()));
        data.setStatus(value(afd.getStatus()));
        data.setQualityOfService(value(afd.getQualityOfService()));
        data.setProtocol(value(afd.getProtocol()));
        data.setConnectionName(value(afd.getConnectionName()));
        data.setScenarioIdentifier(value(afd.getScenarioIdentifier()));
        // Keeps only the party's name, not the whole MessageParty.
        data.setSenderParty(party(afd.getSenderParty()));
        data.setSenderName(value(afd.getSenderName()));
        data.setSenderInterfaceName(value(afd.getSenderInterfaceName()));
        data.setSenderInterfaceNamespace(value(afd.getSenderInterfaceNamespace()));
        data.setReceiverParty(party(afd.getReceiverParty()));
        data.setReceiverName(value(afd.getReceiverName()));
        data.setReceiverInterfaceName(value(afd.getReceiverInterfaceName()));
        data.setReceiverInterfaceNamespace(value(afd.getReceiverInterfaceNamespace()));
        // startTime is already a plain Date, so it needs no unwrapping.
        data.setStartTime(afd.getStartTimeAsDate());
        return data;
    }

    /**
     * The sender interface in short form, "{namespace}name"; the receiver interface when the sender one is unknown.
     */
    public String getCompressedMessageInterface() {
        // Both the name and the namespace are picked by whether senderInterfaceName is set. A
        // sender name is therefore never paired with the receiver's namespace: sender "Order" with
        // a null namespace gives "Order", not the receiver's.
        String name = senderInterfaceName != null ? senderInterfaceName : receiverInterfaceName;
        String namespace = senderInterfaceName != null ? senderInterfaceNamespace : receiverInterfaceNamespace;
        if (name == null) {
            return null;
        }
        // For example, a null sender name with receiver "Invoice" in "urn:x" gives
        // "{urn:x}Invoice".
        return namespace == null ? name : "{" + namespace + "}" + name;
    }

    /**
     * A null element means the value was absent, and it gives null.
     */
    private static String value(JAXBElement<String> element) {
        return element == null ? null : element.getValue();
    }

    private static String party(JAXBElement<MessageParty> element) {
        // Gives null when the element is missing, when it holds no party, or when the party has no
        // name.
        return element == null || element.getValue() == null ? null : value(element.getValue().getName());
    }
}
