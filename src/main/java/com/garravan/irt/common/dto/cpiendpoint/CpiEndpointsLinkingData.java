/*
 * Groups linked objects in two lists that start empty, so a caller can add to them without null
 * checks.
 */
package com.garravan.irt.common.dto.cpiendpoint;

import com.garravan.irt.common.model.CpiEndpoint;
import com.garravan.irt.common.model.TrackedObject;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Objects sending to (sources) and receiving from (targets) an object through matching endpoints.
 */
@Getter
@Setter
@ToString
public class CpiEndpointsLinkingData {

    private List<TrackedObjectWithCpiEndpoint> sourceTrackedObjects = new ArrayList<>();
    private List<TrackedObjectWithCpiEndpoint> targetTrackedObjects = new ArrayList<>();

    /**
     * Pairs an object with the endpoint that links it. It has getters only, so both values are
     * fixed by the constructor.
     */
    @Getter
    @ToString
    @AllArgsConstructor
    public static class TrackedObjectWithCpiEndpoint {

        private TrackedObject trackedObject;
        private CpiEndpoint cpiEndpoint;
    }
}
