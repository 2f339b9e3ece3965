/*
 * Links a tag to a tracked object group and records when the link was made.
 */
package com.garravan.irt.common.model;

import java.io.Serializable;
import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A tag attached to all versions of a tracked object, through their group id.
 */
@Getter
@Setter
@ToString
@EqualsAndHashCode(of = {"tagId", "trackedObjectGroupId"})
@NoArgsConstructor
@AllArgsConstructor
public class TagToTrackedObjectGroupLink implements Serializable {

    private String tagId;
    private String trackedObjectGroupId;
    // Left out of equals and hashCode, so two links that differ only in date are equal and
    // collapse into one in a Set.
    private Date creationDate;
}
