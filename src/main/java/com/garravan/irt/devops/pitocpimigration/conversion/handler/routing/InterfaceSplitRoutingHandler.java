/*
 * Supplies the inherited conditional routing with three things: the interface rule's condition,
 * the branch id and the INTERFACE split type.
 */
package com.garravan.irt.devops.pitocpimigration.conversion.handler.routing;

import com.garravan.integration.directory.dto.Condition;
import com.garravan.integration.directory.dto.IntegratedConfigurationReceiverInterfaceRule;
import com.garravan.irt.devops.pitocpimigration.conversion.ConversionInputData;
import com.garravan.irt.devops.pitocpimigration.conversion.handler.dto.SplitType;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

/**
 * Puts a router before a receiver interface whose interface rule has a condition.
 */
public class InterfaceSplitRoutingHandler extends ConditionalRoutingHandler {

    @Override
    protected Optional<Condition> extractConditionsFromInput(ConversionInputData inputData) {
        // A missing rule, or a condition whose atomic condition block is empty, gives an empty
        // Optional, meaning there is nothing to route on.
        return Optional.ofNullable(inputData.getReceiverInterfaceRule())
            .map(IntegratedConfigurationReceiverInterfaceRule::getCondition)
            .filter(condition -> !condition.getAtomicConditionBlock().isEmpty());
    }

    @Override
    protected Optional<String> fetchRoutingBranchId(ConversionInputData inputData) {
        // An empty branch id counts as absent.
        return Optional.of(inputData.calculateRoutingInfo().getRoutingBranchId()).filter(StringUtils::isNotEmpty);
    }

    @Override
    protected SplitType getSplitType() {
        return SplitType.INTERFACE;
    }
}
