/*
 * Request body naming one uploaded message by id, with flags for including its payload and
 * deleting it once read; both flags default to false.
 */
package com.garravan.irt.pro.integration.recording.ws;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import lombok.Getter;
import lombok.Setter;

/**
 * Reads the message the component recorded for an uploaded (sent) message.
 */
@Getter
@Setter
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement
public class GetUploadedMessageIn {

    private String webApplicationId;
    private String messageId;
    private boolean withPayload;
    private boolean deleteAfterRead;
}
