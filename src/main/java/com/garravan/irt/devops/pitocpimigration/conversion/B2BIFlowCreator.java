/*
 * Builds the integration flow for a B2B scenario as a straight chain of graph vertices and then
 * converts that graph to BPMN XML. A Sender is linked to a Start Event by a message-flow edge that
 * carries an XSLT step receiving the flow URL as a parameter. After that, the operation-mapping
 * handler appends its stages in a fixed order: formatting, extra components, request mapping
 * programs, extra components again, then formatting again. Each stage receives the current tail
 * vertex and returns the new one. An End Event closes the chain before GraphToBpmnConverter runs
 * with the B2B_SCENARIO profile.
 */
package com.garravan.irt.devops.pitocpimigration.conversion;

import com.garravan.irt.common.model.devops.pitocpimigration.CpiScriptResource;
import com.garravan.irt.devops.pitocpimigration.bpmn.converter.GraphToBpmnConverter;
import com.garravan.irt.devops.pitocpimigration.bpmn.dto.GraphToBpmnConversionResult;
import com.garravan.irt.devops.pitocpimigration.conversion.handler.operationmapping.ArchiveProgramHandler;
import com.garravan.irt.devops.pitocpimigration.conversion.handler.operationmapping.B2BFormatterHandler;
import com.garravan.irt.devops.pitocpimigration.conversion.handler.operationmapping.MessageMappingHandler;
import com.garravan.irt.devops.pitocpimigration.conversion.handler.operationmapping.OperationMappingHandler;
import com.garravan.irt.devops.pitocpimigration.conversion.xslt.XsltData;
import com.garravan.irt.devops.pitocpimigration.dto.MigrationOptions;
import com.garravan.irt.devops.pitocpimigration.dto.ProfileType;
import com.garravan.irt.devops.pitocpimigration.mapping.B2BMessageMappingData;
import com.garravan.irt.devops.pitocpimigration.model.component.CPIComponentType;
import com.garravan.irt.devops.pitocpimigration.model.component.CPIFlowComponent;
import com.garravan.irt.devops.pitocpimigration.model.edge.MessageFlowEdge;
import com.garravan.irt.devops.pitocpimigration.model.operation.OperationMappingEntity;

import java.util.HashMap;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class B2BIFlowCreator extends ConversionHandlerOperations {

    /**
     * The field is static, so a single handler, built from message-mapping, archive-program and
     * B2B-formatter handlers, is shared by every instance.
     */
    private static final OperationMappingHandler operationMappingHandler =
        new OperationMappingHandler(new MessageMappingHandler(), new ArchiveProgramHandler(), new B2BFormatterHandler());

    public String createB2BScenarioIFlow(
        OperationMappingEntity operationMappingEntity,
        Map<String, CpiScriptResource> archiveProgramNameToCpiScriptResourceMap,
        Map<String, B2BMessageMappingData> messageMappingNameToB2BMessageMappingDataMap,
        XsltData processDirectSenderXsltData,
        String iflowUrl
    ) {
        MainProcessConversionResult mainProcessConversionResult = new MainProcessConversionResult();

        CPIFlowComponent senderComponent = new CPIFlowComponent(CPIComponentType.SENDER, "Sender");
        mainProcessConversionResult.addVertex(senderComponent);

        CPIFlowComponent startEventComponent = new CPIFlowComponent(CPIComponentType.START_MESSAGE_EVENT, "Start Event");
        mainProcessConversionResult.addVertex(startEventComponent);

        // parentVertex tracks the current end of the chain; each handler call below appends after
        // it and returns the vertex that later steps must attach to.
        CPIFlowComponent parentVertex = startEventComponent;

        MessageFlowEdge senderMessageFlowEdge = new MessageFlowEdge();
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("iflowUrl", iflowUrl);
        // The XSLT data is attached to the sender edge, with "iflowUrl" as its only parameter; the
        // edge is added to the graph only after this call.
        handleXsltTransformationForEmptyChannel(
            mainProcessConversionResult,
            senderMessageFlowEdge,
            processDirectSenderXsltData,
            parameters
        );

        mainProcessConversionResult.addEdge(senderComponent, startEventComponent, senderMessageFlowEdge);

        // The stage order matters because each call builds on the vertex returned by the previous
        // one: B2B formatting comes before and after, and the additional components surround the
        // request mapping programs.
        parentVertex = operationMappingHandler.addB2BFormattingBeforeMappingPrograms(
            mainProcessConversionResult,
            messageMappingNameToB2BMessageMappingDataMap,
            parentVertex,
            operationMappingEntity
        );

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

        parentVertex = operationMappingHandler.addAdditionalComponentAfterMappingPrograms(
            mainProcessConversionResult,
            parentVertex,
            operationMappingEntity
        );

        parentVertex = operationMappingHandler.addB2BFormattingAfterMappingPrograms(
            mainProcessConversionResult,
            messageMappingNameToB2BMessageMappingDataMap,
            parentVertex,
            operationMappingEntity
        );

        CPIFlowComponent endEventComponent = new CPIFlowComponent(CPIComponentType.END_EVENT, "End Event");
        // Attaches the End Event after whatever vertex the last formatting stage returned.
        ConversionUtils.addNextVertex(mainProcessConversionResult, parentVertex, endEventComponent);

        GraphToBpmnConverter graphToBpmnConverter = new GraphToBpmnConverter(
            new MigrationOptions(
                ProfileType.B2B_SCENARIO
            )
        );

        // The second argument is passed as null; only the BPMN XML string of the result is
        // returned to the caller.
        GraphToBpmnConversionResult graphToBpmnConversionResult = graphToBpmnConverter.convert(
            mainProcessConversionResult,
            null
        );

        return graphToBpmnConversionResult.getBpmnXmlCpiIflow();
    }
}
