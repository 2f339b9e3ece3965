/*
 * The first non-null value wins: the object's additional data, then the agent's additional data,
 * then AGENT_COMPONENT. A null integration object or null agent simply skips its step.
 */
package com.garravan.irt.util;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.ProIntegrationObjectData;
import com.garravan.irt.common.model.enumeration.ProMessagesRetrievingWay;

/**
 * Tells how the messages of a PI integration object reach this application: the way stored on the
 * object (its own or the agent default it took over) comes first, then the agent's setting, and
 * AGENT_COMPONENT when neither is set.
 */
public final class ProMessagesRetrievingWayResolver {

    private ProMessagesRetrievingWayResolver() {
    }

    public static ProMessagesRetrievingWay resolve(Agent agent, IntegrationObject integrationObject) {
        ProIntegrationObjectData proIntegrationObjectData = integrationObject != null ? integrationObject.getProIntegrationObjectData() : null;
        // Requires getDeserializedAdditionalData to be non-null whenever the object data exists;
        // otherwise this line throws NullPointerException.
        if (proIntegrationObjectData != null && proIntegrationObjectData.getDeserializedAdditionalData().getProMessagesRetrievingWay() != null) {
            return proIntegrationObjectData.getDeserializedAdditionalData().getProMessagesRetrievingWay();
        }
        // The same requirement applies to the agent's additional data.
        if (agent != null && agent.getDeserializedAdditionalData().getProMessagesRetrievingWay() != null) {
            return agent.getDeserializedAdditionalData().getProMessagesRetrievingWay();
        }
        return ProMessagesRetrievingWay.AGENT_COMPONENT;
    }
}
