/*
 * Request body of the getMessageList operation. The string filters are sent only when set, and the
 * flags and limit shape the search.
 */
package com.garravan.irt.pro.adaptermessagemonitor.ws.adaptermessagemonitoringvi;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * Request of a message list: start time range and the sender, receiver, interface, status and scenario filters; null filters match all.
 */
@Getter
@Setter
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "getMessageList")
public class GetMessageList {

    /**
     * Together with toTime, bounds the start times of the messages searched for.
     */
    private Date fromTime;
    private Date toTime;
    private String senderInterfaceName;
    private String senderInterfaceNamespace;
    private String senderParty;
    private String senderName;
    private String status;
    private String qualityOfService;
    private String receiverParty;
    private String receiverName;
    private String receiverInterfaceName;
    private String receiverInterfaceNamespace;
    private String scenarioIdentifier;
    /**
     * Primitive flags default to false. A request that sets neither includeOutbound nor
     * includeInbound sends both as false.
     */
    private boolean includeOutbound;
    private boolean includeInbound;
    /**
     * Also false unless set.
     */
    private boolean includeLogLocations;
    /**
     * Stays at 0 unless set, and 0 is sent as it is.
     */
    private int maxMessages;
}
