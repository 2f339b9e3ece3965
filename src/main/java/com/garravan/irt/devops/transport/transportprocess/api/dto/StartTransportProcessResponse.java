/*
 * Answer to a start request: the id of the transport process it registered.
 */
package com.garravan.irt.devops.transport.transportprocess.api.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

@Getter
@AllArgsConstructor
@ToString
public class StartTransportProcessResponse {

    private final String registeredTransportProcessId;
}
