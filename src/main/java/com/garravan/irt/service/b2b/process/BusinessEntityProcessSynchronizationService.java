/*
 * Links a business-entity process to the shared synchronization step. Before synchronization it
 * moves the process to POST_SYNCHRONIZATION and builds a request whose finished-event headers
 * carry the return route and the process id. After synchronization it reads that id back from the
 * finished event. The two methods depend on the same key, BUSINESS_ENTITY_PROCESS_ID, being
 * written by the first and read by the second.
 */
package com.garravan.irt.service.b2b.process;

import com.garravan.irt.common.dto.synchronization.CttSynchronizationRequest;
import com.garravan.irt.common.dto.synchronization.SynchronizationFinishedEvent;
import com.garravan.irt.service.b2b.domain.BusinessEntityProcessAbstractContext;
import com.garravan.irt.service.b2b.domain.BusinessEntityProcessStage;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Header;
import org.springframework.stereotype.Service;

@Service
@Slf4j
@RequiredArgsConstructor
public class BusinessEntityProcessSynchronizationService {

    private final BusinessEntityProcessManager businessEntityProcessManager;

    public CttSynchronizationRequest preparePostSynchronizationRequest(@Header("processId") String processId) {
        log.debug("#preparePostSynchronizationRequest: processId = {}", processId);
        // Throws ApplicationException if the process is not registered, which the calling route
        // turns into a failure.
        BusinessEntityProcessAbstractContext businessEntityProcessContext = businessEntityProcessManager.getBusinessEntityProcessContext(processId);
        // The stage is set on the shared context, so anyone reading it through the manager sees
        // the process waiting on synchronization.
        businessEntityProcessContext.setStage(BusinessEntityProcessStage.POST_SYNCHRONIZATION);
        CttSynchronizationRequest synchronizationRequest = CttSynchronizationRequest.createRequestForTpmObject();
        synchronizationRequest.setAgentId(businessEntityProcessContext.getRequest().getAgentId());
        // DESTINATION tells the synchronization side to deliver its finished event to the
        // pipeline's post-synchronization route.
        synchronizationRequest.getSynchronizationFinishedEventHeaders().put(
                SynchronizationFinishedEvent.EventHeader.DESTINATION.name(),
                BusinessEntityProcessPipeline.DESTINATION_ROUTE_AFTER_POST_SYNCHRONIZATION
        );
        // The request id stored here equals the processId header, because the starter used one
        // UUID for both.
        synchronizationRequest.getSynchronizationFinishedEventHeaders().put(
                SynchronizationFinishedEvent.EventHeader.BUSINESS_ENTITY_PROCESS_ID.name(),
                businessEntityProcessContext.getRequestId()
        );
        return synchronizationRequest;
    }

    public String fetchProcessId(@Header("synchronizationFinishedEvent") SynchronizationFinishedEvent synchronizationFinishedEvent) {
        log.debug("#fetchProcessId: synchronizationFinishedEvent = {}", synchronizationFinishedEvent);
        // The cast relies on the value having been stored as a String, as
        // preparePostSynchronizationRequest does.
        return (String) synchronizationFinishedEvent.getEventHeaders().get(SynchronizationFinishedEvent.EventHeader.BUSINESS_ENTITY_PROCESS_ID.name());
    }
}
