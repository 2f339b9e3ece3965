// Stands in for the maker's client library (com.garravan.integration): identifies a deployed runtime artifact (technical name, and its id on runtimes with a location).
package com.garravan.integration.cpi.entity.runtime_artifacts;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

@Getter
@Builder
@ToString
public class RuntimeArtifactIdentifier {
    private String technicalName;
    private String runtimeArtifactId;
}
