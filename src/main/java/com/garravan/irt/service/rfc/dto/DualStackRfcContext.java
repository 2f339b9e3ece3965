/*
 * Lombok generates getters, toString and an all-args constructor for these final fields, so a
 * context cannot change once built.
 */
package com.garravan.irt.service.rfc.dto;

import com.garravan.irt.common.model.Agent;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * The PI agent whose ABAP stack is called, the CPI agent running the RFC proxy iFlow and the RFC
 * destination name on that tenant.
 */
@Getter
@ToString
@AllArgsConstructor
public class DualStackRfcContext {

    private final Agent piAgent;
    private final Agent cpiAgent;
    private final String destinationName;
}
