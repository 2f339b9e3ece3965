// Stands in for the maker's client library (com.garravan.integration): build numbers of a Cloud Integration tenant (works on the in-memory stand-in of the tenant).
package com.garravan.integration.cpi.client;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.entity.configuration.CpiConfigurations;
import com.garravan.integration.standin.CpiSystemState;

public class ConfigurationsClient {

    public CpiConfigurations getConfigurations(RequestContext requestContext) {
        CpiConfigurations source = CpiSystemState.of(requestContext).getConfigurations();
        CpiConfigurations configurations = new CpiConfigurations();
        configurations.setTenantBuildNumber(source.getTenantBuildNumber());
        configurations.setCloudIntegrationBuildNumber(source.getCloudIntegrationBuildNumber());
        configurations.setCloudIntegrationRunTimeBuildNumber(source.getCloudIntegrationRunTimeBuildNumber());
        configurations.setIntegrationAdvisorBuildNumber(source.getIntegrationAdvisorBuildNumber());
        configurations.setApiManagementBuildNumber(source.getApiManagementBuildNumber());
        return configurations;
    }
}
