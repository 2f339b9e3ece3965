/*
 * Guards send-message operations in two ways. The production-system checks look up integration
 * objects and their agents through the two DAOs and throw UnsupportedOperationException when an
 * agent is flagged as a production system. validateSendMessageRequest checks an upsert request
 * against a chain of rules, registering failures before throwing. After the checks it trims the
 * name, collection and url in place on the request passed in.
 */
package com.garravan.irt.testing.messagesending.application.validator;

import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.exception.ObjectNotFoundException;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.testingtool.messagesending.SupportedAdapterType;
import com.garravan.irt.common.model.testingtool.messagesending.dto.SendMessageRequestLiveRunRequest;
import com.garravan.irt.common.model.testingtool.messagesending.dto.SendMessageUpsertRequest;
import com.garravan.irt.common.model.testingtool.messagesending.utils.Header;
import com.garravan.irt.common.util.Validator;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.IntegrationObjectDao;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor
public class SendMessageRequestValidator {

    private final IntegrationObjectDao integrationObjectDao;
    private final AgentDao agentDao;

    /**
     * The lookup is scoped to the organization, and a null result raises ObjectNotFoundException.
     * Otherwise the agent is loaded by the object's agent id, and its production flag decides the
     * outcome.
     */
    public void validateIfAgentIsProductionSystem(String integrationObjectId, String organizationId) {
        IntegrationObject integrationObject = integrationObjectDao.selectIntegrationObjectByIdAndOrganizationId(integrationObjectId, organizationId);
        if (integrationObject == null) {
            throw new ObjectNotFoundException("Integration object with id " + integrationObjectId + " not found");
        }
        Agent agent = agentDao.getById(integrationObject.getAgentId());

        validateIfAgentIsProductionSystem(agent.getDeserializedAdditionalData().isProductionSystem());
    }

    /**
     * A true flag always throws; false returns without effect.
     */
    public void validateIfAgentIsProductionSystem(boolean isProductionSystem) {
        if (isProductionSystem) {
            throw new UnsupportedOperationException("Operation not supported for production system.");
        }
    }

    /**
     * Checks many integration objects with two searches instead of one lookup per object. Distinct
     * agent ids are gathered, those agents are loaded together, and the titles of objects whose
     * agent is flagged as production are reported in one exception. For example, objects Orders on
     * agent a1 and Invoices on agent a2, with only a2 flagged, give "Affected integrations:
     * Invoices". batchMode is only forwarded to both DAO searches.
     */
    public void validateIfAgentIsProductionSystem(List<String> integrationObjectIds, String organizationId, boolean batchMode) {
        IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
        integrationObjectSearchCriteria.setIntegrationObjectIds(integrationObjectIds);
        List<IntegrationObject> integrationObjects = integrationObjectDao.searchByCriteria(integrationObjectSearchCriteria, batchMode);
        // A set, so an agent shared by several objects is requested only once.
        Set<String> agentIds = integrationObjects.stream().map(IntegrationObject::getAgentId).collect(Collectors.toSet());

        AgentSearchCriteria agentSearchCriteria = new AgentSearchCriteria(organizationId);
        agentSearchCriteria.setAgentIds(new ArrayList<>(agentIds));
        List<Agent> agents = agentDao.searchByCriteria(agentSearchCriteria, batchMode);
        Set<String> productionAgentIds = agents.stream()
            .filter(agent -> agent.getDeserializedAdditionalData().isProductionSystem())
            .map(AbstractEntity::getId)
            .collect(Collectors.toSet());

        // Walks the integration objects rather than the agents, so every affected object title is
        // listed, in search-result order.
        List<String> integrationObjectsWithProductionAgentSystems = integrationObjects.stream()
            .filter(integrationObject -> productionAgentIds.contains(integrationObject.getAgentId()))
            .map(IntegrationObject::getTitle)
            .collect(Collectors.toList());

        if (CollectionUtils.isNotEmpty(integrationObjectsWithProductionAgentSystems)) {
            throw new UnsupportedOperationException(String.format(
                "Operation not supported for production system. Affected integrations: %s",
                String.join(", ", integrationObjectsWithProductionAgentSystems)
            ));
        }

    }

    /**
     * The duplicate-key and blank-value lists are built before the rule chain because they also
     * feed the error messages, which are formed as strings up front.
     */
    public void validateSendMessageRequest(SendMessageUpsertRequest sendMessageUpsertRequest) {
        if (Optional.ofNullable(sendMessageUpsertRequest).isEmpty()) {
            throw new IllegalArgumentException("SendMessageRequest object cannot be null");
        }

        List<String> duplicates = findDuplicates(sendMessageUpsertRequest.getRequestHeaders().stream().map(Header::getKey).toList());

        List<String> emptyKeys = findEmptyKeys(sendMessageUpsertRequest.getRequestHeaders());

        // Each rule pairs a condition lambda with a message, and failures are collected rather
        // than thrown one by one, so a request with a blank url and an unknown adapter type
        // reports both. Live-run requests skip the name and collection rules. StringUtils.length
        // counts null as 0, so a null name passes the length rule but fails the blank rule.
        Validator.requestValidator(true)
            .requireConditionIsMet(() -> sendMessageUpsertRequest instanceof SendMessageRequestLiveRunRequest || StringUtils.isNotBlank(sendMessageUpsertRequest.getName()),
                "Name cannot be null or empty")
            .requireConditionIsMet(() -> sendMessageUpsertRequest instanceof SendMessageRequestLiveRunRequest || StringUtils.length(sendMessageUpsertRequest.getName()) <= 1000,
                "Name cannot exceed 1000 characters")

            .requireConditionIsMet(() -> sendMessageUpsertRequest instanceof SendMessageRequestLiveRunRequest || StringUtils.isNotBlank(sendMessageUpsertRequest.getCollection()),
                "Collection cannot be null or empty")
            .requireConditionIsMet(() -> sendMessageUpsertRequest instanceof SendMessageRequestLiveRunRequest || StringUtils.length(sendMessageUpsertRequest.getCollection()) <= 1000,
                "Collection cannot exceed 1000 characters")

            .requireConditionIsMet(() -> StringUtils.isNotBlank(sendMessageUpsertRequest.getUrl()), "Url cannot be null or empty")
            .requireConditionIsMet(() -> StringUtils.length(sendMessageUpsertRequest.getUrl()) <= 1000, "Url cannot exceed 1000 characters")

            .requireConditionIsMet(() -> Optional.ofNullable(sendMessageUpsertRequest.getAdapterType()).isPresent(), "Adapter Type cannot be null or empty")
            .requireConditionIsMet(() -> Arrays.asList(
                    SupportedAdapterType.HTTPS,
                    SupportedAdapterType.PROCESSDIRECT,
                    SupportedAdapterType.SOAP,
                    SupportedAdapterType.IDOC)
                    .contains(sendMessageUpsertRequest.getAdapterType()),
                "Invalid Adapter Type specified")
            .requireConditionIsMet(() -> Optional.ofNullable(sendMessageUpsertRequest.getRequestBody()).isPresent(), "Request Body cannot be null")

            .requireConditionIsMet(duplicates::isEmpty,
                "The following keys from Request Headers have duplicate keys: " + String.join(",", duplicates) + " which is forbidden")

            .requireConditionIsMet(emptyKeys::isEmpty,
                "The following keys from Request Headers have empty values: " + String.join(",", emptyKeys) + " which is forbidden")

            .throwIfAtLeastOneErrorRegistered();

        // Runs after the rule chain, so values are checked as given but stored trimmed. For
        // non-live-run requests it relies on that chain having stopped a null name, collection or
        // url.
        trimValues(sendMessageUpsertRequest);
    }

    private void trimValues(SendMessageUpsertRequest sendMessageUpsertRequest) {
        // For non-live-run requests the name is always trimmed; live-run requests trim it only
        // when present, since their name may be null.
        if (!(sendMessageUpsertRequest instanceof SendMessageRequestLiveRunRequest) || sendMessageUpsertRequest.getName() != null) {
            sendMessageUpsertRequest.setName(sendMessageUpsertRequest.getName().trim());
        }
        // Same rule as for the name: the collection may be null only on live-run requests.
        if (!(sendMessageUpsertRequest instanceof SendMessageRequestLiveRunRequest) || sendMessageUpsertRequest.getCollection() != null) {
            sendMessageUpsertRequest.setCollection(sendMessageUpsertRequest.getCollection().trim());
        }
        // The url is required for every request type, so it is trimmed without a null check.
        sendMessageUpsertRequest.setUrl(sendMessageUpsertRequest.getUrl().trim());
    }

    /**
     * For example, keys [Accept, X-Id, Accept] count to {Accept=2, X-Id=1}, giving [Accept]; the
     * result order follows the map and need not match the input order.
     */
    private List<String> findDuplicates(List<String> input) {
        // Create a map of key to frequency count
        Map<String, Long> frequencyMap = input.stream()
            .collect(Collectors.groupingBy(s -> s, Collectors.counting()));

        // Keep keys with frequency greater than 1 and collect them into a list
        return frequencyMap.entrySet().stream()
            .filter(entry -> entry.getValue() > 1)
            .map(Map.Entry::getKey)
            .collect(Collectors.toList());
    }

    /**
     * Returns the keys of headers whose value is null, empty or whitespace, so a header (X-Trace,
     * "  ") yields X-Trace.
     */
    private List<String> findEmptyKeys(List<Header> requestHeaders) {
        return requestHeaders.stream()
            .filter(requestHeader -> StringUtils.isBlank(requestHeader.getValue()))
            .map(Header::getKey)
            .toList();
    }

}
