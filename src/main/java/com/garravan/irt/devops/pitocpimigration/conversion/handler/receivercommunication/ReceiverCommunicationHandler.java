/*
 * Finishes one routing branch and returns no further branches, so the handler chain stops here for
 * this branch. First it adds the operation mapping's steps after the branch's parent vertex, then
 * an end message event. The end event is linked to a receiver participant by a message flow edge.
 * The edge's adapter settings come from the XSLT template of the receiver channel, which is found
 * through the outbound processing of the integrated configuration. A missing operation mapping
 * entity or a missing channel is logged for manual work and does not abort the conversion.
 */
package com.garravan.irt.devops.pitocpimigration.conversion.handler.receivercommunication;

import com.garravan.integration.directory.dto.CommunicationChannelDirection;
import com.garravan.integration.directory.dto.DesignObjectID;
import com.garravan.integration.directory.dto.OutboundProcessing;
import com.garravan.irt.devops.pitocpimigration.conversion.ChannelData;
import com.garravan.irt.devops.pitocpimigration.conversion.ConversionHandler;
import com.garravan.irt.devops.pitocpimigration.conversion.ConversionInputData;
import com.garravan.irt.devops.pitocpimigration.conversion.ConversionUtils;
import com.garravan.irt.devops.pitocpimigration.conversion.MainProcessConversionResult;
import com.garravan.irt.devops.pitocpimigration.conversion.RoutingInfo;
import com.garravan.irt.devops.pitocpimigration.conversion.handler.operationmapping.ArchiveProgramHandler;
import com.garravan.irt.devops.pitocpimigration.conversion.handler.operationmapping.B2BFormatterHandler;
import com.garravan.irt.devops.pitocpimigration.conversion.handler.operationmapping.MessageMappingHandler;
import com.garravan.irt.devops.pitocpimigration.conversion.handler.operationmapping.OperationMappingHandler;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogStage;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogType;
import com.garravan.irt.devops.pitocpimigration.logging.MigrationLogger;
import com.garravan.irt.devops.pitocpimigration.model.component.CPIComponentType;
import com.garravan.irt.devops.pitocpimigration.model.component.CPIFlowComponent;
import com.garravan.irt.devops.pitocpimigration.model.edge.MessageFlowEdge;
import com.garravan.irt.devops.pitocpimigration.model.operation.MappingProgram;
import com.garravan.irt.devops.pitocpimigration.model.operation.OperationMappingEntity;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * Ends a branch: the request mapping programs of its operation mapping, a message end event and
 * the receiver participant, connected by the adapter of the receiver channel the configuration's
 * outbound processing names for this receiver (and interface).
 */
public class ReceiverCommunicationHandler extends ConversionHandler {

    /**
     * One handler built here serves every branch this instance handles.
     */
    private final OperationMappingHandler operationMappingHandler = new OperationMappingHandler(
        new MessageMappingHandler(),
        new ArchiveProgramHandler(),
        new B2BFormatterHandler()
    );

    @Override
    public List<ConversionInputData> handle(MainProcessConversionResult result, ConversionInputData input) {
        RoutingInfo routingInfo = input.calculateRoutingInfo();
        // The name defaults to "Receiver" when the routing info has none. It names the participant
        // and is also the subject of every log message below.
        String receiverName = StringUtils.defaultIfBlank(routingInfo.getReceiverName(), "Receiver");
        CPIFlowComponent parentVertex = input.getParentVertex();

        DesignObjectID operationMapping = input.getOperationMapping();
        // A branch without an operation mapping goes straight to the end event. An id that is
        // absent from the entity map is logged as a manual action, and its steps are left out.
        if (operationMapping != null) {
            OperationMappingEntity operationMappingEntity = input.getOperationMappingEntityMap().get(operationMapping);
            if (operationMappingEntity == null) {
                MigrationLogger.addMessage(input.getMigrationLogData(), MigrationLogType.MANUAL_ACTION_REQUIRED, MigrationLogStage.RECEIVER_PROCESSING_HANDLING,
                    String.format("Operation mapping '%s' is not found, add its steps manually", operationMapping.getName()), receiverName);
            } else {
                // The order is fixed: envelope preparation, then the request programs, then filter
                // and splitter. Each call returns the parent it received when it adds nothing.
                parentVertex = operationMappingHandler.addAdditionalComponentBeforeMappingPrograms(result, parentVertex, operationMappingEntity);
                parentVertex = operationMappingHandler.handleMappingPrograms(
                    result, input.getArchiveProgramNameToCpiScriptResourceMap(), parentVertex, operationMappingEntity, MappingProgram.Type.REQUEST);
                parentVertex = operationMappingHandler.addAdditionalComponentAfterMappingPrograms(result, parentVertex, operationMappingEntity);
            }
        }

        // The end event carries the routing info and is named after the branch id, so branch id r1
        // gives "End r1". The receiver is added as a free vertex that is reached only through the
        // message flow edge.
        CPIFlowComponent endEvent = ConversionUtils.addNextVertex(result, parentVertex,
            new CPIFlowComponent(CPIComponentType.END_MESSAGE_EVENT, "End " + routingInfo.getRoutingBranchId(), routingInfo));
        CPIFlowComponent receiver = new CPIFlowComponent(CPIComponentType.RECEIVER, receiverName, routingInfo);
        result.addVertex(receiver);

        MessageFlowEdge messageFlowEdge = new MessageFlowEdge();
        // With a channel, the edge is named after the channel id and configured from the template
        // that matches the receiver direction and that channel. Without one, the edge stays
        // unnamed and unconfigured, and a warning is logged.
        ChannelData channelData = findReceiverChannel(input);
        if (channelData != null) {
            messageFlowEdge.setName(channelData.getCommunicationChannel().getCommunicationChannelID().getChannelID());
            handleXsltTransformation(result, messageFlowEdge, channelData,
                findXslt(input, CommunicationChannelDirection.RECEIVER, channelData), templateParameters(input));
        } else {
            MigrationLogger.addMessage(input.getMigrationLogData(), MigrationLogType.WARNING, MigrationLogStage.RECEIVER_PROCESSING_HANDLING,
                "No receiver channel is found, the adapter must be configured manually", receiverName);
        }
        result.addEdge(endEvent, receiver, messageFlowEdge);
        // An empty list tells the caller this branch is complete.
        return Collections.emptyList();
    }

    /**
     * The outbound processing of the branch's receiver; with several, the one of the branch's
     * receiver interface.
     */
    private ChannelData findReceiverChannel(ConversionInputData input) {
        // A null receiver on either side compares as an empty string. The first entry for the
        // receiver is kept unless a later one names the branch's receiver interface. With entries
        // A(if1) and A(if2), interface if2 picks the second entry, while interface if3 keeps the
        // first.
        String receiverName = Objects.toString(input.getReceiver(), "");
        OutboundProcessing found = null;
        for (OutboundProcessing outboundProcessing : input.getIntegratedConfiguration().getOutboundProcessing()) {
            if (!receiverName.equals(Objects.toString(outboundProcessing.getReceiver(), ""))) {
                continue;
            }
            if (found == null || Objects.equals(outboundProcessing.getReceiverInterface(), input.getReceiverInterface())) {
                found = outboundProcessing;
            }
        }
        // No match, a match without a channel, or a channel id missing from the channels map all
        // give null.
        return found == null || found.getCommunicationChannel() == null ? null : input.getChannelsMap().get(found.getCommunicationChannel());
    }
}
