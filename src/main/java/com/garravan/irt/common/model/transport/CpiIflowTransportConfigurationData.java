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
 * Transport configuration of a Cloud Integration iFlow: its externalized parameters.
 */
@Getter
@Setter
@ToString
public class CpiIflowTransportConfigurationData extends TransportConfigurationData {

    /**
     * Starts empty, so parameters can be added without a null check; each entry holds one
     * parameter's values per landscape item.
     */
    private List<TransportConfigurationParameterData> externalConfigurationParameters = new ArrayList<>();

    @Override
    public Type getType() {
        return Type.CPI_IFLOW_TRANSPORT_CONFIGURATION_DATA;
    }
}
