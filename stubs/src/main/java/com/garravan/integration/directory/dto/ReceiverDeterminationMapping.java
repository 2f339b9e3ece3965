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
 * An operation mapping that determines the receivers, with the values of its parameters.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
public class ReceiverDeterminationMapping implements Serializable {

    private DesignObjectID mapping;
    /**
     * Parameter name to value.
     */
    private Map<String, String> mappingParamters = new LinkedHashMap<>();
}
