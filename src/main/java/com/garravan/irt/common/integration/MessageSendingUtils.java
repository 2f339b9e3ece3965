/*
 * Picks the authentication for message sending from the agent's stored additional data and builds
 * the client key each mode uses. Both keys follow one scheme: agent id, then the optional runtime
 * location, then a mode suffix.
 */
package com.garravan.irt.common.integration;

import com.garravan.integration.common.entity.message_sender.MessageSendingAdditionalProperties;
import com.garravan.irt.common.model.Agent;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;

/**
 * Settings and client keys for sending messages to an agent's endpoints, per runtime location.
 */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class MessageSendingUtils {

    /**
     * OAuth is used when the agent has an OAuth token URL and client id, basic authentication
     * otherwise; each has its own client key.
     */
    public static MessageSendingAdditionalProperties createMessageSendingAdditionalPropertiesByAgent(Agent agent, String runtimeLocationId, boolean csrfProtected) {
        Agent.AdditionalData additionalData = agent.getDeserializedAdditionalData();
        // isNoneBlank needs both values to be non-null and not blank. An OAuth URL without a
        // client id falls back to basic authentication.
        if (StringUtils.isNoneBlank(additionalData.getOauthUrl(), additionalData.getClientId())) {
            return MessageSendingAdditionalProperties.oauth(
                additionalData.getOauthUrl(),
                buildKeyForMessageSendingUsingOAuthAuthentication(agent.getId(), runtimeLocationId),
                csrfProtected
            );
        }
        return MessageSendingAdditionalProperties.basic(buildKeyForMessageSendingUtilsBasicAuthentication(agent.getId(), runtimeLocationId), csrfProtected);
    }

    public static String buildKeyForMessageSendingUsingOAuthAuthentication(String agentId, String runtimeLocationId) {
        return buildKey(agentId, runtimeLocationId, "message_sending_oauth");
    }

    public static String buildKeyForMessageSendingUtilsBasicAuthentication(String agentId, String runtimeLocationId) {
        return buildKey(agentId, runtimeLocationId, "message_sending_basic");
    }

    private static String buildKey(String agentId, String runtimeLocationId, String suffix) {
        // Only a null runtime location leaves out that segment. Agent "a1" with location "eu"
        // gives "a1_eu_message_sending_oauth", and with no location "a1_message_sending_oauth". An
        // empty location is still added, giving "a1__message_sending_oauth".
        return runtimeLocationId == null ? agentId + "_" + suffix : agentId + "_" + runtimeLocationId + "_" + suffix;
    }
}
