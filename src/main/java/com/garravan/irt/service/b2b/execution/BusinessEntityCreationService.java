/*
 * Steps of a Camel route that set up a business entity in TPM. `validateBusinessEntityUniqueness`
 * is meant to run first and throws before anything is created. `createBusinessEntity` then
 * creates, in order, the entity, its identifiers and two systems, one for Test and one for Prod.
 * Last come the communications through `CommunicationsCreationService`: the AS2
 * signature-verification configurations across both systems, then each system's communications.
 * All steps read from the one `BusinessEntityProcessContext`, which also records the progress
 * messages.
 */
package com.garravan.irt.service.b2b.execution;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.tpm.entity.TpmBusinessEntity;
import com.garravan.integration.tpm.entity.trading.CreateIdentifierRequest;
import com.garravan.integration.tpm.entity.trading.CreateSystemRequest;
import com.garravan.integration.tpm.entity.trading.TypeSystemVersion;
import com.garravan.integration.tpm.entity.trading.verbose.TpmObjectDetails;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.service.b2b.api.CreateBusinessEntityWithComponentsRequest;
import com.garravan.irt.service.b2b.domain.BusinessEntityProcessContext;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.camel.Body;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * Creates a business entity in TPM with its components: identifiers, one system per purpose with
 * the requested system type and type system, and the communications of each system.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class BusinessEntityCreationService {

    /**
     * The order here is the order in which the systems are created and then given communications;
     * Test always comes before Prod.
     */
    private static final List<String> SYSTEM_PURPOSES = List.of("Test", "Prod");

    private final BusinessEntityClient businessEntityClient;
    private final CommunicationsCreationService communicationsCreationService;

    /**
     * Refuses a name or short name that an entity of the same type already has (ignoring case).
     */
    public void validateBusinessEntityUniqueness(@Body BusinessEntityProcessContext businessEntityProcessContext) {
        CreateBusinessEntityWithComponentsRequest request = businessEntityProcessContext.getRequest();
        // Every existing entity is compared, and a single clash on either the name or the short
        // name is enough to refuse the request.
        for (TpmBusinessEntity businessEntity : businessEntityClient.getAllBusinessEntities(businessEntityProcessContext)) {
            if (StringUtils.equalsIgnoreCase(businessEntity.getName(), request.getName())
                || StringUtils.equalsIgnoreCase(businessEntity.getShortName(), request.getShortName())) {
                // Because the check throws, the route stops before any TPM object has been
                // created.
                throw new ApplicationException("%s with name '%s' or short name '%s' already exists".formatted(
                    request.getTrackedObjectType().getTitle(), request.getName(), request.getShortName()));
            }
        }
    }

    public void createBusinessEntity(@Body BusinessEntityProcessContext businessEntityProcessContext) {
        log.debug("#createBusinessEntity: businessEntityProcessContext = {}", businessEntityProcessContext);
        CreateBusinessEntityWithComponentsRequest request = businessEntityProcessContext.getRequest();
        RequestContext requestContext = businessEntityProcessContext.getRequestContext();
        TrackedObjectType trackedObjectType = request.getTrackedObjectType();
        // The entity must exist first; every identifier, system and communication below is created
        // under it.
        TpmObjectDetails businessEntity = businessEntityClient.createBusinessEntity(businessEntityProcessContext);

        // communication partners have no identifiers
        if (trackedObjectType != TrackedObjectType.CLOUD_COMMUNICATION_PARTNER) {
            // Only identifiers with a value are created, one per scheme, in the fixed order of
            // `identifiersBySchemeCode`.
            identifiersBySchemeCode(request).forEach((schemeCode, identifierId) -> {
                CreateIdentifierRequest createIdentifierRequest = new CreateIdentifierRequest();
                createIdentifierRequest.setSchemeCode(schemeCode);
                createIdentifierRequest.setIdentifierId(identifierId);
                // The alias combines the short name and the scheme, for example "PT DUNS" for
                // short name "PT".
                createIdentifierRequest.setAlias("%s %s".formatted(request.getShortName(), schemeCode));
                businessEntityClient.createIdentifier(businessEntityProcessContext, businessEntity, createIdentifierRequest);
            });
        }

        // The created systems are collected because the communications below need all of them, not
        // just the last one.
        List<com.garravan.integration.tpm.entity.trading.System> systems = new ArrayList<>();
        for (String purpose : SYSTEM_PURPOSES) {
            CreateSystemRequest createSystemRequest = new CreateSystemRequest();
            createSystemRequest.setName("%s %s".formatted(request.getName(), purpose));
            // For name "Partner" and short name "PT" this gives the systems "Partner Test" with
            // alias "PT_Test" and "Partner Prod" with alias "PT_Prod".
            createSystemRequest.setAlias("%s_%s".formatted(request.getShortName(), purpose));
            createSystemRequest.setPurpose(purpose);
            createSystemRequest.setSystemType(request.getSystemType().getId());
            // The type system and its versions are optional, but when a type system is given the
            // request is expected to carry a list of versions as well, which is streamed without a
            // null check.
            if (request.getTypeSystem() != null) {
                createSystemRequest.setTypeSystemId(request.getTypeSystem().getId());
                createSystemRequest.setTypeSystemVersionIds(request.getTypeSystemVersions().stream().map(TypeSystemVersion::getId).toList());
            }
            com.garravan.integration.tpm.entity.trading.System system = businessEntityClient.createSystem(
                requestContext, businessEntity, trackedObjectType, createSystemRequest);
            businessEntityProcessContext.logProgress("System '%s' is created".formatted(system.getName()));
            systems.add(system);
        }

        // This is called once with both systems, before any communication of a single system is
        // created.
        communicationsCreationService.createSignatureVerificationConfigurationsForAs2Senders(
            businessEntityProcessContext, businessEntity, systems, request.getCommunicationsParameters());
        for (com.garravan.integration.tpm.entity.trading.System system : systems) {
            communicationsCreationService.createCommunicationsForSystem(
                businessEntityProcessContext, businessEntity, system, request.getCommunicationsParameters(), requestContext);
            // Only companies and subsidiaries get the extra AS2 functional-acknowledgement
            // communication, once per system.
            if (TrackedObjectType.isTpmCompanyOrSubsidiary(trackedObjectType)) {
                communicationsCreationService.createAs2FunctionalAcknowledgementsCommunication(
                    businessEntityProcessContext, businessEntity, system, request.getCommunicationsParameters(), requestContext);
            }
        }
    }

    /**
     * The identifiers the request fills, by their identification scheme.
     */
    private static Map<String, String> identifiersBySchemeCode(CreateBusinessEntityWithComponentsRequest request) {
        // A `LinkedHashMap` keeps the schemes in the order put, so identifiers are created in that
        // order.
        Map<String, String> identifiers = new LinkedHashMap<>();
        identifiers.put("SAP", request.getSapIdentifier());
        identifiers.put("DUNS", request.getDunsIdentifier());
        identifiers.put("GS1_GLN", request.getGs1GlnIdentifier());
        identifiers.put("MUTUALLY_DEFINED", request.getMutuallyDefinedIdentifier());
        identifiers.put("NA", request.getNaIdentifier());
        identifiers.put("ODETTE", request.getOdetteIdentifier());
        // Removing through `values()` drops the whole entry, so a scheme with a null, empty or
        // whitespace value yields no identifier.
        identifiers.values().removeIf(StringUtils::isBlank);
        return identifiers;
    }
}
