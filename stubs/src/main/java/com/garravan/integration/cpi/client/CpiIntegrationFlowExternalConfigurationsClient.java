// Stands in for the maker's client library (com.garravan.integration): externalized parameters of integration flows (works on the in-memory stand-in of the tenant).
package com.garravan.integration.cpi.client;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.entity.runtime_artifacts.CpiExternalConfiguration;
import com.garravan.integration.standin.CpiSystemState;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CpiIntegrationFlowExternalConfigurationsClient {

    public List<CpiExternalConfiguration> getCpiExternalConfigurations(RequestContext requestContext, String iflowTechnicalName) {
        CpiSystemState state = CpiSystemState.of(requestContext);
        synchronized (state) {
            return new ArrayList<>(state.getExternalConfigurations().getOrDefault(iflowTechnicalName, List.of()));
        }
    }

    /**
     * Sets the given parameters (by key) of the integration flow; the others keep their values.
     */
    public void uploadCpiExternalConfiguration(RequestContext requestContext, String iflowTechnicalName,
                                               List<CpiExternalConfiguration> configurations) {
        CpiSystemState state = CpiSystemState.of(requestContext);
        synchronized (state) {
            Map<String, CpiExternalConfiguration> byKey = new LinkedHashMap<>();
            state.getExternalConfigurations().getOrDefault(iflowTechnicalName, List.of()).forEach(c -> byKey.put(c.getParameterKey(), c));
            configurations.forEach(c -> byKey.put(c.getParameterKey(),
                new CpiExternalConfiguration(c.getParameterKey(), c.getParameterValue(), c.getDataType())));
            state.getExternalConfigurations().put(iflowTechnicalName, new ArrayList<>(byKey.values()));
        }
    }
}
