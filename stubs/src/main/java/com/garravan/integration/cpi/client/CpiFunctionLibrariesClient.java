// Stands in for the maker's client library (com.garravan.integration): function libraries of an integration package (works on the in-memory stand-in of the tenant).
package com.garravan.integration.cpi.client;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.entity.designtime_artifacts.CpiArtifact;
import com.garravan.integration.cpi.entity.designtime_artifacts.CpiArtifactType;
import com.garravan.integration.standin.CpiSystemState;

import java.util.List;

public class CpiFunctionLibrariesClient {

    public List<CpiArtifact> getFunctionLibrariesByPackage(RequestContext requestContext, String packageTechnicalName,
                                   String packageDisplayedName, String packageExternalId) {
        return CpiSystemState.of(requestContext).findArtifacts(CpiArtifactType.FUNCTION_LIBRARIES, packageTechnicalName, packageExternalId);
    }
}
