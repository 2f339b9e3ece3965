/*
 * Opens the flow graph by adding the sender participant and the start message event, linked by a
 * message flow edge that describes the sender adapter. The adapter settings come from the XSLT
 * template chosen for the sender channel of the integrated configuration. When the channel is
 * missing or unknown, the template stored under direction SENDER and adapter type ANY is used
 * instead. The method returns one branch whose parent is the start event, so the following
 * handlers attach their steps after it.
 */
package com.garravan.irt.devops.pitocpimigration.conversion.handler.sendercomminication;

import com.garravan.integration.directory.dto.CommunicationChannelDirection;
import com.garravan.integration.directory.dto.CommunicationChannelID;
import com.garravan.integration.directory.dto.IntegratedConfiguration750;
import com.garravan.irt.common.model.enumeration.AdapterType;
import com.garravan.irt.devops.pitocpimigration.conversion.ChannelData;
import com.garravan.irt.devops.pitocpimigration.conversion.ConversionHandler;
import com.garravan.irt.devops.pitocpimigration.conversion.ConversionInputData;
import com.garravan.irt.devops.pitocpimigration.conversion.MainProcessConversionResult;
import com.garravan.irt.devops.pitocpimigration.conversion.xslt.XsltKey;
import com.garravan.irt.devops.pitocpimigration.model.component.CPIComponentType;
import com.garravan.irt.devops.pitocpimigration.model.component.CPIFlowComponent;
import com.garravan.irt.devops.pitocpimigration.model.edge.MessageFlowEdge;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

import static java.util.Collections.singletonList;

/**
 * Starts the flow: the PI sender becomes the sender participant, connected to the start event by
 * the adapter its sender channel's migration template describes. Without a sender channel the
 * template for any sender (ProcessDirect) is used.
 */
public class SenderCommunicationHandler extends ConversionHandler {

    @Override
    public List<ConversionInputData> handle(MainProcessConversionResult result, ConversionInputData input) {
        IntegratedConfiguration750 integratedConfiguration = input.getIntegratedConfiguration();
        // The sender component id names the participant, and a blank id gives "Sender".
        CPIFlowComponent sender = new CPIFlowComponent(
            CPIComponentType.SENDER,
            StringUtils.defaultIfBlank(integratedConfiguration.getIntegratedConfigurationID().getSenderComponentID(), "Sender")
        );
        CPIFlowComponent startEvent = new CPIFlowComponent(CPIComponentType.START_MESSAGE_EVENT, "Start");
        result.addVertex(sender);
        result.addVertex(startEvent);

        MessageFlowEdge messageFlowEdge = new MessageFlowEdge();
        CommunicationChannelID senderChannelId = integratedConfiguration.getSenderCommunicationChannel();
        // A channel id that is absent from the channels map is treated as if there were no channel
        // at all.
        ChannelData channelData = senderChannelId == null ? null : input.getChannelsMap().get(senderChannelId);
        if (channelData != null) {
            // The edge is named after the channel id, and the template is chosen by the SENDER
            // direction and the channel.
            messageFlowEdge.setName(senderChannelId.getChannelID());
            handleXsltTransformation(result, messageFlowEdge, channelData,
                findXslt(input, CommunicationChannelDirection.SENDER, channelData), templateParameters(input));
        } else {
            // The fallback template is looked up under the key (SENDER, ANY).
            handleXsltTransformationForEmptyChannel(result, messageFlowEdge,
                input.getXsltMap().get(new XsltKey(CommunicationChannelDirection.SENDER, AdapterType.ANY)),
                templateParameters(input));
        }
        result.addEdge(sender, startEvent, messageFlowEdge);

        // A copy of the input with the start event as parent is the only branch.
        return singletonList(new ConversionInputData(input).withParentVertex(startEvent));
    }
}
