/*
 * Runs the import stage of a transport process on the pipeline's first route and turns the process
 * into a request to synchronize the target agent. The process is marked in progress and pushed to
 * its synchronizer, and the CPI and B2B transport services then work in turn on the same process
 * object. The stage then moves to post-synchronization, and the returned request carries event
 * headers that send the synchronization's finished event to the pipeline's finishing route
 * together with this process's id.
 */
package com.garravan.irt.devops.transport.transportprocess.process;

import com.garravan.irt.common.dto.synchronization.CttSynchronizationRequest;
import com.garravan.irt.common.dto.synchronization.SynchronizationFinishedEvent;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcess;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcessStage;
import com.garravan.irt.devops.transport.transportprocess.execution.cpi.CpiTransportService;
import com.garravan.irt.devops.transport.transportprocess.execution.cpi.b2b.B2BTransportService;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.apache.camel.Body;
import org.springframework.stereotype.Service;

/**
 * The import stage of a transport process; it ends with the request to synchronize the target
 * system.
 */
@Service
@RequiredArgsConstructor
public class TransportProcessExecutionService {

    private final CpiTransportService cpiTransportService;
    private final B2BTransportService b2BTransportService;

    /**
     * Each syncResult call publishes the stage set just before it, so readers of the process see
     * IMPORT_IN_PROGRESS while the two transports run and POST_SYNCHRONIZATION once they have
     * returned. An exception from either transport leaves this method before any request is built.
     */
    public CttSynchronizationRequest importObjects(@Body TransportProcess transportProcess) {
        transportProcess.setStage(TransportProcessStage.IMPORT_IN_PROGRESS);
        transportProcess.syncResult();
        cpiTransportService.transport(transportProcess);
        b2BTransportService.transport(transportProcess);

        transportProcess.setStage(TransportProcessStage.POST_SYNCHRONIZATION);
        transportProcess.logProgress("Synchronization of the target system");
        transportProcess.syncResult();
        CttSynchronizationRequest synchronizationRequest = new CttSynchronizationRequest();
        // The agent to synchronize is the target agent of the start request, the same one the
        // finalizer later searches for imported objects.
        synchronizationRequest.setAgentId(transportProcess.getStartTransportProcessRequest().getTargetAgent().getId());
        // The DESTINATION header names the queue that gets the finished event, and the one-element
        // id list lets TransportProcessFinalizer find this process when no processId header
        // reaches it.
        synchronizationRequest.getSynchronizationFinishedEventHeaders().put(
            SynchronizationFinishedEvent.EventHeader.DESTINATION.name(), TransportProcessPipeline.DESTINATION_ROUTE_AFTER_POST_SYNCHRONIZATION);
        synchronizationRequest.getSynchronizationFinishedEventHeaders().put(
            SynchronizationFinishedEvent.EventHeader.TRANSPORT_TRACKED_OBJECTS_REQUEST_IDS.name(), List.of(transportProcess.getRequestId()));
        return synchronizationRequest;
    }
}
