/*
 * Request body of the getLoggedMessageBytes operation, naming a message and one logged version of
 * it.
 */
package com.garravan.irt.pro.adaptermessagemonitor.ws.adaptermessagemonitoringvi;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

import lombok.Getter;
import lombok.Setter;

/**
 * Request of a logged version (e.g. BI, AM, VI) of a message.
 */
@Getter
@Setter
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "getLoggedMessageBytes")
public class GetLoggedMessageBytes {

    private String messageKey;
    /**
     * Names which logged version of the message to fetch.
     */
    private String version;
}
