/*
 * Describes which test systems a ticket's suite should run on: either the defaults, or an explicit
 * mapping from recording system to target system.
 */
package com.garravan.irt.devops.ticket.rest.publicapi.v1.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@Schema(description = "Request to run the test suite of a ticket on test systems")
public class RunTicketOnTestSystemsRequestV1 {

    @Schema(description = "Run on the default test system of each system the test cases were recorded on")
    private boolean useDefaultTestSystems = true;

    /**
     * Each key is the system a test case was recorded on, and each value is the system to run it
     * on.
     */
    @Schema(description = "Agent system id the test cases were recorded on -> system id of the test system to run them on. Used when useDefaultTestSystems is false.", nullable = true)
    private Map<String, String> agentSystemIdToTestSystemId;
}
