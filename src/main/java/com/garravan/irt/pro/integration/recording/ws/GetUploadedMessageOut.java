/*
 * Reply holding one StoredMessage bound by field access; callers must check it for null before
 * reading it.
 */
package com.garravan.irt.pro.integration.recording.ws;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;
import lombok.Getter;
import lombok.Setter;

/**
 * The recorded message, or none when it is not (yet) there.
 */
@Getter
@Setter
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement
public class GetUploadedMessageOut {

    private StoredMessage storedMessage;
}
