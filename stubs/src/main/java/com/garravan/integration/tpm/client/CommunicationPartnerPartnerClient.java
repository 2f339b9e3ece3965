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
import com.garravan.integration.tpm.entity.trading.CreateSignatureVerificationConfigurationRequest;
import com.garravan.integration.tpm.entity.trading.CreateSystemRequest;
import com.garravan.integration.tpm.entity.trading.System;
import com.garravan.integration.tpm.entity.trading.verbose.TpmObjectDetails;

import java.util.List;

import static com.garravan.integration.standin.TpmSystemState.COMMUNICATION_PARTNER;

/**
 * Communication partner profiles of the TPM, with their systems, communications and signature verification configurations.
 */
public class CommunicationPartnerPartnerClient {

    /**
     * The stand-in reaches the system's in-memory state through the request context, so the factory
     * of HTTP clients is not used.
     */
    public CommunicationPartnerPartnerClient(HttpClientsFactory httpClientsFactory) {
    }

    public List<TpmBusinessEntity> getAllMetadata(RequestContext requestContext) {
        return TpmSystemState.of(requestContext).listBusinessEntities(COMMUNICATION_PARTNER, null);
    }

    /**
     * The partner profile with all its parts, or null when the system has no such profile.
     */
    public AggregatedTpmObject getAggregatedPartnerProfile(RequestContext requestContext, String partnerId) {
        return TpmSystemState.of(requestContext).getBusinessEntity(COMMUNICATION_PARTNER, null, partnerId);
    }

    public TpmObjectDetails createPartnerProfile(RequestContext requestContext, CreateBusinessEntityRequest request) {
        return TpmSystemState.of(requestContext).createBusinessEntity(COMMUNICATION_PARTNER, null, request);
    }

    public System createSystem(RequestContext requestContext, String partnerId, CreateSystemRequest request) {
        return TpmSystemState.of(requestContext).createSystem(COMMUNICATION_PARTNER, null, partnerId, request);
    }

    public Channel createCommunication(RequestContext requestContext, String partnerId, String systemId, CreateCommunicationRequest request) {
        return TpmSystemState.of(requestContext).createCommunication(COMMUNICATION_PARTNER, null, partnerId, systemId, request);
    }

    public void createSignatureVerificationConfiguration(RequestContext requestContext, String partnerId,
                                                         CreateSignatureVerificationConfigurationRequest request) {
        TpmSystemState.of(requestContext).addSecurityConfiguration(COMMUNICATION_PARTNER, null, partnerId, "signatureVerificationConfigurations", request);
    }
}
