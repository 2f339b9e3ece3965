/*
 * Declares the operations for reading and writing integration packages and their artifacts over an
 * Agent's connection. Packages are found or created by technical name. Per-package listings and
 * single lookups return CpiIntegrationObjectData, with type-driven forms beside the per-kind ones.
 * Writes send the bundled model as raw bytes, described either by a TrackedObject or by explicit
 * package and iFlow names.
 */
package com.garravan.irt.common.facade;

import com.garravan.integration.cpi.entity.designtime_artifacts.IntegrationPackage;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.CpiIntegrationObjectData;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.List;

/**
 * Every call takes the Agent whose connection is used; the package list calls also take system and
 * organization ids.
 */
public interface CpiClientsDecoratorFacade {

    /**
     * Lookup by technical name alone, without the useCache choice that the next overload exposes.
     */
    IntegrationPackage getIntegrationPackageByTechnicalName(Agent agent, String technicalName);

    /**
     * Overload that takes an explicit useCache flag.
     */
    IntegrationPackage getIntegrationPackageByTechnicalName(Agent agent, String technicalName, boolean useCache);

    /**
     * Takes the same technical name the lookups match on, plus a display name and short text.
     */
    IntegrationPackage createIntegrationPackage(Agent agent, String technicalName, String displayName, String shortText);

    /**
     * Every per-package listing below takes the same four ids in this order.
     */
    List<CpiIntegrationObjectData> getIFlowsByPackage(Agent agent, String systemId, String packageId, String organizationId);

    /**
     * Generic form of the typed getters, where the TrackedObjectType picks the artifact kind.
     */
    CpiIntegrationObjectData getCpiArtifact(Agent agent, String systemId, String packageId, String cpiArtifactExternalId,
                                         String version, TrackedObjectType type);

    /**
     * Typed getter whose first three arguments line up with getCpiArtifact.
     */
    CpiIntegrationObjectData getIFlow(Agent agent, String systemId, String packageId, String iFlowExternalId, String iFlowVersion);

    List<CpiIntegrationObjectData> getValueMappingsByPackage(Agent agent, String systemId, String packageId, String organizationId);

    List<CpiIntegrationObjectData> getScriptCollectionsByPackage(Agent agent, String systemId, String packageId, String organizationId);

    List<CpiIntegrationObjectData> getMessageMappingsByPackage(Agent agent, String systemId, String packageId, String organizationId);

    List<CpiIntegrationObjectData> getFunctionLibrariesByPackage(Agent agent, String systemId, String packageId, String organizationId);

    /**
     * List counterpart of getCpiArtifact, with the kind chosen by type.
     */
    List<CpiIntegrationObjectData> getArtifactsByPackage(Agent agent, String systemId, String packageId, String organizationId, TrackedObjectType type);

    void createOrUpdateIFlow(Agent agent, TrackedObject iflowTrackedObject, byte[] bundledModel);

    void createOrUpdateIFlow(Agent agent, TrackedObject iflowTrackedObject, byte[] bundledModel, boolean uploadDraftVersion);

    /**
     * Note the spelling Iflow: these overloads take package and iFlow names and description as
     * separate strings, not a TrackedObject.
     */
    void createOrUpdateIflow(Agent agent, String packageTechnicalName, String packageDisplayedName, String packageExternalId,
                             String iflowTechnicalName, String iflowDisplayedName, String iflowDescription, byte[] bundledModel);

    /**
     * Here uploadDraftVersion comes before bundledModel, unlike the TrackedObject overload.
     */
    void createOrUpdateIflow(Agent agent, String packageTechnicalName, String packageDisplayedName, String packageExternalId,
                             String iflowTechnicalName, String iflowDisplayedName, String iflowDescription, boolean uploadDraftVersion, byte[] bundledModel);

}
