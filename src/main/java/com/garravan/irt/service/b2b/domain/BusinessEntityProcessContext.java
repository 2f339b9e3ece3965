/*
 * Process context for creating a business entity together with its components: it holds the
 * creation request and derives a readable title from the request's tracked object type.
 */
package com.garravan.irt.service.b2b.domain;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.irt.service.b2b.api.CreateBusinessEntityWithComponentsRequest;

import lombok.Getter;
import lombok.ToString;

@Getter
@ToString(callSuper = true)
public class BusinessEntityProcessContext extends BusinessEntityProcessAbstractContext {

    private final CreateBusinessEntityWithComponentsRequest request;

    public BusinessEntityProcessContext(String processId,
                                        String organizationId,
                                        BusinessEntityProcessStage stage,
                                        RequestContext requestContext,
                                        CreateBusinessEntityWithComponentsRequest request) {
        super(processId, organizationId, stage, requestContext);
        this.request = request;
    }

    /**
     * Maps the request's tracked object type to a title, e.g. CLOUD_SUBSIDIARY gives "Subsidiary
     * creation process"; any other type throws IllegalStateException, and a null type throws
     * NullPointerException from the switch.
     */
    @Override
    public String getProcessTitle() {
        String processTitle;
        switch (request.getTrackedObjectType()) {
            case CLOUD_TRADING_PARTNER:
                processTitle = "Trading partner creation process";
                break;
            case CLOUD_COMMUNICATION_PARTNER:
                processTitle = "Communication partner creation process";
                break;
            case CLOUD_SUBSIDIARY:
                processTitle = "Subsidiary creation process";
                break;
            default:
                throw new IllegalStateException("Unexpected value: " + request.getTrackedObjectType());
        }
        return processTitle;
    }
}
