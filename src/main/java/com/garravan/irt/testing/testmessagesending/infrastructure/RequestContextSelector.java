/*
 * Holds up to three request contexts and picks one for invoking an IFlow and one for reading
 * message processing logs. Each getter falls back to the agent context when the more specific
 * context is unset, or, for IFlow invocation, when that context is not an on-premise edge system.
 */
package com.garravan.irt.testing.testmessagesending.infrastructure;

import com.garravan.integration.common.entity.RequestContext;

import java.util.Objects;

import lombok.Getter;
import lombok.Setter;

@Setter
@Getter
public class RequestContextSelector {

    /**
     * Only the Lombok setter fills this field; neither constructor sets it.
     */
    private RequestContext requestContextForOnPremiseEdgeIFlowInvocation;
    private RequestContext requestContextForAgent;
    private RequestContext requestContextForMpl;

    public RequestContextSelector(RequestContext requestContextForAgent) {
        this.requestContextForAgent = requestContextForAgent;
    }

    public RequestContextSelector(RequestContext requestContextForAgent, RequestContext requestContextForMpl) {
        this.requestContextForAgent = requestContextForAgent;
        this.requestContextForMpl = requestContextForMpl;
    }

    public RequestContext getRequestContextForIFlowInvocation() {
        if (Objects.nonNull(requestContextForOnPremiseEdgeIFlowInvocation) && requestContextForOnPremiseEdgeIFlowInvocation.isOnPremiseEdgeSystem()) {
            return requestContextForOnPremiseEdgeIFlowInvocation;
        }
        return requestContextForAgent;
    }

    public RequestContext getRequestContextForMpl() {
        return Objects.nonNull(requestContextForMpl) ? requestContextForMpl : requestContextForAgent;
    }
}
