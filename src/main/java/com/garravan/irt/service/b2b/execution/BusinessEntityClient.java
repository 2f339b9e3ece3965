/*
 * Routes operations on four kinds of business entity (trading partners, communication partners,
 * the company profile and its subsidiaries) to one of three injected remote clients, choosing the
 * client by TrackedObjectType in a switch in every method. Some methods read the type from the
 * process context's request and others take it as an argument. Any type outside a method's cases
 * throws ApplicationException before any remote call. Subsidiary calls also need the parent
 * company id, taken from the request or from the TpmObjectDetails. Creation chains:
 * createBusinessEntity returns the details whose id feeds createSystem, createIdentifier and the
 * AS2 configuration, and createSystem returns the System that createCommunication needs.
 */
package com.garravan.irt.service.b2b.execution;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.tpm.client.CommunicationPartnerPartnerClient;
import com.garravan.integration.tpm.client.CompanyProfileClient;
import com.garravan.integration.tpm.client.TradingPartnerClient;
import com.garravan.integration.tpm.entity.CreateAs2InboundDecryptionConfigurationRequest;
import com.garravan.integration.tpm.entity.CreateBusinessEntityRequest;
import com.garravan.integration.tpm.entity.TpmBusinessEntity;
import com.garravan.integration.tpm.entity.trading.AggregatedTpmObject;
import com.garravan.integration.tpm.entity.trading.CreateCommunicationRequest;
import com.garravan.integration.tpm.entity.trading.CreateIdentifierRequest;
import com.garravan.integration.tpm.entity.trading.CreateSignatureVerificationConfigurationRequest;
import com.garravan.integration.tpm.entity.trading.CreateSystemRequest;
import com.garravan.integration.tpm.entity.trading.System;
import com.garravan.integration.tpm.entity.trading.verbose.TpmObjectDetails;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.service.b2b.api.CreateBusinessEntityWithComponentsRequest;
import com.garravan.irt.service.b2b.api.CreateCommunicationsBusinessEntityRequest;
import com.garravan.irt.service.b2b.domain.BusinessEntityProcessAbstractContext;
import com.garravan.irt.service.b2b.domain.BusinessEntityProcessContext;
import com.garravan.irt.service.b2b.dto.GetBusinessEntitiesCommunicationsRequest;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@AllArgsConstructor
public class BusinessEntityClient {

    /**
     * Parent company id under which createBusinessEntity creates every subsidiary; subsidiary
     * creation never reads a parent id from the request.
     */
    private static final String DEFAULT_COMPANY_ID = "myCompany";

    /**
     * Company profiles and subsidiaries share companyProfileClient, while each partner kind has
     * its own client.
     */
    private final TradingPartnerClient tradingPartnerClient;
    private final CommunicationPartnerPartnerClient communicationPartnerPartnerClient;
    private final CompanyProfileClient companyProfileClient;

    /**
     * Lists every entity of the type named in the context's request. Company profiles, trading
     * partners and communication partners each come from a single getAllMetadata call;
     * subsidiaries need the fan-out below.
     */
    public List<TpmBusinessEntity> getAllBusinessEntities(BusinessEntityProcessContext businessEntityProcessContext) {
        RequestContext requestContext = businessEntityProcessContext.getRequestContext();
        return switch (businessEntityProcessContext.getRequest().getTrackedObjectType()) {
            case CLOUD_TRADING_PARTNER -> tradingPartnerClient.getAllMetadata(requestContext);
            case CLOUD_COMMUNICATION_PARTNER -> communicationPartnerPartnerClient.getAllMetadata(requestContext);
            case CLOUD_COMPANY_PROFILE -> companyProfileClient.getAllMetadata(requestContext);
            // Subsidiaries are listed per parent: one getAllMetadata call, then one
            // getSubsidiaries call per company profile, concatenated in profile order. For
            // example, two profiles with 3 and 1 subsidiaries cost three remote calls and give 4
            // entries; with no profiles the result is an empty list.
            case CLOUD_SUBSIDIARY -> {
                List<TpmBusinessEntity> companyProfiles = companyProfileClient.getAllMetadata(requestContext);
                List<TpmBusinessEntity> allSubsidiaries = new ArrayList<>();
                for (TpmBusinessEntity companyProfile : companyProfiles) {
                    allSubsidiaries.addAll(
                            companyProfileClient.getSubsidiaries(
                                    requestContext,
                                    companyProfile.getObjectId()
                            )
                    );
                }
                yield allSubsidiaries;
            }
            // Any other tracked object type is rejected, with the type's name in the message.
            default -> throw new ApplicationException(
                    "Tracked object type %s is not expected".formatted(businessEntityProcessContext.getRequest().getTrackedObjectType())
            );
        };
    }

    /**
     * Fetches the full aggregated object for a communications lookup. It passes businessEntityId
     * to the partner clients, and both parentCompanyId and businessEntityId for subsidiaries.
     */
    public AggregatedTpmObject getAggregatedTpmObject(
            RequestContext requestContext,
            GetBusinessEntitiesCommunicationsRequest request
    ) {
        // The switch yields into a variable so the null check below covers every accepted type.
        AggregatedTpmObject aggregatedTpmObject = switch (request.getTrackedObjectType()) {
            case CLOUD_TRADING_PARTNER -> tradingPartnerClient.getAggregatedPartnerProfile(requestContext, request.getBusinessEntityId());
            case CLOUD_COMMUNICATION_PARTNER -> communicationPartnerPartnerClient.getAggregatedPartnerProfile(requestContext, request.getBusinessEntityId());
            // The company profile is fetched from the request context alone; businessEntityId
            // plays no part for this type.
            case CLOUD_COMPANY_PROFILE -> companyProfileClient.getAggregatedCompany(requestContext);
            case CLOUD_SUBSIDIARY -> companyProfileClient.getAggregatedSubsidiary(
                    requestContext,
                    request.getParentCompanyId(),
                    request.getBusinessEntityId()
            );
            default -> throw new ApplicationException(
                    "Tracked object type %s is not expected".formatted(request.getTrackedObjectType())
            );
        };
        // A null from any client becomes an ApplicationException naming the type and the requested
        // id, so callers of this overload never receive null.
        if (aggregatedTpmObject == null) {
            throw new ApplicationException(
                    "Can't find %s by id %s".formatted(
                            request.getTrackedObjectType(),
                            request.getBusinessEntityId()
                    )
            );
        }
        return aggregatedTpmObject;
    }

    /**
     * Same dispatch as the overload above, but for a create-communications request. Here a null
     * from the client is returned to the caller unchanged.
     */
    public AggregatedTpmObject getAggregatedTpmObject(
            RequestContext requestContext,
            CreateCommunicationsBusinessEntityRequest request
    ) {
        return switch (request.getTrackedObjectType()) {
            case CLOUD_TRADING_PARTNER -> tradingPartnerClient.getAggregatedPartnerProfile(requestContext, request.getBusinessEntityId());
            case CLOUD_COMMUNICATION_PARTNER -> communicationPartnerPartnerClient.getAggregatedPartnerProfile(requestContext, request.getBusinessEntityId());
            case CLOUD_COMPANY_PROFILE -> companyProfileClient.getAggregatedCompany(requestContext);
            case CLOUD_SUBSIDIARY -> companyProfileClient.getAggregatedSubsidiary(
                    requestContext,
                    request.getParentCompanyId(),
                    request.getBusinessEntityId()
            );
            default -> throw new ApplicationException(
                    "Tracked object type %s is not expected".formatted(request.getTrackedObjectType())
            );
        };
    }

    /**
     * Builds a create request from the context's request and sends it through the overload below.
     * Only trading partners, communication partners and subsidiaries are accepted; a company
     * profile throws here before anything is built or sent.
     */
    public TpmObjectDetails createBusinessEntity(BusinessEntityProcessContext businessEntityProcessContext) {
        CreateBusinessEntityWithComponentsRequest request = businessEntityProcessContext.getRequest();
        // artifactType is the fixed string handed to the CreateBusinessEntityRequest constructor
        // for each accepted type.
        String artifactType = switch (request.getTrackedObjectType()) {
            case CLOUD_TRADING_PARTNER -> "TRADING_PARTNER";
            case CLOUD_COMMUNICATION_PARTNER -> "COMMUNICATION_PARTNER";
            case CLOUD_SUBSIDIARY -> "SUBSIDIARY";
            default -> throw new ApplicationException(
                    "Tracked object type %s is not expected".formatted(request.getTrackedObjectType())
            );
        };
        CreateBusinessEntityRequest createBusinessEntityRequest = new CreateBusinessEntityRequest(artifactType);
        createBusinessEntityRequest.setName(request.getName());
        createBusinessEntityRequest.setShortName(request.getShortName());
        createBusinessEntityRequest.setWebURL(request.getUrl());
        // Each address field goes into the request's nested profile address; values, including
        // nulls, are copied without checks.
        createBusinessEntityRequest.getProfile().getAddress().setCountryCode(request.getCountryCode());
        createBusinessEntityRequest.getProfile().getAddress().setCityName(request.getCityName());
        createBusinessEntityRequest.getProfile().getAddress().setPoBox(request.getPoBox());
        createBusinessEntityRequest.getProfile().getAddress().setPoBoxPostalCode(request.getPoBoxPostalCode());
        createBusinessEntityRequest.getProfile().getAddress().setStreetName(request.getStreetName());
        createBusinessEntityRequest.getProfile().getAddress().setHouseNumber(request.getHouseNumber());
        createBusinessEntityRequest.getProfile().getAddress().setStreetPostalCode(request.getStreetPostalCode());
        // Only communication partners get a partner type on the profile; the other types keep
        // whatever the constructor set.
        if (request.getTrackedObjectType() == TrackedObjectType.CLOUD_COMMUNICATION_PARTNER) {
            createBusinessEntityRequest.getProfile().setPartnerType("COMMUNICATION_PARTNER");
        }
        return createBusinessEntity(businessEntityProcessContext, createBusinessEntityRequest);
    }

    /**
     * Sends a prepared create request to the client for the context request's type, logs the
     * outcome and returns the created details. The client is chosen from the context's type, not
     * from the artifact type inside createBusinessEntityRequest.
     */
    public TpmObjectDetails createBusinessEntity(
            BusinessEntityProcessContext businessEntityProcessContext,
            CreateBusinessEntityRequest createBusinessEntityRequest
    ) {
        CreateBusinessEntityWithComponentsRequest request = businessEntityProcessContext.getRequest();
        // Company profiles fall to default here too, as in the overload above.
        TpmObjectDetails businessEntity = switch (request.getTrackedObjectType()) {
            case CLOUD_TRADING_PARTNER -> tradingPartnerClient.createPartnerProfile(
                    businessEntityProcessContext.getRequestContext(),
                    createBusinessEntityRequest
            );
            case CLOUD_COMMUNICATION_PARTNER -> communicationPartnerPartnerClient.createPartnerProfile(
                    businessEntityProcessContext.getRequestContext(),
                    createBusinessEntityRequest
            );
            // Subsidiaries are always created under DEFAULT_COMPANY_ID.
            case CLOUD_SUBSIDIARY -> companyProfileClient.createSubsidiary(
                    businessEntityProcessContext.getRequestContext(),
                    DEFAULT_COMPANY_ID,
                    createBusinessEntityRequest
            );
            default -> throw new ApplicationException(
                    "Tracked object type %s is not expected".formatted(request.getTrackedObjectType())
            );
        };
        // The message uses the type's title and the name the client returned, not the requested
        // name, and is logged only after creation succeeds.
        businessEntityProcessContext.logProgress(
                String.format(
                        "%s '%s' is created",
                        request.getTrackedObjectType().getTitle(),
                        businessEntity.getName()
                )
        );
        return businessEntity;
    }

    /**
     * Creates a system under an existing entity and returns it for later createCommunication
     * calls. The type is an explicit argument, so the caller chooses the client independently of
     * any context.
     */
    public System createSystem(
            RequestContext requestContext,
            TpmObjectDetails businessEntity,
            TrackedObjectType trackedObjectType,
            CreateSystemRequest createSystemRequest
    ) {
        // Each accepted type maps to its client's create-system call keyed by businessEntity's id.
        // Company profile is accepted here, although createBusinessEntity rejects it.
        return switch (trackedObjectType) {
            case CLOUD_TRADING_PARTNER -> tradingPartnerClient.createSystem(
                    requestContext,
                    businessEntity.getId(),
                    createSystemRequest
            );
            case CLOUD_COMMUNICATION_PARTNER -> communicationPartnerPartnerClient.createSystem(
                    requestContext,
                    businessEntity.getId(),
                    createSystemRequest
            );
            case CLOUD_COMPANY_PROFILE -> companyProfileClient.createCompanySystem(
                    requestContext,
                    businessEntity.getId(),
                    createSystemRequest
            );
            // Subsidiary systems are addressed by parent company id and subsidiary id, both read
            // from businessEntity.
            case CLOUD_SUBSIDIARY -> companyProfileClient.createSubsidiarySystem(
                    requestContext,
                    businessEntity.getParentCompanyId(),
                    businessEntity.getId(),
                    createSystemRequest
            );
            default -> throw new ApplicationException(
                    "Tracked object type %s is not expected".formatted(trackedObjectType)
            );
        };
    }

    /**
     * Adds an identifier to an entity of the context request's type and logs the identifier's
     * alias afterwards.
     */
    public void createIdentifier(
            BusinessEntityProcessContext businessEntityProcessContext,
            TpmObjectDetails businessEntity,
            CreateIdentifierRequest createIdentifierRequest
    ) {
        RequestContext requestContext = businessEntityProcessContext.getRequestContext();
        // There is no communication-partner case, so that type reaches default and throws.
        switch (businessEntityProcessContext.getRequest().getTrackedObjectType()) {
            case CLOUD_TRADING_PARTNER -> tradingPartnerClient.createIdentifier(
                    requestContext,
                    businessEntity.getId(),
                    createIdentifierRequest
            );
            case CLOUD_COMPANY_PROFILE -> companyProfileClient.createCompanyIdentifier(
                    requestContext,
                    businessEntity.getId(),
                    createIdentifierRequest
            );
            // Subsidiary identifiers need the parent company id carried by businessEntity.
            case CLOUD_SUBSIDIARY -> companyProfileClient.createSubsidiaryIdentifier(
                    requestContext,
                    businessEntity.getParentCompanyId(),
                    businessEntity.getId(),
                    createIdentifierRequest
            );
            default -> throw new ApplicationException(
                    "Tracked object type %s is not expected".formatted(businessEntityProcessContext.getRequest().getTrackedObjectType())
            );
        }
        // Logged only after the client call returns; a throwing call skips the log.
        businessEntityProcessContext.logProgress(
                String.format(
                        "Identifier '%s' is created",
                        createIdentifierRequest.getAlias()
                )
        );
    }

    /**
     * Adds a communication to one system of an entity, using the id of the System returned by
     * createSystem. Nothing is logged here.
     */
    public void createCommunication(
            RequestContext requestContext,
            TpmObjectDetails businessEntity,
            TrackedObjectType trackedObjectType,
            System system,
            CreateCommunicationRequest createSenderCommunicationRequest
    ) {
        switch (trackedObjectType) {
            case CLOUD_TRADING_PARTNER -> tradingPartnerClient.createCommunication(
                    requestContext,
                    businessEntity.getId(),
                    system.getId(),
                    createSenderCommunicationRequest
            );
            case CLOUD_COMMUNICATION_PARTNER -> communicationPartnerPartnerClient.createCommunication(
                    requestContext,
                    businessEntity.getId(),
                    system.getId(),
                    createSenderCommunicationRequest
            );
            case CLOUD_COMPANY_PROFILE -> companyProfileClient.createCompanyCommunication(
                    requestContext,
                    businessEntity.getId(),
                    system.getId(),
                    createSenderCommunicationRequest
            );
            // The subsidiary path passes the parent company id, subsidiary id and system id in
            // that order.
            case CLOUD_SUBSIDIARY -> companyProfileClient.createSubsidiaryCommunication(
                    requestContext,
                    businessEntity.getParentCompanyId(),
                    businessEntity.getId(),
                    system.getId(),
                    createSenderCommunicationRequest
            );
            default -> throw new ApplicationException(
                    "Tracked object type %s is not expected".formatted(trackedObjectType)
            );
        }
    }

    /**
     * Sets up AS2 security for an entity, using one id for several fields. Partners get a
     * signature verification configuration whose as2PartnerId and alias are both
     * as2SecurityConfigurationId. The company and subsidiaries get an AS2 inbound decryption
     * configuration whose alias and userAccount are both that id.
     */
    public void createSignatureVerificationConfiguration(
            BusinessEntityProcessAbstractContext businessEntityProcessAbstractContext,
            TpmObjectDetails businessEntity,
            String as2SecurityConfigurationId
    ) {
        switch (businessEntityProcessAbstractContext.getRequest().getTrackedObjectType()) {
            // The trading and communication partner branches differ only in the client they call.
            case CLOUD_TRADING_PARTNER -> {
                CreateSignatureVerificationConfigurationRequest createSignatureVerificationConfigurationsRequest
                        = new CreateSignatureVerificationConfigurationRequest();
                // The same id fills as2PartnerId and alias, so an id of AS2-X yields a
                // configuration aliased AS2-X.
                createSignatureVerificationConfigurationsRequest.setAs2PartnerId(as2SecurityConfigurationId);
                createSignatureVerificationConfigurationsRequest.setAlias(as2SecurityConfigurationId);
                tradingPartnerClient.createSignatureVerificationConfiguration(
                        businessEntityProcessAbstractContext.getRequestContext(),
                        businessEntity.getId(),
                        createSignatureVerificationConfigurationsRequest
                );
                businessEntityProcessAbstractContext.logProgress(
                        String.format(
                                "Signature Verification Configuration '%s' is created",
                                createSignatureVerificationConfigurationsRequest.getAs2PartnerId()
                        )
                );
            }
            case CLOUD_COMMUNICATION_PARTNER -> {
                CreateSignatureVerificationConfigurationRequest createSignatureVerificationConfigurationsRequest
                        = new CreateSignatureVerificationConfigurationRequest();
                createSignatureVerificationConfigurationsRequest.setAs2PartnerId(as2SecurityConfigurationId);
                createSignatureVerificationConfigurationsRequest.setAlias(as2SecurityConfigurationId);
                communicationPartnerPartnerClient.createSignatureVerificationConfiguration(
                        businessEntityProcessAbstractContext.getRequestContext(),
                        businessEntity.getId(),
                        createSignatureVerificationConfigurationsRequest
                );
                businessEntityProcessAbstractContext.logProgress(
                        String.format(
                                "Signature Verification Configuration '%s' is created",
                                createSignatureVerificationConfigurationsRequest.getAs2PartnerId()
                        )
                );
            }
            // This variable keeps the signature-verification name but holds a decryption
            // configuration request.
            case CLOUD_COMPANY_PROFILE -> {
                CreateAs2InboundDecryptionConfigurationRequest createSignatureVerificationConfigurationsRequest
                        = new CreateAs2InboundDecryptionConfigurationRequest();
                createSignatureVerificationConfigurationsRequest.setAlias(as2SecurityConfigurationId);
                createSignatureVerificationConfigurationsRequest.setUserAccount(as2SecurityConfigurationId);
                companyProfileClient.createCompanyAs2InboundDecryptionConfiguration(
                        businessEntityProcessAbstractContext.getRequestContext(),
                        businessEntity.getId(),
                        createSignatureVerificationConfigurationsRequest
                );
                businessEntityProcessAbstractContext.logProgress(
                        String.format(
                                "AS2 Inbound Decryption Configuration '%s' is created",
                                createSignatureVerificationConfigurationsRequest.getAlias()
                        )
                );
            }
            // The subsidiary variant also passes the parent company id taken from businessEntity.
            case CLOUD_SUBSIDIARY -> {
                CreateAs2InboundDecryptionConfigurationRequest createSignatureVerificationConfigurationsRequest
                        = new CreateAs2InboundDecryptionConfigurationRequest();
                createSignatureVerificationConfigurationsRequest.setAlias(as2SecurityConfigurationId);
                createSignatureVerificationConfigurationsRequest.setUserAccount(as2SecurityConfigurationId);
                companyProfileClient.createSubsidiaryAs2InboundDecryptionConfiguration(
                        businessEntityProcessAbstractContext.getRequestContext(),
                        businessEntity.getParentCompanyId(),
                        businessEntity.getId(),
                        createSignatureVerificationConfigurationsRequest
                );
                businessEntityProcessAbstractContext.logProgress(
                        String.format(
                                "AS2 Inbound Decryption Configuration '%s' is created",
                                createSignatureVerificationConfigurationsRequest.getAlias()
                        )
                );
            }
            // Any other type throws before any request object is built or sent.
            default -> throw new ApplicationException(
                    "Tracked object type %s is not expected".formatted(businessEntityProcessAbstractContext.getRequest().getTrackedObjectType())
            );
        }
    }
}
