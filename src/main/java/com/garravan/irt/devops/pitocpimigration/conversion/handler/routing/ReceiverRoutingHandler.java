/*
 * Converts the receiver part of an integrated configuration into graph vertices and into
 * per-receiver work items for later handlers. handle first widens the rule list with synthesized
 * rules when external or dynamic receiver rules exist. Outside B2B and pipeline outbound profiles,
 * it then appends the extended determination steps after the parent vertex. Finally it fans the
 * receivers out, either below a new parallel multicast or straight from the tail vertex. Vertices
 * and edges go into the shared MainProcessConversionResult, while each returned
 * ConversionInputData copy carries one receiver, its rule and the vertex it must attach to. The
 * synthesized dynamic rules test the ReceiversList property that the extended determination
 * content modifier fills, so both sides must keep the same "Party=...,Service=...;" entry format.
 */
package com.garravan.irt.devops.pitocpimigration.conversion.handler.routing;

import com.garravan.integration.directory.dto.AtomicCondition;
import com.garravan.integration.directory.dto.AtomicConditionBlock;
import com.garravan.integration.directory.dto.CommunicationComponentID;
import com.garravan.integration.directory.dto.CommunicationPartnerExtractor;
import com.garravan.integration.directory.dto.Condition;
import com.garravan.integration.directory.dto.Extractor;
import com.garravan.integration.directory.dto.ExtractorTypeCode;
import com.garravan.integration.directory.dto.IntegratedConfiguration750;
import com.garravan.integration.directory.dto.ReceiverDeterminationMapping;
import com.garravan.integration.directory.dto.ReceiverDeterminationRule;
import com.garravan.integration.directory.dto.ReceiverInterfaces;
import com.garravan.integration.directory.dto.Receivers750;
import com.garravan.integration.directory.mapper.IntegratedConfiguration750ToIntegratedConfigurationMapper;
import com.garravan.irt.devops.pitocpimigration.conversion.CPIFlowComponentUtils;
import com.garravan.irt.devops.pitocpimigration.conversion.ConversionHandler;
import com.garravan.irt.devops.pitocpimigration.conversion.ConversionInputData;
import com.garravan.irt.devops.pitocpimigration.conversion.MainProcessConversionResult;
import com.garravan.irt.devops.pitocpimigration.conversion.RoutingInfo;
import com.garravan.irt.devops.pitocpimigration.conversion.handler.operationmapping.ArchiveProgramHandler;
import com.garravan.irt.devops.pitocpimigration.conversion.handler.operationmapping.B2BFormatterHandler;
import com.garravan.irt.devops.pitocpimigration.conversion.handler.operationmapping.MappingParametersHandler;
import com.garravan.irt.devops.pitocpimigration.conversion.handler.operationmapping.MessageMappingHandler;
import com.garravan.irt.devops.pitocpimigration.conversion.handler.operationmapping.OperationMappingHandler;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogger;
import com.garravan.irt.devops.pitocpimigration.model.component.CPIComponentType;
import com.garravan.irt.devops.pitocpimigration.model.component.CPIFlowComponent;
import com.garravan.irt.devops.pitocpimigration.model.edge.CPIIFlowEdge;
import com.garravan.irt.devops.pitocpimigration.model.edge.SequenceFlowEdge;
import com.garravan.irt.devops.pitocpimigration.model.operation.MappingProgram;
import com.garravan.irt.devops.pitocpimigration.model.operation.OperationMappingEntity;
import com.garravan.irt.devops.pitocpimigration.model.operation.additionalcomponents.ContentModifier;
import com.garravan.irt.devops.pitocpimigration.model.operation.additionalcomponents.ContentModifierBodyType;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;

import static com.garravan.irt.devops.pitocpimigration.dto.ProfileType.isB2bScenarioOrPipelineOutbound;
import static com.garravan.irt.devops.pitocpimigration.logging.MigrationLogStage.RECEIVER_ROUTING_HANDLING;
import static com.garravan.irt.devops.pitocpimigration.logging.MigrationLogType.WARNING;
import static org.apache.commons.lang3.StringUtils.defaultIfBlank;

/**
 * Turns the receiver determination of an integrated configuration into outgoing branches, one per
 * receiver. When the rule count is not exactly one, the branches hang off a new parallel
 * multicast.
 */
@Slf4j
public class ReceiverRoutingHandler extends ConversionHandler {

    /**
     * Adds the content modifier for the dynamic rule's mapping parameters before the mapping
     * programs run. Each handler instance holds its own helper.
     */
    private final MappingParametersHandler mappingParametersHandler = new MappingParametersHandler();
    /**
     * Turns the request mapping programs of the dynamic rule's operation mapping into vertices. It
     * delegates message mappings, archive programs and B2B formatting to the three helpers it is
     * built with.
     */
    private final OperationMappingHandler operationMappingHandler = new OperationMappingHandler(
        new MessageMappingHandler(),
        new ArchiveProgramHandler(),
        new B2BFormatterHandler()
    );

    /**
     * Sets the inherited next handler so this step can sit inside a chain of conversion handlers.
     */
    public ReceiverRoutingHandler(ConversionHandler nextHandler) {
        this.nextHandler = nextHandler;
    }

    /**
     * Leaves the inherited next handler as it is by default, for use without a following handler.
     */
    public ReceiverRoutingHandler() {
    }

    /**
     * Returns one ConversionInputData per receiver to convert, or an empty list when no rule
     * remains. Vertices and edges added on the way are written into resultFromPreviousStage, so
     * later handlers see them in the same graph.
     */
    @Override
    public List<ConversionInputData> handle(MainProcessConversionResult resultFromPreviousStage, ConversionInputData conversionInputData) {
        IntegratedConfiguration750 integratedConfiguration = conversionInputData.getIntegratedConfiguration();
        Receivers750 receivers = integratedConfiguration.getReceivers();

        // This is the tail vertex that new steps attach after. It is reassigned when extended
        // determination steps are appended.
        CPIFlowComponent parentVertex = conversionInputData.getParentVertex();

        // The list includes synthesized rules, so the size checked below can exceed the number of
        // configured regular rules. For example, one regular rule plus one uncovered receiver
        // interface gives two rules and therefore a multicast.
        List<ReceiverDeterminationRule> receiverDeterminationRules = getReceiverRulesAndConvertExternalOrDynamicRulesIfNecessary(
            integratedConfiguration, receivers
        );

        // Runs before the branching, so a multicast or the branches attach after the extended
        // determination steps it appends.
        if (!isB2bScenarioOrPipelineOutbound(conversionInputData.getMigrationOptions().getProfileType())) {
            parentVertex = handleExtendedReceiverDetermination(
                resultFromPreviousStage,
                conversionInputData,
                receivers,
                parentVertex
            );
        }

        // This list is filled by exactly one of the two paths below, or by neither when there are
        // no rules and the profile is B2B or pipeline outbound.
        List<ConversionInputData> outgoingBranches = new ArrayList<>();
        // A multicast is built for zero rules as well. In that case no branches are returned and
        // the multicast has no successors. B2B and pipeline outbound profiles never get a
        // multicast.
        if (receiverDeterminationRules.size() != 1 && !isB2bScenarioOrPipelineOutbound(conversionInputData.getMigrationOptions().getProfileType())) {
            // The name counts the multicasts already in the graph, so with two present this one
            // becomes Parallel Multicast 3. The routing info comes from the original input, not
            // from a branch copy.
            CPIFlowComponent multicastComponent = createParallelMulticastComponent(
                resultFromPreviousStage,
                parentVertex,
                String.format(
                    "Parallel Multicast %d",
                    resultFromPreviousStage.calculateCountOfComponentsByType(CPIComponentType.PARALLEL_MULTICAST) + 1
                ),
                conversionInputData.calculateRoutingInfo()
            );

            // The flow label uses the rule index, not the receiver index. Two receivers of rule 0
            // both get m0, while the single receiver of rule 1 gets m1.
            for (int i = 0; i < receiverDeterminationRules.size(); i++) {
                ReceiverDeterminationRule receiverRule = receiverDeterminationRules.get(i);
                for (CommunicationPartnerExtractor communicationPartnerExtractor : receiverRule.getReceiver()) {
                    // Converted through the shared mapper here, whereas the single-rule path below
                    // builds the id directly from the party and component values.
                    CommunicationComponentID receiver = IntegratedConfiguration750ToIntegratedConfigurationMapper
                        .communicationPartnerExtractorToCommunicationComponentId(communicationPartnerExtractor);
                    // Each branch is a fresh copy of the input, so the parent, rule, receiver and
                    // label set on one branch stay off the others and off the caller's data.
                    ConversionInputData branchData = new ConversionInputData(conversionInputData)
                        .withParentVertex(multicastComponent)
                        .withReceiverRule(receiverRule)
                        .withReceiver(receiver)
                        .withFlowLabel("m" + i);
                    outgoingBranches.add(branchData);
                }
            }
        } else if (!receiverDeterminationRules.isEmpty()) {
            // With no rule, no branches are returned. Only the first rule
            // is used, even when a B2B or pipeline outbound profile has several.
            ReceiverDeterminationRule receiverRule = receiverDeterminationRules.get(0);
            // No multicast sits in between, so every receiver of this rule attaches straight to
            // the current tail and gets no flow label.
            for (CommunicationPartnerExtractor communicationPartnerExtractor : receiverRule.getReceiver()) {
                CommunicationComponentID receiver = CommunicationComponentID.builder()
                    .partyID(communicationPartnerExtractor.getCommunicationParty().getValue())
                    .componentID(communicationPartnerExtractor.getCommunicationComponent().getValue())
                    .build();
                outgoingBranches.add(
                    new ConversionInputData(conversionInputData)
                        .withParentVertex(parentVertex)
                        .withReceiverRule(receiverRule)
                        .withReceiver(receiver)
                );
            }
        }
        return outgoingBranches;
    }

    /**
     * Appends the dynamic receiver determination steps after parentVertex and returns the new
     * tail. It returns parentVertex itself when there is no dynamic rule or when its operation
     * mapping cannot be found, so the caller can always reassign the result.
     */
    private CPIFlowComponent handleExtendedReceiverDetermination(MainProcessConversionResult resultFromPreviousStage, ConversionInputData inputData, Receivers750 receivers, CPIFlowComponent parentVertex) {
        List<ReceiverDeterminationMapping> dynamicReceiverRules = receivers.getDynamicReceiverRule();
        if (CollectionUtils.isEmpty(dynamicReceiverRules)) {
            return parentVertex;
        }

        // Used only as the subject of the warnings logged below.
        String icoName = inputData.getIntegratedConfiguration().getIntegratedConfigurationID().toString();
        // Only the first dynamic rule is converted, and any others are ignored after this warning.
        if (dynamicReceiverRules.size() > 1) {
            MigrationLogger.addMessage(
                inputData.getMigrationLogData(),
                WARNING,
                RECEIVER_ROUTING_HANDLING,
                String.format("%d dynamic receiver rules are found but only one is expected", dynamicReceiverRules.size()),
                icoName
            );
        }

        ReceiverDeterminationMapping receiverDeterminationMapping = dynamicReceiverRules.get(0);

        // Resolves the operation mapping that the dynamic rule refers to. A null result stops the
        // conversion of this rule.
        OperationMappingEntity operationMappingEntity = getOperationMappingEntityById(
            inputData,
            receiverDeterminationMapping.getMapping()
        );
        // Without the mapping, nothing is added and the parent is returned unchanged.
        if (operationMappingEntity == null) {
            MigrationLogger.addMessage(
                inputData.getMigrationLogData(),
                WARNING,
                RECEIVER_ROUTING_HANDLING,
                String.format(
                    "Operation mapping '%s' used for extended receiver determination is not found. Try forcible synchronization to restore linking.",
                    receiverDeterminationMapping.getMapping()
                ),
                icoName
            );
            return parentVertex;
        }

        // The order matters because each step returns the new tail vertex. First come the
        // parameter content modifier (if any), then the request mapping programs, then the content
        // modifier that fills ReceiversList.
        parentVertex = mappingParametersHandler.addContentModifierWithParametersIfNecessary(
            resultFromPreviousStage,
            receiverDeterminationMapping.getMappingParamters(),
            parentVertex,
            null
        );

        // Only REQUEST programs are converted, each one chained after the tail left by the
        // previous step. The archive program map from the input data is passed through for archive
        // steps.
        parentVertex = operationMappingHandler.handleMappingPrograms(
            resultFromPreviousStage,
            inputData.getArchiveProgramNameToCpiScriptResourceMap(),
            parentVertex,
            operationMappingEntity,
            MappingProgram.Type.REQUEST
        );

        // The XPath joins one "Party=<p>,Service=<s>" entry per Receiver with "; " and ends the list
        // with ";". For two receivers that gives "Party=P1,Service=S1; Party=,Service=S2;". The
        // body is then restored from property originalPayload.
        ContentModifier contentModifier = ContentModifier.builder()
            .bodyType(ContentModifierBodyType.EXPRESSION)
            // collects the determined receivers into the property ReceiversList
            .propertyTable("<row><cell id='Action'>Create</cell><cell id='Type'>xpath</cell><cell id='Value'>concat(string-join(//Receiver/concat(&quot;Party=&quot;, Party, &quot;,Service=&quot;,Service), &quot;; &quot;), &quot;;&quot;)</cell><cell id='Default'></cell><cell id='Name'>ReceiversList</cell><cell id='Datatype'>java.lang.String</cell></row>")
            .headerTable("")
            .wrapContent("${property.originalPayload}")
            .build();
        // The step is named Extended Receiver Determination. It is joined to the tail left by the
        // mapping programs with an unnamed sequence edge, whereas the multicast edge is named
        // after its parent.
        CPIFlowComponent contentModifierComponent = CPIFlowComponentUtils.createContentModifier(contentModifier, "Extended Receiver Determination");
        // The vertex must be in the graph before the edge that points to it is added.
        resultFromPreviousStage.addVertex(contentModifierComponent);
        resultFromPreviousStage.addEdge(
            parentVertex,
            contentModifierComponent,
            new SequenceFlowEdge()
        );
        // It becomes the tail, so in handle the multicast or the direct branches attach only after
        // ReceiversList is set and the original body is back in place.
        parentVertex = contentModifierComponent;
        // This step is marked to be placed into the mappings local process.
        parentVertex.setPutInMappingsLocalProcess(true);

        return parentVertex;
    }

    /**
     * Returns the regular rules, plus one synthesized single-receiver rule for each receiver
     * interface whose receiver has no regular rule. When both external and dynamic rules exist,
     * the external placeholder rule wins.
     */
    private List<ReceiverDeterminationRule> getReceiverRulesAndConvertExternalOrDynamicRulesIfNecessary(
        IntegratedConfiguration750 integratedConfiguration,
        Receivers750 receivers
    ) {
        // A copy, so that appending synthesized rules never alters the receivers' own list.
        List<ReceiverDeterminationRule> receiverRules = new ArrayList<>(receivers.getReceiverRule());
        // With neither external nor dynamic rules, the regular rules come back unchanged and no
        // receiver interface is inspected.
        if (
            CollectionUtils.isEmpty(receivers.getExternalReceiverRule())
                && CollectionUtils.isEmpty(receivers.getDynamicReceiverRule())
        ) {
            return receiverRules;
        }

        // The ids are built from the party and component values, so the contains check below
        // depends on how CommunicationComponentID compares for equality.
        List<CommunicationComponentID> existentRegularReceiverRuleIds = collectExistentRegularReceiverRuleIds(receiverRules);

        // The covered list is not updated inside the loop. A receiver that appears in two receiver
        // interfaces without a regular rule therefore gets two synthesized rules.
        for (ReceiverInterfaces receiverInterface : integratedConfiguration.getReceiverInterfaces()) {
            CommunicationComponentID receiverId = receiverInterface.getReceiver();
            // Receivers already covered by a regular rule get no extra rule.
            if (existentRegularReceiverRuleIds.contains(receiverId)) {
                continue;
            }

            ReceiverDeterminationRule receiverDeterminationRule;
            // External rules take precedence. With one external and one dynamic rule, every
            // uncovered receiver gets the manual placeholder condition, not a ReceiversList check.
            if (CollectionUtils.isNotEmpty(receivers.getExternalReceiverRule())) {
                receiverDeterminationRule = buildReceiverDeterminationRuleWhichIsExpectedToBeChangedManually();
            } else {
                receiverDeterminationRule = buildReceiverDeterminationRuleForDynamicReceiverRule(receiverId);
            }

            // This receiver's extractor is appended to the new rule, so each synthesized rule
            // yields branches for this receiver in handle.
            CommunicationPartnerExtractor communicationPartnerExtractor = IntegratedConfiguration750ToIntegratedConfigurationMapper
                .communicationComponentIdToCommunicationPartnerExtractor(receiverId);
            receiverDeterminationRule.getReceiver().add(communicationPartnerExtractor);
            receiverRules.add(receiverDeterminationRule);
        }

        return receiverRules;
    }

    /**
     * Flattens the receivers of all given rules into ids. The list can hold duplicates and is
     * searched linearly by the caller.
     */
    private List<CommunicationComponentID> collectExistentRegularReceiverRuleIds(List<ReceiverDeterminationRule> receiverRules) {
        return receiverRules.stream()
            .flatMap(receiverDeterminationRule -> receiverDeterminationRule.getReceiver().stream())
            .map(communicationPartnerExtractor -> CommunicationComponentID.builder()
                .partyID(communicationPartnerExtractor.getCommunicationParty().getValue())
                .componentID(communicationPartnerExtractor.getCommunicationComponent().getValue())
                .build()
            )
            .collect(Collectors.toList());
    }

    /**
     * Builds a placeholder condition: XPath "changeit" EQ constant "manually".
     * ConditionalRoutingHandler recognises its extracted form and asks for manual action.
     */
    private ReceiverDeterminationRule buildReceiverDeterminationRuleWhichIsExpectedToBeChangedManually() {
        // Each call builds new extractor and condition objects, so synthesized rules never share
        // mutable parts.
        Extractor leftExtractor = new Extractor();
        leftExtractor.setTypeID(ExtractorTypeCode.X_PATH);
        leftExtractor.setValue("changeit");
        leftExtractor.setDatatype("xsd:string");
        leftExtractor.setContextObjectName("");
        leftExtractor.setContextObjectNamespace("");

        Extractor rightExtractor = new Extractor();
        rightExtractor.setTypeID(ExtractorTypeCode.CONSTANT);
        rightExtractor.setValue("manually");
        rightExtractor.setDatatype("xsd:string");
        rightExtractor.setContextObjectName("");
        rightExtractor.setContextObjectNamespace("");

        // The left XPath value and the right constant are compared with EQ, which gives the exact
        // form that is recognised downstream.
        AtomicCondition atomicCondition = new AtomicCondition();
        atomicCondition.setOperator("EQ");
        atomicCondition.setLeftExtractor(leftExtractor);
        atomicCondition.setRightExtractor(rightExtractor);

        // One atomic condition in one block makes the whole condition this single comparison.
        AtomicConditionBlock atomicConditionBlock = new AtomicConditionBlock();
        atomicConditionBlock.getAtomicCondition().add(atomicCondition);

        Condition condition = new Condition();
        condition.getAtomicConditionBlock().add(atomicConditionBlock);

        ReceiverDeterminationRule receiverDeterminationRule = new ReceiverDeterminationRule();
        receiverDeterminationRule.setCondition(condition);
        return receiverDeterminationRule;
    }

    /**
     * Builds the condition ReceiversList contains "Party=<party>,Service=<component>;", matching
     * the entry format written by the extended determination content modifier. Blank ids become
     * empty, so party blank and component "BS1" give "Party=,Service=BS1;".
     */
    private ReceiverDeterminationRule buildReceiverDeterminationRuleForDynamicReceiverRule(CommunicationComponentID receiverId) {
        // The type is CONSTANT but the value holds a property expression, so the comparison reads
        // the ReceiversList property written by the extended determination content modifier rather
        // than anything in the message body.
        Extractor leftExtractor = new Extractor();
        leftExtractor.setTypeID(ExtractorTypeCode.CONSTANT);
        leftExtractor.setValue("${property.ReceiversList}");
        leftExtractor.setDatatype("xsd:string");
        leftExtractor.setContextObjectName("");
        leftExtractor.setContextObjectNamespace("");

        Extractor rightExtractor = new Extractor();
        rightExtractor.setTypeID(ExtractorTypeCode.CONSTANT);
        // The trailing semicolon stops near matches. The entry Party=P,Service=S1; is not found in
        // a list holding only Party=P,Service=S10;, because S10 is followed by 0 rather than the
        // semicolon.
        rightExtractor.setValue(String.format(
            "Party=%s,Service=%s;",
            defaultIfBlank(receiverId.getPartyID(), ""),
            defaultIfBlank(receiverId.getComponentID(), "")
        ));
        rightExtractor.setDatatype("xsd:string");
        rightExtractor.setContextObjectName("");
        rightExtractor.setContextObjectNamespace("");

        AtomicCondition atomicCondition = new AtomicCondition();
        // contains makes this a substring test over the whole joined list, so the position of a
        // receiver in ReceiversList does not matter.
        atomicCondition.setOperator("contains");
        atomicCondition.setLeftExtractor(leftExtractor);
        atomicCondition.setRightExtractor(rightExtractor);

        // As in the placeholder rule, one condition in one block means the rule fires on this
        // single check alone.
        AtomicConditionBlock atomicConditionBlock = new AtomicConditionBlock();
        atomicConditionBlock.getAtomicCondition().add(atomicCondition);

        Condition condition = new Condition();
        condition.getAtomicConditionBlock().add(atomicConditionBlock);

        ReceiverDeterminationRule receiverDeterminationRule = new ReceiverDeterminationRule();
        receiverDeterminationRule.setCondition(condition);
        return receiverDeterminationRule;
    }

    /**
     * Adds the multicast, then connects it from the parent with an edge named after the parent.
     */
    private CPIFlowComponent createParallelMulticastComponent(
        MainProcessConversionResult resultFromPreviousStage,
        CPIFlowComponent parentVertex,
        String componentName,
        RoutingInfo routingInfo
    ) {
        // Typed PARALLEL_MULTICAST so that later counts in handle include it when they number the
        // next multicast.
        CPIFlowComponent newVertex = new CPIFlowComponent(
            CPIComponentType.PARALLEL_MULTICAST,
            componentName,
            routingInfo
        );
        resultFromPreviousStage.addVertex(newVertex);
        // The result object derives the edge name from the parent vertex, so the edge label
        // depends on what kind of step the multicast follows.
        CPIIFlowEdge connection = new SequenceFlowEdge(resultFromPreviousStage.defineSequenceFlowEdgeNameByCPIFlowComponent(parentVertex));
        resultFromPreviousStage.addEdge(
            parentVertex,
            newVertex,
            connection
        );
        return newVertex;
    }

}
