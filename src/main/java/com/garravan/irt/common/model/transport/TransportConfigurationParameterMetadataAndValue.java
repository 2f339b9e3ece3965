/*
 * Serializable pair of a parameter description and one value, the single-value counterpart of
 * TransportConfigurationParameterData with its per-landscape-item map.
 */
package com.garravan.irt.common.model.transport;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A configuration parameter with a single value, e.g. its value on the target system.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class TransportConfigurationParameterMetadataAndValue implements Serializable {

    private TransportConfigurationParameterMetadata transportConfigurationParameterMetadata;
    private String value;
}
