/*
 * Reply bound by field access; a new instance starts with an empty message list and a null error
 * text.
 */
package com.garravan.irt.pro.integration.recording.ws;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import java.util.ArrayList;
import java.util.List;
import lombok.Getter;
import lombok.Setter;

/**
 * The stored messages found, or the error that stopped the lookup.
 */
@Getter
@Setter
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement
public class GetStoredMessagesOut {

    private List<StoredMessage> storedMessages = new ArrayList<>();
    private String errorMessage;
}
