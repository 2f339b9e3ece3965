/*
 * Response body of getMessagesByIDs, with entries nested the same way as in a message list
 * response.
 */
package com.garravan.irt.pro.adaptermessagemonitor.ws.adaptermessagemonitoringvi;

import com.garravan.irt.pro.adaptermessagemonitor.ws.defaultnamespace.MessageSearchReturnValue;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

import lombok.Getter;
import lombok.Setter;

/**
 * Response of messages by id.
 */
@Getter
@Setter
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "getMessagesByIDsResponse")
public class GetMessagesByIDsResponse {

    /**
     * Null when absent. getList on it may give null as well.
     */
    private MessageSearchReturnValue response;
}
