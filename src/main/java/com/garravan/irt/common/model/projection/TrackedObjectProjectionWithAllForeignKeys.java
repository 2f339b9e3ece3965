/*
 * Flat holder of a tracked object's id and the ids it references. Equality and hash code use only
 * id, toString leaves out groupId, and Jackson skips organizationId; the static create factory
 * takes all eight fields in declaration order.
 */
package com.garravan.irt.common.model.projection;

import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
@AllArgsConstructor(staticName = "create")
@NoArgsConstructor
public class TrackedObjectProjectionWithAllForeignKeys {

    @EqualsAndHashCode.Include
    private String id;

    @ToString.Exclude
    private String groupId;

    private String previousVersionId;

    private String nextVersionId;

    private String agentId;

    private String payloadId;

    private String internalPayloadId;

    @JsonIgnore
    private String organizationId;

}
