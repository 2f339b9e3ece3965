/*
 * Base request that adds the tracked object type and agent id to the generic process request
 * fields, shared by business-entity requests.
 */
package com.garravan.irt.service.b2b.api;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.progress.AbstractProcessRequest;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
public class AbstractBusinessEntityRequest extends AbstractProcessRequest {

    private TrackedObjectType trackedObjectType;

    private String agentId;
}
