/*
 * Request body holding the ids to delete; with field access the list field itself is bound, and it
 * starts empty.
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
 * Deletes stored messages by id.
 */
@Getter
@Setter
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement
public class DeleteStoredMessagesIn {

    private List<String> messageIds = new ArrayList<>();
}
