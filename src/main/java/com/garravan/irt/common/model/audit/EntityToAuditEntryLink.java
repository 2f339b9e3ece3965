/*
 * One link row joining an audit entry to an entity by id and type, with the entity's title kept
 * alongside; the builder and all-args constructor let callers fill it in one step.
 */
package com.garravan.irt.common.model.audit;

import com.garravan.irt.common.model.enumeration.EntityType;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Ties an audit entry to one object it concerns.
 */
@Getter
@Setter
@ToString
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class EntityToAuditEntryLink implements Serializable {

    private String auditEntryId;
    private String entityId;
    private EntityType entityType;
    private String entityTitle;
}
