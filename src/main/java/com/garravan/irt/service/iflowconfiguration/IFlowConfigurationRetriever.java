/*
 * Looks up externalized configuration parameters of integration flows in two ways: live from the
 * tenant through the configurations client, narrowed to the SAP profile parameter, or from the
 * additional data that a tracked object stored, without calling the tenant.
 */
package com.garravan.irt.service.iflowconfiguration;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.client.CpiIntegrationFlowExternalConfigurationsClient;
import com.garravan.integration.cpi.entity.runtime_artifacts.CpiExternalConfiguration;
import com.garravan.irt.common.facade.IFlowConfigurationRetrieverFacade;
import com.garravan.irt.common.model.TrackedObject;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/**
 * Reads parameters from the externalized configuration of integration flows, from the tenant or as
 * change tracking stored them.
 */
@Service
@RequiredArgsConstructor
public class IFlowConfigurationRetriever implements IFlowConfigurationRetrieverFacade {

    /**
     * The parameter that names the SAP profile an integration flow runs with.
     */
    public static final String SAP_PROFILE_ID = "SAP_ProfileId";

    private final CpiIntegrationFlowExternalConfigurationsClient cpiIntegrationFlowExternalConfigurationsClient;

    /**
     * The SAP profile parameter of the integration flow, null when it has none.
     */
    public CpiExternalConfiguration retrieveSapProfileId(String iFlowTechnicalName, RequestContext requestContext) {
        // Takes the first configuration whose key equals SAP_PROFILE_ID exactly, case included.
        // The constant is on the left of equals, so an entry with a null key is skipped. Nothing
        // matching gives null rather than an empty result.
        return cpiIntegrationFlowExternalConfigurationsClient.getCpiExternalConfigurations(requestContext, iFlowTechnicalName).stream()
            .filter(configuration -> SAP_PROFILE_ID.equals(configuration.getParameterKey()))
            .findFirst()
            .orElse(null);
    }

    @Override
    public List<CpiExternalConfiguration> getIFlowExternalConfigurationsFromDB(TrackedObject iFlowConfigurationTrackedObject, boolean batchMode) {
        // A null tracked object gives null, not an empty list, and batchMode is not read.
        // Otherwise the list is whatever the tracked object's additional data holds.
        return iFlowConfigurationTrackedObject == null ? null : iFlowConfigurationTrackedObject.getDeserializedAdditionalData().getExternalConfigurations();
    }
}
