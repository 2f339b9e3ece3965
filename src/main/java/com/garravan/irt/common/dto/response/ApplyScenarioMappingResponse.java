/*
 * Reports the outcome of applying a scenario mapping: the strategy used and, for each source
 * integration object id, a list of source-to-target pairs. The map is created empty, so a response
 * with no mapped objects holds an empty map, not null, and entries can be put into it directly.
 */
package com.garravan.irt.common.dto.response;

import com.garravan.irt.common.dto.request.ApplyScenarioMappingRequest;
import com.garravan.irt.common.model.IntegrationObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Per source integration object id, one result per test system it was mapped against.
 */
@Getter
@Setter
@ToString
public class ApplyScenarioMappingResponse {

    private ApplyScenarioMappingRequest.Strategy usedStrategy;
    private Map<String, List<IntegrationObjectsMappingResultValue>> integrationObjectsMappingResult = new HashMap<>();

    /**
     * A null target object means no route was found on the target system.
     */
    @Getter
    @Setter
    @ToString
    @NoArgsConstructor
    @AllArgsConstructor
    public static class IntegrationObjectsMappingResultValue {

        /**
         * Both system ids are kept beside the objects, so each list entry still tells which
         * systems it concerns when the target object is null.
         */
        private String sourceSystemId;
        private String targetSystemId;
        private IntegrationObject sourceIntegrationObject;
        private IntegrationObject targetIntegrationObject;
    }
}
