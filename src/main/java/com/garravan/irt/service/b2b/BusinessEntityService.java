/*
 * Serves trading-partner data for one agent. It combines business entities from locally tracked
 * objects with lists fetched remotely through the TPM infrastructure and business-entity clients.
 * Every method except getBusinessEntities first loads the agent by id within the organization and
 * builds a RequestContext from it, and each remote call uses that context. getBusinessEntitiesData
 * bundles the local entities with five remote catalogue lists. getBusinessEntityCommunications
 * joins an aggregated TPM object's systems with their channels and resolves system type ids to
 * names.
 */
package com.garravan.irt.service.b2b;

import com.garravan.commons.Utils;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.tpm.client.TpmInfrastructureClient;
import com.garravan.integration.tpm.entity.trading.AggregatedTpmObject;
import com.garravan.integration.tpm.entity.trading.Channel;
import com.garravan.integration.tpm.entity.trading.SystemType;
import com.garravan.integration.tpm.entity.trading.TypeSystemVersion;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.service.TrackedObjectSearchService;
import com.garravan.irt.service.b2b.dto.BusinessEntitiesData;
import com.garravan.irt.service.b2b.dto.BusinessEntity;
import com.garravan.irt.service.b2b.dto.BusinessEntitySystemWithCommunications;
import com.garravan.irt.service.b2b.dto.CreateSystemTypeRequest;
import com.garravan.irt.service.b2b.dto.GetBusinessEntitiesCommunicationsRequest;
import com.garravan.irt.service.b2b.execution.BusinessEntityClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Slf4j
@Service
@AllArgsConstructor
public class BusinessEntityService {

    private final AgentDao agentDao;
    private final TrackedObjectSearchService trackedObjectSearchService;
    private final RequestContextCreationService requestContextCreationService;
    private final TpmInfrastructureClient infrastructureClient;
    private final BusinessEntityClient businessEntityClient;

    /**
     * Only the business entities come from the local tracked-object search. The five catalogue
     * lists are five separate remote calls made with one request context.
     */
    public BusinessEntitiesData getBusinessEntitiesData(
        String agentId,
        List<TrackedObjectType> trackedObjectTypes,
        String organizationId
    ) {
        // The lookup is scoped by organization id, so the agent id must belong to the caller's
        // organization.
        Agent agent = agentDao.getByIdAndOrganizationId(agentId, organizationId);
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);

        BusinessEntitiesData businessEntitiesData = new BusinessEntitiesData();
        businessEntitiesData.setBusinessEntities(getBusinessEntities(agentId, trackedObjectTypes, organizationId));
        businessEntitiesData.setSystemTypes(infrastructureClient.getAllSystemTypes(requestContext));
        businessEntitiesData.setTypeSystems(infrastructureClient.getAllTypeSystems(requestContext));
        businessEntitiesData.setProducts(infrastructureClient.getAllProducts(requestContext));
        businessEntitiesData.setSenderAdapters(infrastructureClient.getSenderAdapters(requestContext));
        businessEntitiesData.setReceiverAdapters(infrastructureClient.getReceiverAdapters(requestContext));

        return businessEntitiesData;
    }

    /**
     * Each of the next three methods makes one remote call after the same agent lookup and context
     * setup.
     */
    public List<SystemType> getSystemTypes(String agentId, String organizationId) {
        Agent agent = agentDao.getByIdAndOrganizationId(agentId, organizationId);
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);

        return infrastructureClient.getAllSystemTypes(requestContext);
    }

    public List<TypeSystemVersion> getTypeSystemVersions(
        String agentId,
        String typeSystem,
        String organizationId
    ) {
        Agent agent = agentDao.getByIdAndOrganizationId(agentId, organizationId);
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);

        return infrastructureClient.getTypeSystemVersions(requestContext, typeSystem);
    }

    /**
     * Copies the caller's DTO into the TPM client's request type of the same simple name, which is
     * why that type is written fully qualified. The metadata id goes into the sapProduct field.
     */
    public String createSystemType(
        CreateSystemTypeRequest request,
        String organizationId
    ) {
        Agent agent = agentDao.getByIdAndOrganizationId(request.getAgentId(), organizationId);
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);

        com.garravan.integration.tpm.entity.trading.CreateSystemTypeRequest createSystemTypeRequest = new com.garravan.integration.tpm.entity.trading.CreateSystemTypeRequest();
        createSystemTypeRequest.setDeploymentType(request.getDeploymentType());
        createSystemTypeRequest.setDescription(request.getDescription());
        createSystemTypeRequest.setName(request.getName());
        createSystemTypeRequest.setSapProduct(request.getMetadataId());

        // Returns the string the infrastructure client returns for the created system type.
        return infrastructureClient.createSystemType(requestContext, createSystemTypeRequest);
    }

    /**
     * Reads only the local store, makes no remote call and needs no agent context. Tracked objects
     * matching the agent and types are mapped one to one onto BusinessEntity DTOs in search order,
     * and an empty search gives an empty list.
     */
    public List<BusinessEntity> getBusinessEntities(
        String agentId,
        List<TrackedObjectType> objectTypes,
        String organizationId
    ) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setAgentId(agentId);
        trackedObjectSearchCriteria.setObjectTypes(objectTypes);
        // Limits the search to objects flagged as last and not deleted.
        trackedObjectSearchCriteria.setIsLastObjects(true);
        trackedObjectSearchCriteria.setIsDeleted(false);
        List<TrackedObject> trackedObjects = trackedObjectSearchService.searchByCriteria(trackedObjectSearchCriteria, false, false);

        List<BusinessEntity> businessEntities = new ArrayList<>();
        for (TrackedObject trackedObject : trackedObjects) {
            BusinessEntity businessEntity = new BusinessEntity();
            businessEntity.setTrackedObjectType(trackedObject.getObjectType());
            // The tracked object's name serves as the external id, and its displayed name becomes
            // the entity name.
            businessEntity.setExternalId(trackedObject.getName());
            businessEntity.setTrackedObjectId(trackedObject.getId());
            businessEntity.setName(trackedObject.getDisplayedName());
            // Short name, url, country, creator, creation time and parent company come from the
            // object's deserialized additional data.
            businessEntity.setShortName(trackedObject.getDeserializedAdditionalData().getTpmBusinessEntityShortName());
            businessEntity.setUrl(trackedObject.getDeserializedAdditionalData().getTpmBusinessEntityUrl());
            businessEntity.setCountry(trackedObject.getDeserializedAdditionalData().getTpmObjectCountry());
            businessEntity.setCreatedBy(trackedObject.getDeserializedAdditionalData().getTpmObjectCreatedBy());
            businessEntity.setCreatedDate(trackedObject.getDeserializedAdditionalData().getTpmObjectCreatedAt());
            // Last-modified fields come from the tracked object's own change columns, not from the
            // additional data.
            businessEntity.setLastModifiedBy(trackedObject.getChangeBy());
            businessEntity.setLastModifiedDate(trackedObject.getLastChangeDate());
            businessEntity.setParentCompanyId(trackedObject.getDeserializedAdditionalData().getParentCompanyId());

            businessEntities.add(businessEntity);
        }
        return businessEntities;
    }

    /**
     * Builds one result per system in the aggregated object's system-to-channels map, each with
     * its channels as communications. Example: system S1 of type T1, where T1 is named "ERP", with
     * two channels gives one entry with type name "ERP" and two communications.
     */
    public List<BusinessEntitySystemWithCommunications> getBusinessEntityCommunications(
        GetBusinessEntitiesCommunicationsRequest request,
        String organizationId
    ) {
        Agent agent = agentDao.getByIdAndOrganizationId(request.getAgentId(), organizationId);
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);

        // The full system type list is fetched only to turn the type ids on systems into display
        // names.
        List<SystemType> allSystemTypes = infrastructureClient.getAllSystemTypes(requestContext);
        Map<String, String> systemTypeMap = Utils.buildMapFromList(allSystemTypes, SystemType::getId, SystemType::getName);

        AggregatedTpmObject businessEntity = businessEntityClient.getAggregatedTpmObject(requestContext, request);

        // Indexes the aggregated object's systems by id so each map key below can be resolved to
        // its system.
        Map<String, com.garravan.integration.tpm.entity.trading.System> systemMap = Utils.buildIdToObjectMap(
            businessEntity.getSystems(), com.garravan.integration.tpm.entity.trading.System::getId
        );

        List<BusinessEntitySystemWithCommunications> businessEntitySystemWithCommunicationsList = new ArrayList<>();
        // Output follows the entry-set order of getSystemIdToChannels, and a system with no entry
        // in that map doesn't appear in the result.
        for (Map.Entry<String, List<Channel>> entry : businessEntity.getSystemIdToChannels().entrySet()) {
            com.garravan.integration.tpm.entity.trading.System system = systemMap.get(entry.getKey());
            BusinessEntitySystemWithCommunications businessEntitySystemWithCommunications = new BusinessEntitySystemWithCommunications();
            businessEntitySystemWithCommunications.setSystemId(system.getId());
            businessEntitySystemWithCommunications.setSystemName(system.getName());
            businessEntitySystemWithCommunications.setSystemAlias(system.getAlias());
            businessEntitySystemWithCommunications.setSystemTypeId(system.getSystemType());
            // Map.get yields null when the system's type id is not among the fetched system types.
            businessEntitySystemWithCommunications.setSystemTypeName(systemTypeMap.get(system.getSystemType()));
            businessEntitySystemWithCommunications.setSystemPurpose(system.getPurpose());

            for (Channel channel : entry.getValue()) {
                // Each channel's name, alias, direction and adapter type are appended to the
                // communications list the DTO already holds.
                businessEntitySystemWithCommunications.getCommunications().add(
                    new BusinessEntitySystemWithCommunications.Communication(
                        channel.getName(),
                        channel.getAlias(),
                        channel.getDirection(),
                        channel.getAdapterType()
                    )
                );
            }
            businessEntitySystemWithCommunicationsList.add(businessEntitySystemWithCommunications);
        }

        return businessEntitySystemWithCommunicationsList;
    }
}
