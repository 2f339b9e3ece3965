/*
 * Builds the JAXBElement wrappers that the SOAP types give out from their getters.
 */
package com.garravan.irt.pro.adaptermessagemonitor.ws;

import jakarta.xml.bind.JAXBElement;

import javax.xml.namespace.QName;

/**
 * The nillable elements of the monitoring service as the generated types hand them out: a JAXBElement, or null when absent.
 */
public final class WsElements {

    private WsElements() {
    }

    public static <T> JAXBElement<T> of(String name, Class<T> type, T value) {
        // The QName has only a local part and no namespace. A null value gives no element at all.
        return value == null ? null : new JAXBElement<>(new QName(name), type, value);
    }
}
