/*
 * Immutable result pair of a graph-to-BPMN conversion, filled in one constructor call. Its
 * toString omits the BPMN text but shows the branch-to-element map.
 */
package com.garravan.irt.devops.pitocpimigration.bpmn.dto;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * The iFlow BPMN of a converted graph, and for each receiver branch ("receiver|mapping|interface")
 * the id of the element that ends it.
 */
@Getter
@ToString(exclude = "bpmnXmlCpiIflow")
@AllArgsConstructor
public class GraphToBpmnConversionResult {

    private final String bpmnXmlCpiIflow;

    private final Map<String, String> piReceiverInfoToIFlowElementId;
}
