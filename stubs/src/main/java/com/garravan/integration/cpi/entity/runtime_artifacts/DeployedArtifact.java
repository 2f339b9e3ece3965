// Stands in for the maker's client library (com.garravan.integration): deployment state of an artifact on a runtime.
package com.garravan.integration.cpi.entity.runtime_artifacts;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@NoArgsConstructor
@ToString
public class DeployedArtifact {
    private String id;
    private String technicalName;
    private String version;
    /**
     * DEPLOYING, DEPLOYED, ...
     */
    private String deployState;
    /**
     * STARTING, STARTED, ERROR, ...
     */
    private String semanticState;
}
