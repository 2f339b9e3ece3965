/*
 * A scenario update request with no fields of its own; getOperationType returns null and
 * @JsonIgnore keeps that value out of the JSON form.
 */
package com.garravan.irt.testing.apimanagement;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.irt.testing.ScenarioUpdateRequest;

import lombok.ToString;

/**
 * Adds the message capturing policies to an API proxy of API Management.
 */
@ToString(callSuper = true)
public class AddApiProxyPoliciesRequest extends ScenarioUpdateRequest {

    /**
     * Policy changes are not audited as scenario operations.
     */
    @JsonIgnore
    @Override
    public OperationType getOperationType() {
        return null;
    }
}
