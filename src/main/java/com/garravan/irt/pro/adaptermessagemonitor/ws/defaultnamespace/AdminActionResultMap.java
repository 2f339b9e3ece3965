/*
 * Holds the results of an admin action on several messages, bound from the data namespace of its
 * package.
 */
package com.garravan.irt.pro.adaptermessagemonitor.ws.defaultnamespace;

import com.garravan.irt.pro.adaptermessagemonitor.ws.ArrayOfAdminActionResult;
import com.garravan.irt.pro.adaptermessagemonitor.ws.WsElements;

import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

import lombok.Setter;

/**
 * The results of an admin action on several messages.
 */
@Setter
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AdminActionResultMap")
public class AdminActionResultMap {

    /**
     * JAXB sets this field directly; the getter does not read it as it is.
     */
    private ArrayOfAdminActionResult resultList;

    /**
     * Gives null when resultList is unset, and otherwise a new wrapper on each call.
     */
    public JAXBElement<ArrayOfAdminActionResult> getResultList() {
        return WsElements.of("resultList", ArrayOfAdminActionResult.class, resultList);
    }
}
