/*
 * Immutable, serializable holder for a regression test message's correlation id together with the
 * test run id and inbound message id it carries, exposed only through getters.
 */
package com.garravan.irt.testing.polling.cpi.dto;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * The correlation id a regression test message was sent with ("IRT|testRunId|inboundMessageId",
 * "IRT_conf|..." for confidential data) and the two ids it carries.
 */
@Getter
@ToString
@AllArgsConstructor
public class RegressionTestCorrelationId implements Serializable {

    private final String correlationId;
    private final String testRunId;
    private final String inboundMessageId;
}
