/*
 * Serializable pairing of one parameter's description with its values per landscape item.
 */
package com.garravan.irt.common.model.transport;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * One configuration parameter with its value on each landscape item (landscape item id -> value).
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class TransportConfigurationParameterData implements Serializable {

    private TransportConfigurationParameterMetadata transportConfigurationParameterMetadata;
    /**
     * Starts as an empty HashMap with the no-argument constructor, while the all-argument
     * constructor keeps the map it is given; a landscape item without an entry has no value.
     */
    private Map<String, String> landscapeItemIdToValue = new HashMap<>();
}
