/*
 * Request body of the getMessagesByIDs operation, with three separate id lists.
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
 * Request of the messages with the given ids, or referring to the given ids, or with the given correlation ids.
 */
@Getter
@Setter
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "getMessagesByIDs")
public class GetMessagesByIDs {

    /**
     * All three lists start empty. They are sent side by side, so a caller fills only the lists it
     * needs.
     */
    private List<String> messageIds = new ArrayList<>();
    private List<String> referenceIds = new ArrayList<>();
    private List<String> correlationIds = new ArrayList<>();
}
