/*
 * Declares an unnamed edge kind with nothing beyond the base class.
 */
package com.garravan.irt.devops.pitocpimigration.model.edge;

/**
 * A flow between a participant and the integration process: the adapter of a sender or receiver
 * channel, described by its properties.
 */
public class MessageFlowEdge extends CPIIFlowEdge {

    public MessageFlowEdge() {
        super(null);
    }
}
