/*
 * Request body of the getMessagesWithSuccessors operation, listing the starting message ids.
 */
package com.garravan.irt.pro.adaptermessagemonitor.ws.adaptermessagemonitoringvi;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Request of the messages with the given ids and their successors (the messages they were split or forwarded into).
 */
@Getter
@Setter
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "getMessagesWithSuccessors")
public class GetMessagesWithSuccessors {

    /**
     * Starts empty. The setter replaces the list rather than copying it.
     */
    private List<String> messageIds = new ArrayList<>();
}
