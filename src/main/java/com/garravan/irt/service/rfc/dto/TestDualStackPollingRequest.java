/*
 * Lombok bean with a single time zone string, built empty with a setter or directly from that
 * string.
 */
package com.garravan.irt.service.rfc.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Body of the polling check: the time zone of the PI system.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class TestDualStackPollingRequest {

    private String timezone;
}
