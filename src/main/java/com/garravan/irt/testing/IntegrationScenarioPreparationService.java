/*
 * Provides the shared steps of PI scenario preparation to its subclasses.
 * initScenarioPreparationResult resolves every update request and stores the whole result in
 * Hazelcast before handing out the items. Later steps find that result again through each item's
 * ownerRequestId and change it under a lock; failScenarioUpdateResultItem, for example, records a
 * failure. Changes for one agent collect in the change list from getOrCreateChangelistInfo, which
 * activateChangelist later activates or rejects. prepareTestSenderChannel stands apart and uses a
 * change list of its own.
 */
package com.garravan.irt.testing;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.directory.BusinessComponentClient;
import com.garravan.integration.directory.ChangeListClient;
import com.garravan.integration.directory.CommunicationChannelClient;
import com.garravan.integration.directory.IntegratedConfiguration750Client;
import com.garravan.integration.directory.IntegratedConfigurationClient;
import com.garravan.integration.directory.ReceiverAgreementClient;
import com.garravan.integration.directory.SenderAgreementClient;
import com.garravan.integration.directory.dto.CommunicationChannel;
import com.garravan.integration.directory.dto.CommunicationChannelID;
import com.garravan.integration.directory.dto.MessageHeaderID;
import com.garravan.integration.directory.exception.DirectoryOperationException;
import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.framework.util.HazelcastUtils;
import com.garravan.irt.pro.integration.directoryutils.DirectoryUtilsClient;
import com.garravan.irt.pro.integration.util.ExceptionHandler;
import com.garravan.irt.service.IntegrationObjectService;
import com.garravan.irt.service.ProService;
import com.garravan.irt.testing.pi.ScenarioPreparationRequest;
import com.garravan.irt.testing.piscenariopreparation.audit.PiScenarioPreparationAuditProcessor;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Body;
import org.apache.camel.Header;
import org.apache.commons.lang3.SerializationUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Prepares PI scenarios for recording and testing in the Integration Directory of their system.
 * A preparation request (route "direct:integrationScenarioPreparationRoute") holds scenario update
 * requests; their shared result is kept in the Hazelcast map "scenarioPreparationResultMap" under
 * the request id, with the change list of each agent the changes are saved in until it is
 * activated. Test messages reach a PI scenario through the program's SOAP sender channel, which is
 * created from the template xi-channel-config/sender-channel.xml in the scenario's sender component.
 */
@Slf4j
public abstract class IntegrationScenarioPreparationService extends ProService {

    /**
     * Protected, so subclasses that process the result items use the same DAOs, clients and
     * Hazelcast instance.
     */
    protected final IntegrationObjectService integrationObjectService;
    protected final BlobStoreEntryDao blobStoreEntryDao;
    protected final AgentDao agentDao;
    protected final DirectoryUtilsClient directoryUtilsClient;
    protected final PiScenarioPreparationAuditProcessor piScenarioPreparationAuditProcessor;
    protected final HazelcastInstance hazelcastInstance;

    /**
     * Optional: without a bean of this qualifier the field stays null, and only
     * prepareTestSenderChannel fails.
     */
    @Autowired(required = false)
    @Qualifier("xiSenderChannelTemplate")
    private CommunicationChannel xiSenderChannelTemplate;

    protected IntegrationScenarioPreparationService(IntegrationObjectService integrationObjectService,
                                                    IntegratedConfigurationClient integratedConfigurationClient,
                                                    IntegratedConfiguration750Client integratedConfiguration750Client,
                                                    SenderAgreementClient senderAgreementClient,
                                                    ReceiverAgreementClient receiverAgreementClient,
                                                    CommunicationChannelClient communicationChannelClient,
                                                    BusinessComponentClient businessComponentClient,
                                                    ChangeListClient changeListClient,
                                                    BlobStoreEntryDao blobStoreEntryDao,
                                                    AgentDao agentDao,
                                                    DirectoryUtilsClient directoryUtilsClient,
                                                    PiScenarioPreparationAuditProcessor piScenarioPreparationAuditProcessor,
                                                    HazelcastInstance hazelcastInstance) {
        // The directory clients go to ProService; the changeListClient and
        // communicationChannelClient used below are reached through it.
        super(integratedConfigurationClient, integratedConfiguration750Client, senderAgreementClient, receiverAgreementClient,
            communicationChannelClient, businessComponentClient, changeListClient);
        this.integrationObjectService = integrationObjectService;
        this.blobStoreEntryDao = blobStoreEntryDao;
        this.agentDao = agentDao;
        this.directoryUtilsClient = directoryUtilsClient;
        this.piScenarioPreparationAuditProcessor = piScenarioPreparationAuditProcessor;
        this.hazelcastInstance = hazelcastInstance;
    }

    /**
     * Starts a preparation: each update request gets its agent, its integration object (with its PI
     * data) and scenario type, and an unfinished result item in the shared result; the result items
     * are returned for processing.
     */
    public List<ScenarioPreparationResult.ScenarioUpdateResultItem> initScenarioPreparationResult(
        @Body ScenarioPreparationRequest scenarioPreparationRequest,
        @Header("requestId") String requestId,
        @Header("organizationId") String organizationId,
        @Header("executedBy") String executedBy
    ) {
        ScenarioPreparationResult scenarioPreparationResult = new ScenarioPreparationResult();
        scenarioPreparationResult.setRequestId(requestId);
        scenarioPreparationResult.setExecutedBy(executedBy);
        // Requests are resolved in order. The first integration object that can't be found throws
        // before anything is stored, so the map then gets no result for this request id.
        for (ScenarioUpdateRequest scenarioUpdateRequest : scenarioPreparationRequest.getRequests()) {
            // The search is limited to the caller's organization and the one requested id.
            IntegrationObjectSearchCriteria integrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(organizationId);
            integrationObjectSearchCriteria.setIntegrationObjectIds(Collections.singletonList(scenarioUpdateRequest.getIntegrationObjectId()));
            integrationObjectSearchCriteria.setInitObjectData(true);
            IntegrationObject integrationObject = integrationObjectService.searchByCriteria(integrationObjectSearchCriteria, false).stream().findFirst()
                .orElseThrow(() -> new ApplicationException("Cannot find integration object " + scenarioUpdateRequest.getIntegrationObjectId()));
            scenarioUpdateRequest.setIntegrationObject(integrationObject);
            scenarioUpdateRequest.setAgent(agentDao.getByIdAndOrganizationId(scenarioUpdateRequest.getAgentId(), organizationId, false));
            // A scenario type sent by the caller is kept. Otherwise it follows the object type: a
            // sender agreement gives SENDER_AGREEMENT, a receiver agreement gives
            // RECEIVER_AGREEMENT and every other type gives NORMAL_ICO. The bridge types are never
            // derived here.
            if (scenarioUpdateRequest.getScenarioType() == null) {
                scenarioUpdateRequest.setScenarioType(switch (integrationObject.getObjectType()) {
                    case SENDER_AGREEMENT -> ScenarioUpdateRequest.ScenarioType.SENDER_AGREEMENT;
                    case RECEIVER_AGREEMENT -> ScenarioUpdateRequest.ScenarioType.RECEIVER_AGREEMENT;
                    default -> ScenarioUpdateRequest.ScenarioType.NORMAL_ICO;
                });
            }
            ScenarioPreparationResult.ScenarioUpdateResultItem resultItem = new ScenarioPreparationResult.ScenarioUpdateResultItem();
            // Later steps use the owner request id to find this preparation's result in the map.
            resultItem.setOwnerRequestId(requestId);
            resultItem.setRequestEntry(scenarioUpdateRequest);
            scenarioPreparationResult.getResultItems().add(resultItem);
        }
        // With no requests there is no item whose completion could finish the result, so it is
        // marked finished at once; otherwise updateResultItemInTheList sets it when the last item
        // ends.
        scenarioPreparationResult.setFinished(scenarioPreparationResult.getResultItems().isEmpty());
        // Stored before the items are returned, so later steps can look it up; a result already
        // stored under the same request id is replaced.
        getScenarioPreparationResultMap().put(requestId, scenarioPreparationResult);
        // Changes to the returned items reach the stored result only when they are written back
        // into the map, as failScenarioUpdateResultItem does.
        return new ArrayList<>(scenarioPreparationResult.getResultItems());
    }

    /**
     * Ends a result item that couldn't be processed: the error is kept in the shared result.
     */
    public void failScenarioUpdateResultItem(@Body ScenarioPreparationResult.ScenarioUpdateResultItem scenarioUpdateResultItem,
                                             @Header("errorMessage") String errorMessage) {
        IMap<String, ScenarioPreparationResult> scenarioPreparationResultMap = getScenarioPreparationResultMap();
        // The entry is changed through HazelcastUtils under a lock on the owner request id,
        // waiting at most five minutes. The two messages describe a wait that runs out and one
        // that is interrupted.
        HazelcastUtils.processSynchronizedCallbackWithHazelcastMap(
            scenarioPreparationResultMap,
            scenarioUpdateResultItem.getOwnerRequestId(),
            (scenarioPreparationResult, synchronizedMap) -> {
                // Errors accumulate: each failure's message is appended on a new line after those
                // of earlier failures.
                scenarioPreparationResult.setErrorMessage(joinErrors(scenarioPreparationResult.getErrorMessage(), errorMessage));
                // Marks the item finished, which finishes the whole result when it was the last
                // open item.
                scenarioPreparationResult.updateResultItemInTheList(scenarioUpdateResultItem);
                // The changed result is put back, since changing the object inside the callback
                // doesn't store it in the map.
                scenarioPreparationResultMap.put(scenarioPreparationResult.getRequestId(), scenarioPreparationResult);
            },
            5L,
            TimeUnit.MINUTES,
            String.format("Couldn't acquire a lock for ScenarioPreparationResult %s. Time elapsed.", scenarioUpdateResultItem.getOwnerRequestId()),
            String.format("Interrupted exception occurred while failing a scenario update of %s.", scenarioUpdateResultItem.getOwnerRequestId())
        );
    }

    /**
     * The open change list of the request's agent in this preparation, opened when there is none
     * yet. Its objects are activated with it when the request asks for activation.
     */
    protected ScenarioPreparationResult.ChangelistInfo getOrCreateChangelistInfo(ScenarioPreparationResult scenarioPreparationResult,
                                                                                 ScenarioUpdateRequest scenarioUpdateRequest) {
        // Each agent has one change list per preparation. The first request for an agent creates
        // it in that agent's directory, and later requests for the same agent reuse it. Example:
        // request A (agent 1, activate) and then B (agent 1, don't activate) share one change list
        // that will be activated, because only A's flag was taken.
        return scenarioPreparationResult.getAgentIdToChangelistInfo().computeIfAbsent(scenarioUpdateRequest.getAgent().getId(), agentId -> {
            ScenarioPreparationResult.ChangelistInfo changelistInfo = new ScenarioPreparationResult.ChangelistInfo();
            changelistInfo.setAgentId(agentId);
            // The id returned by the directory is the one that reject and activate refer to later.
            changelistInfo.setActiveChangelist(changeListClient.create(scenarioUpdateRequest.getAgent().toConnectionProperties()));
            changelistInfo.setActivateChangelist(scenarioUpdateRequest.isActivateChangeList());
            return changelistInfo;
        });
    }

    /**
     * Activates the change list (or rejects it when one of its changes couldn't be completed); the
     * objects it covers count as updated and the logging changes are audited.
     */
    protected void activateChangelist(ScenarioPreparationResult.ChangelistInfo changelistInfo,
                                      ScenarioPreparationResult scenarioPreparationResult) throws DirectoryOperationException {
        // ChangelistInfo keeps only the agent id, so the agent is loaded again for its connection
        // properties and system id.
        Agent agent = agentDao.getById(changelistInfo.getAgentId(), false);
        ConnectionProperties connectionProperties = agent.toConnectionProperties();
        // Removed first, so the change list no longer counts as open whether it is rejected,
        // activated or the directory call throws.
        scenarioPreparationResult.getAgentIdToChangelistInfo().remove(changelistInfo.getAgentId());
        // A rejected change list counts no object as updated and audits nothing; only the error is
        // added.
        if (changelistInfo.isNeedToReject()) {
            changeListClient.reject(connectionProperties, changelistInfo.getActiveChangelist());
            scenarioPreparationResult.setErrorMessage(joinErrors(scenarioPreparationResult.getErrorMessage(),
                String.format("Change list %s of %s was rejected: its changes couldn't be completed", changelistInfo.getActiveChangelist(), agent.getSystemId())));
            return;
        }
        changeListClient.activate(connectionProperties, changelistInfo.getActiveChangelist());
        // Objects count as updated only after activate returns without an exception.
        scenarioPreparationResult.getSuccessfullyUpdatedIntegrationObjectIds().addAll(changelistInfo.getIntegrationObjectIdsWhichAreCoveredByActiveChangelist());
        // Each tracked object whose logging configuration changed gets one audit entry. It is
        // recorded under the requesting user, or under "SYSTEM" when none was given.
        for (String trackedObjectId : changelistInfo.getIcoTrackedObjectsIdsWhichLoggingConfigurationIsUpdated()) {
            piScenarioPreparationAuditProcessor.registerLoggingConfigurationUpdate(
                ScenarioUpdateRequest.OperationType.BI_AND_AM_LOGGING_ENABLED, trackedObjectId, agent,
                scenarioPreparationResult.getExecutedBy() != null ? scenarioPreparationResult.getExecutedBy() : "SYSTEM"
            );
        }
    }

    /**
     * The program's SOAP sender channel in the sender component of the scenario, created from the
     * template (in a change list that is activated at once) when the directory doesn't have it yet.
     */
    public CommunicationChannelID prepareTestSenderChannel(Agent agent, MessageHeaderID scenarioHeader) {
        if (xiSenderChannelTemplate == null) {
            throw new ApplicationException("The sender channel template xi-channel-config/sender-channel.xml couldn't be read");
        }
        // The party and component come from the scenario's sender and the channel name from the
        // template, so each sender component gets at most one such channel.
        CommunicationChannelID channelId = CommunicationChannelID.builder()
            .partyID(scenarioHeader.getSenderPartyID())
            .componentID(scenarioHeader.getSenderComponentID())
            .channelID(xiSenderChannelTemplate.getCommunicationChannelID().getChannelID())
            .build();
        ConnectionProperties connectionProperties = agent.toConnectionProperties();
        try {
            // A channel that already exists is used as it is, without comparing it with the
            // template.
            if (communicationChannelClient.read(connectionProperties, Collections.singletonList(channelId)).isEmpty()) {
                // The template bean is deep-copied by serialization, so setting the channel id
                // doesn't change the shared template for later calls.
                CommunicationChannel channel = SerializationUtils.clone(xiSenderChannelTemplate);
                channel.setCommunicationChannelID(channelId);
                // A change list of its own, activated right away, keeps the channel out of the
                // preparation's change lists and makes it usable before those are activated.
                String changeListId = changeListClient.create(connectionProperties);
                communicationChannelClient.saveOrUpdate(connectionProperties, Collections.singletonList(channel), changeListId);
                changeListClient.activate(connectionProperties, changeListId);
                log.info("Sender channel {} for test messages was created on {}", channelId, agent.getSystemId());
            }
        } catch (DirectoryOperationException ex) {
            // Directory failures while reading, saving or activating are rethrown as
            // ApplicationException with a readable message and the original as cause.
            throw new ApplicationException(ExceptionHandler.handleDirectoryOperationException(ex, "Couldn't prepare the sender channel for test messages:"), ex);
        }
        return channelId;
    }

    /**
     * Looked up by name on each call; every method here and every cluster member that uses this
     * name share the same entries.
     */
    protected IMap<String, ScenarioPreparationResult> getScenarioPreparationResultMap() {
        return hazelcastInstance.getMap("scenarioPreparationResultMap");
    }

    /**
     * Example: null and "a" give "a"; "a" and "b" give "a", a line break and "b".
     */
    private static String joinErrors(String errors, String error) {
        return errors == null ? error : errors + "\n" + error;
    }
}
