/*
 * Abstract base for per-platform synchronization filters. Subclasses supply the type tag, the
 * platform check, merging, copying and the raw name set for each object type. The base only wraps
 * that raw set into a fresh one for outside callers.
 */
package com.garravan.irt.common.dto.synchronization;

import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * Limits a synchronization to named objects per type; each platform has its own kind of filter.
 */
public abstract class TrackedObjectsSynchronizationFilter implements Serializable {

    public abstract String getType();

    public abstract boolean isApplicableToAgentPlatform(Platform platform);

    public abstract void mergeWithSynchronizationFilter(TrackedObjectsSynchronizationFilter trackedObjectsSynchronizationFilter);

    public abstract TrackedObjectsSynchronizationFilter copy();

    /**
     * May return the subclass's own set. Code outside the subclasses goes through
     * getTrackedObjectNames, which copies it.
     */
    protected abstract Set<String> getTrackedObjectNamesNotWrappingIntoNewSet(TrackedObjectType trackedObjectType);

    /**
     * A copy of the names, so callers cannot change the filter through it; null for an unknown type.
     */
    public Set<String> getTrackedObjectNames(TrackedObjectType trackedObjectType) {
        Set<String> names = getTrackedObjectNamesNotWrappingIntoNewSet(trackedObjectType);
        // Null is passed through and not turned into an empty set, so callers can tell a missing
        // type from a type with no names.
        return names != null ? new HashSet<>(names) : null;
    }
}
