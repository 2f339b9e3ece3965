/*
 * One concrete kind of transport configuration; getType returns the constant written as the JSON
 * type property, matching the registered subtype name.
 */
package com.garravan.irt.common.model.transport;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Transport configuration of a API Management key value map: its entries.
 */
@Getter
@Setter
@ToString
public class KeyValueMapTransportConfigurationData extends TransportConfigurationData {

    /**
     * Starts empty; each entry is one key of the map with its value per landscape item.
     */
    private List<TransportConfigurationParameterData> values = new ArrayList<>();

    @Override
    public Type getType() {
        return Type.KEY_VALUE_MAP_TRANSPORT_CONFIGURATION_DATA;
    }
}
