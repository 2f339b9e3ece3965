// Stands in for the maker's client library (com.garravan.integration): designtime artifacts of any type in an integration package (works on the in-memory stand-in of the tenant).
package com.garravan.integration.cpi.client;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.entity.designtime_artifacts.CpiArtifact;
import com.garravan.integration.cpi.entity.designtime_artifacts.CpiArtifactType;
import com.garravan.integration.standin.CpiSystemState;

import java.util.List;

public class CpiRuntimeArtifactClient {

    public List<CpiArtifact> getArtifactsByPackage(RequestContext requestContext, String packageTechnicalName, String packageDisplayedName,
                                                   String packageExternalId, CpiArtifactType artifactType) {
        return CpiSystemState.of(requestContext).findArtifacts(artifactType, packageTechnicalName, packageExternalId);
    }
}
