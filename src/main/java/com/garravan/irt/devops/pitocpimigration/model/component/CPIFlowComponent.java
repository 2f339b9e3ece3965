/*
 * Holds one conversion-graph vertex: its kind, name, optional routing info, ordered extension
 * properties and a flag for the mappings local process.
 */
package com.garravan.irt.devops.pitocpimigration.model.component;

import com.garravan.irt.devops.pitocpimigration.conversion.RoutingInfo;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A vertex of the conversion graph: one iFlow element with the properties written into its BPMN
 * extension elements. Vertices are compared by identity, so two steps with the same name stay two
 * elements.
 */
@Getter
@Setter
@ToString(of = {"type", "name"})
public class CPIFlowComponent {

    // Kind, name and routing info are final and set only through the constructors, so Lombok
    // generates no setters for them.
    private final CPIComponentType type;

    private final String name;

    private final RoutingInfo routingInfo;

    // A LinkedHashMap keeps properties in insertion order for writing; the map itself is fixed but
    // its entries can be changed.
    private final Map<String, String> properties = new LinkedHashMap<>();

    /**
     * Marks a step that belongs into the local process holding the mappings of a branch.
     */
    private boolean putInMappingsLocalProcess;

    public CPIFlowComponent(CPIComponentType type, String name) {
        // Components built without routing carry a null RoutingInfo.
        this(type, name, null);
    }

    public CPIFlowComponent(CPIComponentType type, String name, RoutingInfo routingInfo) {
        this.type = type;
        this.name = name;
        this.routingInfo = routingInfo;
    }
}
