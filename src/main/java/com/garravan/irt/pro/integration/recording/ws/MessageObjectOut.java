/*
 * Reply of the recording service bound by field access; code and text are plain strings and stay
 * null when absent.
 */
package com.garravan.irt.pro.integration.recording.ws;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import lombok.Getter;
import lombok.Setter;

/**
 * Outcome of a recording request: SUCCESS with the stored message id, or an error code with its text.
 */
@Getter
@Setter
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement
public class MessageObjectOut {

    private String responseCode;
    private String responseMessage;
}
