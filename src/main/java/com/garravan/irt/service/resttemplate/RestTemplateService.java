/*
 * Clears the per-agent cached REST client wrappers and CSRF tokens so later calls for that agent
 * start fresh. Both public cleanup methods build the same kind of key list. There is one OAuth key
 * and one basic-auth key for each edge integration cell's runtime location. Then the same keys are
 * built with a null location, and the raw agent id is added. The REST client cleanup also adds
 * Integration Suite URL keys; the CSRF cleanup uses only the auth keys and the agent id.
 */
package com.garravan.irt.service.resttemplate;

import com.garravan.integration.common.client.CsrfTokenHolder;
import com.garravan.integration.common.client.RestTemplateWrapperHolder;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.irt.common.integration.MessageSendingUtils;
import com.garravan.irt.common.model.Agent;

import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class RestTemplateService {

    /**
     * One holder instance per service bean; deleteCsrfTokens removes tokens only through this
     * instance.
     */
    private final CsrfTokenHolder csrfTokenHolder = new CsrfTokenHolder();

    /**
     * Keys are derived from agent id plus location, so every location-specific wrapper has to be
     * addressed separately before the location-independent ones.
     */
    public void deleteRestTemplateWrappersWithAuthInterceptor(Agent agent) {
        Set<Agent.EdgeIntegrationCellSettings> edgeIntegrationCellSettingsCollection = agent.getDeserializedAdditionalData()
            .getEdgeIntegrationCellSettings();
        // A null or empty settings set skips the loop, but the null-location keys and the agent id
        // below are still deleted.
        if (CollectionUtils.isNotEmpty(edgeIntegrationCellSettingsCollection)) {
            for (Agent.EdgeIntegrationCellSettings edgeIntegrationCellSettings : edgeIntegrationCellSettingsCollection) {
                String keyForOauth = MessageSendingUtils.buildKeyForMessageSendingUsingOAuthAuthentication(
                    agent.getId(), edgeIntegrationCellSettings.getRuntimeLocationId()
                );
                String keyForBasic = MessageSendingUtils.buildKeyForMessageSendingUtilsBasicAuthentication(
                    agent.getId(), edgeIntegrationCellSettings.getRuntimeLocationId()
                );
                String keyForIntegrationSuiteUrl = RequestContext.buildKeyForWebApiRequestsWithIntegrationSuiteUrl(
                    agent.getId(),
                    edgeIntegrationCellSettings.getRuntimeLocationId()
                );
                deleteRestTemplateEntries(keyForOauth, keyForBasic, keyForIntegrationSuiteUrl);
            }
        }

        String keyForOauthNull = MessageSendingUtils.buildKeyForMessageSendingUsingOAuthAuthentication(agent.getId(), null);
        String keyForBasicNull = MessageSendingUtils.buildKeyForMessageSendingUtilsBasicAuthentication(agent.getId(), null);
        String keyForIntegrationSuiteUrlNull = RequestContext.buildKeyForWebApiRequestsWithIntegrationSuiteUrl(agent.getId(), null);
        // The raw agent id is also passed as a key, so entries cached under the bare id are
        // cleared as well.
        deleteRestTemplateEntries(keyForOauthNull, keyForBasicNull, agent.getId(), keyForIntegrationSuiteUrlNull);
    }

    /**
     * For each key, both holder delete methods are called, so an entry under that key is cleared
     * from both with-interceptor and plain wrapper lookups. The keys are processed in argument
     * order, and with no arguments nothing happens.
     */
    public void deleteRestTemplateEntries(String... keys) {
        for (String key : keys) {
            RestTemplateWrapperHolder.deleteRestTemplateWrapperSingletonWithInterceptors(key);
            RestTemplateWrapperHolder.deleteRestTemplateWrapper(key);
        }
    }

    /**
     * Mirrors deleteRestTemplateWrappersWithAuthInterceptor but without Integration Suite URL
     * keys. An agent with two runtime locations yields 2×2 location keys plus 3 fallback keys, 7
     * deletions in all.
     */
    public void deleteCsrfTokens(Agent agent) {
        Set<Agent.EdgeIntegrationCellSettings> edgeIntegrationCellSettingsCollection = agent.getDeserializedAdditionalData()
            .getEdgeIntegrationCellSettings();

        if (CollectionUtils.isNotEmpty(edgeIntegrationCellSettingsCollection)) {
            for (Agent.EdgeIntegrationCellSettings edgeIntegrationCellSettings : edgeIntegrationCellSettingsCollection) {
                String keyForOauth = MessageSendingUtils.buildKeyForMessageSendingUsingOAuthAuthentication(agent.getId(), edgeIntegrationCellSettings.getRuntimeLocationId());
                String keyForBasic = MessageSendingUtils.buildKeyForMessageSendingUtilsBasicAuthentication(agent.getId(), edgeIntegrationCellSettings.getRuntimeLocationId());
                deleteCsrfTokensForKeys(keyForOauth, keyForBasic);
            }
        }

        String keyForOauthNull = MessageSendingUtils.buildKeyForMessageSendingUsingOAuthAuthentication(agent.getId(), null);
        String keyForBasicNull = MessageSendingUtils.buildKeyForMessageSendingUtilsBasicAuthentication(agent.getId(), null);
        deleteCsrfTokensForKeys(keyForOauthNull, keyForBasicNull, agent.getId());
    }

    private void deleteCsrfTokensForKeys(String... keys) {
        for (String key : keys) {
            csrfTokenHolder.deleteCsrfToken(key);
        }
    }

}
