/*
 * Abstract base for the state of a multi-stage business entity process: it carries a mutable stage
 * and the request context, and leaves the concrete request and the display title to subclasses.
 */
package com.garravan.irt.service.b2b.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.irt.common.progress.AbstractProgressResult;
import com.garravan.irt.service.b2b.api.AbstractBusinessEntityRequest;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
public abstract class BusinessEntityProcessAbstractContext extends AbstractProgressResult {

    private BusinessEntityProcessStage stage;

    @JsonIgnore
    private final transient RequestContext requestContext;

    public BusinessEntityProcessAbstractContext(String requestId, String organizationId, BusinessEntityProcessStage stage, RequestContext requestContext) {
        super(requestId, organizationId);
        this.stage = stage;
        this.requestContext = requestContext;
    }

    public abstract AbstractBusinessEntityRequest getRequest();

    public abstract String getProcessTitle();
}
