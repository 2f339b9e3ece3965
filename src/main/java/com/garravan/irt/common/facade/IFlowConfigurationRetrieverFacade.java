package com.garravan.irt.common.facade;

import com.garravan.integration.cpi.entity.runtime_artifacts.CpiExternalConfiguration;
import com.garravan.irt.common.model.TrackedObject;

import java.util.List;

/**
 * Reads the design-time configuration of iFlows as change tracking stored it.
 */
public interface IFlowConfigurationRetrieverFacade {

    /**
     * The externalized parameters kept by an iFlow's configuration object; null without one.
     */
    List<CpiExternalConfiguration> getIFlowExternalConfigurationsFromDB(TrackedObject iFlowConfigurationTrackedObject, boolean batchMode);
}
