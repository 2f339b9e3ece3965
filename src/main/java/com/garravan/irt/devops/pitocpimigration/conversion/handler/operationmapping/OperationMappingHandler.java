/*
 * Appends the steps of one operation mapping to the flow graph held by the shared
 * MainProcessConversionResult. Each method takes a parent vertex and hands back the new tail.
 * Mapping programs go to the message mapping handler or the archive handler by their class. The
 * optional extra components are placed around the programs: an XML modifier and an envelope
 * content modifier before them, a filter and a splitter after them. B2B formatting is delegated to
 * the B2B formatter handler. Callers run the before-components, then the programs, then the
 * after-components, and every method returns the parent unchanged when it has nothing to add.
 */
package com.garravan.irt.devops.pitocpimigration.conversion.handler.operationmapping;

import com.garravan.irt.common.model.devops.pitocpimigration.CpiScriptResource;
import com.garravan.irt.devops.pitocpimigration.conversion.CPIFlowComponentUtils;
import com.garravan.irt.devops.pitocpimigration.conversion.ConversionUtils;
import com.garravan.irt.devops.pitocpimigration.conversion.MainProcessConversionResult;
import com.garravan.irt.devops.pitocpimigration.mapping.B2BMessageMappingData;
import com.garravan.irt.devops.pitocpimigration.model.component.CPIComponentType;
import com.garravan.irt.devops.pitocpimigration.model.component.CPIFlowComponent;
import com.garravan.irt.devops.pitocpimigration.model.mapping.MessageMappingEntity;
import com.garravan.irt.devops.pitocpimigration.model.operation.MappingProgram;
import com.garravan.irt.devops.pitocpimigration.model.operation.OperationMappingAdditionalComponents;
import com.garravan.irt.devops.pitocpimigration.model.operation.OperationMappingEntity;

import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import lombok.RequiredArgsConstructor;

/**
 * Turns an operation mapping into steps after a parent vertex. Every method returns the new tail,
 * so callers chain them in the order the steps must run.
 */
@RequiredArgsConstructor
public class OperationMappingHandler {

    /**
     * Collaborators that build the individual steps, supplied through the Lombok-generated
     * constructor.
     */
    private final MessageMappingHandler messageMappingHandler;
    private final ArchiveProgramHandler archiveProgramHandler;
    private final B2BFormatterHandler b2BFormatterHandler;

    /**
     * The programs of the given role in their run order: message mappings as mapping steps,
     * archives and ABAP mappings as script steps.
     */
    public CPIFlowComponent handleMappingPrograms(MainProcessConversionResult result,
                                                 Map<String, CpiScriptResource> archiveProgramNameToCpiScriptResourceMap,
                                                 CPIFlowComponent parentVertex,
                                                 OperationMappingEntity operationMappingEntity,
                                                 MappingProgram.Type type) {
        // Programs are visited in list order, so the list decides the step order, and programs of
        // the other role are skipped. If no program has the requested role, the parent comes back
        // unchanged.
        for (MappingProgram mappingProgram : operationMappingEntity.getMappingPrograms()) {
            if (mappingProgram.getType() != type) {
                continue;
            }
            // Only MessageMappingEntity instances become mapping steps. Every other program goes
            // to the archive handler together with the archive-name-to-script map.
            if (mappingProgram instanceof MessageMappingEntity) {
                parentVertex = messageMappingHandler.addMessageMapping(result, parentVertex, (MessageMappingEntity) mappingProgram);
            } else {
                parentVertex = archiveProgramHandler.addScript(result, parentVertex, mappingProgram, archiveProgramNameToCpiScriptResourceMap);
            }
        }
        return parentVertex;
    }

    /**
     * Same as handleMappingPrograms with the REQUEST role.
     */
    public CPIFlowComponent addRequestMappingPrograms(MainProcessConversionResult result,
                                                      Map<String, CpiScriptResource> archiveProgramNameToCpiScriptResourceMap,
                                                      CPIFlowComponent parentVertex,
                                                      OperationMappingEntity operationMappingEntity) {
        return handleMappingPrograms(result, archiveProgramNameToCpiScriptResourceMap, parentVertex, operationMappingEntity, MappingProgram.Type.REQUEST);
    }

    /**
     * Same as handleMappingPrograms with the RESPONSE role.
     */
    public CPIFlowComponent addResponseMappingPrograms(MainProcessConversionResult result,
                                                       Map<String, CpiScriptResource> archiveProgramNameToCpiScriptResourceMap,
                                                       CPIFlowComponent parentVertex,
                                                       OperationMappingEntity operationMappingEntity) {
        return handleMappingPrograms(result, archiveProgramNameToCpiScriptResourceMap, parentVertex, operationMappingEntity, MappingProgram.Type.RESPONSE);
    }

    /**
     * A 1:n mapping first drops the XML declaration and wraps the body in the split-and-merge
     * envelope its programs expect.
     */
    public CPIFlowComponent addAdditionalComponentBeforeMappingPrograms(MainProcessConversionResult result,
                                                                        CPIFlowComponent parentVertex,
                                                                        OperationMappingEntity operationMappingEntity) {
        // A null additional-components object means nothing is added before the programs.
        OperationMappingAdditionalComponents additionalComponents = operationMappingEntity.getAdditionalComponents();
        if (additionalComponents == null) {
            return parentVertex;
        }
        // The XML modifier is added before the envelope content modifier, so the declaration is
        // dropped before the body is wrapped. Both flags are stored in their String.valueOf form,
        // for example "true".
        if (additionalComponents.getXmlModifier() != null) {
            CPIFlowComponent xmlModifier = new CPIFlowComponent(CPIComponentType.XML_MODIFIER, "XML Modifier");
            xmlModifier.getProperties().put("removeExternalDTDs", String.valueOf(additionalComponents.getXmlModifier().getRemoveExternalDTDs()));
            xmlModifier.getProperties().put("removeXmlDeclaration", String.valueOf(additionalComponents.getXmlModifier().getRemoveXmlDeclaration()));
            parentVertex = ConversionUtils.addNextVertex(result, parentVertex, xmlModifier);
        }
        // The prepared ContentModifier is used as given; only the step name is fixed here.
        if (additionalComponents.getContentModifier() != null) {
            parentVertex = ConversionUtils.addNextVertex(result, parentVertex,
                CPIFlowComponentUtils.createContentModifier(additionalComponents.getContentModifier(), "Split and Merge Envelope"));
        }
        return parentVertex;
    }

    /**
     * After a 1:n mapping the filter takes the messages out of the envelope and the splitter (not
     * in B2B mode) sends each on alone.
     */
    public CPIFlowComponent addAdditionalComponentAfterMappingPrograms(MainProcessConversionResult result,
                                                                       CPIFlowComponent parentVertex,
                                                                       OperationMappingEntity operationMappingEntity) {
        // A null additional-components object means nothing is added after the programs.
        OperationMappingAdditionalComponents additionalComponents = operationMappingEntity.getAdditionalComponents();
        if (additionalComponents == null) {
            return parentVertex;
        }
        // The filter is chained before the splitter, so the splitter receives the content the
        // filter extracted. The xpath type is stored by its enum name.
        if (additionalComponents.getFilter() != null) {
            CPIFlowComponent filter = new CPIFlowComponent(CPIComponentType.FILTER, "Filter");
            filter.getProperties().put("xpathType", additionalComponents.getFilter().getXpathType().name());
            filter.getProperties().put("wrapContent", additionalComponents.getFilter().getWrapContent());
            parentVertex = ConversionUtils.addNextVertex(result, parentVertex, filter);
        }
        // A splitter is added whenever the additional components carry one; the decision about B2B
        // mode is made where they are built. The expression type is stored by its enum name.
        if (additionalComponents.getSplitter() != null) {
            CPIFlowComponent splitter = new CPIFlowComponent(CPIComponentType.SPLITTER, "General Splitter");
            splitter.getProperties().put("exprType", additionalComponents.getSplitter().getExpressionType().name());
            splitter.getProperties().put("splitExprValue", additionalComponents.getSplitter().getSplitExprValue());
            parentVertex = ConversionUtils.addNextVertex(result, parentVertex, splitter);
        }
        return parentVertex;
    }

    /**
     * Adds the B2B step before the programs and passes it the matching B2B data. If no request
     * program's data asks for it, the parent comes back unchanged.
     */
    public CPIFlowComponent addB2BFormattingBeforeMappingPrograms(MainProcessConversionResult result,
                                                                  Map<String, B2BMessageMappingData> messageMappingNameToB2BMessageMappingDataMap,
                                                                  CPIFlowComponent parentVertex,
                                                                  OperationMappingEntity operationMappingEntity) {
        return findB2BMessageMappingData(messageMappingNameToB2BMessageMappingDataMap, operationMappingEntity, B2BMessageMappingData::isAddBeforeMessageMapping)
            .map(b2BMessageMappingData -> b2BFormatterHandler.addBefore(result, parentVertex, b2BMessageMappingData))
            .orElse(parentVertex);
    }

    /**
     * The after-step gets no B2B data; the lookup only decides whether the step is added.
     */
    public CPIFlowComponent addB2BFormattingAfterMappingPrograms(MainProcessConversionResult result,
                                                                 Map<String, B2BMessageMappingData> messageMappingNameToB2BMessageMappingDataMap,
                                                                 CPIFlowComponent parentVertex,
                                                                 OperationMappingEntity operationMappingEntity) {
        return findB2BMessageMappingData(messageMappingNameToB2BMessageMappingDataMap, operationMappingEntity, B2BMessageMappingData::isAddAfterMessageMapping)
            .map(b2BMessageMappingData -> b2BFormatterHandler.addAfter(result, parentVertex))
            .orElse(parentVertex);
    }

    /**
     * The B2B data of the first request program that asks for the formatting step.
     */
    private static Optional<B2BMessageMappingData> findB2BMessageMappingData(Map<String, B2BMessageMappingData> messageMappingNameToB2BMessageMappingDataMap,
                                                                             OperationMappingEntity operationMappingEntity,
                                                                             Predicate<B2BMessageMappingData> wanted) {
        // Only REQUEST programs are checked, in list order, by looking up each short name in the
        // map. Programs with no entry are skipped, and the first whose data passes the predicate
        // wins. For example, with programs A and B where only B's data asks for the step, B's data
        // is returned. An empty Optional makes the callers keep the parent.
        return operationMappingEntity.getMappingPrograms().stream()
            .filter(mappingProgram -> mappingProgram.getType() == MappingProgram.Type.REQUEST)
            .map(mappingProgram -> messageMappingNameToB2BMessageMappingDataMap.get(mappingProgram.getShortName()))
            .filter(b2BMessageMappingData -> b2BMessageMappingData != null && wanted.test(b2BMessageMappingData))
            .findFirst();
    }
}
