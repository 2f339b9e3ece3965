/*
 * Request body of the failEoioMessage operation, for a single message.
 */
package com.garravan.irt.pro.adaptermessagemonitor.ws.adaptermessagemonitoringvi;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

import lombok.Getter;
import lombok.Setter;

/**
 * Request to set an exactly-once-in-order message to failed.
 */
@Getter
@Setter
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "failEoioMessage")
public class FailEoioMessage {

    /**
     * One key only, unlike the list-based cancel and resend requests.
     */
    private String messageKey;
}
