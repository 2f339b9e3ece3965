/*
 * Builds the skeleton of a BPMN model for an integration flow: a definitions root, a collaboration
 * and a process under it, a participant linking the collaboration to the process, and an empty
 * diagram plane. The Camunda model instance and every created element are kept on the shared
 * BpmnConverterContext, where each later step reads what an earlier one stored. Both the
 * collaboration and the process get extension-element property lists. The collaboration's
 * properties partly come from the context's main process conversion result: namespace mappings,
 * allowed headers and a parallel-multicast flag.
 */
package com.garravan.irt.devops.pitocpimigration.bpmn.converter;

import com.garravan.integration.directory.dto.PrefixNamespaceMapping;
import com.garravan.irt.devops.pitocpimigration.conversion.MainProcessConversionResult;
import com.garravan.irt.devops.pitocpimigration.model.component.CPIFlowComponent;
import com.garravan.irt.devops.pitocpimigration.model.component.CpiFlowComponentsWithNextAndSameDepth;
import com.garravan.irt.devops.pitocpimigration.utils.MigrationUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.camunda.bpm.model.bpmn.BpmnModelInstance;
import org.camunda.bpm.model.bpmn.instance.Collaboration;
import org.camunda.bpm.model.bpmn.instance.Definitions;
import org.camunda.bpm.model.bpmn.instance.ExtensionElements;
import org.camunda.bpm.model.bpmn.instance.Participant;
import org.camunda.bpm.model.bpmn.instance.bpmndi.BpmnDiagram;
import org.camunda.bpm.model.bpmn.instance.bpmndi.BpmnPlane;

import static java.lang.String.format;

public class MainElementsConverter extends AbstractConverter {

    @Override
    public void convert(BpmnConverterContext bpmnConverterContext, CPIFlowComponent cpiFlowComponent, CpiFlowComponentsWithNextAndSameDepth cpiFlowComponentsWithNextAndSameDepth) {
        addDefinitions(bpmnConverterContext);
        addCollaboration(bpmnConverterContext);
        addProcess(bpmnConverterContext);
        addParticipantProcess(bpmnConverterContext);
        addBpmnDiagramAndPlane(bpmnConverterContext);
    }

    private void addDefinitions(BpmnConverterContext bpmnConverterContext) {
        BpmnModelInstance modelInstance = bpmnConverterContext.getModelInstance();

        Definitions definitions = modelInstance.newInstance(Definitions.class);
        // The numeric id suffix comes from the context's definitions counter; the target namespace
        // is a fixed value.
        definitions.setId(format("Definitions_%d", bpmnConverterContext.incDefinitionsCounter()));
        definitions.setTargetNamespace("https://camunda.org/examples");

        // The definitions become the model's root and are also stored on the context, because the
        // later steps attach their elements to them through the context.
        modelInstance.setDefinitions(definitions);
        bpmnConverterContext.setDefinitions(definitions);
    }

    private void addCollaboration(BpmnConverterContext bpmnConverterContext) {
        Collaboration collaboration = bpmnConverterContext.getModelInstance().newInstance(Collaboration.class);
        collaboration.setId(format("Collaboration_%d", bpmnConverterContext.incCollaborationCounter()));
        collaboration.setName("Default Collaboration");

        // The extension elements are filled before the collaboration is attached, so it enters the
        // tree complete.
        setCollaborationExtensionElements(bpmnConverterContext, collaboration);

        bpmnConverterContext.getDefinitions().addChildElement(collaboration);
        bpmnConverterContext.setCollaboration(collaboration);
    }

    private void addProcess(BpmnConverterContext bpmnConverterContext) {
        org.camunda.bpm.model.bpmn.instance.Process process = bpmnConverterContext.getModelInstance().newInstance(org.camunda.bpm.model.bpmn.instance.Process.class);
        process.setId(format("Process_%d", bpmnConverterContext.incProcessCounter()));
        process.setName("Integration Process");

        // The process gets its own fixed property set before it is added to the definitions and
        // stored on the context.
        setProcessExtensionElements(bpmnConverterContext, process);

        bpmnConverterContext.getDefinitions().addChildElement(process);
        bpmnConverterContext.setProcess(process);
    }

    private void addParticipantProcess(BpmnConverterContext bpmnConverterContext) {
        BpmnModelInstance modelInstance = bpmnConverterContext.getModelInstance();
        Participant participantProcess = modelInstance.newInstance(Participant.class);
        participantProcess.setId(format("Participant_Process_%d", bpmnConverterContext.incParticipantProcessCounter()));
        participantProcess.setName("Integration Process");
        // Marks the participant with a namespaced type attribute; the namespace URI and the value
        // are fixed strings.
        participantProcess.setAttributeValueNs("http:///com.sap.ifl.model/Ifl.xsd", "type", "IntegrationProcess");
        // Reads the process stored by addProcess, which is why that step must run first.
        participantProcess.setProcess(bpmnConverterContext.getProcess());
        participantProcess.setExtensionElements(modelInstance.newInstance(ExtensionElements.class));
        bpmnConverterContext.setParticipant(participantProcess);
        // The participant goes under the collaboration rather than the definitions.
        bpmnConverterContext.getCollaboration().addChildElement(participantProcess);
    }

    private void addBpmnDiagramAndPlane(BpmnConverterContext bpmnConverterContext) {
        BpmnDiagram bpmnDiagram = bpmnConverterContext.getModelInstance().newInstance(BpmnDiagram.class);
        BpmnPlane bpmnPlane = bpmnConverterContext.getModelInstance().newInstance(BpmnPlane.class);
        // The plane starts empty and is stored on the context; the diagram holding it sits under
        // the definitions.
        bpmnDiagram.setBpmnPlane(bpmnPlane);
        bpmnConverterContext.setPlane(bpmnPlane);
        bpmnConverterContext.getDefinitions().addChildElement(bpmnDiagram);
    }

    private void setCollaborationExtensionElements(BpmnConverterContext bpmnConverterContext, Collaboration collaboration) {
        BpmnModelInstance modelInstance = bpmnConverterContext.getModelInstance();
        collaboration.setExtensionElements(modelInstance.newInstance(ExtensionElements.class));
        // Called before any property is added here, as addPropertyAsExtensionElement is used only
        // after it.
        initializePropertyElementType(bpmnConverterContext);

        MainProcessConversionResult mainProcessConversionResult = bpmnConverterContext.getMainProcessConversionResult();

        // The flag property is written only when the result reports it as true; otherwise it is
        // left out entirely.
        if (mainProcessConversionResult.isHasParallelMulticastAndNotUpdatedManuallyYet()) {
            addPropertyAsExtensionElement(bpmnConverterContext, collaboration.getExtensionElements(), "hasParallelMulticastAndNotUpdatedManuallyYet", "true");
        }
        addPropertyAsExtensionElement(bpmnConverterContext, collaboration.getExtensionElements(), "namespaceMapping", concatNamespaceMappings(mainProcessConversionResult.getPrefixNamespaceMappings()));
        // A "*" anywhere in the allowed headers wins over all other entries; otherwise the headers
        // are joined with "|", so ["A", "B"] becomes "A|B".
        addPropertyAsExtensionElement(bpmnConverterContext, collaboration.getExtensionElements(), "allowedHeaderList", mainProcessConversionResult.getAllowedHeaders().contains("*") ? "*" : StringUtils.join(mainProcessConversionResult.getAllowedHeaders(), "|"));
        addPropertyAsExtensionElement(bpmnConverterContext, collaboration.getExtensionElements(), "httpSessionHandling", "None");
        addPropertyAsExtensionElement(bpmnConverterContext, collaboration.getExtensionElements(), "ServerTrace", "false");
        addPropertyAsExtensionElement(bpmnConverterContext, collaboration.getExtensionElements(), "returnExceptionToSender", "false");
        addPropertyAsExtensionElement(bpmnConverterContext, collaboration.getExtensionElements(), "log", "All events");
        addPropertyAsExtensionElement(bpmnConverterContext, collaboration.getExtensionElements(), "componentVersion", "1.2");
        addPropertyAsExtensionElement(bpmnConverterContext, collaboration.getExtensionElements(), "cmdVariantUri", "ctype::IFlowVariant/cname::IFlowConfiguration/version::1.2.2");
    }

    /**
     * Formats each mapping as "xmlns:prefix=uri" and joins them with ";"; for example, prefixes p1
     * and p2 give "xmlns:p1=u1;xmlns:p2=u2", and an empty list gives an empty value.
     */
    private String concatNamespaceMappings(List<PrefixNamespaceMapping> prefixNamespaceMappings) {
        List<String> namespaceMappings = new ArrayList<>();
        for (PrefixNamespaceMapping prefixNamespaceMapping : prefixNamespaceMappings) {
            namespaceMappings.add(format("xmlns:%s=%s", MigrationUtils.getPrefixFromPrefixNamespaceMapping(prefixNamespaceMapping), prefixNamespaceMapping.getURI()));
        }

        return StringUtils.join(namespaceMappings, ";");
    }

    private void setProcessExtensionElements(BpmnConverterContext bpmnConverterContext, org.camunda.bpm.model.bpmn.instance.Process process) {
        process.setExtensionElements(bpmnConverterContext.getModelInstance().newInstance(ExtensionElements.class));
        // As with the collaboration, this is called before the process properties are added; the
        // four values are fixed.
        initializePropertyElementType(bpmnConverterContext);
        addPropertyAsExtensionElement(bpmnConverterContext, process.getExtensionElements(), "transactionTimeout", "30");
        addPropertyAsExtensionElement(bpmnConverterContext, process.getExtensionElements(), "componentVersion", "1.2");
        addPropertyAsExtensionElement(bpmnConverterContext, process.getExtensionElements(), "cmdVariantUri", "ctype::FlowElementVariant/cname::IntegrationProcess/version::1.2.1");
        addPropertyAsExtensionElement(bpmnConverterContext, process.getExtensionElements(), "transactionalHandling", "Not Required");
    }

}
