/*
 * Process context for the communications creation process: it passes its identifiers, stage and
 * request context to the base and keeps the communications request returned by getRequest.
 */
package com.garravan.irt.service.b2b.domain;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.irt.service.b2b.api.CreateCommunicationsBusinessEntityRequest;

import lombok.Getter;
import lombok.ToString;

@Getter
@ToString(callSuper = true)
public class CreateCommunicationsProcessContext extends BusinessEntityProcessAbstractContext {

    private final CreateCommunicationsBusinessEntityRequest request;

    public CreateCommunicationsProcessContext(String processId,
                                              String organizationId,
                                              BusinessEntityProcessStage stage,
                                              RequestContext requestContext,
                                              CreateCommunicationsBusinessEntityRequest request) {
        super(processId, organizationId, stage, requestContext);
        this.request = request;
    }

    /**
     * Unlike the entity creation context, the title is fixed and does not depend on the request's
     * tracked object type.
     */
    @Override
    public String getProcessTitle() {
        return "Communications creation process";
    }
}
