/*
 * Builds a router step in the integration-flow graph from a routing condition and hands later
 * handlers an input that hangs beneath it. Subclasses supply three things: the condition, an
 * optional branch id for the router name, and the split type. handle turns the condition into a
 * rule string with ConditionExtractor. It then adds the router and an edge from the current parent
 * vertex to the shared result graph. Inputs for B2B-scenario or pipeline-outbound profiles, and
 * inputs without a usable condition, pass through unchanged.
 */
package com.garravan.irt.devops.pitocpimigration.conversion.handler.routing;

import com.garravan.integration.directory.dto.Condition;
import com.garravan.irt.devops.pitocpimigration.conditionextractor.ConditionExtractor;
import com.garravan.irt.devops.pitocpimigration.conditionextractor.RoutingRuleToStringConverter;
import com.garravan.irt.devops.pitocpimigration.conversion.ConversionHandler;
import com.garravan.irt.devops.pitocpimigration.conversion.ConversionInputData;
import com.garravan.irt.devops.pitocpimigration.conversion.MainProcessConversionResult;
import com.garravan.irt.devops.pitocpimigration.conversion.handler.dto.SplitType;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogger;
import com.garravan.irt.devops.pitocpimigration.model.component.CPIComponentType;
import com.garravan.irt.devops.pitocpimigration.model.component.CPIFlowComponent;
import com.garravan.irt.devops.pitocpimigration.model.component.CpiEndEventComponent;
import com.garravan.irt.devops.pitocpimigration.model.component.CpiRouterComponent;
import com.garravan.irt.devops.pitocpimigration.model.component.RoutingRule;
import com.garravan.irt.devops.pitocpimigration.model.edge.CPIIFlowEdge;
import com.garravan.irt.devops.pitocpimigration.model.edge.SequenceFlowEdge;

import java.util.List;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import static com.garravan.irt.devops.pitocpimigration.dto.ProfileType.isB2bScenarioOrPipelineOutbound;
import static com.garravan.irt.devops.pitocpimigration.logging.MigrationLogStage.RECEIVER_PROCESSING_HANDLING;
import static com.garravan.irt.devops.pitocpimigration.logging.MigrationLogType.MANUAL_ACTION_REQUIRED;
import static java.util.Collections.singletonList;

@Slf4j
public abstract class ConditionalRoutingHandler extends ConversionHandler {

    /**
     * When the extracted rule text equals this exact string, the router is still created, but a
     * manual-action message naming the router is logged.
     */
    private static final String CHANGE_IT_MANUALLY_CONDITION = "changeit = 'manually'";

    protected abstract Optional<Condition> extractConditionsFromInput(ConversionInputData inputData);

    protected abstract Optional<String> fetchRoutingBranchId(ConversionInputData inputData);

    protected abstract SplitType getSplitType();

    /**
     * Every branch returns a one-element list: either the untouched input or a copy re-parented
     * under the new router.
     */
    @Override
    public List<ConversionInputData> handle(
        MainProcessConversionResult resultFromPreviousStage,
        ConversionInputData input
    ) {
        if (isB2bScenarioOrPipelineOutbound(input.getMigrationOptions().getProfileType())) {
            return singletonList(input);
        }

        return extractConditionsFromInput(input)
            .map(condition -> {
                // The number is one more than the routers already in the result. With two routers
                // present this gives 3, so the name is "R3: <branchId>" or "Router 3". Numbering
                // stays sequential only because each new router is added to the result below
                // before the next call.
                int routerNumber = resultFromPreviousStage.calculateCountOfComponentsByType(CPIComponentType.ROUTER) + 1;
                String routerName = fetchRoutingBranchId(input)
                    .map(routingBranchId -> String.format("R%d: %s", routerNumber, routingBranchId))
                    .orElse(String.format("Router %d", routerNumber));

                // The converter is given this router's name and the input's log data before the
                // extractor uses it, so both must be set ahead of extraction.
                RoutingRuleToStringConverter routingRuleToStringConverter = new RoutingRuleToStringConverter()
                    .withRouterName(routerName)
                    .withMigrationLogData(input.getMigrationLogData());
                ConditionExtractor conditionExtractor = new ConditionExtractor(routingRuleToStringConverter);
                Optional<String> conditionOptional = conditionExtractor.extractCondition(
                    condition.getAtomicConditionBlock(), input.getIntegratedConfiguration().getPrefixNamespaceMapping()
                );
                // An empty extraction result means no router is built and the input is returned as
                // it came.
                if (conditionOptional.isPresent()) {
                    String conditionAsString = conditionOptional.get();
                    CpiRouterComponent router = new CpiRouterComponent(
                        routerName,
                        RoutingRule.builder()
                            .rule(conditionAsString)
                            .type(definePIRoutingRuleType(conditionAsString))
                            .build(),
                        input.calculateRoutingInfo(),
                        getSplitType()
                    );

                    // Each router gets its own default End event. Its index comes from a counter
                    // kept on the shared result, so successive routers receive distinct indices.
                    CpiEndEventComponent defaultEnd = new CpiEndEventComponent(CPIComponentType.END_EVENT, "End");
                    defaultEnd.setElementIndex(resultFromPreviousStage.incAndGetDefaultEndEventsCounter());
                    router.setDefaultEndEvent(defaultEnd);

                    // The router is registered as a vertex before the edge from the parent vertex
                    // to it is added. The edge name is derived from that parent.
                    resultFromPreviousStage.addVertex(router);
                    CPIFlowComponent parentVertex = input.getParentVertex();
                    CPIIFlowEdge connection = new SequenceFlowEdge(resultFromPreviousStage.defineSequenceFlowEdgeNameByCPIFlowComponent(parentVertex));
                    resultFromPreviousStage.addEdge(
                        parentVertex,
                        router,
                        connection
                    );
                    if (CHANGE_IT_MANUALLY_CONDITION.equals(conditionAsString)) {
                        MigrationLogger.addMessage(
                            input.getMigrationLogData(),
                            MANUAL_ACTION_REQUIRED,
                            RECEIVER_PROCESSING_HANDLING,
                            "It was created from an external Receiver Rule which is not fully supported. It must be changed manually.",
                            routerName
                        );
                    }
                    // The copy keeps the receiver determination rule and makes the router its
                    // parent, so later handlers connect below it. The flow label gains an "r:"
                    // prefix, so "main" becomes "r:main".
                    return singletonList(
                        new ConversionInputData(input)
                            .withReceiverRule(input.getReceiverDeterminationRule())
                            .withParentVertex(router)
                            .withFlowLabel("r:" + input.getFlowLabel())
                    );
                } else {
                    return singletonList(input);
                }

            })
            .orElseGet(() -> singletonList(input));
    }

    /**
     * Rules that reference a header or property placeholder are NON_XML. For example, "${header.x}
     * = '1'" gives NON_XML, while anything else, including the manual-change string, gives XML.
     */
    private RoutingRule.PIRoutingRuleType definePIRoutingRuleType(String conditionAsString) {
        if (conditionAsString.contains("${header.")
            || conditionAsString.contains("${property.")) {
            return RoutingRule.PIRoutingRuleType.NON_XML;
        } else {
            return RoutingRule.PIRoutingRuleType.XML;
        }
    }
}
