/*
 * Serializable description of one configuration parameter (key, name and inheritance flag), shared
 * by the per-item and single-value parameter types.
 */
package com.garravan.irt.common.model.transport;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Describes one configuration parameter. A parameter that inherits from the source takes its
 * target values from the source value through the landscape's replacement rules.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class TransportConfigurationParameterMetadata implements Serializable {

    private String parameterKey;
    private String parameterName;
    /**
     * Defaults to false, so a new parameter takes none of its values from the source.
     */
    private boolean inheritFromSource;
}
