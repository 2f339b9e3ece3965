/*
 * Holds the entries of a message search. Callers reach them through getList, then getValue, then
 * getAdapterFrameworkData.
 */
package com.garravan.irt.pro.adaptermessagemonitor.ws.defaultnamespace;

import com.garravan.irt.pro.adaptermessagemonitor.ws.ArrayOfAdapterFrameworkData;
import com.garravan.irt.pro.adaptermessagemonitor.ws.WsElements;

import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import lombok.Setter;

/**
 * The message entries a search found.
 */
@Setter
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MessageSearchReturnValue")
public class MessageSearchReturnValue {

    /**
     * Bound by field access; null when the search result had no list.
     */
    private ArrayOfAdapterFrameworkData list;

    /**
     * Gives null instead of an empty wrapper, so check it for null before calling getValue.
     */
    public JAXBElement<ArrayOfAdapterFrameworkData> getList() {
        return WsElements.of("list", ArrayOfAdapterFrameworkData.class, list);
    }
}
