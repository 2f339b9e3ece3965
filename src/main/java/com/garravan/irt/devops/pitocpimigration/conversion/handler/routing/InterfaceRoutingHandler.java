/*
 * Expands one receiver branch into copies of its input data, one per interface named in that
 * receiver's interface rules in the integrated configuration. Each copy carries its rule and its
 * interface, so later handlers can route and map per interface. When several copies result, a
 * parallel multicast is added after the original parent and each copy gets it as its parent,
 * except under B2B or pipeline outbound profiles.
 */
package com.garravan.irt.devops.pitocpimigration.conversion.handler.routing;

import com.garravan.integration.directory.dto.DesignObjectID;
import com.garravan.integration.directory.dto.IntegratedConfigurationReceiverInterfaceRule;
import com.garravan.integration.directory.dto.ReceiverInterfaces;
import com.garravan.irt.devops.pitocpimigration.conversion.ConversionHandler;
import com.garravan.irt.devops.pitocpimigration.conversion.ConversionInputData;
import com.garravan.irt.devops.pitocpimigration.conversion.ConversionUtils;
import com.garravan.irt.devops.pitocpimigration.conversion.MainProcessConversionResult;
import com.garravan.irt.devops.pitocpimigration.model.component.CPIComponentType;
import com.garravan.irt.devops.pitocpimigration.model.component.CPIFlowComponent;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import static com.garravan.irt.devops.pitocpimigration.dto.ProfileType.isB2bScenarioOrPipelineOutbound;
import static java.util.Collections.singletonList;

/**
 * Splits a receiver branch into one branch per receiver interface of that receiver. Several
 * interfaces hang off a parallel multicast of their own; a receiver without interface rules keeps
 * its single branch.
 */
public class InterfaceRoutingHandler extends ConversionHandler {

    @Override
    public List<ConversionInputData> handle(MainProcessConversionResult result, ConversionInputData input) {
        List<ConversionInputData> branches = new ArrayList<>();
        // Null receivers compare as empty strings. A rule that lists several interfaces yields one
        // branch for each of them.
        String receiverName = Objects.toString(input.getReceiver(), "");
        for (ReceiverInterfaces receiverInterfaces : input.getIntegratedConfiguration().getReceiverInterfaces()) {
            if (!receiverName.equals(Objects.toString(receiverInterfaces.getReceiver(), ""))) {
                continue;
            }
            for (IntegratedConfigurationReceiverInterfaceRule rule : receiverInterfaces.getReceiverInterfaceRule()) {
                for (DesignObjectID receiverInterface : rule.getInterface()) {
                    branches.add(new ConversionInputData(input).withReceiverInterfaceRule(rule).withReceiverInterface(receiverInterface));
                }
            }
        }
        if (branches.isEmpty()) {
            return singletonList(input);
        }
        // A single branch needs no multicast. Under B2B or pipeline outbound profiles the copies
        // keep the original parent.
        if (branches.size() == 1 || isB2bScenarioOrPipelineOutbound(input.getMigrationOptions().getProfileType())) {
            return branches;
        }
        // The multicast number is the count of multicasts already in the result plus one, so two
        // existing multicasts give "Parallel Multicast 3".
        CPIFlowComponent multicast = ConversionUtils.addNextVertex(result, input.getParentVertex(), new CPIFlowComponent(
            CPIComponentType.PARALLEL_MULTICAST,
            String.format("Parallel Multicast %d", result.calculateCountOfComponentsByType(CPIComponentType.PARALLEL_MULTICAST) + 1),
            input.calculateRoutingInfo()
        ));
        for (int i = 0; i < branches.size(); i++) {
            // Each label is the parent label plus "i" and the index, so label f0 gives f0i0 and
            // f0i1, which keeps branch labels distinct.
            branches.get(i).withParentVertex(multicast).withFlowLabel(input.getFlowLabel() + "i" + i);
        }
        return branches;
    }
}
