/*
 * Response body of failEoioMessage, holding a single result rather than a map.
 */
package com.garravan.irt.pro.adaptermessagemonitor.ws.adaptermessagemonitoringvi;

import com.garravan.irt.pro.adaptermessagemonitor.ws.AdminActionResult;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

import lombok.Getter;
import lombok.Setter;

/**
 * Response of failing an EOIO message.
 */
@Getter
@Setter
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "failEoioMessageResponse")
public class FailEoioMessageResponse {

    /**
     * Null when absent. Check isSuccessful, then read the code and text through their wrappers.
     */
    private AdminActionResult response;
}
