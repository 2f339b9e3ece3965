/*
 * Request body of the resendMessages operation; each key names one message.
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
 * Request to resend (deliver again) the messages with the given keys.
 */
@Getter
@Setter
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "resendMessages")
public class ResendMessages {

    /**
     * Starts empty. Keys go out in list order.
     */
    private List<String> messageKeys = new ArrayList<>();
}
