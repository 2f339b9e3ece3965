/*
 * Drives the conversion of a main process graph into a complete iFlow, and separately inserts
 * local process graphs into an existing iFlow model. On the main path the main elements converter
 * first creates the base elements through the context. writeGraph then computes depths, writes
 * every vertex with FlowElementsConverter and only afterwards every edge, since each edge looks up
 * both of its ends in the context's convertedElements. addProcessShape finally draws the pool from
 * the depths. The context carries depths and converted elements between these steps, and insertion
 * clears both before each local process so no graph resolves to another one's elements.
 */
package com.garravan.irt.devops.pitocpimigration.bpmn.converter;

import com.garravan.irt.devops.pitocpimigration.bpmn.dto.GraphToBpmnConversionResult;
import com.garravan.irt.devops.pitocpimigration.conversion.ConversionException;
import com.garravan.irt.devops.pitocpimigration.conversion.LocalProcessConversionResult;
import com.garravan.irt.devops.pitocpimigration.conversion.MainProcessConversionResult;
import com.garravan.irt.devops.pitocpimigration.dto.MigrationOptions;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogData;
import com.garravan.irt.devops.pitocpimigration.model.component.CPIComponentType;
import com.garravan.irt.devops.pitocpimigration.model.component.CPIFlowComponent;
import com.garravan.irt.devops.pitocpimigration.model.component.CpiEndEventComponent;
import com.garravan.irt.devops.pitocpimigration.model.component.CpiFlowComponentsWithNextAndSameDepth;
import com.garravan.irt.devops.pitocpimigration.model.component.CpiRouterComponent;
import com.garravan.irt.devops.pitocpimigration.model.edge.CPIIFlowEdge;
import com.garravan.irt.devops.pitocpimigration.model.edge.MessageFlowEdge;
import com.garravan.irt.devops.pitocpimigration.utils.XmlJdom2Utils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.Getter;

import org.camunda.bpm.model.bpmn.Bpmn;
import org.camunda.bpm.model.bpmn.BpmnModelInstance;
import org.camunda.bpm.model.bpmn.instance.BaseElement;
import org.camunda.bpm.model.bpmn.instance.Collaboration;
import org.camunda.bpm.model.bpmn.instance.ConditionExpression;
import org.camunda.bpm.model.bpmn.instance.ExclusiveGateway;
import org.camunda.bpm.model.bpmn.instance.ExtensionElements;
import org.camunda.bpm.model.bpmn.instance.FlowNode;
import org.camunda.bpm.model.bpmn.instance.InteractionNode;
import org.camunda.bpm.model.bpmn.instance.MessageFlow;
import org.camunda.bpm.model.bpmn.instance.Participant;
import org.camunda.bpm.model.bpmn.instance.Process;
import org.camunda.bpm.model.bpmn.instance.SequenceFlow;
import org.camunda.bpm.model.bpmn.instance.bpmndi.BpmnPlane;
import org.camunda.bpm.model.bpmn.instance.bpmndi.BpmnShape;
import org.camunda.bpm.model.bpmn.instance.dc.Bounds;
import org.jdom2.Document;
import org.jdom2.Element;

/**
 * Writes a conversion graph as iFlow BPMN: the main elements, one element per vertex, a sequence
 * flow per sequence edge (conditional when it leaves a router, whose default route ends in the
 * router's default end event) and a message flow with the adapter properties per message edge.
 */
@Getter
public class GraphToBpmnConverter extends AbstractConverter {

    private final MigrationOptions migrationOptions;

    /**
     * One instance serves every vertex; it keeps no state of its own, since everything goes
     * through the context.
     */
    private final FlowElementsConverter flowElementsConverter = new FlowElementsConverter();

    public GraphToBpmnConverter(MigrationOptions migrationOptions) {
        this.migrationOptions = migrationOptions;
    }

    @Override
    public void convert(BpmnConverterContext context, CPIFlowComponent component, CpiFlowComponentsWithNextAndSameDepth position) {
        // On the main path this runs with a null component and position, so the main elements
        // converter receives nulls for both.
        new MainElementsConverter().convert(context, component, position);
    }

    public GraphToBpmnConversionResult convert(MainProcessConversionResult mainProcessConversionResult, MigrationLogData migrationLogData) {
        // Each call starts a fresh empty model, so a result holds only this graph.
        BpmnConverterContext context = new BpmnConverterContext(Bpmn.createEmptyModel(), mainProcessConversionResult);
        // Must run before writeGraph: writeGraph adds to the context's process, collaboration and
        // plane, and on this path only this call can set them.
        convert(context, null, null);
        writeGraph(context, mainProcessConversionResult);
        // Drawn after the graph, so the pool is sized from the final depths, including any default
        // end events that addRoute added.
        addProcessShape(context, context.getParticipant(), mainProcessConversionResult);

        // Keeps the vertex order of the graph; when two end events share a routing branch id, the
        // later one wins.
        Map<String, String> piReceiverInfoToIFlowElementId = new LinkedHashMap<>();
        for (CPIFlowComponent vertex : mainProcessConversionResult.vertexSet()) {
            // Only message end events that carry routing info are mapped, each from its branch id
            // to the id of the BPMN element it became.
            if (vertex.getType() == CPIComponentType.END_MESSAGE_EVENT && vertex.getRoutingInfo() != null) {
                piReceiverInfoToIFlowElementId.put(vertex.getRoutingInfo().getRoutingBranchId(), context.getConvertedElements().get(vertex).getId());
            }
        }
        // The model is turned into a string here, so later changes to the context don't reach the
        // result.
        return new GraphToBpmnConversionResult(Bpmn.convertToString(context.getModelInstance()), piReceiverInfoToIFlowElementId);
    }

    /**
     * Each local process is added as a process with its participant below what the iFlow already
     * draws; the XML of the whole model is returned.
     */
    public String insertIntoExistingIFlow(List<LocalProcessConversionResult> localProcessConversionResults, BpmnConverterContext context) {
        BpmnModelInstance modelInstance = context.getModelInstance();
        // A model without a collaboration or a diagram plane fails the insertion before anything
        // is added. Participant numbers continue from the context's counter and drawing starts at
        // its canvasHeight, both as the caller left them.
        context.setDefinitions(modelInstance.getDefinitions());
        context.setCollaboration(modelInstance.getModelElementsByType(Collaboration.class).stream().findFirst()
            .orElseThrow(() -> new ConversionException("The iFlow has no collaboration")));
        context.setPlane(modelInstance.getModelElementsByType(BpmnPlane.class).stream().findFirst()
            .orElseThrow(() -> new ConversionException("The iFlow has no diagram")));
        initializePropertyElementType(context);
        // For each local process in turn: a new process, a participant pointing at it, its graph
        // and its pool; then the canvas height is recomputed so the next local process is drawn
        // below.
        for (LocalProcessConversionResult localProcess : localProcessConversionResults) {
            Process process = modelInstance.newInstance(Process.class);
            // The process id comes from the conversion result, not from the context's process
            // counter.
            process.setId(localProcess.getProcessId());
            process.setName(localProcess.getName());
            process.setExtensionElements(modelInstance.newInstance(ExtensionElements.class));
            // These fixed settings are written for every local process, whatever its graph holds.
            addPropertyAsExtensionElement(context, process.getExtensionElements(), "transactionTimeout", "30");
            addPropertyAsExtensionElement(context, process.getExtensionElements(), "cmdVariantUri", "ctype::FlowElementVariant/cname::LocalIntegrationProcess/version::1.1.3");
            addPropertyAsExtensionElement(context, process.getExtensionElements(), "transactionalHandling", "From Calling Process");
            context.getDefinitions().addChildElement(process);

            Participant participant = modelInstance.newInstance(Participant.class);
            // Example: after initCounters has found two participants, the first one inserted here
            // gets Participant_3.
            participant.setId(String.format("Participant_%d", context.incParticipantProcessCounter()));
            participant.setName(localProcess.getName());
            // Marks the participant as the pool of an integration process, unlike the sender and
            // receiver types set by FlowElementsConverter.
            participant.setAttributeValueNs(IFL_NAMESPACE, "type", "IntegrationProcess");
            participant.setProcess(process);
            participant.setExtensionElements(modelInstance.newInstance(ExtensionElements.class));
            context.getCollaboration().addChildElement(participant);

            // Switching the current process makes the flow elements and sequence flows of
            // writeGraph land in this process.
            context.setProcess(process);
            // Cleared so the previous graph's components are no longer found; calculateDepths only
            // fills missing depths with putIfAbsent and would otherwise start from stale values.
            context.getConvertedElements().clear();
            context.getDepths().clear();
            writeGraph(context, localProcess);
            addProcessShape(context, participant, localProcess);
            // Recomputed from all shapes, including the pool just drawn, so the next local process
            // starts below it.
            context.initCanvasHeight();
        }
        return Bpmn.convertToString(modelInstance);
    }

    /**
     * Puts the diagram of the externally drawn BPMN in place of the current one.
     */
    public void replaceBpmnDiagram(String bpmnXmlCalculatedExternally, Document currentBpmnDocument) throws Exception {
        // The external XML is read as UTF-8 bytes, and both diagrams are matched by local name, so
        // any namespace prefix matches.
        Document externalDocument = XmlJdom2Utils.getDocument(bpmnXmlCalculatedExternally.getBytes(StandardCharsets.UTF_8));
        Element externalDiagram = XmlJdom2Utils.getSingleElementByXPathOrThrowExceptionIfNotFound(externalDocument, "//*[local-name()='BPMNDiagram']");
        Element currentDiagram = XmlJdom2Utils.getSingleElementByXPathOrThrowExceptionIfNotFound(currentBpmnDocument, "//*[local-name()='BPMNDiagram']");
        Element parent = currentDiagram.getParentElement();
        // The index is kept so the new diagram takes the old one's place and the order of its
        // siblings stays the same.
        int index = parent.indexOf(currentDiagram);
        parent.removeContent(index);
        // detach is needed because a JDOM element can have only one parent; the external diagram
        // moves into the current document.
        parent.addContent(index, externalDiagram.detach());
    }

    private void writeGraph(BpmnConverterContext context, MainProcessConversionResult graph) {
        // Depths come first, because the row grouping and every shape position depend on them.
        calculateDepths(context, graph);
        // Groups the vertices by column in vertex-set order; a vertex's row is its index in that
        // list, so if A and B are both at depth 1 in that order, B is drawn in row 1.
        Map<Integer, List<CPIFlowComponent>> componentsByDepth = graph.vertexSet().stream()
            .collect(Collectors.groupingBy(vertex -> context.getDepths().get(vertex), LinkedHashMap::new, Collectors.toList()));
        for (CPIFlowComponent vertex : graph.vertexSet()) {
            // Lists the direct successors passed along in the position object;
            // FlowElementsConverter itself reads only the same-depth list.
            List<CPIFlowComponent> next = graph.outgoingEdgesOf(vertex).stream().map(CPIIFlowEdge::getTargetVertex).collect(Collectors.toList());
            flowElementsConverter.convert(context, vertex, new CpiFlowComponentsWithNextAndSameDepth(next, componentsByDepth.get(context.getDepths().get(vertex))));
        }
        // Edges are written only after all vertices, since both ends must already be in
        // convertedElements.
        for (CPIIFlowEdge edge : graph.edgeSet()) {
            BaseElement source = context.getConvertedElements().get(edge.getSourceVertex());
            BaseElement target = context.getConvertedElements().get(edge.getTargetVertex());
            if (edge instanceof MessageFlowEdge) {
                // The casts require message edges to join interaction nodes such as participants,
                // and sequence edges to join flow nodes; any other pairing throws a
                // ClassCastException.
                addMessageFlow(context, (InteractionNode) source, (InteractionNode) target, edge);
            } else {
                SequenceFlow sequenceFlow = addSequenceFlow(context, (FlowNode) source, (FlowNode) target, edge.getName());
                // Every sequence edge leaving a router gets the router's condition, and the
                // router's first branch also brings in its default route.
                if (edge.getSourceVertex() instanceof CpiRouterComponent) {
                    addRoute(context, (CpiRouterComponent) edge.getSourceVertex(), (ExclusiveGateway) source, sequenceFlow);
                }
            }
        }
    }

    /**
     * The branch route carries the router's condition; the first time a router is met its default
     * route to its own end event is written too.
     */
    private void addRoute(BpmnConverterContext context, CpiRouterComponent router, ExclusiveGateway gateway, SequenceFlow route) {
        BpmnModelInstance modelInstance = context.getModelInstance();
        // A new extension elements container is set on the route, and the rule is written twice:
        // as ifl properties with its type, and as the BPMN condition expression.
        route.setExtensionElements(modelInstance.newInstance(ExtensionElements.class));
        addPropertyAsExtensionElement(context, route.getExtensionElements(), "expressionType", router.getRoutingRule().getType().name());
        addPropertyAsExtensionElement(context, route.getExtensionElements(), "condition", router.getRoutingRule().getRule());
        ConditionExpression conditionExpression = modelInstance.newInstance(ConditionExpression.class);
        conditionExpression.setTextContent(router.getRoutingRule().getRule());
        route.setConditionExpression(conditionExpression);

        CpiEndEventComponent defaultEnd = router.getDefaultEndEvent();
        // The containsKey check writes a router's default end only once per graph, although
        // addRoute runs for every branch; a null default end adds no default route.
        if (defaultEnd != null && !context.getConvertedElements().containsKey(defaultEnd)) {
            // Example: a router at depth 3 puts its default end at depth 4; the router must have a
            // depth, which calculateDepths guarantees for graph vertices.
            int depth = context.getDepths().get(router) + 1;
            context.getDepths().put(defaultEnd, depth);
            // A one-element same-depth list puts the shape at row 0 before the vertical shift
            // applied below.
            List<CPIFlowComponent> sameDepth = new ArrayList<>(List.of(defaultEnd));
            flowElementsConverter.convert(context, defaultEnd, new CpiFlowComponentsWithNextAndSameDepth(List.of(), sameDepth));
            // Looked up from the map because convert stores the element instead of returning it.
            FlowNode endEvent = (FlowNode) context.getConvertedElements().get(defaultEnd);
            // drawn half a row below the router's branch, one more row for each further default end
            context.getPlane().getChildElementsByType(BpmnShape.class).stream()
                .filter(shape -> shape.getBpmnElement() != null && endEvent.getId().equals(shape.getBpmnElement().getId()))
                .forEach(shape -> shape.getBounds().setY(shape.getBounds().getY() + FlowElementsConverter.ROW_HEIGHT * (0.5 + defaultEnd.getElementIndex())));
            // Created after the shift; this flow to the new end event is not among the graph's
            // edges, so writeGraph never sees it, and the gateway marks it as its default.
            gateway.setDefault(addSequenceFlow(context, gateway, endEvent, "Default"));
        }
    }

    private SequenceFlow addSequenceFlow(BpmnConverterContext context, FlowNode source, FlowNode target, String name) {
        SequenceFlow sequenceFlow = context.getModelInstance().newInstance(SequenceFlow.class);
        sequenceFlow.setName(name);
        // The flow joins the current process before it is linked; updating both nodes' outgoing
        // and incoming lists makes the link visible from the nodes as well as from the flow.
        context.getProcess().addChildElement(sequenceFlow);
        sequenceFlow.setSource(source);
        sequenceFlow.setTarget(target);
        source.getOutgoing().add(sequenceFlow);
        target.getIncoming().add(sequenceFlow);
        return sequenceFlow;
    }

    private void addMessageFlow(BpmnConverterContext context, InteractionNode source, InteractionNode target, CPIIFlowEdge edge) {
        BpmnModelInstance modelInstance = context.getModelInstance();
        MessageFlow messageFlow = modelInstance.newInstance(MessageFlow.class);
        messageFlow.setName(edge.getName());
        messageFlow.setSource(source);
        messageFlow.setTarget(target);
        messageFlow.setExtensionElements(modelInstance.newInstance(ExtensionElements.class));
        // Each edge property becomes an ifl property in the order its map iterates; the flow is
        // added to the collaboration, because message flows cross pools.
        edge.getProperties().forEach((key, value) -> addPropertyAsExtensionElement(context, messageFlow.getExtensionElements(), key, value));
        context.getCollaboration().addChildElement(messageFlow);
    }

    /**
     * A vertex's column is one more than the deepest of its predecessors; vertices come in the
     * order they were added, predecessors first.
     */
    private void calculateDepths(BpmnConverterContext context, MainProcessConversionResult graph) {
        Map<CPIFlowComponent, Integer> depths = context.getDepths();
        for (CPIFlowComponent vertex : graph.vertexSet()) {
            // putIfAbsent keeps depths already in the map, such as an earlier graph's values when
            // the map was not cleared.
            depths.putIfAbsent(vertex, 0);
        }
        boolean changed = true;
        // Relaxation passes repeat until one changes nothing, capped at vertex count plus one
        // passes. Example: with edges B to C then A to B, pass 1 sets C and B to 1, pass 2 raises
        // C to 2, and pass 3 changes nothing and ends the loop.
        for (int pass = 0; changed && pass <= graph.vertexSet().size(); pass++) {
            changed = false;
            for (CPIIFlowEdge edge : graph.edgeSet()) {
                int depth = depths.get(edge.getSourceVertex()) + 1;
                // Depths only rise, never fall, so each vertex ends one column to the right of its
                // deepest predecessor.
                if (depth > depths.get(edge.getTargetVertex())) {
                    depths.put(edge.getTargetVertex(), depth);
                    changed = true;
                }
            }
        }
    }

    /**
     * The pool of an integration process spans the shapes of its flow elements.
     */
    private void addProcessShape(BpmnConverterContext context, Participant participant, MainProcessConversionResult graph) {
        Map<CPIFlowComponent, Integer> depths = new HashMap<>(context.getDepths());
        // maxDepth is taken over every entry of the context's depths, including default end events
        // added by addRoute; an empty map gives 0.
        int maxDepth = depths.values().stream().max(Integer::compare).orElse(0);
        // maxRows is the size of the fullest column among this graph's vertices; a graph with no
        // vertices gives 1.
        long maxRows = graph.vertexSet().stream().collect(Collectors.groupingBy(depths::get, Collectors.counting())).values().stream()
            .max(Long::compare).orElse(1L);
        BpmnShape shape = context.getModelInstance().newInstance(BpmnShape.class);
        shape.setBpmnElement(participant);
        Bounds bounds = context.getModelInstance().newInstance(Bounds.class);
        // The pool starts 20 units before column 1, at x 180, so the column 0 shapes at x 40 lie
        // to its left.
        bounds.setX(20 + FlowElementsConverter.COLUMN_WIDTH);
        bounds.setY(context.getCanvasHeight() + 20);
        // Example: maxDepth 4 gives 3 × 160 = 480; any maxDepth from 0 to 2 gives one column, 160.
        bounds.setWidth(Math.max(1, maxDepth - 1) * FlowElementsConverter.COLUMN_WIDTH);
        // One row more than the fullest column: three rows give 4 × 120 = 480.
        bounds.setHeight((maxRows + 1) * FlowElementsConverter.ROW_HEIGHT);
        shape.setBounds(bounds);
        context.getPlane().addChildElement(shape);
    }
}
