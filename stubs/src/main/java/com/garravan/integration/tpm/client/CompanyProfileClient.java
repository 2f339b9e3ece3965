// Stands in for the maker's client library (com.garravan.integration, cloud TPM): works on the in-memory TPM stand-in of the system.
package com.garravan.integration.tpm.client;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.integration.standin.TpmSystemState;
import com.garravan.integration.tpm.entity.CreateAs2InboundDecryptionConfigurationRequest;
import com.garravan.integration.tpm.entity.CreateBusinessEntityRequest;
import com.garravan.integration.tpm.entity.TpmBusinessEntity;
import com.garravan.integration.tpm.entity.trading.AggregatedTpmObject;
import com.garravan.integration.tpm.entity.trading.Channel;
import com.garravan.integration.tpm.entity.trading.CreateCommunicationRequest;
import com.garravan.integration.tpm.entity.trading.CreateIdentifierRequest;
import com.garravan.integration.tpm.entity.trading.CreateSystemRequest;
import com.garravan.integration.tpm.entity.trading.Identifier;
import com.garravan.integration.tpm.entity.trading.System;
import com.garravan.integration.tpm.entity.trading.verbose.TpmObjectDetails;

import java.util.List;

import static com.garravan.integration.standin.TpmSystemState.COMPANY;
import static com.garravan.integration.standin.TpmSystemState.SUBSIDIARY;

/**
 * The tenant's company profile and its subsidiaries, with their systems, identifiers, communications
 * and AS2 inbound decryption configurations.
 */
public class CompanyProfileClient {

    /**
     * The stand-in reaches the system's in-memory state through the request context, so the factory
     * of HTTP clients is not used.
     */
    public CompanyProfileClient(HttpClientsFactory httpClientsFactory) {
    }

    public List<TpmBusinessEntity> getAllMetadata(RequestContext requestContext) {
        return TpmSystemState.of(requestContext).listBusinessEntities(COMPANY, null);
    }

    public List<TpmBusinessEntity> getSubsidiaries(RequestContext requestContext, String companyId) {
        return TpmSystemState.of(requestContext).listBusinessEntities(SUBSIDIARY, companyId);
    }

    public AggregatedTpmObject getAggregatedCompany(RequestContext requestContext) {
        return TpmSystemState.of(requestContext).getBusinessEntity(COMPANY, null, null);
    }

    /**
     * The subsidiary with all its parts, or null when the company has no such subsidiary.
     */
    public AggregatedTpmObject getAggregatedSubsidiary(RequestContext requestContext, String companyId, String subsidiaryId) {
        return TpmSystemState.of(requestContext).getBusinessEntity(SUBSIDIARY, companyId, subsidiaryId);
    }

    public TpmObjectDetails createSubsidiary(RequestContext requestContext, String companyId, CreateBusinessEntityRequest request) {
        return TpmSystemState.of(requestContext).createBusinessEntity(SUBSIDIARY, companyId, request);
    }

    public System createCompanySystem(RequestContext requestContext, String companyId, CreateSystemRequest request) {
        return TpmSystemState.of(requestContext).createSystem(COMPANY, null, companyId, request);
    }

    public System createSubsidiarySystem(RequestContext requestContext, String companyId, String subsidiaryId, CreateSystemRequest request) {
        return TpmSystemState.of(requestContext).createSystem(SUBSIDIARY, companyId, subsidiaryId, request);
    }

    public Identifier createCompanyIdentifier(RequestContext requestContext, String companyId, CreateIdentifierRequest request) {
        return TpmSystemState.of(requestContext).createIdentifier(COMPANY, null, companyId, request);
    }

    public Identifier createSubsidiaryIdentifier(RequestContext requestContext, String companyId, String subsidiaryId,
                                                 CreateIdentifierRequest request) {
        return TpmSystemState.of(requestContext).createIdentifier(SUBSIDIARY, companyId, subsidiaryId, request);
    }

    public Channel createCompanyCommunication(RequestContext requestContext, String companyId, String systemId,
                                              CreateCommunicationRequest request) {
        return TpmSystemState.of(requestContext).createCommunication(COMPANY, null, companyId, systemId, request);
    }

    public Channel createSubsidiaryCommunication(RequestContext requestContext, String companyId, String subsidiaryId, String systemId,
                                                 CreateCommunicationRequest request) {
        return TpmSystemState.of(requestContext).createCommunication(SUBSIDIARY, companyId, subsidiaryId, systemId, request);
    }

    public void createCompanyAs2InboundDecryptionConfiguration(RequestContext requestContext, String companyId,
                                                               CreateAs2InboundDecryptionConfigurationRequest request) {
        TpmSystemState.of(requestContext).addSecurityConfiguration(COMPANY, null, companyId, "as2InboundDecryptionConfigurations", request);
    }

    public void createSubsidiaryAs2InboundDecryptionConfiguration(RequestContext requestContext, String companyId, String subsidiaryId,
                                                                  CreateAs2InboundDecryptionConfigurationRequest request) {
        TpmSystemState.of(requestContext).addSecurityConfiguration(SUBSIDIARY, companyId, subsidiaryId, "as2InboundDecryptionConfigurations", request);
    }
}
