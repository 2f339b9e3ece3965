/*
 * Reads trading partner management objects for an agent through one client per object kind. Both
 * methods first build a request context from the agent, then pick a client by tracked object type:
 * one returns the metadata list for every object of a type, the other the aggregated view of one
 * already tracked object. Subsidiaries and B2B scenarios are collected by first listing their
 * parents, company profiles or agreements, and then querying each parent in turn. A type a method
 * does not handle raises an exception, IllegalArgumentException when listing and
 * IllegalStateException when aggregating.
 */
package com.garravan.irt.changetracking.synchronization.retriever;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.tpm.client.AgreementClient;
import com.garravan.integration.tpm.client.AgreementTemplateClient;
import com.garravan.integration.tpm.client.B2BScenarioClient;
import com.garravan.integration.tpm.client.CommunicationPartnerPartnerClient;
import com.garravan.integration.tpm.client.CompanyProfileClient;
import com.garravan.integration.tpm.client.MigClient;
import com.garravan.integration.tpm.client.TradingPartnerClient;
import com.garravan.integration.tpm.entity.AgreementTemplateMetadata;
import com.garravan.integration.tpm.entity.TpmBusinessEntity;
import com.garravan.integration.tpm.entity.TpmObjectMetadata;
import com.garravan.integration.tpm.entity.trading.AggregatedTpmObject;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class CloudTpmRetriever implements CloudTpmRetrieverFacade {

    private final CompanyProfileClient companyProfileClient;
    private final TradingPartnerClient tradingPartnerClient;
    private final CommunicationPartnerPartnerClient communicationPartnerPartnerClient;
    private final AgreementTemplateClient agreementTemplateClient;
    private final AgreementClient agreementClient;
    private final MigClient migClient;
    private final B2BScenarioClient b2BScenarioClient;
    private final RequestContextCreationService requestContextCreationService;

    /**
     * A new request context is built on every call. Lists of subtypes such as TpmBusinessEntity or
     * AgreementTemplateMetadata are copied into a new ArrayList so they can be returned as
     * List<TpmObjectMetadata>.
     */
    public List<TpmObjectMetadata> retrieveTpmObjectsPerType(TrackedObjectType trackedObjectType, Agent agent) {
        log.debug("#retrieveTpmObjectsPerType: trackedObjectType = {}, agent = {}", trackedObjectType, agent);
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);
        switch (trackedObjectType) {
            case CLOUD_COMPANY_PROFILE -> {
                List<TpmBusinessEntity> companies = companyProfileClient.getAllMetadata(requestContext);
                return new ArrayList<>(companies);

            }
            case CLOUD_SUBSIDIARY -> {
                // Subsidiaries have no list of their own: the company profiles are listed first
                // and their subsidiaries fetched one profile at a time, so three profiles mean
                // four client calls, with the results concatenated in profile order.
                List<TpmBusinessEntity> companyProfiles = companyProfileClient.getAllMetadata(requestContext);
                List<TpmObjectMetadata> allSubsidiaries = new ArrayList<>();
                for (TpmObjectMetadata companyProfile : companyProfiles) {
                    allSubsidiaries.addAll(companyProfileClient.getSubsidiaries(requestContext, companyProfile.getObjectId()));
                }
                return allSubsidiaries;
            }
            case CLOUD_TRADING_PARTNER -> {
                List<TpmBusinessEntity> tpmBusinessEntities = tradingPartnerClient.getAllMetadata(requestContext);
                return new ArrayList<>(tpmBusinessEntities);
            }
            case CLOUD_COMMUNICATION_PARTNER -> {
                List<TpmBusinessEntity> tpmBusinessEntities = communicationPartnerPartnerClient.getAllMetadata(requestContext);
                return new ArrayList<>(tpmBusinessEntities);
            }
            case CLOUD_AGREEMENT_TEMPLATE -> {
                List<AgreementTemplateMetadata> agreementTemplateMetadataList = agreementTemplateClient.getAllMetadata(requestContext);
                return new ArrayList<>(agreementTemplateMetadataList);
            }
            case CLOUD_AGREEMENT -> {
                // The agreement and MIG clients already return List<TpmObjectMetadata>, so their
                // lists are returned as they come, without a copy; for MIG only the latest
                // metadata is requested.
                return agreementClient.getAllMetadata(requestContext);
            }
            case CLOUD_MIG -> {
                return migClient.getAllLatestMetadata(requestContext);
            }
            case CLOUD_B2B_SCENARIO -> {
                List<TpmObjectMetadata> b2bScenarios = new ArrayList<>();
                // Scenarios are gathered per agreement, one call for each agreement after the
                // listing; when there are no agreements the result is an empty list.
                List<TpmObjectMetadata> agreements = agreementClient.getAllMetadata(requestContext);
                for (TpmObjectMetadata agreement : agreements) {
                    b2bScenarios.addAll(b2BScenarioClient.getB2BScenariosForAgreement(requestContext, agreement));
                }
                return b2bScenarios;
            }
            // Any type not listed above, including types this class does aggregate, cannot be
            // listed here and fails with IllegalArgumentException.
            default -> throw new IllegalArgumentException("Unsupported trackedObjectType: " + trackedObjectType);
        }
    }

    /**
     * Only four object types are supported here; any other type of the tracked object throws
     * IllegalStateException, and a new request context is built from the agent for each call.
     */
    public AggregatedTpmObject retrieveAggregatedTpmObject(TrackedObject trackedObject, Agent agent) {
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);
        return switch (trackedObject.getObjectType()) {
            // The company profile is fetched from the request context alone; the tracked object's
            // external id is not passed to the client.
            case CLOUD_COMPANY_PROFILE -> companyProfileClient.getAggregatedCompany(requestContext);

            case CLOUD_SUBSIDIARY -> {
                // A subsidiary is addressed by its parent company id, read from the tracked
                // object's deserialized additional data, together with its own external id, so
                // that additional data must carry the parent id.
                String parentCompanyId = trackedObject.getDeserializedAdditionalData().getParentCompanyId();
                yield companyProfileClient.getAggregatedSubsidiary(requestContext, parentCompanyId, trackedObject.getExternalId());
            }

            // Trading partners and communication partners are both looked up by the external id
            // stored on the tracked object, each through its own client.
            case CLOUD_TRADING_PARTNER -> tradingPartnerClient.getAggregatedPartnerProfile(requestContext, trackedObject.getExternalId());

            case CLOUD_COMMUNICATION_PARTNER ->
                communicationPartnerPartnerClient.getAggregatedPartnerProfile(requestContext, trackedObject.getExternalId());

            default ->
                throw new IllegalStateException("Object type %s is not expected for retrieving AggregatedTpmObject".formatted(trackedObject.getObjectType()));
        };
    }
}
