/*
 * Serializable request naming the organization, landscape and tracked object whose current
 * transport configuration is fetched, plus flags for the optional checks and extra data. Lombok
 * generates accessors, a builder and constructors. Flags left unset default to false.
 */
package com.garravan.irt.devops.transport.dto.request;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class GetCurrentTransportConfigurationRequest implements Serializable {
    
    private String organizationId;
    private String landscapeId;
    private String trackedObjectId;
    private TrackedObjectType trackedObjectType;
    private boolean replacePasswordsWithStub;

    private boolean checkValidationErrors;

    private boolean addLinksToValidationErrors;

    private boolean initRelatedObjectInfo;

    private boolean initCurrentTargetObjectsValueInfo;

    /**
     * Excluded from JSON, so it is never read from or written to a request body and can only be
     * set in code.
     */
    @JsonIgnore
    private Landscape landscape;
}
