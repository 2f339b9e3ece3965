// Stands in for the maker's client library (com.garravan.integration): an integration flow on a given runtime location.
package com.garravan.integration.cpi.entity.runtime_artifacts;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

@Getter
@AllArgsConstructor
@ToString
public class IFlowRuntimeData {
    private String technicalName;
    private String runtimeLocationId;
}
