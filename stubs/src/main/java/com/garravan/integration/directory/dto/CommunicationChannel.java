// Stands in for the maker's client library (com.garravan.integration, PI Integration Directory): written from its callers.
package com.garravan.integration.directory.dto;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A communication channel of the directory.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
public class CommunicationChannel implements Serializable {

    private CommunicationChannelID communicationChannelID;
    private CommunicationChannelDirection direction;
    /**
     * The adapter's name as PI shows it ("SOAP", "HTTP_AAE", ...).
     */
    private String adapterType;
    /**
     * Adapter-specific attributes by name.
     */
    private Map<String, String> attributes = new LinkedHashMap<>();
}
