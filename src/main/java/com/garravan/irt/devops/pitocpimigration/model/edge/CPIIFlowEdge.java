/*
 * Base of the graph edges: a mutable name, the two endpoint vertices and ordered extension
 * properties.
 */
package com.garravan.irt.devops.pitocpimigration.model.edge;

import com.garravan.irt.devops.pitocpimigration.model.component.CPIFlowComponent;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * An edge of the conversion graph. Its ends are set when the graph adds it, so one edge object
 * connects exactly one pair of vertices.
 */
@Getter
@Setter
@ToString(of = "name")
public abstract class CPIIFlowEdge {

    /**
     * Mutable and often null, since the no-argument subclass constructors pass null.
     */
    private String name;

    /**
     * Both endpoints are null until assigned.
     */
    private CPIFlowComponent sourceVertex;

    private CPIFlowComponent targetVertex;

    /**
     * Properties written into the BPMN extension elements of the flow.
     */
    private final Map<String, String> properties = new LinkedHashMap<>();

    protected CPIIFlowEdge(String name) {
        this.name = name;
    }
}
