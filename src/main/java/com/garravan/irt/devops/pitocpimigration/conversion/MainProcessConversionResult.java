/*
 * Holds the conversion graph plus state shared across the conversion: allowed headers,
 * prefix-namespace mappings, a multicast flag and a counter for default end events. Vertices must
 * be added before an edge can join them. Edge lookups scan the whole edge set and compare the ends
 * by identity.
 */
package com.garravan.irt.devops.pitocpimigration.conversion;

import com.garravan.integration.directory.dto.PrefixNamespaceMapping;
import com.garravan.irt.devops.pitocpimigration.model.component.CPIComponentType;
import com.garravan.irt.devops.pitocpimigration.model.component.CPIFlowComponent;
import com.garravan.irt.devops.pitocpimigration.model.edge.CPIIFlowEdge;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;

/**
 * The directed graph a conversion builds: iFlow elements as vertices, sequence and message flows
 * as edges, both kept in insertion order so the BPMN comes out in the order it was built.
 */
@Getter
@Setter
public class MainProcessConversionResult {

    /**
     * Lombok makes no setter for the final sets. Their getters return the sets themselves, while
     * vertexSet and edgeSet give read-only views.
     */
    private final Set<CPIFlowComponent> vertices = new LinkedHashSet<>();

    private final Set<CPIIFlowEdge> edges = new LinkedHashSet<>();

    private final Set<String> allowedHeaders = new LinkedHashSet<>();

    private List<PrefixNamespaceMapping> prefixNamespaceMappings = new ArrayList<>();

    private boolean hasParallelMulticastAndNotUpdatedManuallyYet;

    private int defaultEndEventsCounter;

    public void addVertex(CPIFlowComponent vertex) {
        vertices.add(vertex);
    }

    /**
     * Both ends must already be vertices: an edge to an unknown vertex is refused.
     */
    public void addEdge(CPIFlowComponent source, CPIFlowComponent target, CPIIFlowEdge edge) {
        if (!vertices.contains(source) || !vertices.contains(target)) {
            throw new ConversionException(String.format("Can't connect %s with %s: both must be added first", source, target));
        }
        // The edge object gets its ends here, so any ends it had before are replaced.
        edge.setSourceVertex(source);
        edge.setTargetVertex(target);
        edges.add(edge);
    }

    /**
     * A live read-only view: vertices added later through addVertex show through it.
     */
    public Set<CPIFlowComponent> vertexSet() {
        return Collections.unmodifiableSet(vertices);
    }

    public Set<CPIIFlowEdge> edgeSet() {
        return Collections.unmodifiableSet(edges);
    }

    public List<CPIIFlowEdge> outgoingEdgesOf(CPIFlowComponent vertex) {
        // Ends are compared by identity, not equals, and each call scans every edge; the list
        // follows insertion order.
        return edges.stream().filter(edge -> edge.getSourceVertex() == vertex).collect(Collectors.toList());
    }

    public List<CPIIFlowEdge> incomingEdgesOf(CPIFlowComponent vertex) {
        return edges.stream().filter(edge -> edge.getTargetVertex() == vertex).collect(Collectors.toList());
    }

    public int calculateCountOfComponentsByType(CPIComponentType type) {
        return (int) vertices.stream().filter(vertex -> vertex.getType() == type).count();
    }

    public int incAndGetDefaultEndEventsCounter() {
        // Pre-increment: starting from 0, the first call returns 1 and the second returns 2.
        return ++defaultEndEventsCounter;
    }

    /**
     * A flow leaving a router or a multicast is named after it, so its routes can be told apart;
     * other flows stay unnamed.
     */
    public String defineSequenceFlowEdgeNameByCPIFlowComponent(CPIFlowComponent source) {
        // A null source, or a source of any other type, gives a null name.
        if (source != null && (source.getType() == CPIComponentType.ROUTER || source.getType() == CPIComponentType.PARALLEL_MULTICAST)) {
            return source.getName();
        }
        return null;
    }
}
