/*
 * Links a new element after an existing one and returns it, so steps chain by passing each result
 * as the next parent.
 */
package com.garravan.irt.devops.pitocpimigration.conversion;

import com.garravan.irt.devops.pitocpimigration.model.component.CPIFlowComponent;
import com.garravan.irt.devops.pitocpimigration.model.edge.SequenceFlowEdge;

public final class ConversionUtils {

    private ConversionUtils() {
    }

    /**
     * Adds the vertex after the parent with a sequence flow and returns it as the new tail.
     */
    public static CPIFlowComponent addNextVertex(MainProcessConversionResult result, CPIFlowComponent parentVertex, CPIFlowComponent newVertex) {
        // The vertex is added first because addEdge refuses an unknown end; the parent must
        // already be in the graph.
        result.addVertex(newVertex);
        result.addEdge(parentVertex, newVertex, new SequenceFlowEdge(result.defineSequenceFlowEdgeNameByCPIFlowComponent(parentVertex)));
        return newVertex;
    }
}
