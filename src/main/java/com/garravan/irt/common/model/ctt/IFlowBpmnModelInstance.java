/*
 * Parses iFlow BPMN bytes with the Camunda model API and keeps the result. create is the only
 * entry point. Any parse failure, including null input, surfaces as ApplicationModelException with
 * the cause attached.
 */
package com.garravan.irt.common.model.ctt;

import com.garravan.irt.common.model.exception.ApplicationModelException;

import java.io.ByteArrayInputStream;

import lombok.Getter;

import org.camunda.bpm.model.bpmn.Bpmn;
import org.camunda.bpm.model.bpmn.BpmnModelInstance;

/**
 * The BPMN model (.iflw) of an iFlow, parsed for editing.
 */
@Getter
public class IFlowBpmnModelInstance {

    /**
     * Exposed through the Lombok getter to callers that edit the parsed model.
     */
    private final BpmnModelInstance modelInstance;

    private IFlowBpmnModelInstance(BpmnModelInstance modelInstance) {
        this.modelInstance = modelInstance;
    }

    public static IFlowBpmnModelInstance create(byte[] bpmnModel) {
        try {
            return new IFlowBpmnModelInstance(Bpmn.readModelFromStream(new ByteArrayInputStream(bpmnModel)));
        } catch (Exception ex) {
            throw new ApplicationModelException("Couldn't parse BPMN model of the iFlow: " + ex.getMessage(), ex);
        }
    }
}
