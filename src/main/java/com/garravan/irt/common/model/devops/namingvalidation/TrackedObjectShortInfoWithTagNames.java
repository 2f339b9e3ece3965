/*
 * Extends the tracked-object summary with a list of resolved tag names, using Lombok to generate
 * accessors, equality and constructors.
 */
package com.garravan.irt.common.model.devops.namingvalidation;

import com.garravan.irt.common.model.ctt.TrackedObjectShortInfo;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.io.Serializable;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * Because callSuper is true, equality and hash code also compare the inherited summary fields, not
 * only the tag list.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
@AllArgsConstructor
public class TrackedObjectShortInfoWithTagNames extends TrackedObjectShortInfo implements Serializable {

    private List<String> resolvedTagsForCurrentObject;

    /**
     * Builds the whole object in one call by passing the first nine arguments to the parent
     * constructor in the same order, then setting the tag list.
     */
    public TrackedObjectShortInfoWithTagNames(
        String id,
        String name,
        String displayedName,
        String agentId,
        TrackedObjectType trackedObjectType,
        String swcName,
        String groupId,
        String version,
        boolean deleted,
        List<String> resolvedTagsForCurrentObject
    ) {
        super(
            id,
            name,
            displayedName,
            agentId,
            trackedObjectType,
            swcName,
            groupId,
            version,
            deleted
        );

        // The list reference is stored as given, so a null argument leaves the field null.
        this.resolvedTagsForCurrentObject = resolvedTagsForCurrentObject;
    }
}
