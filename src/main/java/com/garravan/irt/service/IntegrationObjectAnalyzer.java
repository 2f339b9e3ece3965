/*
 * Derives settings for a PI integration object from its agent and its message header, and writes
 * them into the object's deserialized additional data. The messages retrieving way comes from the
 * agent, with AGENT_COMPONENT when the agent gives none. That way is copied to the effective way
 * unless the object overrides it. For ICOs with a header, the method then flags a wildcard and
 * records which side carries it.
 */
package com.garravan.irt.service;

import com.garravan.integration.directory.dto.MessageHeaderID;
import com.garravan.irt.common.facade.scenariomapping.ScenarioMappingHelper;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.ProIntegrationObjectData;
import com.garravan.irt.common.model.enumeration.ChannelDirection;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.ProMessagesRetrievingWay;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * Fills the derived part of a PI object's additional data: the messages retrieving way its agent
 * gives by default, and whether an ICO is a wildcard one on its sender or receiver side.
 */
@Component
@Slf4j
public class IntegrationObjectAnalyzer {

    static final String WILDCARD = "*";

    /**
     * Works on the deserialized additional data; the caller serializes it. The object's agent must
     * be set.
     */
    public void analyze(IntegrationObject integrationObject) {
        ProIntegrationObjectData proIntegrationObjectData = integrationObject.getProIntegrationObjectData();
        ProIntegrationObjectData.AdditionalData additionalData = proIntegrationObjectData.getDeserializedAdditionalData();

        Agent agent = integrationObject.getAgent();
        ProMessagesRetrievingWay defaultWay = agent.getDeserializedAdditionalData().getProMessagesRetrievingWay();
        // The default is stored first because the next step copies it.
        additionalData.setDefaultProMessagesRetrievingWay(defaultWay != null ? defaultWay : ProMessagesRetrievingWay.AGENT_COMPONENT);
        // An overridden way is kept as it is; only the stored default changes.
        if (!additionalData.isOverrideProMessagesRetrievingWay()) {
            additionalData.setProMessagesRetrievingWay(additionalData.getDefaultProMessagesRetrievingWay());
        }

        MessageHeaderID header = proIntegrationObjectData.getHeader();
        if (IntegrationObjectType.ICO.equals(integrationObject.getObjectType()) && header != null) {
            // Only an id that is exactly "*" counts on the sender side; the receiver side is
            // decided by ScenarioMappingHelper.
            boolean senderWildcard = WILDCARD.equals(header.getSenderPartyID()) || WILDCARD.equals(header.getSenderComponentID());
            boolean receiverWildcard = ScenarioMappingHelper.hasWildcardVirtualReceiver(header);
            additionalData.setWildcard(senderWildcard || receiverWildcard);
            // When both sides are wildcards the sender side wins; with neither, the side is set to
            // null. Objects that aren't ICOs, or that have no header, keep their earlier wildcard
            // values.
            additionalData.setWildcardSide(senderWildcard ? ChannelDirection.SENDER : receiverWildcard ? ChannelDirection.RECEIVER : null);
        }
        log.debug("Analyzed integration object {}: {}", integrationObject.getId(), additionalData);
    }
}
