/*
 * Creates, updates, deletes and lists an organization's consumers, and can test a CPI condition or
 * trigger an alert poll for one consumer. Each lookup is scoped by organization id, and a consumer
 * name must be unique within its agent. Creation checks the monitoring license and the count of
 * agents with consumers, then stores the consumer together with a default rule. CPI-only settings
 * (condition, threshold rules, runtime location) are edited on the deserialized additional data,
 * which must be serialized before the mapper writes the consumer.
 */
package com.garravan.irt.service.supporttool;

import com.garravan.commons.Assert;
import com.garravan.commons.Utils;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.client.MessageProcessingLogClient;
import com.garravan.irt.common.dto.criteria.ConsumerSearchCriteria;
import com.garravan.irt.common.dto.request.CreateConsumerRequest;
import com.garravan.irt.common.dto.request.UpdateConsumerRequest;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.exception.LicenseException;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.supporttool.Consumer;
import com.garravan.irt.common.model.supporttool.ConsumerType;
import com.garravan.irt.common.model.supporttool.Rule;
import com.garravan.irt.dao.AgentMapper;
import com.garravan.irt.dao.ConsumerMapper;
import com.garravan.irt.dao.RuleMapper;
import com.garravan.irt.service.LicenseService;
import com.garravan.irt.service.UserService;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Slf4j
@RequiredArgsConstructor
public class ConsumerService {

    /**
     * Mute period given to the default rule that createConsumer inserts for every new consumer.
     */
    private static final int MUTE_SIMILAR_NOTIFICATIONS_PERIOD_FOR_DEFAULT_RULE = 60;

    private final AgentMapper agentMapper;

    private final ConsumerMapper consumerMapper;

    private final RuleMapper ruleMapper;

    private final UserService userService;

    private final RuleService ruleService;

    private final LicenseService licenseService;

    private final MessageProcessingLogClient messageProcessingLogClient;

    private final AlertProcessingService alertProcessingService;

    private final RequestContextCreationService requestContextCreationService;

    /**
     * Transactional so that the consumer insert and its default rule insert commit or roll back
     * together. All checks run before anything is written: the agent exists, it is not a Decentral
     * Adapter Engine, the license is valid, the system count fits, and the name is free for this
     * agent.
     */
    @Transactional
    public Consumer createConsumer(CreateConsumerRequest createConsumerRequest, String organizationId) throws LicenseException {
        log.debug("#createConsumer(CreateConsumerRequest createConsumerRequest, String organizationId): {}, {}", createConsumerRequest, organizationId);
        String agentSystemId = createConsumerRequest.getAgentSystemId();
        String consumerName = createConsumerRequest.getConsumerName();
        Agent agent = agentMapper.getBySystemIdAndOrganizationId(agentSystemId, organizationId);
        if (agent == null) {
            throw new ApplicationException(String.format("Agent with system id %s not found", agentSystemId));
        }
        //check that it is not Decentral Adapter Engine
        if (agent.getDeserializedAdditionalData().isDecentralAdapterEngine()) {
            throw new ApplicationException(
                String.format("Consumer creation is not allowed for agent %s because it is Decentral Adapter Engine", agent.getSystemId())
            );
        }
        licenseService.validateMonitoringLicenseEndDate(organizationId, false);
        // Counts the agents that would have consumers once this one is added, and passes that
        // count to the license check.
        validateNumberOfSystemsForMonitoring(agent);
        //check that such consumer does not exist for the agent
        ConsumerSearchCriteria consumerSearchCriteria = new ConsumerSearchCriteria(organizationId);
        consumerSearchCriteria.setAgentId(agent.getId());
        consumerSearchCriteria.setName(consumerName);
        List<Consumer> foundConsumers = consumerMapper.searchByCriteria(consumerSearchCriteria);
        if (CollectionUtils.isNotEmpty(foundConsumers)) {
            throw new ApplicationException(String.format("Consumer %s already exists for agent %s", consumerName, agentSystemId));
        }
        String currentUserName = userService.retrieveCurrentUserName(false);
        Consumer consumer = new Consumer();
        consumer.setOrganizationId(organizationId);
        consumer.setName(consumerName);
        consumer.setAgentId(agent.getId());
        consumer.setCreationDate(new Date());
        consumer.setCreatedBy(currentUserName);
        consumer.setConsumerType(createConsumerRequest.getConsumerType());
        // The platform is copied from the agent, so the consumer's stored data records which
        // platform it belongs to.
        consumer.getDeserializedAdditionalData().setPlatform(agent.getPlatform());
        if (Platform.CPI.equals(agent.getPlatform())) {
            // The consumer type is passed along so the setter can decide by type whether the
            // condition is stored.
            consumer.getDeserializedAdditionalData().setConditionIfItIsNotMetricConsumer(
                createConsumerRequest.getCondition(),
                createConsumerRequest.getConsumerType()
            );
            // Threshold rules are stored only for metric consumers, and only on CPI agents.
            if (ConsumerType.METRIC_CONSUMER.equals(consumer.getConsumerType())) {
                consumer.getDeserializedAdditionalData().setThresholdRules(createConsumerRequest.getThresholdRules());
            }
            consumer.getDeserializedAdditionalData().setRuntimeLocationId(createConsumerRequest.getRuntimeLocationId());
        }
        // Writes the deserialized edits above back into the stored form; without it the insert
        // would not carry them.
        consumer.serializeAdditionalData();
        // The rule below takes consumer.getId(), so it must be built after this insert.
        consumerMapper.insert(consumer);
        Rule rule = new Rule();
        rule.setOrganizationId(organizationId);
        rule.setConsumerId(consumer.getId());
        // Placed at the maximum step number with the root xpath "/", which makes this the default
        // rule that its message text describes.
        rule.setStepNum(RuleService.MAX_STEP_NUM);
        rule.setXpath("/");
        rule.setMessage(String.format("The alert is caught by the default rule.\n\n%s", consumer.getDefaultMessageTemplate()));
        rule.setSubject("Default Rule");
        rule.setCreatedBy(currentUserName);
        rule.setCreationDate(new Date());
        rule.setMuteSimilarNotificationsPeriod(MUTE_SIMILAR_NOTIFICATIONS_PERIOD_FOR_DEFAULT_RULE);
        rule.setConsumer(consumer);
        ruleService.insertRule(rule, Collections.emptyList(), organizationId);
        return consumer;
    }

    /**
     * Only the name and the CPI settings can change here; the agent and the consumer type stay as
     * stored. Unlike createConsumer, this method runs with no transaction and no license check.
     */
    public Consumer updateConsumer(UpdateConsumerRequest updateConsumerRequest, String organizationId) {
        log.debug("#updateConsumer(UpdateConsumerRequest updateConsumerRequest, String organizationId): {}, {}", updateConsumerRequest, organizationId);
        Consumer consumer = consumerMapper.getByIdAndOrganizationId(updateConsumerRequest.getId(), organizationId);
        if (consumer == null) {
            throw new ApplicationException(String.format("Cannot find consumer by id %s", updateConsumerRequest.getId()));
        }
        String consumerName = updateConsumerRequest.getConsumerName();
        Agent agent = agentMapper.getById(consumer.getAgentId());
        // The duplicate search runs only when the name actually changes, so keeping the name
        // cannot collide with the consumer itself. For example, renaming "A" to "B" throws if the
        // agent already has a "B".
        if (!consumer.getName().equals(consumerName)) {
            ConsumerSearchCriteria consumerSearchCriteria = new ConsumerSearchCriteria(organizationId);
            consumerSearchCriteria.setName(consumerName);
            consumerSearchCriteria.setAgentId(agent.getId());
            List<Consumer> foundConsumers = consumerMapper.searchByCriteria(consumerSearchCriteria);
            if (CollectionUtils.isNotEmpty(foundConsumers)) {
                throw new ApplicationException(String.format("Consumer %s already exists for agent %s", consumerName, agent.getSystemId()));
            }
            consumer.setName(consumerName);
        }
        if (Platform.CPI.equals(agent.getPlatform())) {
            // Uses the stored consumer type, not one from the request, because the type is not
            // updatable.
            consumer.getDeserializedAdditionalData().setConditionIfItIsNotMetricConsumer(
                updateConsumerRequest.getCondition(),
                consumer.getConsumerType()
            );
            if (ConsumerType.METRIC_CONSUMER.equals(consumer.getConsumerType())) {
                consumer.getDeserializedAdditionalData().setThresholdRules(updateConsumerRequest.getThresholdRules());
            }
            consumer.getDeserializedAdditionalData().setRuntimeLocationId(updateConsumerRequest.getRuntimeLocationId());
            // Serialization happens only in the CPI branch; for other platforms the additional
            // data is left as stored.
            consumer.serializeAdditionalData();
        }
        consumerMapper.update(consumer);
        return consumer;
    }

    public Consumer getByIdAndOrganizationId(String id, String organizationId) {
        log.debug("#getByIdAndOrganizationId(String id, String organizationId): {}, {}", id, organizationId);
        return consumerMapper.getByIdAndOrganizationId(id, organizationId);
    }

    /**
     * Rules are deleted before the consumer, and both deletes share one transaction, so a failure
     * leaves neither half done.
     */
    @Transactional
    public void deleteById(String id, String organizationId) {
        log.debug("deleteById(String id, String organizationId): {}, {}", id, organizationId);
        Consumer consumer = consumerMapper.getByIdAndOrganizationId(id, organizationId);
        if (consumer == null) {
            throw new ApplicationException(String.format("Cannot find consumer with id %s", id));
        }
        List<String> ruleIds = ruleMapper.getRuleIdsByConsumerIdAndOrganizationId(id, organizationId);
        ruleService.deleteByIds(ruleIds, organizationId);
        consumerMapper.deleteById(id);
    }

    /**
     * Checks a condition by running it as a real message processing log query against the agent's
     * CPI runtime at the current date. The query result is discarded; the method returns normally
     * when the query call returns, and any exception the client throws reaches the caller.
     */
    public void testConsumerCondition(String condition, String runtimeLocationId, String agentId, String organizationId) {
        Agent agent = agentMapper.getByIdAndOrganizationId(agentId, organizationId);
        if (agent == null) {
            throw new ApplicationException(String.format("Cannot find agent by id %s", agentId));
        }
        if (!Platform.CPI.equals(agent.getPlatform())) {
            throw new ApplicationException(String.format(
                "It is possible to have a condition only for CPI agents, but this agent is %s", agent.getPlatform()
            ));
        }
        if (StringUtils.isEmpty(condition)) {
            throw new ApplicationException("Condition must not be empty for CPI agents");
        }
        // The runtime location id selects which runtime the request context targets for this
        // agent.
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent, runtimeLocationId);
        messageProcessingLogClient.getMessageProcessingLogsByFilter(requestContext, condition, new Date());
    }

    /**
     * Throws for an unknown agent system id; an agent with no consumers yields an empty list.
     */
    public List<Consumer> getByAgentSystemId(String agentSystemId, String organizationId) {
        log.debug("#getByAgentSystemId(String agentSystemId, String organizationId): {}, {}", agentSystemId, organizationId);
        Agent agent = agentMapper.getBySystemIdAndOrganizationId(agentSystemId, organizationId);
        if (agent == null) {
            throw new ApplicationException(String.format("Agent with system id %s not found", agentSystemId));
        }
        ConsumerSearchCriteria consumerSearchCriteria = new ConsumerSearchCriteria(organizationId);
        consumerSearchCriteria.setAgentId(agent.getId());
        List<Consumer> consumers = consumerMapper.searchByCriteria(consumerSearchCriteria);
        fillConsumersWithAgentInfo(consumers);
        return consumers;
    }

    public List<Consumer> getAllWithAgentInfo(String organizationId) {
        // A criteria object holding only the organization id matches all of that organization's
        // consumers.
        List<Consumer> consumers = consumerMapper.searchByCriteria(new ConsumerSearchCriteria(organizationId));
        fillConsumersWithAgentInfo(consumers);
        return consumers;
    }

    /**
     * Returns the int that lookupAndProcessAlertsForConsumer gives back. Missing consumers or
     * agents fail through Assert.notNull rather than ApplicationException.
     */
    public int checkAndPollAlertsByConsumer(String consumerId, String organizationId) throws LicenseException {
        log.debug("#checkAndPollAlertsByConsumer(String consumerId, String organizationId): {}, {}", consumerId, organizationId);
        Consumer consumer = consumerMapper.getByIdAndOrganizationId(consumerId, organizationId);
        Assert.notNull(consumer, String.format("Consumer with id %s not found", consumerId));
        Agent agent = agentMapper.getById(consumer.getAgentId());
        Assert.notNull(agent, String.format("Agent with id %s not found", consumer.getAgentId()));
        // Attaches the agent so that alert processing receives the consumer and its agent
        // together.
        consumer.setAgent(agent);
        return alertProcessingService.lookupAndProcessAlertsForConsumer(consumer);
    }

    /**
     * Counts distinct agent ids among all of the organization's consumers, then adds one if this
     * agent has none yet. Example: consumers on agents A1, A1 and A2 give the set {A1, A2}, so the
     * size is 2. A new consumer on A3 checks 3, while one on A1 still checks 2.
     */
    private void validateNumberOfSystemsForMonitoring(Agent agent) {
        ConsumerSearchCriteria consumerSearchCriteria = new ConsumerSearchCriteria(agent.getOrganizationId());
        List<Consumer> consumers = consumerMapper.searchByCriteria(consumerSearchCriteria);
        Set<String> agentIdsHavingConsumers = Utils.getValuesSet(consumers, Consumer::getAgentId);
        int countOfAgentsHavingConsumers = agentIdsHavingConsumers.size();
        if (!agentIdsHavingConsumers.contains(agent.getId())) {
            countOfAgentsHavingConsumers++;
        }
        licenseService.validateNumberOfSystemsForMonitoring(countOfAgentsHavingConsumers, agent.getOrganizationId(), false);
    }

    /**
     * Groups the consumers by agent id so that each agent is loaded once and shared by all of its
     * consumers. For example, five consumers spread over two agents cost two agent lookups instead
     * of five.
     */
    private void fillConsumersWithAgentInfo(List<Consumer> consumers) {
        Map<String, List<Consumer>> agentIdToConsumers = Utils.buildMultiValueMapFromList(
            consumers,
            Consumer::getAgentId,
            Consumer::getSelf
        );
        for (String agentId : agentIdToConsumers.keySet()) {
            Agent agent = agentMapper.getById(agentId);
            for (Consumer consumer : agentIdToConsumers.get(agentId)) {
                consumer.setAgent(agent);
            }
        }
    }
}
