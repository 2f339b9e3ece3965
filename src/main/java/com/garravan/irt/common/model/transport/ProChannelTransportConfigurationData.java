/*
 * One concrete kind of transport configuration; getType returns the constant written as the JSON
 * type property, matching the subtype name registered on the parent class.
 */
package com.garravan.irt.common.model.transport;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Transport configuration of a PI communication channel: adapter-specific attributes and adapter module parameters.
 */
@Getter
@Setter
@ToString
public class ProChannelTransportConfigurationData extends TransportConfigurationData {

    /**
     * Two separate lists, both starting empty, keep adapter attributes apart from module
     * parameters while sharing one parameter type.
     */
    private List<TransportConfigurationParameterData> adapterSpecificAttributeParameters = new ArrayList<>();
    private List<TransportConfigurationParameterData> moduleParameters = new ArrayList<>();

    @Override
    public Type getType() {
        return Type.PRO_CHANNEL_TRANSPORT_CONFIGURATION_DATA;
    }
}
