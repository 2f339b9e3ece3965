/*
 * One concrete kind of transport configuration; getType returns the constant that the JSON type
 * property carries, matching the subtype name registered on the parent class.
 */
package com.garravan.irt.common.model.transport;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Transport configuration of a API proxy: the properties of its target endpoint.
 */
@Getter
@Setter
@ToString
public class ApiProxyTransportConfigurationData extends TransportConfigurationData {

    private List<TransportConfigurationParameterData> targetEndPointProperties = new ArrayList<>();

    @Override
    public Type getType() {
        return Type.API_PROXY_TRANSPORT_CONFIGURATION_DATA;
    }
}
