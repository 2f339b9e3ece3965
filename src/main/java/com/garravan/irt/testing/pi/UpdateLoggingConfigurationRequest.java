/*
 * A scenario update request listing the integrated configurations to change, each paired with the
 * id of its tracked object. Its operation type is always BI_AND_AM_LOGGING_ENABLED and is kept out
 * of JSON.
 */
package com.garravan.irt.testing.pi;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.integration.directory.dto.IntegratedConfiguration750;
import com.garravan.irt.testing.ScenarioUpdateRequest;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Enables BI and AM logging in the integrated configurations of a PI scenario, so its messages can
 * be read from the PI message log.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class UpdateLoggingConfigurationRequest extends ScenarioUpdateRequest {

    /**
     * Starts empty, so entries can be appended without a null check.
     */
    private List<IntegratedConfigurationWithTrackedObjectId> integratedConfigurationsToUpdate = new ArrayList<>();

    @JsonIgnore
    @Override
    public OperationType getOperationType() {
        return OperationType.BI_AND_AM_LOGGING_ENABLED;
    }

    /**
     * Pairs an IntegratedConfiguration750 with a tracked object id. The all-args constructor takes
     * them in field order: the id first, then the configuration.
     */
    @Getter
    @Setter
    @ToString
    @AllArgsConstructor
    public static class IntegratedConfigurationWithTrackedObjectId implements Serializable {
        private String trackedObjectId;
        private IntegratedConfiguration750 integratedConfiguration;
    }
}
