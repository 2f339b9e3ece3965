/*
 * Prepares logging changes for the integrated configurations of a test scenario, then writes them
 * to the directory under a cluster-wide lock. updateLoggingConfiguration runs first: for each
 * integration object the scenario type selects, it loads the stored configuration, and where the
 * resolved logging options lack BI=2 or AM=2 it rewrites them to BI=2,MS=<n>,AM=2, collecting the
 * result on the request entry. updateChangedIntegrationScenarioAndResultEntry then reads that
 * list, saves it into the active changelist and updates the XI model when required. It records
 * which objects and tracked objects were covered, then stores the scenario result back in the
 * shared Hazelcast map.
 */
package com.garravan.irt.testing.piscenariopreparation;

import com.garravan.commons.Utils;
import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.directory.BusinessComponentClient;
import com.garravan.integration.directory.ChangeListClient;
import com.garravan.integration.directory.CommunicationChannelClient;
import com.garravan.integration.directory.IntegratedConfiguration750Client;
import com.garravan.integration.directory.IntegratedConfigurationClient;
import com.garravan.integration.directory.ReceiverAgreementClient;
import com.garravan.integration.directory.SenderAgreementClient;
import com.garravan.integration.directory.dto.ConfigurationObjectModifyOut;
import com.garravan.integration.directory.dto.IntegratedConfiguration750;
import com.garravan.integration.directory.exception.DirectoryOperationException;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.devops.transport.transportprocess.execution.pi.icoximodelupdate.IcoXiModelUpdateService;
import com.garravan.irt.devops.transport.transportprocess.execution.pi.icoximodelupdate.UpdateIcoXiModelRequest;
import com.garravan.irt.devops.transport.transportprocess.execution.pi.icoximodelupdate.UpdateIcoXiModelRequestFactory;
import com.garravan.irt.framework.util.HazelcastUtils;
import com.garravan.irt.pro.integration.directoryutils.DirectoryUtilsClient;
import com.garravan.irt.pro.integration.util.CommonIntegratedConfiguration;
import com.garravan.irt.pro.integration.util.ExceptionHandler;
import com.garravan.irt.pro.integration.util.IntegrationDirectoryUtils;
import com.garravan.irt.service.IntegrationObjectService;
import com.garravan.irt.testing.IntegrationScenarioPreparationService;
import com.garravan.irt.testing.ScenarioPreparationResult;
import com.garravan.irt.testing.ScenarioUpdateRequest;
import com.garravan.irt.testing.pi.UpdateLoggingConfigurationRequest;
import com.garravan.irt.testing.piscenariopreparation.audit.PiScenarioPreparationAuditProcessor;
import com.garravan.irt.util.ProIcoOptionsResolver;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Body;
import org.apache.camel.Header;
import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class UpdateLoggingConfigurationService extends IntegrationScenarioPreparationService {

    /**
     * Captures the one- or two-digit number after MS=; find() takes the first match anywhere in
     * the string, so "BI=1,MS=3,AM=0" yields "3".
     */
    private static final Pattern MS_PATTERN = Pattern.compile("MS=(\\d{1,2})");
    /**
     * Optional bean injected with required=false, so it is null when no implementation is in the
     * context; the save path checks for that before using it.
     */
    private final IcoXiModelUpdateService icoXiModelUpdateService;

    /**
     * Used to load the tracked object whose payload holds the stored configuration.
     */
    private final TrackedObjectDao trackedObjectDao;

    public UpdateLoggingConfigurationService(
        IntegrationObjectService integrationObjectService,
        IntegratedConfigurationClient integratedConfigurationClient,
        IntegratedConfiguration750Client integratedConfiguration750Client,
        SenderAgreementClient senderAgreementClient,
        ReceiverAgreementClient receiverAgreementClient,
        CommunicationChannelClient communicationChannelClient,
        BusinessComponentClient businessComponentClient,
        ChangeListClient changeListClient,
        TrackedObjectDao trackedObjectDao,
        BlobStoreEntryDao blobStoreEntryDao,
        AgentDao agentDao,
        DirectoryUtilsClient directoryUtilsClient,
        PiScenarioPreparationAuditProcessor piScenarioPreparationAuditProcessor,
        HazelcastInstance hazelcastInstance,
        @Autowired(required = false) IcoXiModelUpdateService icoXiModelUpdateService
    ) {
        super(
            integrationObjectService,
            integratedConfigurationClient,
            integratedConfiguration750Client,
            senderAgreementClient,
            receiverAgreementClient,
            communicationChannelClient,
            businessComponentClient,
            changeListClient,
            blobStoreEntryDao,
            agentDao,
            directoryUtilsClient,
            piScenarioPreparationAuditProcessor,
            hazelcastInstance
        );
        this.icoXiModelUpdateService = icoXiModelUpdateService;
        this.trackedObjectDao = trackedObjectDao;
    }

    /**
     * Camel binds the exchange body to the result item and the batchMode header to the flag. This
     * step only fills the request entry's list of configurations to update and sends nothing to
     * the directory; it returns the same item so the next step receives it.
     */
    public ScenarioPreparationResult.ScenarioUpdateResultItem updateLoggingConfiguration(
        @Body ScenarioPreparationResult.ScenarioUpdateResultItem scenarioUpdateResultItem,
        @Header("batchMode") Boolean batchMode
    ) {
        log.debug("#updateLoggingConfiguration(ScenarioUpdateResultItem scenarioUpdateResultItem, Boolean batchMode): {}, {}", scenarioUpdateResultItem, batchMode);
        // Defaulted because fetchIntegratedConfiguration750 takes a primitive boolean, and
        // unboxing a null would throw.
        if (batchMode == null) {
            batchMode = false;
        }

        try {
            // Any failure here, including a request entry that is not an
            // UpdateLoggingConfigurationRequest, is rethrown as an ApplicationException carrying
            // the original message.
            UpdateLoggingConfigurationRequest requestEntry = (UpdateLoggingConfigurationRequest) scenarioUpdateResultItem.getRequestEntry();
            List<IntegrationObject> integrationObjectsToProcess = this.getIntegrationObjectsFromRequest(requestEntry);
            for (IntegrationObject integrationObject : integrationObjectsToProcess) {
                // Loaded before the check below, so every selected object's stored configuration
                // is read even when it is then skipped.
                IntegratedConfiguration750 integratedConfiguration = this.fetchIntegratedConfiguration750(integrationObject, batchMode);
                // The options tested are resolved from the agent and the object's stored data, not
                // from the configuration just loaded.
                String currentLoggingConfiguration = ProIcoOptionsResolver.resolveLoggingOptions(requestEntry.getAgent(), integrationObject.getProIntegrationObjectData());

                // Skip configurations that already have BI=2 and AM=2
                if (currentLoggingConfiguration == null || !currentLoggingConfiguration.contains("BI=2") || !currentLoggingConfiguration.contains("AM=2")) {
                    // The existing MS value is kept: "BI=1,MS=3,AM=0" becomes "BI=2,MS=3,AM=2",
                    // and missing options become "BI=2,MS=0,AM=2".
                    String msValue = this.fetchMsValue(currentLoggingConfiguration);
                    String loggingConfiguration = String.format("BI=2,MS=%s,AM=2", msValue);

                    integratedConfiguration.getLogging().setSpecificConfiguration(loggingConfiguration);
                    // Both settings change only the in-memory configuration; nothing is saved
                    // until the second step.
                    integratedConfiguration.getLogging().setUseGlobal(false);

                    // Pairing the edited configuration with its tracked object id lets the save
                    // step record which tracked objects had their logging changed.
                    requestEntry.getIntegratedConfigurationsToUpdate().add(
                        new UpdateLoggingConfigurationRequest.IntegratedConfigurationWithTrackedObjectId(
                            integrationObject.getProIntegrationObjectData().getDeserializedAdditionalData().getTrackedObjectId(),
                            integratedConfiguration
                        )
                    );
                }
            }
            return scenarioUpdateResultItem;
        } catch (Exception ex) {
            throw new ApplicationException("Error occurred while updating logging configuration: \n" + ex.getMessage(), ex);
        }
    }

    /**
     * Must run after updateLoggingConfiguration on the same item, since it reads the
     * configurations that step collected. All changes to the shared ScenarioPreparationResult
     * happen inside a callback that holds the lock for the owner request id, so items belonging to
     * one scenario update it one at a time.
     */
    public void updateChangedIntegrationScenarioAndResultEntry(
        @Body ScenarioPreparationResult.ScenarioUpdateResultItem scenarioUpdateResultItem,
        @Header("batchMode") Boolean batchMode
    ) {
        log.debug("#updateChangedIntegrationScenarioAndResultEntry(ScenarioUpdateResultItem scenarioUpdateResultItem, Boolean batchMode): {}, {}", scenarioUpdateResultItem, batchMode);

        if (batchMode == null) {
            batchMode = false;
        }

        // The callback below writes the updated result back into this cluster-wide map.
        IMap<String, ScenarioPreparationResult> scenarioPreparationResultMap = this.hazelcastInstance.getMap("scenarioPreparationResultMap");

        UpdateLoggingConfigurationRequest request = (UpdateLoggingConfigurationRequest) scenarioUpdateResultItem.getRequestEntry();

        // Waits up to 5 minutes for the lock; the two messages cover a timed-out wait and an
        // interrupted one.
        HazelcastUtils.processSynchronizedCallbackWithHazelcastMap(
            scenarioPreparationResultMap,
            scenarioUpdateResultItem.getOwnerRequestId(),
            (scenarioPreparationResult, synchronizedMap) -> {
                try {
                    // An empty list means the first step queued nothing, for example because every
                    // selected configuration already had BI=2 and AM=2. The main and additional
                    // objects then count as successfully updated without any directory call.
                    if (CollectionUtils.isEmpty(request.getIntegratedConfigurationsToUpdate())) {
                        scenarioPreparationResult.getSuccessfullyUpdatedIntegrationObjectIds().add(request.getIntegrationObjectId());
                        if (CollectionUtils.isNotEmpty(request.getAdditionalIntegrationObjects())) {
                            scenarioPreparationResult.getSuccessfullyUpdatedIntegrationObjectIds().addAll(Utils.getValuesList(request.getAdditionalIntegrationObjects(), AbstractEntity::getId));
                        }
                    } else {
                        Agent agent = request.getAgent();

                        ConnectionProperties connectionProperties = agent.toConnectionProperties();

                        // Reads or creates the changelist information held on the shared result;
                        // the save below goes into its active changelist.
                        ScenarioPreparationResult.ChangelistInfo changelistInfo = this.getOrCreateChangelistInfo(scenarioPreparationResult, request);

                        // The main object and every additional object are marked as covered by the
                        // active changelist, including those whose configuration needed no change.
                        changelistInfo.getIntegrationObjectIdsWhichAreCoveredByActiveChangelist().add(request.getIntegrationObjectId());
                        if (CollectionUtils.isNotEmpty(request.getAdditionalIntegrationObjects())) {
                            request.getAdditionalIntegrationObjects().forEach(additionalIntegrationObject -> changelistInfo.getIntegrationObjectIdsWhichAreCoveredByActiveChangelist().add(additionalIntegrationObject.getId()));
                        }

                        // Drops the tracked object ids to get the plain configurations that the
                        // directory client accepts.
                        List<IntegratedConfiguration750> integratedConfigurations = request.getIntegratedConfigurationsToUpdate().stream()
                            .map(UpdateLoggingConfigurationRequest.IntegratedConfigurationWithTrackedObjectId::getIntegratedConfiguration)
                            .collect(Collectors.toList());

                        // Saves all edited configurations in one call into the active changelist;
                        // the returned output feeds the XI model update request below.
                        ConfigurationObjectModifyOut configurationObjectModifyOut = this.integratedConfiguration750Client.saveOrUpdate(
                            connectionProperties,
                            integratedConfigurations,
                            changelistInfo.getActiveChangelist(),
                            false
                        );

                        // Built from the save output, the same configurations wrapped as
                        // CommonIntegratedConfiguration, the changelist and the agent; its
                        // isUpdateNeeded flag chooses the branch below.
                        UpdateIcoXiModelRequest icoXiModelUpdateRequest = UpdateIcoXiModelRequestFactory.prepareXiModelUpdateRequest(
                            Collections.singletonList(configurationObjectModifyOut),
                            integratedConfigurations.stream().map(CommonIntegratedConfiguration::new).collect(Collectors.toList()),
                            changelistInfo.getActiveChangelist(),
                            agent
                        );

                        // Same order as the configurations; used only to record which tracked
                        // objects were updated.
                        List<String> trackedObjectIds = request.getIntegratedConfigurationsToUpdate().stream()
                            .map(UpdateLoggingConfigurationRequest.IntegratedConfigurationWithTrackedObjectId::getTrackedObjectId)
                            .collect(Collectors.toList());

                        // Tracked object ids are recorded as logging-updated when no model update
                        // is needed or when the service performed it. Without the service, the
                        // changelist is flagged for rejection and the ids are not recorded.
                        if (icoXiModelUpdateRequest.isUpdateNeeded()) {
                            if (icoXiModelUpdateService != null) {
                                this.icoXiModelUpdateService.updateIcoXiModelIfNeeds(icoXiModelUpdateRequest);

                                changelistInfo.getIcoTrackedObjectsIdsWhichLoggingConfigurationIsUpdated().addAll(trackedObjectIds);
                            } else {
                                log.warn("icoXiModelUpdateService is null because SAP PI libs are not in the context");

                                changelistInfo.setNeedToReject(true);
                            }
                        } else {
                            changelistInfo.getIcoTrackedObjectsIdsWhichLoggingConfigurationIsUpdated().addAll(trackedObjectIds);
                        }

                        // Activation happens inside the lock, after the save, and only when the
                        // changelist information asks for it.
                        if (changelistInfo.isActivateChangelist()) {
                            this.activateChangelist(changelistInfo, scenarioPreparationResult);
                        }
                    }
                } catch (DirectoryOperationException ex) {
                    // Directory errors get their message from ExceptionHandler; both catch
                    // branches log and rethrow, so the two statements after the try run only on
                    // success.
                    log.error(ExceptionHandler.handleDirectoryOperationException(ex, "Error occurred while updating integration object:"), ex);
                    throw new ApplicationException(ExceptionHandler.handleDirectoryOperationException(ex, "Error occurred while updating integration object:"), ex);
                } catch (Exception ex) {
                    log.error("Error occurred while updating integration object " + request.getIntegrationObject().getId() + ": " + ex.getMessage(), ex);
                    throw new ApplicationException("Error occurred while updating integration object: \n" + ex.getMessage(), ex);
                }
                // The item's new state replaces its entry in the result's list, and the result is
                // put back under its request id so the shared map holds the changes.
                scenarioPreparationResult.updateResultItemInTheList(scenarioUpdateResultItem);
                scenarioPreparationResultMap.put(scenarioPreparationResult.getRequestId(), scenarioPreparationResult);
            },
            5L,
            TimeUnit.MINUTES,
            String.format("Couldn't acquire a lock for ScenarioPreparationResult %s while updating integration object. Time elapsed.", scenarioUpdateResultItem.getOwnerRequestId()),
            String.format("Interrupted exception occurred while updating integration object. ScenarioPreparationResult request id: %s.", scenarioUpdateResultItem.getOwnerRequestId())
        );
    }

    /**
     * Selects objects by scenario type. NORMAL_ICO, RECEIVER_AGREEMENT and SYNC_ASYNC_BRIDGE use
     * the main object alone, ASYNC_SYNC_BRIDGE the main plus the additional objects, and
     * SENDER_AGREEMENT only the additional ones. Any other type gives an empty list, so the first
     * step queues nothing.
     */
    private List<IntegrationObject> getIntegrationObjectsFromRequest(ScenarioUpdateRequest scenarioUpdateRequest) {
        List<IntegrationObject> integrationObjectsToProcess = new ArrayList<>();

        switch (scenarioUpdateRequest.getScenarioType()) {
            case NORMAL_ICO:
            case RECEIVER_AGREEMENT:
            case SYNC_ASYNC_BRIDGE:
                integrationObjectsToProcess.add(scenarioUpdateRequest.getIntegrationObject());
                break;
            case ASYNC_SYNC_BRIDGE:
                integrationObjectsToProcess.add(scenarioUpdateRequest.getIntegrationObject());
                integrationObjectsToProcess.addAll(scenarioUpdateRequest.getAdditionalIntegrationObjects());
                break;
            case SENDER_AGREEMENT:
                integrationObjectsToProcess.addAll(scenarioUpdateRequest.getAdditionalIntegrationObjects());
                break;
            default:
                break;
        }
        return integrationObjectsToProcess;
    }

    /**
     * Follows the object's tracked object id to the tracked object and then to its payload blob,
     * which is deserialized into the stored configuration; batchMode is passed to both lookups.
     */
    private IntegratedConfiguration750 fetchIntegratedConfiguration750(IntegrationObject integrationObject, boolean batchMode) throws IOException {
        TrackedObject trackedObject = this.trackedObjectDao.getById(
            integrationObject.getProIntegrationObjectData().getDeserializedAdditionalData().getTrackedObjectId(),
            batchMode
        );

        BlobStoreEntry blobStoreEntry = this.blobStoreEntryDao.getById(trackedObject.getPayloadId(), batchMode);

        // Decompresses the entry before its payload is read for deserialization below.
        blobStoreEntry.decompress();

        CommonIntegratedConfiguration commonIntegratedConfiguration = IntegrationDirectoryUtils.deserializeIntegratedConfiguration(blobStoreEntry.getPayload());

        return commonIntegratedConfiguration.getIntegratedConfiguration750();
    }

    /**
     * Returns "0" for null options or options with no MS match, otherwise the captured digits;
     * "MS=7" gives "7".
     */
    private String fetchMsValue(String loggingConfiguration) {
        String msValue = "0";
        if (loggingConfiguration == null) {
            return msValue;
        }

        Matcher msMatcher = MS_PATTERN.matcher(loggingConfiguration);
        if (msMatcher.find()) {
            msValue = msMatcher.group(1);
        }

        return msValue;
    }
}
