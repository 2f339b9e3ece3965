/*
 * Request holder. The entity fields are optional and stay null when the whole polling request is
 * to be cancelled.
 */
package com.garravan.irt.common.dto.request;

import com.garravan.irt.common.model.enumeration.EntityType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Cancels a global polling request, or, when an entity type is given, the part of it that polls
 * that entity.
 */
@Getter
@Setter
@ToString
public class CancelPollingRequestRequest {

    private String pollingRequestId;
    private String entityId;
    private EntityType entityType;
}
