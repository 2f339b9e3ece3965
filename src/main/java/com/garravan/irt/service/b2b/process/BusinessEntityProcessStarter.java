/*
 * Starts business-entity processes for API callers. Each request is validated, its agent is loaded
 * within the organization, and a context is built with a fresh random process id. The context is
 * then registered with the manager and queued on the matching pipeline route. The id is returned
 * as soon as the message is queued, while the work continues on the SEDA consumer thread. Both
 * public methods follow the same steps and differ only in request type, context type, starting
 * stage and target route.
 */
package com.garravan.irt.service.b2b.process;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.service.b2b.api.BusinessEntityProcessApi;
import com.garravan.irt.service.b2b.api.CreateBusinessEntityWithComponentsRequest;
import com.garravan.irt.service.b2b.api.CreateCommunicationsBusinessEntityRequest;
import com.garravan.irt.service.b2b.domain.BusinessEntityProcessAbstractContext;
import com.garravan.irt.service.b2b.domain.BusinessEntityProcessContext;
import com.garravan.irt.service.b2b.domain.BusinessEntityProcessStage;
import com.garravan.irt.service.b2b.domain.CreateCommunicationsProcessContext;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.ProducerTemplate;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
@Slf4j
public class BusinessEntityProcessStarter implements BusinessEntityProcessApi {

    private final AgentDao agentDao;
    private final BusinessEntityProcessManager businessEntityProcessManager;
    private final RequestContextCreationService requestContextCreationService;
    private final ProducerTemplate producerTemplate;

    @Override
    public String createBusinessEntity(CreateBusinessEntityWithComponentsRequest request) {
        // Validation, agent lookup and request-context creation all run on the caller's thread,
        // before any id is generated or anything is registered.
        request.validate();
        Agent agent = agentDao.getByIdAndOrganizationId(request.getAgentId(), request.getOrganizationId());
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);
        // A random UUID string serves both as the returned id and as the context's request id,
        // which is the cache key.
        String processId = UUID.randomUUID().toString();
        BusinessEntityProcessContext businessEntityProcessContext = new BusinessEntityProcessContext(
                processId,
                request.getOrganizationId(),
                BusinessEntityProcessStage.CREATE_BUSINESS_ENTITY,
                requestContext,
                request
        );
        // Registration must come before the send. The route beans look the context up by the
        // processId header, so a consumer running first would get ApplicationException.
        businessEntityProcessManager.registerBusinessEntityProcessAbstractContext(businessEntityProcessContext);
        Map<String, Object> headers = prepareHeaders(businessEntityProcessContext);
        // The context travels as the body. On a SEDA endpoint this call returns once the message
        // is queued.
        producerTemplate.sendBodyAndHeaders(BusinessEntityProcessPipeline.BUSINESS_ENTITY_CREATION_ROUTE,
                businessEntityProcessContext,
                headers);
        return processId;
    }

    @Override
    public String createCommunications(CreateCommunicationsBusinessEntityRequest request) {
        request.validate();
        Agent agent = agentDao.getByIdAndOrganizationId(request.getAgentId(), request.getOrganizationId());
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);
        String processId = UUID.randomUUID().toString();
        CreateCommunicationsProcessContext context = new CreateCommunicationsProcessContext(
                processId,
                request.getOrganizationId(),
                BusinessEntityProcessStage.CREATE_COMMUNICATIONS,
                requestContext,
                request
        );
        // Registered before sending, for the same reason as in createBusinessEntity.
        businessEntityProcessManager.registerBusinessEntityProcessAbstractContext(context);
        Map<String, Object> headers = prepareHeaders(context);
        producerTemplate.sendBodyAndHeaders(BusinessEntityProcessPipeline.COMMUNICATIONS_CREATION_ROUTE,
                context,
                headers);
        return processId;
    }

    private Map<String, Object> prepareHeaders(BusinessEntityProcessAbstractContext context) {
        Map<String, Object> headers = new HashMap<>();
        headers.put("processId", context.getRequestId());
        headers.put("organizationId", context.getOrganizationId());
        headers.put("batchMode", context.getRequest().isUseBatchSqlSession());
        headers.put("processTitle", context.getProcessTitle());
        return headers;
    }
}
