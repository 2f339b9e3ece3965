/*
 * Imports a transport's cloud TPM agreements into the target system as one archive, then checks
 * that each TPM object exists there and records the result on its transport item. `transport`
 * filters the process's result items to cloud TPM objects and validates them all. Only if all pass
 * does it build, upload and run the agreement import, polling the task until it settles. Every TPM
 * object is then looked up on the target: objects that are found get their transport item marked
 * for synchronization, and the rest are skipped with an error. Each step writes to the shared
 * `TransportProcess` progress log and calls `syncResult` so progress is published as it happens.
 */
package com.garravan.irt.devops.transport.transportprocess.execution.cpi.b2b;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.tpm.client.CrossActionsClient;
import com.garravan.integration.tpm.entity.AdministrativeData;
import com.garravan.integration.tpm.entity.TpmObjectMetadata;
import com.garravan.integration.tpm.entity.crossactions.ImportRequest;
import com.garravan.integration.tpm.entity.crossactions.ImportTaskResult;
import com.garravan.integration.tpm.entity.trading.AggregatedTpmObject;
import com.garravan.irt.changetracking.synchronization.retriever.CloudTpmRetrieverFacade;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.enumeration.TransportItemStatus;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.common.util.retry.RetryResult;
import com.garravan.irt.common.util.retry.RetryUtils;
import com.garravan.irt.dao.daowrapper.TransportDao;
import com.garravan.irt.devops.transport.exception.DefaultExceptionHandler;
import com.garravan.irt.devops.transport.transportprocess.domain.ObjectTransportContext;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcess;
import com.garravan.irt.devops.transport.transportprocess.domain.cpi.TransportedCpiObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import static com.garravan.commons.Utils.buildIdToObjectMap;
import static com.garravan.irt.common.model.enumeration.RegistryType.CLOUD_TPM;
import static com.garravan.irt.common.model.enumeration.TrackedObjectType.CLOUD_AGREEMENT;
import static com.garravan.irt.devops.transport.transportprocess.domain.TransportProcessStatus.OBJECT_CREATED_ON_THE_TARGET_SYSTEM;
import static com.garravan.irt.devops.transport.transportprocess.domain.TransportProcessStatus.SKIPPED;
import static org.apache.commons.lang3.exception.ExceptionUtils.getMessage;

@Slf4j
@Service
public class B2BTransportService {

    private final TransportDao transportDao;
    private final RequestContextCreationService requestContextCreationService;
    private final CrossActionsClient crossActionsClient;
    private final CloudTpmRetrieverFacade cloudTpmRetrieverFacade;
    private final AgreementsArchiveBuilder agreementsArchiveBuilder;
    /**
     * Import wait limit in minutes: it is multiplied by 60 for the polling limit in seconds and
     * printed as minutes in the timeout warning, so the default of 5 allows about 300 seconds.
     */
    private final int b2bImportArchiveTimeout;

    public B2BTransportService(
        TransportDao transportDao,
        RequestContextCreationService requestContextCreationService,
        CrossActionsClient crossActionsClient,
        CloudTpmRetrieverFacade cloudTpmRetrieverFacade,
        AgreementsArchiveBuilder agreementsArchiveBuilder,
        @Value("${irt.devops.b2b-import-archive-timeout:5}") int b2bImportArchiveTimeout
    ) {
        this.transportDao = transportDao;
        this.requestContextCreationService = requestContextCreationService;
        this.crossActionsClient = crossActionsClient;
        this.cloudTpmRetrieverFacade = cloudTpmRetrieverFacade;
        this.agreementsArchiveBuilder = agreementsArchiveBuilder;
        this.b2bImportArchiveTimeout = b2bImportArchiveTimeout;
    }

    @Transactional
    public void transport(TransportProcess transportProcess) {
        // Only items whose source tracked object comes from the cloud TPM registry are handled
        // here; without any, nothing is logged or changed.
        List<ObjectTransportContext> tpmObjects = transportProcess.getResultItems().stream()
            .filter(tpmObjectContext -> tpmObjectContext.getSourceTrackedObject().getRegistryType().equals(CLOUD_TPM))
            .toList();
        if (tpmObjects.isEmpty()) {
            return;
        }
        // At least one agreement must be present, otherwise the method returns before any TPM
        // object, including partners or profiles, is validated or looked up.
        List<TrackedObject> agreements = tpmObjects.stream()
            .map(ObjectTransportContext::getSourceTrackedObject)
            .filter(trackedObject -> trackedObject.getObjectType().equals(CLOUD_AGREEMENT))
            .toList();
        if (agreements.isEmpty()) {
            return;
        }
        Transport transport = transportProcess.getStartTransportProcessRequest().getTransport();
        Agent targetAgent = transportProcess.getStartTransportProcessRequest().getTargetAgent();
        RequestContext targetRequestContext = requestContextCreationService.createRequestContext(targetAgent);

        // Both the target item of each context and that item's source item are resolved through
        // this one map, so the source item is expected among the same transport's items.
        Map<String, TransportItem> transportItemsMap = buildIdToObjectMap(transport.getTransportItems(), TransportItem::getId);

        // Every object is validated, not just until the first failure, so each failing object gets
        // its own error message before the flag decides the fate of the whole batch.
        boolean hasTpmObjectWithFailedValidation = false;
        for (ObjectTransportContext tpmObject : tpmObjects) {
            TransportItem targetTransportItem = transportItemsMap.get(tpmObject.getTransportItemId());
            TransportItem sourceTransportItem = transportItemsMap.get(targetTransportItem.getSourceTransportItemId());
            boolean possibleToPerformImport = validateIfItIsPossibleToPerformImport(tpmObject, sourceTransportItem, transport.getLandscape());
            hasTpmObjectWithFailedValidation |= !possibleToPerformImport;
        }

        // Stays null when validation failed or any import step threw; a null result means no
        // agreement is skipped for import failure and all objects go straight to the target
        // lookup.
        ImportTaskResult importTaskResult = null;
        if (!hasTpmObjectWithFailedValidation) {
            importTaskResult = importArchive(targetRequestContext, transportProcess, agreements);
        }

        for (ObjectTransportContext objectTransportContext : tpmObjects) {
            TrackedObject sourceTrackedObject = objectTransportContext.getSourceTrackedObject();
            TransportItem targetTransportItem = transportItemsMap.get(objectTransportContext.getTransportItemId());
            try {
                // One failed validation skips the whole batch; objects that passed validation
                // become SKIPPED without an error message of their own.
                if (hasTpmObjectWithFailedValidation) {
                    objectTransportContext.setStatus(SKIPPED);
                    continue;
                }
                // Per-agreement log entries, keyed by tracked object name, are read only when the
                // overall task status is FAILED. An agreement whose entry is missing or not FAILED
                // still goes on to the target lookup below.
                if (sourceTrackedObject.getObjectType() == TrackedObjectType.CLOUD_AGREEMENT
                    && importTaskResult != null
                    && "FAILED".equals(importTaskResult.getOverallTaskStatus())
                ) {
                    ImportTaskResult.LogEntry logEntry = importTaskResult.getLogEntries().get(sourceTrackedObject.getName());
                    if (logEntry != null && "FAILED".equals(logEntry.getLogStatus())) {
                        transportProcess.logProgress("Import of '%s' agreement failed".formatted(sourceTrackedObject.getDisplayedName()));
                        objectTransportContext.setStatus(SKIPPED);
                        objectTransportContext.setErrorMessage(logEntry.getLogMessage());
                        targetTransportItem.setErrorMessage(logEntry.getLogMessage());
                        transportDao.updateTransportItem(targetTransportItem);
                        continue;
                    }
                }
                AdministrativeData administrativeData = null;
                // Trading partners, communication partners, company profiles and subsidiaries are
                // read as aggregated objects and use their latest administrative data. Every other
                // type, agreements included, is looked up in the target's list for that type by
                // object id equal to the tracked object name.
                switch (sourceTrackedObject.getObjectType()) {
                    case CLOUD_TRADING_PARTNER, CLOUD_COMMUNICATION_PARTNER, CLOUD_COMPANY_PROFILE, CLOUD_SUBSIDIARY -> {
                        AggregatedTpmObject aggregatedTpmObject = cloudTpmRetrieverFacade.retrieveAggregatedTpmObject(sourceTrackedObject, targetAgent);
                        if (aggregatedTpmObject != null) {
                            administrativeData = aggregatedTpmObject.resolveLatestAdministrativeData();
                        }
                    }
                    default -> {
                        List<TpmObjectMetadata> tpmObjectMetadataList = cloudTpmRetrieverFacade.retrieveTpmObjectsPerType(sourceTrackedObject.getObjectType(), targetAgent);
                        TpmObjectMetadata tpmObjectMetadata = tpmObjectMetadataList.stream()
                            .filter(metadata -> metadata.getObjectId().equals(sourceTrackedObject.getName()))
                            .findFirst().orElse(null);
                        if (tpmObjectMetadata != null) {
                            administrativeData = tpmObjectMetadata.getAdministrativeData();
                        }
                    }
                }
                if (administrativeData == null) { // No latest change time - object not found on target side
                    String errorMessage = String.format("%s (%s) is not found on %s",
                        sourceTrackedObject.getDisplayedName(), sourceTrackedObject.getObjectType(), targetAgent.getSystemId());
                    objectTransportContext.setStatus(SKIPPED);
                    objectTransportContext.setErrorMessage(errorMessage);

                    targetTransportItem.setErrorMessage(errorMessage);
                    transportDao.updateTransportItem(targetTransportItem);
                } else { // object found on target side
                    transportProcess.logProgress(String.format("%s (%s) is successfully found on target system",
                        sourceTrackedObject.getDisplayedName(), sourceTrackedObject.getObjectType()));

                    // A found object loses its tracked object link and is marked
                    // SYNCHRONIZATION_REQUIRED, with its modification date taken from the target's
                    // administrative data, not from the source.
                    targetTransportItem.setTrackedObjectId(null);
                    targetTransportItem.setStatus(TransportItemStatus.SYNCHRONIZATION_REQUIRED);
                    targetTransportItem.setObjectModificationDate(administrativeData.getModifiedAt());
                    targetTransportItem.setObjectName(sourceTrackedObject.getName());

                    targetTransportItem.getDeserializedAdditionalData()
                        .setObjectDisplayedName(sourceTrackedObject.getDisplayedName());
                    // The displayed name is set on the deserialized additional data, so it must be
                    // serialized back before the update or the change would not be stored.
                    targetTransportItem.serializeAdditionalData();

                    transportDao.updateTransportItem(targetTransportItem);
                    // The context is pointed at the target item and given the transported object,
                    // so results for this object refer to the target side.
                    objectTransportContext.setTransportItemId(targetTransportItem.getId());
                    objectTransportContext.setTransportedObject(new TransportedCpiObject(sourceTrackedObject.getName(), sourceTrackedObject.getObjectType()));
                    objectTransportContext.setStatus(OBJECT_CREATED_ON_THE_TARGET_SYSTEM);
                }
            } catch (Exception ex) {
                // An exception from any one object is recorded on that object's context only, and
                // the loop carries on with the next object.
                DefaultExceptionHandler defaultExceptionHandler = new DefaultExceptionHandler();
                defaultExceptionHandler.handleException(ex, objectTransportContext);
            } finally {
                // Runs after every object, including those left through `continue`, so each status
                // change is published at once.
                transportProcess.syncResult();
            }
        }
    }

    /**
     * Uses the same lookup as the default branch in `transport`: the first entry whose object id
     * equals the name, or null when the target has none.
     */
    public TpmObjectMetadata findTpmObjectOnTargetSystem(String name, TrackedObjectType trackedObjectType, Agent targetAgent) {
        List<TpmObjectMetadata> tpmObjectMetadataList = cloudTpmRetrieverFacade.retrieveTpmObjectsPerType(trackedObjectType, targetAgent);
        return tpmObjectMetadataList.stream()
            .filter(tpmObject -> tpmObject.getObjectId().equals(name))
            .findFirst().orElse(null);
    }

    /**
     * Idempotent landscapes are checked first, so an object failing both rules reports only the
     * landscape message. A non-null next version id means a newer version of the tracked object
     * exists. The error is written to the source transport item, not the target one.
     */
    private boolean validateIfItIsPossibleToPerformImport(ObjectTransportContext objectTransportContext, TransportItem sourceTransportItem, Landscape landscape) {
        TrackedObject sourceTrackedObject = objectTransportContext.getSourceTrackedObject();
        String errorMessage = null;
        if (landscape.isIdempotent()) {
            errorMessage = "TPM Objects are not allowed for idempotent transports";
        } else if (sourceTrackedObject.getNextVersionId() != null) {
            errorMessage = "It is possible to import only the latest Tracked Objects, but this Tracked Object has newer versions";
        }
        if (errorMessage != null) {
            objectTransportContext.setStatus(SKIPPED);
            objectTransportContext.setErrorMessage(errorMessage);
            sourceTransportItem.setErrorMessage(errorMessage);
            transportDao.updateTransportItem(sourceTransportItem);
            return false;
        }
        return true;
    }

    /**
     * The four steps run in order, each in its own try block. The first exception is logged with
     * the failed step's name and returns null, so no later step runs and the caller treats the
     * import as having produced no result.
     */
    private ImportTaskResult importArchive(RequestContext targetRequestContext, TransportProcess transportProcess, List<TrackedObject> agreements) {
        byte[] archive;
        try {
            archive = buildAgreementsArchive(transportProcess, agreements);
        } catch (Exception ex) {
            transportProcess.logProgress("Archive build failed with %s".formatted(getMessage(ex)));
            return null;
        }

        String importRequestId;
        try {
            importRequestId = uploadAgreementsArchive(targetRequestContext, transportProcess, archive);
        } catch (Exception ex) {
            transportProcess.logProgress("Archive upload failed with %s".formatted(getMessage(ex)));
            return null;
        }
        String taskId;
        try {
            taskId = executeAgreementsArchiveImport(targetRequestContext, transportProcess, importRequestId);
        } catch (Exception ex) {
            transportProcess.logProgress("Import execution failed with %s".formatted(getMessage(ex)));
            return null;
        }

        try {
            return waitForImportArchiveCompletion(targetRequestContext, transportProcess, taskId);
        } catch (Exception ex) {
            transportProcess.logProgress("Waiting of the response was not successful: %s".formatted(getMessage(ex)));
            return null;
        }
    }

    /**
     * Progress is logged and synced before the archive is built, so the step is visible even if
     * building takes long or throws.
     */
    private byte[] buildAgreementsArchive(TransportProcess transportProcess, List<TrackedObject> agreements) throws Exception {
        transportProcess.logProgress("Build archive with TPM objects");
        transportProcess.syncResult();
        return agreementsArchiveBuilder.buildAgreementsArchive(agreements, transportProcess);
    }

    private String uploadAgreementsArchive(RequestContext targetRequestContext, TransportProcess transportProcess, byte[] archive) {
        transportProcess.logProgress("Upload archive with TPM objects");
        transportProcess.syncResult();
        // Returns the identifier of the uploaded archive, which the import request below refers
        // to.
        return crossActionsClient.uploadAgreementsArchive(targetRequestContext, archive);
    }

    private String executeAgreementsArchiveImport(RequestContext targetRequestContext, TransportProcess transportProcess, String importRequestId) {
        transportProcess.logProgress("Execute import request with TPM objects");
        transportProcess.syncResult();
        // The import request names the upload id as a single RESOURCE_FILE input and uses the
        // transport's technical id as its description. The returned value is the task id used for
        // polling.
        ImportRequest importRequest = new ImportRequest();
        importRequest.setAction("IMPORT");
        importRequest.setDescription(transportProcess.getStartTransportProcessRequest().getTransport().getTechnicalTransportId());
        ImportRequest.TaskInputItem item = new ImportRequest.TaskInputItem();
        item.setId(importRequestId);
        item.setUniqueId("");
        item.setArtifactType("RESOURCE_FILE");
        item.setDisplayName("archive.zip");
        item.setSemanticVersion("1.0");
        importRequest.setTaskInput(Collections.singletonList(item));
        // Insertion order of the task parameters is kept. Every listed artifact kind is set to
        // overwrite existing objects, and group identifiers also skip their group items.
        Map<String, String> taskParameters = new LinkedHashMap<>();
        taskParameters.put("IDENTIFIER", "{\"ImportMode\":\"Overwrite\"}");
        taskParameters.put("GROUP_IDENTIFIER", "{\"ImportMode\":\"Overwrite\",\"ChildrenImportMode\":\"SkipGroupItems\"}");
        taskParameters.put("COMMUNICATION_CHANNEL_TEMPLATE", "{\"ImportMode\":\"Overwrite\"}");
        taskParameters.put("PARAMETERS", "{\"ImportMode\":\"Overwrite\"}");
        taskParameters.put("ACTIVITY_PARAMETERS", "{\"ImportMode\":\"Overwrite\"}");
        taskParameters.put("COMPANY_PROFILE_CONFIG", "{\"ImportMode\":\"Overwrite\"}");
        taskParameters.put("PARTNER_PROFILE_CONFIG", "{\"ImportMode\":\"Overwrite\"}");
        taskParameters.put("MIG", "{\"ImportMode\":\"Overwrite\"}");
        taskParameters.put("MAG", "{\"ImportMode\":\"Overwrite\"}");
        importRequest.setTaskParameters(taskParameters);
        return crossActionsClient.executeAgreementsArchiveImport(targetRequestContext, importRequest);
    }

    private ImportTaskResult waitForImportArchiveCompletion(RequestContext targetRequestContext, TransportProcess transportProcess, String taskId) {
        transportProcess.logProgress("Waiting for import task response");
        transportProcess.syncResult();

        // Polls the task status with the values 0, 5 and the timeout converted to seconds, in
        // seconds. With the default of 5 minutes, polling can run for 300 seconds at 5-second
        // steps.
        RetryResult<ImportTaskResult> retryResult = RetryUtils.executeInCurrentThreadPeriodically(
            retryTaskProgress -> {
                ImportTaskResult statusResult = crossActionsClient.getTaskStatus(targetRequestContext, taskId);

                int completedAgreements = 0;
                int failedAgreements = 0;
                int inProgressAgreements = 0;

                // Statuses other than the listed ones are not counted, so the three counts can add
                // up to fewer than the number of log entries.
                for (ImportTaskResult.LogEntry logEntry : statusResult.getLogEntries().values()) {
                    switch (logEntry.getLogStatus()) {
                        case "COMPLETED" -> completedAgreements++;
                        case "FAILED" -> failedAgreements++;
                        case "IN_PROGRESS", "ACCEPTED" -> inProgressAgreements++;
                    }
                }

                // For example, 12,400 elapsed milliseconds are logged as 12 seconds, because
                // integer division truncates.
                long elapsedTimeInSeconds = retryTaskProgress.elapsedTimeMillis() / 1_000;
                transportProcess.logProgress("Waiting for %d seconds: %d completed, %d failed, %d in progress"
                    .formatted(elapsedTimeInSeconds, completedAgreements, failedAgreements, inProgressAgreements));
                transportProcess.syncResult();

                return statusResult;
            },
            statusResult -> !Arrays.asList("IN_PROCESS", "NEW").contains(statusResult.getOverallTaskStatus()),
            0L,
            5L,
            b2bImportArchiveTimeout * 60L,
            TimeUnit.SECONDS
        );
        // If the limit is reached first, this is the last polled result, which can still be
        // IN_PROCESS or NEW and then falls to the default branch below.
        ImportTaskResult importTaskResult = retryResult.result();
        long timePassedInSeconds = retryResult.timePassedMillis() / 1_000;
        // Only COMPLETED leaves no warning. FAILED and any unfinished status set the process's B2B
        // warning message, and the result is returned in every case.
        switch (importTaskResult.getOverallTaskStatus()) {
            case "COMPLETED" -> transportProcess.logProgress("Import archive task is completed successfully in %d seconds".formatted(timePassedInSeconds));
            case "FAILED" -> {
                String warningMessage = "Import archive task is failed in %d seconds".formatted(timePassedInSeconds);
                transportProcess.logProgress(warningMessage);
                transportProcess.setB2bTransportWarningMessage(warningMessage);
            }
            default -> {
                // The reported duration is the configured limit in minutes, not the measured time,
                // together with the last status seen.
                String warningMessage = "Import archive is not completed successfully within %d minutes, it has status %s"
                    .formatted(b2bImportArchiveTimeout, importTaskResult.getOverallTaskStatus());
                transportProcess.logProgress(warningMessage);
                transportProcess.setB2bTransportWarningMessage(warningMessage);
            }
        }
        transportProcess.syncResult();
        return importTaskResult;
    }
}
