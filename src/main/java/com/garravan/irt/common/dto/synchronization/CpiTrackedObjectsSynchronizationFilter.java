/*
 * Holds two name sets for each CPI tracked object type: one of object names to synchronize and one
 * of names already synchronized. The constructor and clear build both maps with an empty set for
 * each type in the init list, and the add and set methods reject any type not already in the map.
 * Merging folds in another CPI filter one type at a time, over a second type list, and replaces
 * each set with a fresh union. Any type in that second list therefore gains an entry, even if init
 * did not create it. copy shares the set instances with the original until a merge replaces them.
 */
package com.garravan.irt.common.dto.synchronization;

import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

@Getter
@Setter
@ToString
@Slf4j
public class CpiTrackedObjectsSynchronizationFilter extends TrackedObjectsSynchronizationFilter {

    /**
     * Maps each type to the names selected for synchronization. The Lombok getter hands out the
     * live map, so changes made through it skip the type check done by the methods below.
     */
    private Map<TrackedObjectType, Set<String>> objectTypeToObjectNamesMap;

    private Map<TrackedObjectType, Set<String>> objectTypeToAlreadySynchronizedObjectNamesMap;

    public CpiTrackedObjectsSynchronizationFilter() {
        initObjectTypeToObjectNamesMap();
    }

    @Override
    public String getType() {
        return "cpi-filter";
    }

    @Override
    public boolean isApplicableToAgentPlatform(Platform platform) {
        return Platform.CPI.equals(platform);
    }

    @Override
    public void mergeWithSynchronizationFilter(TrackedObjectsSynchronizationFilter trackedObjectsSynchronizationFilter) {
        // A filter of any other kind is ignored and this one stays unchanged.
        if (!(trackedObjectsSynchronizationFilter instanceof CpiTrackedObjectsSynchronizationFilter tempCpiTrackedObjectsSynchronizationFilter)) {
            return;
        }

        for (TrackedObjectType objectType : TrackedObjectType.getCpiObjectTypesWhichCanBeUsedInCpiSynchronizationFilterIncludingPackage()) {
            mergeObjectNames(tempCpiTrackedObjectsSynchronizationFilter.getTrackedObjectNames(objectType), objectTypeToObjectNamesMap, objectType);
            // The other filter may have no set for this type; mergeObjectNames treats a null set
            // as empty.
            mergeObjectNames(tempCpiTrackedObjectsSynchronizationFilter.getObjectTypeToAlreadySynchronizedObjectNamesMap().get(objectType), objectTypeToAlreadySynchronizedObjectNamesMap, objectType);
        }
    }

    public void addTrackedObjectName(String trackedObjectName, TrackedObjectType trackedObjectType) {
        if (!objectTypeToObjectNamesMap.containsKey(trackedObjectType)) {
            throw new IllegalArgumentException("Unexpected object type: " + trackedObjectType);
        }

        objectTypeToObjectNamesMap.get(trackedObjectType)
                                  .add(trackedObjectName);
    }

    /**
     * Adds to the existing set rather than replacing it: stored {A} plus {B} gives {A, B}. A null
     * argument fails inside addAll with a NullPointerException.
     */
    public void setTrackedObjectNames(Set<String> trackedObjectName, TrackedObjectType trackedObjectType) {
        if (!objectTypeToObjectNamesMap.containsKey(trackedObjectType)) {
            throw new IllegalArgumentException("Unexpected object type: " + trackedObjectType);
        }

        objectTypeToObjectNamesMap.get(trackedObjectType)
                                  .addAll(trackedObjectName);
    }

    public void setAlreadySynchronizedTrackedObjectNames(Set<String> trackedObjectName, TrackedObjectType trackedObjectType) {
        if (!objectTypeToAlreadySynchronizedObjectNamesMap.containsKey(trackedObjectType)) {
            throw new IllegalArgumentException("Unexpected object type: " + trackedObjectType);
        }

        objectTypeToAlreadySynchronizedObjectNamesMap.get(trackedObjectType)
                                                     .addAll(trackedObjectName);
    }

    /**
     * Replaces both maps with new ones, so sets obtained earlier from this filter keep their old
     * contents and are no longer part of it.
     */
    public void clear() {
        initObjectTypeToObjectNamesMap();
    }

    @Override
    public CpiTrackedObjectsSynchronizationFilter copy() {
        CpiTrackedObjectsSynchronizationFilter newFilter = new CpiTrackedObjectsSynchronizationFilter();
        // putAll copies the map entries, not the sets. Both filters then hold the same set
        // objects, and an add through either one shows in both until a merge on one side swaps in
        // a new set.
        newFilter.getObjectTypeToObjectNamesMap().putAll(this.objectTypeToObjectNamesMap);
        newFilter.getObjectTypeToAlreadySynchronizedObjectNamesMap().putAll(this.objectTypeToAlreadySynchronizedObjectNamesMap);
        return newFilter;
    }

    @Override
    protected Set<String> getTrackedObjectNamesNotWrappingIntoNewSet(TrackedObjectType trackedObjectType) {
        // An unknown type is only logged, and the call then returns null. For a known type the
        // stored set itself is returned, not a copy.
        if (!objectTypeToObjectNamesMap.containsKey(trackedObjectType)) {
            log.warn("Tracked object type {} is not expected in getTrackedObjectNamesNotWrappingIntoNewSet method", trackedObjectType);
        }
        return objectTypeToObjectNamesMap.get(trackedObjectType);
    }

    /**
     * The map parameter shadows the field, so this routine serves both maps. For example, stored
     * {A, B} and incoming {B, C} yield a new set {A, B, C}, which replaces the stored one.
     */
    private void mergeObjectNames(Set<String> objectNamesFromAnotherFilter,
                                  Map<TrackedObjectType, Set<String>> objectTypeToObjectNamesMap,
                                  TrackedObjectType objectType) {
        Set<String> tempNames = new HashSet<>();
        if (objectTypeToObjectNamesMap.get(objectType) != null) {
            tempNames.addAll(objectTypeToObjectNamesMap.get(objectType));
        }
        if (objectNamesFromAnotherFilter != null) {
            tempNames.addAll(objectNamesFromAnotherFilter);
        }
        objectTypeToObjectNamesMap.put(objectType, tempNames);
    }

    private void initObjectTypeToObjectNamesMap() {
        objectTypeToObjectNamesMap = new HashMap<>();
        objectTypeToAlreadySynchronizedObjectNamesMap = new HashMap<>();
        for (TrackedObjectType objectType : TrackedObjectType.getCpiObjectTypesWhichCanBeUsedDuringInitOfCpiSynchronizationFilter()) {
            objectTypeToObjectNamesMap.put(objectType, new HashSet<>());
            objectTypeToAlreadySynchronizedObjectNamesMap.put(objectType, new HashSet<>());
        }
    }
}
