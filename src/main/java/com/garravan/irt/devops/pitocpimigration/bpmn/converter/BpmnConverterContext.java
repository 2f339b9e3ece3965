/*
 * Shared mutable state of one conversion, passed to every converter call. Before elements are
 * written, the definitions, collaboration, process, participant and plane must be set, because
 * flow elements go into the process, participants and message flows into the collaboration, and
 * shapes into the plane. The inc methods pre-increment, so the first number handed out is 1 on a
 * fresh context, or count plus 1 after initCounters. Nothing here is synchronized.
 */
package com.garravan.irt.devops.pitocpimigration.bpmn.converter;

import com.garravan.irt.devops.pitocpimigration.conversion.MainProcessConversionResult;
import com.garravan.irt.devops.pitocpimigration.model.component.CPIFlowComponent;

import java.util.IdentityHashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

import org.camunda.bpm.model.bpmn.BpmnModelInstance;
import org.camunda.bpm.model.bpmn.instance.BaseElement;
import org.camunda.bpm.model.bpmn.instance.Collaboration;
import org.camunda.bpm.model.bpmn.instance.Definitions;
import org.camunda.bpm.model.bpmn.instance.Participant;
import org.camunda.bpm.model.bpmn.instance.Process;
import org.camunda.bpm.model.bpmn.instance.bpmndi.BpmnPlane;
import org.camunda.bpm.model.bpmn.instance.bpmndi.BpmnShape;
import org.camunda.bpm.model.bpmn.instance.dc.Bounds;

/**
 * The model being written and the elements later steps attach to, with the counters that number
 * their ids. For an existing iFlow the counters and the canvas height start after what it holds.
 */
@Getter
@Setter
public class BpmnConverterContext {

    private final BpmnModelInstance modelInstance;

    /**
     * Null when the context is built with the one-argument constructor.
     */
    private MainProcessConversionResult mainProcessConversionResult;

    private Definitions definitions;
    private Collaboration collaboration;
    private Process process;
    private Participant participant;
    private BpmnPlane plane;
    /**
     * Set by AbstractConverter.initializePropertyElementType, so the ifl namespace is registered
     * only once per model.
     */
    private boolean propertyElementTypeInitialized;

    /**
     * initCounters resets only the process and participant counters; the definitions and
     * collaboration counters keep the values they got from construction and increments.
     */
    private int definitionsCounter;
    private int collaborationCounter;
    private int processCounter;
    private int participantProcessCounter;

    /**
     * The element each component of the graph being written became, and its column in the drawing.
     */
    private final Map<CPIFlowComponent, BaseElement> convertedElements = new IdentityHashMap<>();
    /**
     * Like convertedElements, keyed by object identity, so two components that are equal but
     * distinct objects still get their own depth; a missing entry means depth 0 to
     * FlowElementsConverter.
     */
    private final Map<CPIFlowComponent, Integer> depths = new IdentityHashMap<>();

    /**
     * The lowest y of the drawing; new processes are drawn below it.
     */
    private double canvasHeight;

    public BpmnConverterContext(BpmnModelInstance modelInstance) {
        this.modelInstance = modelInstance;
    }

    public BpmnConverterContext(BpmnModelInstance modelInstance, MainProcessConversionResult mainProcessConversionResult) {
        this.modelInstance = modelInstance;
        this.mainProcessConversionResult = mainProcessConversionResult;
    }

    public int incDefinitionsCounter() {
        return ++definitionsCounter;
    }

    public int incCollaborationCounter() {
        return ++collaborationCounter;
    }

    public int incProcessCounter() {
        return ++processCounter;
    }

    public int incParticipantProcessCounter() {
        return ++participantProcessCounter;
    }

    /**
     * Starts the counters after the processes and participants the model already has, so new ids
     * don't clash with them.
     */
    public void initCounters() {
        // Counts the elements rather than reading their ids: with two processes in the model, the
        // next incProcessCounter returns 3.
        processCounter = modelInstance.getModelElementsByType(Process.class).size();
        participantProcessCounter = modelInstance.getModelElementsByType(Participant.class).size();
    }

    public void initCanvasHeight() {
        // Reset before the scan so only the current shapes count; shapes without bounds are
        // skipped and an empty diagram gives 0. Example: shapes at y 100 with height 60 and at y
        // 300 with height 140 give 440.
        canvasHeight = 0;
        for (BpmnShape shape : modelInstance.getModelElementsByType(BpmnShape.class)) {
            Bounds bounds = shape.getBounds();
            if (bounds != null) {
                canvasHeight = Math.max(canvasHeight, bounds.getY() + bounds.getHeight());
            }
        }
    }
}
