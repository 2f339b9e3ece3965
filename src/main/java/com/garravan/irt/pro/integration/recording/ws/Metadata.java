/*
 * Nested type without a root element that carries a string map, empty in a new instance; it is
 * bound within StoredMessage.
 */
package com.garravan.irt.pro.integration.recording.ws;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import java.util.HashMap;
import java.util.Map;
import lombok.Getter;
import lombok.Setter;

/**
 * Named metadata values of a stored message (contentType, message ids, ...).
 */
@Getter
@Setter
@XmlAccessorType(XmlAccessType.FIELD)
public class Metadata {

    private Map<String, String> values = new HashMap<>();
}
