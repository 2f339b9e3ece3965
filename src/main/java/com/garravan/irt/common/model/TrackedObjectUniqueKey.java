/*
 * Serializable holder of one key and value scoped to an organization and a group; it declares no
 * equality of its own, so two instances with the same fields are not equal.
 */
package com.garravan.irt.common.model;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A value kept under a key for a tracked object group, unique per organization, group and key.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class TrackedObjectUniqueKey implements Serializable {

    private String organizationId;
    private String groupId;
    private String key;
    private String value;
}
