/*
 * Deletes an agent of one organization together with everything that depends on it, all in one
 * transaction. deleteWithRelatingObjects first checks that the agent exists and that no landscape
 * references it. It then removes dependents in a fixed order: integration objects, tracked
 * objects, consumers, the identity-provider client and key blobs, naming convention rules, tagging
 * rule links and send-message requests. The agent row itself is deleted last. The private helpers
 * work from the Agent already loaded and get the same batchMode flag, which is always false here.
 */
package com.garravan.irt.service;

import com.garravan.commons.Utils;
import com.garravan.irt.changetracking.TrackedObjectDeletionService;
import com.garravan.irt.changetracking.taggingrule.TaggingRuleManagementService;
import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.dto.criteria.LandscapeSearchCriteria;
import com.garravan.irt.common.dto.criteria.TaggingRuleSearchCriteria;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.IrtOauthClient;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.ctt.taggingrule.TaggingRule;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.supporttool.Consumer;
import com.garravan.irt.common.model.testingtool.messagesending.dto.SendMessageRequestDeletionRequest;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.IntegrationObjectDao;
import com.garravan.irt.dao.daowrapper.LandscapeDao;
import com.garravan.irt.dao.daowrapper.TaggingRuleDao;
import com.garravan.irt.dao.daowrapper.TaggingRuleToAgentLinkDao;
import com.garravan.irt.devops.namingvalidation.service.NamingConventionRulesCleanupService;
import com.garravan.irt.service.supporttool.ConsumerService;
import com.garravan.irt.testing.messagesending.application.SendMessageRequestManagementService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

@Service
@RequiredArgsConstructor
@Slf4j
public class AgentDeletionService {

    private final AgentDao agentDao;
    private final IntegrationObjectDao integrationObjectDao;
    private final LandscapeDao landscapeDao;
    private final BlobStoreEntryDao blobStoreEntryDao;
    private final ConsumerService consumerService;
    private final IntegrationObjectDeletionService integrationObjectDeletionService;
    private final TrackedObjectDeletionService trackedObjectDeletionService;
    private final IrtOauthClientService irtOauthClientService;
    private final NamingConventionRulesCleanupService namingConventionRulesCleanupService;
    private final TaggingRuleDao taggingRuleDao;
    private final TaggingRuleManagementService taggingRuleManagementService;
    private final TaggingRuleToAgentLinkDao taggingRuleToAgentLinkDao;
    private final SendMessageRequestManagementService sendMessageRequestManagementService;

    /**
     * Spring's default rollback rules apply to the whole chain, so an exception they cover in a
     * later step also rolls back the deletions already done in this call.
     */
    @Transactional
    public void deleteWithRelatingObjects(String agentId, String organizationId, String currentUserName) {
        log.debug("#deleteWithRelatedObjects(String agentId, String organizationId, String currentUserName): {}, {}, {}", agentId, organizationId, currentUserName);
        boolean batchMode = false;

        // A null or blank id fails with IllegalArgumentException before any database access.
        Assert.isTrue(StringUtils.isNotBlank(agentId), "Agent id must be not empty!");

        // The lookup is scoped to the organization, so an id that belongs to another organization
        // is reported the same way as a missing one.
        Agent agent = agentDao.getByIdAndOrganizationId(agentId, organizationId, batchMode);
        if (agent == null) {
            throw new ApplicationException("Couldn't find agent by id: " + agentId);
        }

        // Linked landscapes block the deletion instead of being cascaded. The method stops before
        // deleting anything, and the message lists the landscape names one per line, for example
        // "...linked with it:\nDEV,\nQAS".
        LandscapeSearchCriteria landscapeSearchCriteria = new LandscapeSearchCriteria(organizationId);
        landscapeSearchCriteria.setAgentId(agentId);
        List<Landscape> landscapes = landscapeDao.searchByCriteria(landscapeSearchCriteria, batchMode);
        if (CollectionUtils.isNotEmpty(landscapes)) {
            throw new ApplicationException(String.format("Agent %s can't be deleted because the following landscapes are linked with it:\n%s", agent.getSystemId(), StringUtils.join(Utils.getValuesList(landscapes, Landscape::getName), ",\n")));
        }

        // Only ids are needed for the cascade, so integration objects are loaded without their
        // object data and passed on as an id list.
        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
        integrationObjectSearchCriteria.setAgentId(agentId);
        List<IntegrationObject> integrationObjects = integrationObjectDao.selectWithoutObjectDataByCriteria(integrationObjectSearchCriteria, batchMode);
        integrationObjectDeletionService.deleteWithRelatedObjects(Utils.getValuesList(integrationObjects, IntegrationObject::getId), organizationId);

        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setAgentId(agentId);
        trackedObjectDeletionService.deleteWithRelatingObjectsByAgentId(agentId, organizationId);

        // Consumers are matched by the agent's system id rather than its database id, and each one
        // is deleted separately.
        List<Consumer> consumers = consumerService.getByAgentSystemId(agent.getSystemId(), organizationId);
        for (Consumer consumer : consumers) {
            consumerService.deleteById(consumer.getId(), organizationId);
        }

        deleteCustomIdpEntities(agent, organizationId, currentUserName, batchMode);

        // Naming convention rules are cleaned for every platform except API_HUB. A null platform
        // throws NullPointerException here.
        if (!agent.getPlatform().equals(Platform.API_HUB)) {
            namingConventionRulesCleanupService.cleanupNamingConventionRulesOperation(agentId, organizationId);
        }

        // Rules used only by this agent are deleted outright, while rules shared with other agents
        // just lose their link to it.
        cleanUpTaggingRuleDependencies(agent, organizationId, batchMode);

        sendMessageRequestManagementService.delete(SendMessageRequestDeletionRequest.builder().agentId(agentId).build(), organizationId, batchMode);

        agentDao.deleteById(agentId, batchMode);
    }

    /**
     * Finds the tagging rules of the agent's platform that include this agent. For each one it
     * either deletes the rule or removes only this agent's link. For example, a rule linked to
     * agents A and B keeps B when A is deleted, but a rule linked to A alone is removed.
     */
    private void cleanUpTaggingRuleDependencies(Agent agent, String organizationId, boolean batchMode) {
        // The database search filters by platform only, so membership of this agent is checked in
        // memory by comparing ids.
        List<TaggingRule> taggingRulesToDelete = taggingRuleDao.searchByCriteria(
            createTaggingRuleSearchCriteria(agent.getPlatform(), organizationId),
            batchMode
        ).stream().filter(
            taggingRule -> {
                List<String> agentIds = taggingRule.getAgents().stream().map(AbstractEntity::getId).toList();
                return agentIds.contains(agent.getId());
            }
        ).toList();

        if (CollectionUtils.isEmpty(taggingRulesToDelete)) {
            log.debug("no tagging rules to clean agent {}", agent.getId());
            return;
        }

        taggingRulesToDelete.forEach(taggingRuleToDelete -> {
            // Because the filter above guarantees this agent is in the list, a size of 1 means it
            // is the rule's only agent.
            if (taggingRuleToDelete.getAgents().size() == 1) {
                log.debug("proceed to delete tagging rule {}", taggingRuleToDelete);
                taggingRuleManagementService.deleteTaggingRule(taggingRuleToDelete.getId(), organizationId, batchMode);
            } else {
                log.debug("proceed to delete tagging rule links of {} with agent {} ", taggingRuleToDelete, agent.getId());
                taggingRuleToAgentLinkDao.deleteByTaggingRuleIdsAndAgentIds(
                    Collections.singletonList(taggingRuleToDelete.getId()),
                    Collections.singletonList(agent.getId()),
                    batchMode
                );
            }
        });
    }

    /**
     * initAgents makes each rule arrive with its agent list, which the in-memory filter in
     * cleanUpTaggingRuleDependencies depends on.
     */
    private TaggingRuleSearchCriteria createTaggingRuleSearchCriteria(
        Platform platform,
        String organizationId
    ) {
        TaggingRuleSearchCriteria taggingRuleSearchCriteria = new TaggingRuleSearchCriteria(organizationId);
        taggingRuleSearchCriteria.setPlatforms(Collections.singletonList(platform));
        taggingRuleSearchCriteria.setInitAgents(true);
        return taggingRuleSearchCriteria;
    }

    /**
     * Removes the OAuth client and the certificate and private-key blob entries referenced from
     * the agent's additional data. Each of these is optional.
     */
    private void deleteCustomIdpEntities(Agent agent, String organizationId, String currentUserName, boolean batchMode) {
        // A null or empty client id skips the OAuth step, and a client id that no longer resolves
        // is skipped without error.
        String idpApiClientId = agent.getDeserializedAdditionalData().getIdpApiClientId();
        if (StringUtils.isNotEmpty(idpApiClientId)) {
            IrtOauthClient irtOauthClient = irtOauthClientService.getByClientId(idpApiClientId);
            if (irtOauthClient != null) {
                irtOauthClientService.deleteOauthClient(irtOauthClient.getId(), organizationId, currentUserName);
            }
        }
        // addIgnoreNull keeps only the ids that are set, so the list holds zero, one or two
        // entries, and with none no delete call is made.
        List<String> payloadIdsToDelete = new ArrayList<>();
        CollectionUtils.addIgnoreNull(payloadIdsToDelete, agent.getDeserializedAdditionalData().getCertificateEntryId());
        CollectionUtils.addIgnoreNull(payloadIdsToDelete, agent.getDeserializedAdditionalData().getPrivateKeyEntryId());

        if (CollectionUtils.isNotEmpty(payloadIdsToDelete)) {
            blobStoreEntryDao.deleteByIds(payloadIdsToDelete, batchMode);
        }
    }

}
