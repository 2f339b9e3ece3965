/*
 * The party of a sender or receiver. JAXB binds the plain name field, and the getter wraps it.
 */
package com.garravan.irt.pro.adaptermessagemonitor.ws.data;

import com.garravan.irt.pro.adaptermessagemonitor.ws.WsElements;

import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import lombok.Setter;

/**
 * The party of a message's sender or receiver.
 */
@Setter
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MessageParty")
public class MessageParty {

    private String name;

    /**
     * Null when the name is unset. AdapterFrameworkIrtData.party relies on this to store null.
     */
    public JAXBElement<String> getName() {
        return WsElements.of("name", String.class, name);
    }
}
