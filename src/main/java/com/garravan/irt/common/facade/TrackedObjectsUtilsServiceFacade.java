package com.garravan.irt.common.facade;

import com.garravan.irt.common.model.TrackedObject;

import java.util.List;

/**
 * Helpers around tracked objects that other parts use without depending on the change tracking
 * service itself.
 */
public interface TrackedObjectsUtilsServiceFacade {

    /**
     * Sets on each iFlow of the agent the object that keeps its design-time externalized
     * parameters.
     */
    void initCpiIflowConfiguration(List<TrackedObject> cpiIflows, String agentId, String organizationId, boolean batchMode);
}
