/*
 * The result of an admin action on one message, as the service sends it. JAXB binds the fields
 * directly, while messageKey, resultCode and resultText are read through getters that wrap them
 * and give null when absent.
 */
package com.garravan.irt.pro.adaptermessagemonitor.ws;

import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import lombok.Getter;
import lombok.Setter;

/**
 * The outcome of an admin action (cancel, fail) on one message: success, result code and text.
 */
@Setter
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AdminActionResult")
public class AdminActionResult {

    private String messageKey;
    /**
     * A primitive, so it is false unless the service sets it. Lombok names the getter
     * isSuccessful.
     */
    @Getter
    private boolean successful;
    private String resultCode;
    private String resultText;

    public JAXBElement<String> getMessageKey() {
        return WsElements.of("messageKey", String.class, messageKey);
    }

    public JAXBElement<String> getResultCode() {
        return WsElements.of("resultCode", String.class, resultCode);
    }

    public JAXBElement<String> getResultText() {
        return WsElements.of("resultText", String.class, resultText);
    }
}
