/*
 * Declares the edge kind for flows inside a process, unnamed or named.
 */
package com.garravan.irt.devops.pitocpimigration.model.edge;

/**
 * A step-to-step flow inside a process; leaving a router, it carries the router's condition.
 */
public class SequenceFlowEdge extends CPIIFlowEdge {

    /**
     * Leaves the name null; the other constructor sets it.
     */
    public SequenceFlowEdge() {
        super(null);
    }

    public SequenceFlowEdge(String name) {
        super(name);
    }
}
