/*
 * Holds the parameters for looking up one business entity: an agent id, the entity type, the
 * entity id and, for subsidiaries, the parent company id.
 */
package com.garravan.irt.service.b2b.dto;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class GetBusinessEntitiesCommunicationsRequest {

    private String agentId;
    private TrackedObjectType trackedObjectType;
    private String businessEntityId;
    private String parentCompanyId;
}
