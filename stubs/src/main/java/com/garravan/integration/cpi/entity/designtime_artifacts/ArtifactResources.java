// Stands in for the maker's client library (com.garravan.integration): the resources (files) of a designtime artifact, by path.
package com.garravan.integration.cpi.entity.designtime_artifacts;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class ArtifactResources implements Serializable {
    private Map<String, byte[]> resources = new LinkedHashMap<>();
}
