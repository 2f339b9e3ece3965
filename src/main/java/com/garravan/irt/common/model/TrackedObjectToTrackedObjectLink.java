/*
 * Holds one directed link from a parent tracked object version to a child, with the moment it was
 * made. Equality and hashing use only the two ids, so a set keeps one link per pair whatever its
 * date.
 */
package com.garravan.irt.common.model;

import java.io.Serializable;
import java.util.Date;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Parent-to-child link between two tracked object versions. Two links are equal when parent and
 * child match; the creation date does not count.
 */
@Getter
@Setter
@ToString
@EqualsAndHashCode(of = {"parentId", "childId"})
@NoArgsConstructor
public class TrackedObjectToTrackedObjectLink implements Serializable {

    private String parentId;
    private String childId;
    private Date creationDate;

    public TrackedObjectToTrackedObjectLink(String parentId, String childId) {
        this.parentId = parentId;
        this.childId = childId;
        // Only the two-argument constructor stamps the current time; the no-argument one leaves
        // creationDate null until it is set.
        this.creationDate = new Date();
    }
}
