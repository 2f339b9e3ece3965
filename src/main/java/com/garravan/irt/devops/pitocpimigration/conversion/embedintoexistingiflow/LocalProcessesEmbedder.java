/*
 * Embeds an operation mapping into an existing iFlow BPMN model as one local process, or as a
 * request and a response local process when the mapping type is SYNC, and returns the resulting
 * XML. The existing bytes are parsed into a model held by a BpmnConverterContext, which every
 * later step reads and changes. Same-named local processes already in the model are either removed
 * or reported by an exception. Only then are the counters reset and each local process built as a
 * graph running from a start event, through handler-added components, to an end event. The graphs
 * go to GraphToBpmnConverter for insertion. A separate entry point swaps the diagram part of BPMN
 * XML and falls back to the input on any error.
 */
package com.garravan.irt.devops.pitocpimigration.conversion.embedintoexistingiflow;

import com.garravan.irt.common.model.ctt.IFlowBpmnModelInstance;
import com.garravan.irt.common.model.devops.pitocpimigration.CpiScriptResource;
import com.garravan.irt.devops.pitocpimigration.bpmn.converter.BpmnConverterContext;
import com.garravan.irt.devops.pitocpimigration.bpmn.converter.GraphToBpmnConverter;
import com.garravan.irt.devops.pitocpimigration.conversion.ConversionUtils;
import com.garravan.irt.devops.pitocpimigration.conversion.LocalProcessConversionResult;
import com.garravan.irt.devops.pitocpimigration.conversion.MainProcessConversionResult;
import com.garravan.irt.devops.pitocpimigration.conversion.handler.operationmapping.ArchiveProgramHandler;
import com.garravan.irt.devops.pitocpimigration.conversion.handler.operationmapping.B2BFormatterHandler;
import com.garravan.irt.devops.pitocpimigration.conversion.handler.operationmapping.MessageMappingHandler;
import com.garravan.irt.devops.pitocpimigration.conversion.handler.operationmapping.OperationMappingHandler;
import com.garravan.irt.devops.pitocpimigration.dto.MigrationOptions;
import com.garravan.irt.devops.pitocpimigration.dto.ProfileType;
import com.garravan.irt.devops.pitocpimigration.model.component.CPIComponentType;
import com.garravan.irt.devops.pitocpimigration.model.component.CPIFlowComponent;
import com.garravan.irt.devops.pitocpimigration.model.edge.CPIIFlowEdge;
import com.garravan.irt.devops.pitocpimigration.model.operation.OperationMappingEntity;
import com.garravan.irt.devops.pitocpimigration.model.operation.OperationMappingEntity.OperationMappingType;
import com.garravan.irt.devops.pitocpimigration.utils.XmlJdom2Utils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.camunda.bpm.model.bpmn.BpmnModelInstance;
import org.camunda.bpm.model.bpmn.instance.BaseElement;
import org.camunda.bpm.model.bpmn.instance.Participant;
import org.camunda.bpm.model.bpmn.instance.bpmndi.BpmnDiagram;
import org.camunda.bpm.model.bpmn.instance.bpmndi.BpmnEdge;
import org.camunda.bpm.model.bpmn.instance.bpmndi.BpmnShape;
import org.jdom2.Document;

@Slf4j
public class LocalProcessesEmbedder {

    /**
     * Built once from the message mapping, archive program and B2B formatter handlers, and shared
     * by every call because it is a static final field.
     */
    private static final OperationMappingHandler operationMappingHandler = new OperationMappingHandler(
        new MessageMappingHandler(),
        new ArchiveProgramHandler(),
        new B2BFormatterHandler()
    );

    /**
     * Returns the XML produced by insertIntoExistingIFlow. For example, a SYNC mapping named
     * "Orders" yields local processes "Orders - Request" and "Orders - Response", while any other
     * type yields one process named "Orders". Throws LocalProcessDuplicationException when
     * same-named processes exist and replaceExistingLocalProcesses is false.
     */
    public static String embedOperationMappingIntoIFlow(
        String operationMappingName,
        OperationMappingEntity operationMappingEntity,
        Map<String, CpiScriptResource> archiveProgramNameToCpiScriptResourceMap,
        byte[] existingBpmnModel,
        boolean replaceExistingLocalProcesses
    ) {
        log.debug(
            "#embedOperationMappingIntoIFlow: operationMappingName = {}, operationMappingEntity = {}, " +
                "archiveProgramNameToCpiScriptResourceMap = {}, replaceExistingLocalProcesses = {}",
            operationMappingName, operationMappingEntity, archiveProgramNameToCpiScriptResourceMap, replaceExistingLocalProcesses
        );

        // The EMBED_OPERATION_MAPPING profile is used in both public entry points of this class.
        GraphToBpmnConverter graphToBpmnConverter = new GraphToBpmnConverter(new MigrationOptions(ProfileType.EMBED_OPERATION_MAPPING));

        IFlowBpmnModelInstance iFlowBpmnModelInstance = IFlowBpmnModelInstance.create(existingBpmnModel);
        // The context wraps the parsed model, so the duplicate lookups, deletions, counters and
        // the final insertion all act on this one instance.
        BpmnConverterContext bpmnConverterContext = new BpmnConverterContext(iFlowBpmnModelInstance.getModelInstance());

        List<String> localProcessNames = new ArrayList<>();

        // Only SYNC gets the " - Request" suffix, because only SYNC adds a second, response
        // process that needs a distinct name.
        String requestLocalProcessName = OperationMappingType.SYNC.equals(operationMappingEntity.getOperationMappingType())
            ? String.format("%s - Request", operationMappingName)
            : operationMappingName;
        localProcessNames.add(requestLocalProcessName);

        // Stays null for non-SYNC mappings. It is read again only inside the SYNC branch below, so
        // a null name never reaches the conversion.
        String responseLocalProcessName = null;
        if (OperationMappingType.SYNC.equals(operationMappingEntity.getOperationMappingType())) {
            responseLocalProcessName = String.format("%s - Response", operationMappingName);
            localProcessNames.add(responseLocalProcessName);
        }

        // May throw before anything is built. When replacing, it removes the old elements from the
        // model in place, so the new processes cannot collide with them.
        deleteLocalProcessesWithTheSameNameOrThrowException(bpmnConverterContext, localProcessNames, replaceExistingLocalProcesses);

        // init counters and canvasHeight here after duplicates check
        bpmnConverterContext.initCounters();
        bpmnConverterContext.initCanvasHeight();

        List<LocalProcessConversionResult> localProcessConversionResults = new ArrayList<>();

        // The request part is converted before the response part, so it takes the earlier value
        // from the context's process counter.
        LocalProcessConversionResult requestLocalProcess = convertRequestPartOfOperationMapping(
            requestLocalProcessName,
            operationMappingEntity,
            archiveProgramNameToCpiScriptResourceMap,
            bpmnConverterContext
        );
        localProcessConversionResults.add(requestLocalProcess);

        // Same condition as above, so responseLocalProcessName is set whenever this branch runs.
        if (OperationMappingType.SYNC.equals(operationMappingEntity.getOperationMappingType())) {
            LocalProcessConversionResult responseLocalProcess = convertResponsePartOfOperationMapping(
                responseLocalProcessName,
                operationMappingEntity,
                archiveProgramNameToCpiScriptResourceMap,
                bpmnConverterContext
            );
            localProcessConversionResults.add(responseLocalProcess);
        }

        // The list order, request then response, is the order in which the local processes are
        // handed to the converter.
        return graphToBpmnConverter.insertIntoExistingIFlow(localProcessConversionResults, bpmnConverterContext);
    }

    /**
     * Parses bpmnXml as UTF-8 and lets the converter replace its diagram using the externally
     * calculated XML, then serialises the result. Any exception is logged and the unchanged input
     * is returned, so a failure does not show in the return value.
     */
    public static String replaceBpmnDiagram(String bpmnXml, String bpmnXmlCalculatedExternally) {
        log.debug("#replaceBpmnDiagram");
        MigrationOptions migrationOptions = new MigrationOptions(ProfileType.EMBED_OPERATION_MAPPING);
        GraphToBpmnConverter graphToBpmnConverter = new GraphToBpmnConverter(migrationOptions);
        try {
            Document currentBpmnDocument = XmlJdom2Utils.getDocument(bpmnXml.getBytes(StandardCharsets.UTF_8));
            graphToBpmnConverter.replaceBpmnDiagram(bpmnXmlCalculatedExternally, currentBpmnDocument);
            // bpmnXml is reassigned only after parsing and replacement have both succeeded.
            bpmnXml = XmlJdom2Utils.xmlDocumentToString(currentBpmnDocument);
        } catch (Exception ex) {
            log.error("Can't replace BPMN diagram: ", ex);
        }
        return bpmnXml;
    }

    /**
     * A name counts as a duplicate only when both a process and a participant carry it; either one
     * alone is left untouched. All names are checked first, so a single exception can list every
     * clash.
     */
    private static void deleteLocalProcessesWithTheSameNameOrThrowException(
        BpmnConverterContext bpmnConverterContext,
        List<String> localProcessNames,
        boolean replaceExistingLocalProcesses
    ) {
        List<BaseElement> duplicateElements = new ArrayList<>();
        List<String> duplicateProcessNames = new ArrayList<>();
        for (String localProcessName : localProcessNames) {
            // Only the first matching process and the first matching participant are taken.
            // Further elements with the same name are neither deleted nor reported.
            org.camunda.bpm.model.bpmn.instance.Process processWithTheSameName = findProcessWithTheSameName(localProcessName, bpmnConverterContext.getModelInstance());
            Participant participantWithTheSameName = findParticipantWithTheSameName(localProcessName, bpmnConverterContext.getModelInstance());
            if (processWithTheSameName != null && participantWithTheSameName != null) {
                duplicateElements.add(processWithTheSameName);
                duplicateElements.add(participantWithTheSameName);
                duplicateProcessNames.add(localProcessName);
            }
        }

        if (duplicateProcessNames.isEmpty()) {
            return;
        }

        // For each element, diagram references are removed first for the element itself, then for
        // its BaseElement children, and only then is the element detached from its parent.
        if (replaceExistingLocalProcesses) {
            for (BaseElement duplicateElement : duplicateElements) {
                deleteDiagramReferences(bpmnConverterContext.getModelInstance(), duplicateElement);

                // Shapes and edges in the diagram point at flow elements inside the process. Their
                // references are removed here so the diagram does not keep pointing at elements
                // that are about to be deleted.
                for (BaseElement baseElement : duplicateElement.getChildElementsByType(BaseElement.class)) {
                    deleteDiagramReferences(bpmnConverterContext.getModelInstance(), baseElement);
                }

                duplicateElement.getParentElement().removeChildElement(duplicateElement);
            }
            return;
        }

        // The wording switches between singular and plural. With "A - Request" and "A - Response"
        // the message reads "Local processes with names A - Request, A - Response already
        // exist...".
        if (duplicateProcessNames.size() == 1) {
            throw new LocalProcessDuplicationException(String.format(
                "Local process with name %s already exists in the IFlow. Do you want to replace it?",
                duplicateProcessNames.get(0)
            ));
        } else {
            throw new LocalProcessDuplicationException(String.format(
                "Local processes with names %s already exist in the IFlow. Do you want to replace them?",
                StringUtils.join(duplicateProcessNames, ", ")
            ));
        }
    }

    /**
     * Exact, case-sensitive match. equals is called on processName, so processes without a name
     * never match, and null is returned when nothing matches.
     */
    private static org.camunda.bpm.model.bpmn.instance.Process findProcessWithTheSameName(String processName, BpmnModelInstance bpmnModelInstance) {
        return bpmnModelInstance
            .getModelElementsByType(org.camunda.bpm.model.bpmn.instance.Process.class)
            .stream()
            .filter(process -> processName.equals(process.getName()))
            .findFirst()
            .orElse(null);
    }

    /**
     * Same matching rule as the process lookup, but applied to participants.
     */
    private static Participant findParticipantWithTheSameName(String participantName, BpmnModelInstance bpmnModelInstance) {
        return bpmnModelInstance
            .getModelElementsByType(Participant.class)
            .stream()
            .filter(participant -> participantName.equals(participant.getName()))
            .findFirst()
            .orElse(null);
    }

    /**
     * Checks the plane of every diagram in the model and removes each shape and edge whose
     * bpmnElement is the given element.
     */
    private static void deleteDiagramReferences(BpmnModelInstance modelInstance, BaseElement baseElement) {
        Collection<BpmnDiagram> diagrams = modelInstance.getModelElementsByType(BpmnDiagram.class);
        for (BpmnDiagram diagram : diagrams) {
            Collection<BpmnShape> shapes = diagram.getBpmnPlane().getChildElementsByType(BpmnShape.class);
            for (BpmnShape shape : shapes) {
                if (Objects.equals(shape.getBpmnElement(), baseElement)) {
                    diagram.getBpmnPlane().removeChildElement(shape);
                }
            }
            Collection<BpmnEdge> edges = diagram.getBpmnPlane().getChildElementsByType(BpmnEdge.class);
            for (BpmnEdge edge : edges) {
                if (Objects.equals(edge.getBpmnElement(), baseElement)) {
                    diagram.getBpmnPlane().removeChildElement(edge);
                }
            }
        }
    }

    /**
     * Builds the chain start event, components added before the mapping programs, request mapping
     * programs, end event. Each handler call returns the vertex that the next step attaches to.
     */
    private static LocalProcessConversionResult convertRequestPartOfOperationMapping(
        String localProcessName,
        OperationMappingEntity operationMappingEntity,
        Map<String, CpiScriptResource> archiveProgramNameToCpiScriptResourceMap,
        BpmnConverterContext bpmnConverterContext
    ) {
        MainProcessConversionResult mainProcessConversionResult = new MainProcessConversionResult();
        CPIFlowComponent startEventComponent = new CPIFlowComponent(CPIComponentType.START_EVENT, "Start Event");
        mainProcessConversionResult.addVertex(startEventComponent);

        CPIFlowComponent parentVertex = startEventComponent;
        parentVertex = operationMappingHandler.addAdditionalComponentBeforeMappingPrograms(
            mainProcessConversionResult,
            parentVertex,
            operationMappingEntity
        );
        parentVertex = operationMappingHandler.addRequestMappingPrograms(
            mainProcessConversionResult,
            archiveProgramNameToCpiScriptResourceMap,
            parentVertex,
            operationMappingEntity
        );

        CPIFlowComponent endEventComponent = new CPIFlowComponent(CPIComponentType.END_EVENT, "End Event");
        // The end event follows whatever vertex the handlers returned last. If they add nothing
        // and hand back the vertex they were given, the start event links directly to the end
        // event.
        ConversionUtils.addNextVertex(mainProcessConversionResult, parentVertex, endEventComponent);

        return convertMainProcessToLocalProcess(localProcessName, mainProcessConversionResult, bpmnConverterContext);
    }

    /**
     * Mirrors the request part in reverse order: the response mapping programs come first, then
     * the additional components after the mapping programs, then the end event.
     */
    private static LocalProcessConversionResult convertResponsePartOfOperationMapping(
        String localProcessName,
        OperationMappingEntity operationMappingEntity,
        Map<String, CpiScriptResource> archiveProgramNameToCpiScriptResourceMap,
        BpmnConverterContext bpmnConverterContext
    ) {
        MainProcessConversionResult mainProcessConversionResult = new MainProcessConversionResult();
        CPIFlowComponent startEventComponent = new CPIFlowComponent(CPIComponentType.START_EVENT, "Start Event");
        mainProcessConversionResult.addVertex(startEventComponent);

        CPIFlowComponent parentVertex = startEventComponent;
        parentVertex = operationMappingHandler.addResponseMappingPrograms(
            mainProcessConversionResult,
            archiveProgramNameToCpiScriptResourceMap,
            parentVertex,
            operationMappingEntity
        );
        parentVertex = operationMappingHandler.addAdditionalComponentAfterMappingPrograms(
            mainProcessConversionResult,
            parentVertex,
            operationMappingEntity
        );

        CPIFlowComponent endEventComponent = new CPIFlowComponent(CPIComponentType.END_EVENT, "End Event");
        ConversionUtils.addNextVertex(mainProcessConversionResult, parentVertex, endEventComponent);

        return convertMainProcessToLocalProcess(localProcessName, mainProcessConversionResult, bpmnConverterContext);
    }

    /**
     * Copies the graph into a LocalProcessConversionResult whose id comes from incProcessCounter;
     * for example, a counter value of 2 gives "Process_local_2". Vertices are copied before edges,
     * so both endpoints of each edge are already in the target graph when addEdge runs. The same
     * edge objects are reused, not rebuilt.
     */
    private static LocalProcessConversionResult convertMainProcessToLocalProcess(
        String processName,
        MainProcessConversionResult mainProcessConversionResult,
        BpmnConverterContext bpmnConverterContext
    ) {
        LocalProcessConversionResult localProcessConversionResult = new LocalProcessConversionResult(
            processName,
            String.format("Process_local_%d", bpmnConverterContext.incProcessCounter())
        );

        for (CPIFlowComponent cpiFlowComponent : mainProcessConversionResult.vertexSet()) {
            localProcessConversionResult.addVertex(cpiFlowComponent);
        }

        for (CPIIFlowEdge cpiiFlowEdge : mainProcessConversionResult.edgeSet()) {
            localProcessConversionResult.addEdge(cpiiFlowEdge.getSourceVertex(), cpiiFlowEdge.getTargetVertex(), cpiiFlowEdge);
        }

        return localProcessConversionResult;
    }

}
