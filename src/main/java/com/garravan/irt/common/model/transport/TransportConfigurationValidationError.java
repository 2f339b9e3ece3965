/*
 * Serializable holder of a single error text, with constructors for empty and direct creation.
 */
package com.garravan.irt.common.model.transport;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A problem found in a transport configuration, as a message for the user.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class TransportConfigurationValidationError implements Serializable {

    private String error;
}
