/*
 * Immutable event payload naming the finished transport, the kind of process that ran and the
 * technical id of the user who created the process.
 */
package com.garravan.irt.devops.transport.transportprocess.api.event;

import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcessType;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * Published when a transport process has finished; the transport comes with its landscape and
 * tickets.
 */
@Getter
@AllArgsConstructor
@ToString
public class TransportProcessCompletedEvent {

    private final Transport transport;
    private final TransportProcessType transportProcessType;
    private final String transportProcessCreatorTechnicalId;
}
