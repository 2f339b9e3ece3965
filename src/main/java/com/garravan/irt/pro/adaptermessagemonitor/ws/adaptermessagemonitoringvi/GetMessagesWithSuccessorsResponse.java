/*
 * Response body of getMessagesWithSuccessors, holding the starting messages and their successors
 * in one flat list.
 */
package com.garravan.irt.pro.adaptermessagemonitor.ws.adaptermessagemonitoringvi;

import com.garravan.irt.pro.adaptermessagemonitor.ws.defaultnamespace.MessageSearchReturnValue;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

import lombok.Getter;
import lombok.Setter;

/**
 * Response of messages with successors.
 */
@Getter
@Setter
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "getMessagesWithSuccessorsResponse")
public class GetMessagesWithSuccessorsResponse {

    /**
     * Null when absent. Any tree structure has to be rebuilt from the entries, as in
     * AdapterFrameworkDataWrapper.
     */
    private MessageSearchReturnValue response;
}
