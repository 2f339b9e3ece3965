/*
 * Response body of getLoggedMessageBytes, carrying the raw content of the message.
 */
package com.garravan.irt.pro.adaptermessagemonitor.ws.adaptermessagemonitoringvi;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

import lombok.Getter;
import lombok.Setter;

/**
 * Response of a logged message version: its bytes.
 */
@Getter
@Setter
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "getLoggedMessageBytesResponse")
public class GetLoggedMessageBytesResponse {

    /**
     * JAXB maps a byte array to base64Binary by default. It is null when nothing comes back.
     */
    private byte[] response;
}
