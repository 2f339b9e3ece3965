// Stands in for the maker's client library (com.garravan.integration, cloud TPM): works on the in-memory TPM stand-in of the system.
package com.garravan.integration.tpm.client;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.integration.standin.TpmSystemState;
import com.garravan.integration.tpm.entity.CreateBusinessEntityRequest;
import com.garravan.integration.tpm.entity.TpmBusinessEntity;
import com.garravan.integration.tpm.entity.trading.AggregatedTpmObject;
import com.garravan.integration.tpm.entity.trading.Channel;
import com.garravan.integration.tpm.entity.trading.CreateCommunicationRequest;
import com.garravan.integration.tpm.entity.trading.CreateIdentifierRequest;
import com.garravan.integration.tpm.entity.trading.CreateSignatureVerificationConfigurationRequest;
import com.garravan.integration.tpm.entity.trading.CreateSystemRequest;
import com.garravan.integration.tpm.entity.trading.Identifier;
import com.garravan.integration.tpm.entity.trading.System;
import com.garravan.integration.tpm.entity.trading.verbose.TpmObjectDetails;

import java.util.List;

import static com.garravan.integration.standin.TpmSystemState.TRADING_PARTNER;

/**
 * Trading partner profiles of the TPM, with their systems, identifiers, communications and signature verification configurations.
 */
public class TradingPartnerClient {

    /**
     * The stand-in reaches the system's in-memory state through the request context, so the factory
     * of HTTP clients is not used.
     */
    public TradingPartnerClient(HttpClientsFactory httpClientsFactory) {
    }

    public List<TpmBusinessEntity> getAllMetadata(RequestContext requestContext) {
        return TpmSystemState.of(requestContext).listBusinessEntities(TRADING_PARTNER, null);
    }

    /**
     * The partner profile with all its parts, or null when the system has no such profile.
     */
    public AggregatedTpmObject getAggregatedPartnerProfile(RequestContext requestContext, String partnerId) {
        return TpmSystemState.of(requestContext).getBusinessEntity(TRADING_PARTNER, null, partnerId);
    }

    public TpmObjectDetails createPartnerProfile(RequestContext requestContext, CreateBusinessEntityRequest request) {
        return TpmSystemState.of(requestContext).createBusinessEntity(TRADING_PARTNER, null, request);
    }

    public System createSystem(RequestContext requestContext, String partnerId, CreateSystemRequest request) {
        return TpmSystemState.of(requestContext).createSystem(TRADING_PARTNER, null, partnerId, request);
    }

    public Identifier createIdentifier(RequestContext requestContext, String partnerId, CreateIdentifierRequest request) {
        return TpmSystemState.of(requestContext).createIdentifier(TRADING_PARTNER, null, partnerId, request);
    }

    public Channel createCommunication(RequestContext requestContext, String partnerId, String systemId, CreateCommunicationRequest request) {
        return TpmSystemState.of(requestContext).createCommunication(TRADING_PARTNER, null, partnerId, systemId, request);
    }

    public void createSignatureVerificationConfiguration(RequestContext requestContext, String partnerId,
                                                         CreateSignatureVerificationConfigurationRequest request) {
        TpmSystemState.of(requestContext).addSecurityConfiguration(TRADING_PARTNER, null, partnerId, "signatureVerificationConfigurations", request);
    }
}
