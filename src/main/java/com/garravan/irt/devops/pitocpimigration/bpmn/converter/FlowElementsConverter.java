/*
 * Turns one conversion component into a BPMN element plus its diagram shape. Sender and receiver
 * go into the context's collaboration and every other type into the context's current process, so
 * both, together with the plane, must be set before convert is called. Each element is recorded in
 * the context's convertedElements so that edges written afterwards can find their ends. The
 * position comes from the depth stored in the context and the component's index in the same-depth
 * list; the next list of the position is not read here.
 */
package com.garravan.irt.devops.pitocpimigration.bpmn.converter;

import com.garravan.irt.devops.pitocpimigration.model.component.CPIComponentType;
import com.garravan.irt.devops.pitocpimigration.model.component.CPIFlowComponent;
import com.garravan.irt.devops.pitocpimigration.model.component.CpiFlowComponentsWithNextAndSameDepth;

import org.camunda.bpm.model.bpmn.BpmnModelInstance;
import org.camunda.bpm.model.bpmn.instance.BaseElement;
import org.camunda.bpm.model.bpmn.instance.CallActivity;
import org.camunda.bpm.model.bpmn.instance.EndEvent;
import org.camunda.bpm.model.bpmn.instance.ExclusiveGateway;
import org.camunda.bpm.model.bpmn.instance.ExtensionElements;
import org.camunda.bpm.model.bpmn.instance.FlowElement;
import org.camunda.bpm.model.bpmn.instance.MessageEventDefinition;
import org.camunda.bpm.model.bpmn.instance.ParallelGateway;
import org.camunda.bpm.model.bpmn.instance.Participant;
import org.camunda.bpm.model.bpmn.instance.StartEvent;
import org.camunda.bpm.model.bpmn.instance.bpmndi.BpmnShape;
import org.camunda.bpm.model.bpmn.instance.dc.Bounds;

/**
 * Writes one component: senders and receivers as participants of the collaboration, everything
 * else into the current process (events, routers as exclusive gateways, multicasts as parallel
 * gateways, steps as call activities with their activity type and properties), each with a shape
 * in its column (depth) and row (place among the components of the same depth).
 */
public class FlowElementsConverter extends AbstractConverter {

    /**
     * Horizontal step between columns, in diagram units; GraphToBpmnConverter also uses it to size
     * and place the pool.
     */
    static final double COLUMN_WIDTH = 160;
    /**
     * Vertical step between rows; GraphToBpmnConverter shifts default end events by fractions of
     * it.
     */
    static final double ROW_HEIGHT = 120;

    @Override
    public void convert(BpmnConverterContext context, CPIFlowComponent component, CpiFlowComponentsWithNextAndSameDepth position) {
        BpmnModelInstance modelInstance = context.getModelInstance();
        // Runs before the switch because the default branch writes properties, and those need the
        // ifl prefix declared.
        initializePropertyElementType(context);
        BaseElement element;
        switch (component.getType()) {
            case SENDER:
            case RECEIVER:
                Participant participant = modelInstance.newInstance(Participant.class);
                participant.setName(component.getName());
                // The ifl type attribute is what tells sender and receiver participants apart;
                // they share everything else.
                participant.setAttributeValueNs(IFL_NAMESPACE, "type", component.getType() == CPIComponentType.SENDER ? "EndpointSender" : "EndpointRecevier");
                participant.setExtensionElements(modelInstance.newInstance(ExtensionElements.class));
                // Participants go into the collaboration, not the process, so they never take part
                // in sequence flows.
                context.getCollaboration().addChildElement(participant);
                element = participant;
                break;
            case START_MESSAGE_EVENT:
            case START_EVENT:
                StartEvent startEvent = modelInstance.newInstance(StartEvent.class);
                if (component.getType() == CPIComponentType.START_MESSAGE_EVENT) {
                    // A message start event is a start event with a message definition; a plain
                    // START_EVENT gets no definition.
                    startEvent.getEventDefinitions().add(modelInstance.newInstance(MessageEventDefinition.class));
                }
                element = addToProcess(context, startEvent, component);
                break;
            case END_EVENT:
            case END_MESSAGE_EVENT:
                EndEvent endEvent = modelInstance.newInstance(EndEvent.class);
                // A message end event gets a message definition in the same way as a message start
                // event.
                if (component.getType() == CPIComponentType.END_MESSAGE_EVENT) {
                    endEvent.getEventDefinitions().add(modelInstance.newInstance(MessageEventDefinition.class));
                }
                element = addToProcess(context, endEvent, component);
                break;
            case ROUTER:
                element = addToProcess(context, modelInstance.newInstance(ExclusiveGateway.class), component);
                break;
            case PARALLEL_MULTICAST:
                element = addToProcess(context, modelInstance.newInstance(ParallelGateway.class), component);
                break;
            default:
                CallActivity callActivity = modelInstance.newInstance(CallActivity.class);
                callActivity.setExtensionElements(modelInstance.newInstance(ExtensionElements.class));
                // In this branch activityType is always the first property, ahead of the
                // component's own properties, which follow in the order their map iterates.
                addPropertyAsExtensionElement(context, callActivity.getExtensionElements(), "activityType", component.getType().getActivityType());
                component.getProperties().forEach((key, value) -> addPropertyAsExtensionElement(context, callActivity.getExtensionElements(), key, value));
                element = addToProcess(context, callActivity, component);
                break;
        }
        // Recorded so that the edges written after all vertices, and the default route of a
        // router, can find this element.
        context.getConvertedElements().put(component, element);
        // indexOf returns -1 when the component is missing from the same-depth list, and addShape
        // clamps that to row 0; a component with no stored depth goes to column 0.
        addShape(context, element, context.getDepths().getOrDefault(component, 0), position.getSameDepth().indexOf(component));
    }

    private BaseElement addToProcess(BpmnConverterContext context, FlowElement flowElement, CPIFlowComponent component) {
        flowElement.setName(component.getName());
        // Adds to the context's current process, so a null process fails here with a
        // NullPointerException.
        context.getProcess().addChildElement(flowElement);
        return flowElement;
    }

    /**
     * Static and package-visible so GraphToBpmnConverter can reuse the same grid.
     */
    static void addShape(BpmnConverterContext context, BaseElement element, int depth, int row) {
        BpmnShape shape = context.getModelInstance().newInstance(BpmnShape.class);
        shape.setBpmnElement(element);
        Bounds bounds = context.getModelInstance().newInstance(Bounds.class);
        // Example: depth 2, row 1 on an empty canvas gives x = 40 + 2 × 160 = 360 and y = 0 + 40 +
        // 1 × 120 = 160.
        bounds.setX(40 + depth * COLUMN_WIDTH);
        bounds.setY(context.getCanvasHeight() + 40 + Math.max(row, 0) * ROW_HEIGHT);
        // Participants get a 100 by 140 box and every other element 60 by 60, whatever its type.
        bounds.setWidth(element instanceof Participant ? 100 : 60);
        bounds.setHeight(element instanceof Participant ? 140 : 60);
        shape.setBounds(bounds);
        // The shape goes into the context's plane, which must be set beforehand.
        context.getPlane().addChildElement(shape);
    }
}
