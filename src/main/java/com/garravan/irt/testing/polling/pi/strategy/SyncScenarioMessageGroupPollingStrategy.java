/*
 * Builds a SyncPiMessageGroup for a synchronous call. The root entry gives the first-stage inbound
 * and the second-stage outbound sent before the service call. The first child that refers to the
 * root's message id gives the third-stage service response and the fourth-stage final outbound.
 * For PI message log retrieval, the constructor replaces the inherited stage3Caption and
 * stage4Caption values after the base constructor has run.
 */
package com.garravan.irt.testing.polling.pi.strategy;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.MessageRun;
import com.garravan.irt.common.model.RecordingRequest;
import com.garravan.irt.common.progress.ProgressLogger;
import com.garravan.irt.pro.adaptermessagemonitor.AdapterMessageMonitorClient;
import com.garravan.irt.pro.adaptermessagemonitor.dto.AdapterFrameworkIrtData;
import com.garravan.irt.pro.integration.client.PollingHttpClient;
import com.garravan.irt.testing.polling.pi.PiMessagePayloadPollingProcessor;
import com.garravan.irt.testing.polling.pi.dto.PiMessageGroup;
import com.garravan.irt.testing.polling.pi.dto.SyncPiMessageGroup;
import com.garravan.irt.util.ProMessagesRetrievingWayResolver;

import java.util.List;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;

@Slf4j
public class SyncScenarioMessageGroupPollingStrategy extends AbstractMessageGroupPollingStrategy {

    public SyncScenarioMessageGroupPollingStrategy(
            MessageRun messageRun,
            RecordingRequest recordingRequest,
            Agent agent,
            IntegrationObject integrationObject,
            PollingHttpClient pollingHttpClient,
            AdapterMessageMonitorClient adapterMessageMonitorClient,
            PiMessagePayloadPollingProcessor piMessagePayloadPollingProcessor,
            ProgressLogger progressLogger,
            boolean debugMode) {
        super(messageRun, recordingRequest, agent, integrationObject, pollingHttpClient, adapterMessageMonitorClient, piMessagePayloadPollingProcessor, progressLogger, debugMode);
        if (ProMessagesRetrievingWayResolver.resolve(agent, integrationObject).isPiMessageLog()) {
            stage3Caption = "AM";
            stage4Caption = "BI";
        }
    }

    @Override
    public PiMessageGroup pollMessageGroup(AdapterFrameworkIrtData rootAfd) {
        log.debug("Polling test message group for sync scenario");
        String groupId = UUID.randomUUID().toString();
        rootAfd.setGroupId(groupId);

        // Both root loads run here while the builder is being filled, inbound first and then the
        // second stage.
        SyncPiMessageGroup.SyncPiMessageGroupBuilder messageGroupBuilder =
                SyncPiMessageGroup.builder()
                .rootAfd(rootAfd)
                .inboundMessagePollingResult(load1stStageMessageFromAfdIfNecessary(rootAfd))
                .outboundMessageBeforeSyncServiceCallPollingResult(load2ndStageMessageFromAfd(rootAfd, rootAfd));

        // isNotEmpty also covers a null list. Only the first child is used; with none, the
        // response and final outbound fields are left unset on the builder.
        List<AdapterFrameworkIrtData> childAfds = lookupChildAfdsByRefToMessageId(rootAfd.getMessageId());
        if (CollectionUtils.isNotEmpty(childAfds)) {
            AdapterFrameworkIrtData childAfd = childAfds.get(0);
            // The child gets the root's group id before the loaders run, so both entries report
            // under one group.
            childAfd.setGroupId(groupId);
            messageGroupBuilder.syncServiceResponseMessagePollingResult(load3rdStageMessageFromAfdIfNecessary(childAfd, rootAfd));
            messageGroupBuilder.finalOutboundMessagePollingResult(load4thStageMessageFromAfd(childAfd, rootAfd));
        }
        return messageGroupBuilder.build();
    }

    @Override
    protected Logger getLogger() {
        return log;
    }
}
