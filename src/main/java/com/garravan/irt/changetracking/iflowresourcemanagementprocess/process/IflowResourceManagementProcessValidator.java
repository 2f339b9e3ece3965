/*
 * Stateless static checks; each failure throws an ApplicationException with a message for the
 * user.
 */
package com.garravan.irt.changetracking.iflowresourcemanagementprocess.process;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.Set;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

/**
 * Checks the resource an iFlow resource process works on.
 */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class IflowResourceManagementProcessValidator {

    /**
     * Only these two object types count as iFlow resources.
     */
    private static final Set<TrackedObjectType> RESOURCE_TYPES = Set.of(TrackedObjectType.SCRIPT, TrackedObjectType.MAPPING);

    /**
     * The resource must exist and be a script or a mapping of an iFlow.
     */
    public static void validateResourceTrackedObject(TrackedObject resourceTrackedObject, String resourceTrackedObjectId) {
        // The id is passed separately so the message can name the resource even when nothing was
        // found.
        if (resourceTrackedObject == null) {
            throw new ApplicationException(String.format("Can't find the iFlow resource with id %s", resourceTrackedObjectId));
        }
        // Any other object type is rejected, and the message names the object and the title of its
        // type.
        if (!RESOURCE_TYPES.contains(resourceTrackedObject.getObjectType())) {
            throw new ApplicationException(String.format("IFlow resource renaming feature works only for SCRIPT/MAPPING objects, '%s' is %s",
                resourceTrackedObject.getName(), resourceTrackedObject.getObjectType().getTitle()));
        }
    }
}
