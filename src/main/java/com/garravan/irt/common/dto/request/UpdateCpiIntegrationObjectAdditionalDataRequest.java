/*
 * Carries extra settings for updating a CPI integration object: sender and chained iFlows, OAuth
 * settings for testing, and an order-number flag.
 */
package com.garravan.irt.common.dto.request;

import com.garravan.irt.common.model.CpiObjectShortInfo;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class UpdateCpiIntegrationObjectAdditionalDataRequest {

    private CpiObjectShortInfo senderIFlow;
    private List<CpiObjectShortInfo> chainedIFlows;
    private boolean useOAuthForTesting;
    private String apiProxyTokenUrl;
    private String apiProxyClientId;
    /**
     * The secret is left out of the Lombok-generated toString, so it is not printed with the other
     * fields.
     */
    @ToString.Exclude
    private String apiProxyClientSecret;
    private boolean initInboundMessageOrderNumberFromSapApplicationId;

}
