// Stands in for the maker's client library (com.garravan.integration): integration packages of a Cloud Integration tenant (works on the in-memory stand-in of the tenant).
package com.garravan.integration.cpi.client;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.entity.designtime_artifacts.CreateOrUpdatePackageRequest;
import com.garravan.integration.cpi.entity.designtime_artifacts.IntegrationPackage;
import com.garravan.integration.standin.CpiSystemState;

import java.util.List;

public class IntegrationPackageClient {

    /**
     * Packages matching the OData filter, e.g. "TechnicalName eq 'Name'".
     */
    public List<IntegrationPackage> getIntegrationPackages(RequestContext requestContext, String filter) {
        return CpiSystemState.of(requestContext).findPackages(filter);
    }

    /**
     * Returns the id of the new package.
     */
    public String createIntegrationPackage(RequestContext requestContext, CreateOrUpdatePackageRequest request) {
        return CpiSystemState.of(requestContext).createPackage(
            request.getTechnicalName(), request.getDisplayName(), request.getShortDescription(), request.getVendor(), request.getVersion()
        ).getExternalId();
    }
}
