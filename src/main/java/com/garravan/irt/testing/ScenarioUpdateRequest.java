/*
 * Serializable, so requests can be kept inside a ScenarioPreparationResult in Hazelcast. Callers
 * send the ids and the activation flag, and the preparation adds the loaded objects before any
 * change is made. Subclasses supply their audit operation, and getType tells which subclass a
 * request is.
 */
package com.garravan.irt.testing;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.IntegrationObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * One change to an integration scenario that must be made before recording or testing can start
 * (a module added to channels, logging configuration enabled, API proxy policies added). The
 * scenario preparation fills in the agent, the integration object, its additional objects and the
 * scenario type from the two ids.
 */
@Getter
@Setter
@ToString
public abstract class ScenarioUpdateRequest implements Serializable {

    private String agentId;
    private String integrationObjectId;
    /**
     * When true for an agent's first request, that agent's change list is activated at the end of
     * the preparation.
     */
    private boolean activateChangeList;

    /**
     * Set by initScenarioPreparationResult from agentId and integrationObjectId; null before that.
     */
    private Agent agent;
    private IntegrationObject integrationObject;
    private List<IntegrationObject> additionalIntegrationObjects = new ArrayList<>();
    /**
     * Left as sent when given; otherwise derived from the type of the integration object.
     */
    private ScenarioType scenarioType;

    /**
     * The simple class name, which tells the kind of request, e.g. "AddProModuleRequest".
     */
    public String getType() {
        return getClass().getSimpleName();
    }

    /**
     * The operation recorded in the audit for this request, or null when it has none.
     */
    @JsonIgnore
    public abstract OperationType getOperationType();

    @Getter
    public enum OperationType {
        GARRAVAN_MODULE_ADDED("Garravan module added"),
        GARRAVAN_MODULE_REMOVED("Garravan module removed"),
        SAP_LOG_MODULE_ADDED("SAP log module added"),
        SAP_LOG_MODULE_REMOVED("SAP log module removed"),
        BI_AND_AM_LOGGING_ENABLED("BI and AM logging enabled");

        /**
         * How the audit names the operation.
         */
        private final String title;

        OperationType(String title) {
            this.title = title;
        }
    }

    /**
     * The bridge types are never derived from the object type; a request has one only when the
     * caller sets it.
     */
    public enum ScenarioType {
        NORMAL_ICO,
        RECEIVER_AGREEMENT,
        SENDER_AGREEMENT,
        SYNC_ASYNC_BRIDGE,
        ASYNC_SYNC_BRIDGE
    }
}
