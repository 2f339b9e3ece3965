/*
 * Abstract base for the four kinds of transport configuration; Jackson chooses the subclass to
 * create from the type property, which each subclass reports through getType.
 */
package com.garravan.irt.common.model.transport;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;

/**
 * Configuration parameters of a transported object, per landscape item. The JSON "type" property
 * names the concrete kind.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type")
@JsonSubTypes({
    // With EXISTING_PROPERTY, Jackson writes no type id of its own: the type comes from the
    // getType getter. The names here must therefore equal the Type constant names the subclasses
    // return, or JSON written by one subclass will not read back.
    @JsonSubTypes.Type(value = ProChannelTransportConfigurationData.class, name = "PRO_CHANNEL_TRANSPORT_CONFIGURATION_DATA"),
    @JsonSubTypes.Type(value = CpiIflowTransportConfigurationData.class, name = "CPI_IFLOW_TRANSPORT_CONFIGURATION_DATA"),
    @JsonSubTypes.Type(value = ApiProxyTransportConfigurationData.class, name = "API_PROXY_TRANSPORT_CONFIGURATION_DATA"),
    @JsonSubTypes.Type(value = KeyValueMapTransportConfigurationData.class, name = "KEY_VALUE_MAP_TRANSPORT_CONFIGURATION_DATA")
})
public abstract class TransportConfigurationData implements Serializable {

    // Each subclass returns its own constant, and this getter is what puts the type property into
    // the JSON.
    public abstract Type getType();

    public enum Type {
        PRO_CHANNEL_TRANSPORT_CONFIGURATION_DATA,
        CPI_IFLOW_TRANSPORT_CONFIGURATION_DATA,
        API_PROXY_TRANSPORT_CONFIGURATION_DATA,
        KEY_VALUE_MAP_TRANSPORT_CONFIGURATION_DATA
    }
}
