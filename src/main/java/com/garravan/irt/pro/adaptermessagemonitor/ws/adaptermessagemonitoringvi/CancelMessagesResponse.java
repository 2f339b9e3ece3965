/*
 * Response body of cancelMessages, carrying one result per key through AdminActionResultMap.
 */
package com.garravan.irt.pro.adaptermessagemonitor.ws.adaptermessagemonitoringvi;

import com.garravan.irt.pro.adaptermessagemonitor.ws.defaultnamespace.AdminActionResultMap;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

import lombok.Getter;
import lombok.Setter;

/**
 * Response of a cancellation: one result per key.
 */
@Getter
@Setter
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "cancelMessagesResponse")
public class CancelMessagesResponse {

    /**
     * Null when the service sends no map. Inside it, getResultList gives null when the list is
     * missing.
     */
    private AdminActionResultMap response;
}
