/*
 * Starts the import of a transport on request and returns the new process id at once, while the
 * import itself runs asynchronously from the pipeline's SEDA queue. The checks run in order: the
 * transport must exist, the caller may import into its landscape unless the check is skipped, the
 * transport must be importable given its landscape items, and no other process may hold it in the
 * cluster-wide Hazelcast set. TransportProcessFinalizer removes the set entry when the process
 * finishes.
 */
package com.garravan.irt.devops.transport.transportprocess.process;

import com.garravan.irt.common.dto.criteria.LandscapeSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.exception.ObjectNotFoundException;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.dao.daowrapper.TransportDao;
import com.garravan.irt.devops.landscape.LandscapeAccessValidator;
import com.garravan.irt.devops.landscape.LandscapeSearchService;
import com.garravan.irt.devops.transport.TransportModelInitializationService;
import com.garravan.irt.devops.transport.transportprocess.api.StartTransportProcessApi;
import com.garravan.irt.devops.transport.transportprocess.api.dto.ImportRequest;
import com.garravan.irt.devops.transport.transportprocess.api.dto.StartTransportProcessResponse;
import com.garravan.irt.devops.transport.transportprocess.domain.StartTransportProcessRequest;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcess;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcessStage;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcessType;
import com.hazelcast.collection.ISet;
import com.hazelcast.core.HazelcastInstance;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.ProducerTemplate;
import org.springframework.stereotype.Service;

/**
 * Checks that a transport may be imported now (access, approval, nothing else running on it),
 * registers its process and hands it to the pipeline.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TransportProcessStarter implements StartTransportProcessApi {

    private final TransportDao transportDao;
    private final LandscapeSearchService landscapeSearchService;
    private final LandscapeAccessValidator landscapeAccessValidator;
    private final TransportModelInitializationService transportModelInitializationService;
    private final TransportProcessManager transportProcessManager;
    private final HazelcastInstance hazelcastInstance;
    private final ProducerTemplate producerTemplate;

    @Override
    public StartTransportProcessResponse importTransport(ImportRequest request) {
        String organizationId = request.getOrganizationId();
        // The transport is loaded within the request's organization, so an id from another
        // organization ends in ObjectNotFoundException.
        Transport transport = transportDao.getByIdAndOrganizationId(request.getTransportId(), organizationId, false);
        if (transport == null) {
            throw new ObjectNotFoundException(String.format("Transport %s is not found", request.getTransportId()));
        }
        // skipPermissionsCheck is also copied into the start request below, so later steps see the
        // same choice.
        if (!request.isSkipPermissionsCheck()) {
            landscapeAccessValidator.validateByLandscapeId(LandscapeAccessValidator.Operation.IMPORT_TRANSPORT, transport.getLandscapeId());
        }
        // get(0) takes the first landscape found and throws IndexOutOfBoundsException when the
        // search returns none.
        Landscape landscape = landscapeSearchService.searchByCriteria(LandscapeSearchCriteria.builder(organizationId)
            .landscapeIds(List.of(transport.getLandscapeId())).initAgentProperties(true).build(), false).get(0);
        transport.setLandscape(landscape);
        // Transport items name their landscape item by id. This map joins them to the loaded
        // landscape's items, and an item whose id matches none gets null.
        Map<String, LandscapeItem> idToLandscapeItem = new HashMap<>();
        landscape.getLandscapeItems().forEach(item -> idToLandscapeItem.put(item.getId(), item));
        transport.getTransportItems().forEach(item -> item.setLandscapeItem(idToLandscapeItem.get(item.getLandscapeItemId())));
        // This call sets isPossibleToImport, checked next, and the landscape item to import to,
        // which goes into the start request.
        transportModelInitializationService.detectAndFillLandscapeItemToImportToAndPossibilityToImportAndToRollback(landscape, transport, false);
        if (!transport.isPossibleToImport()) {
            throw new ApplicationException(String.format("Transport %s can't be imported now: it is %s and no system is ready to take it",
                transport.getTechnicalTransportId(), transport.getStatus()));
        }
        // ISet.add both checks and claims the id across the cluster: it returns false when another
        // process already holds the transport. The claim comes after every other check, so a
        // rejected request never leaves an id behind.
        ISet<Object> processingTransportIds = hazelcastInstance.getSet("processingTransportIds");
        if (!processingTransportIds.add(transport.getId())) {
            throw new ApplicationException(String.format("Transport %s is already being processed", transport.getTechnicalTransportId()));
        }

        // The random UUID becomes the process id: it is the cache key, the processId header and
        // the value returned to the caller.
        StartTransportProcessRequest startRequest = StartTransportProcessRequest.builder()
            .organizationId(organizationId)
            .requestId(UUID.randomUUID().toString())
            .transportProcessType(TransportProcessType.IMPORT)
            .transportId(transport.getId())
            .targetLandscapeItemId(transport.getLandscapeItemIdToImportTo())
            .creatorUserName(request.getCurrentUserName())
            .creatorUserTechnicalId(request.getCurrentUserTechnicalId())
            .skipPermissionsCheck(request.isSkipPermissionsCheck())
            .useBatchSqlSession(request.isUseBatchSqlSession())
            .transport(transport)
            .build();
        TransportProcess transportProcess = new TransportProcess(startRequest);
        // The stage is set before registering, because registration's first syncResult stores the
        // process as it stands.
        transportProcess.setStage(TransportProcessStage.PREPARE_DATA_FOR_INITIAL_SYNCHRONIZATION);
        transportProcessManager.registerTransportProcess(transportProcess);
        Map<String, Object> headers = new HashMap<>();
        headers.put("processId", transportProcess.getRequestId());
        headers.put("organizationId", organizationId);
        // Sending to a SEDA queue returns once the message is queued, so the response does not
        // wait for the import.
        producerTemplate.sendBodyAndHeaders(TransportProcessPipeline.TRANSPORT_PROCESS_ROUTE, transportProcess, headers);
        return new StartTransportProcessResponse(transportProcess.getRequestId());
    }
}
