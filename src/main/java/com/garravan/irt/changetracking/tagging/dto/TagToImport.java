/*
 * Holds one imported tag with its mutable object list. countOfNotFoundObjects is a stored value,
 * not a live one: it stays 0 until calculateCountOfNotFoundObjects runs, and it goes stale if
 * objects or ids change afterwards.
 */
package com.garravan.irt.changetracking.tagging.dto;

import com.garravan.irt.common.model.ctt.TrackedObjectShortInfo;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

/**
 * One tag of an import and the objects it goes to; an object that was not found has no id.
 */
@Getter
@ToString
@RequiredArgsConstructor
public class TagToImport {

    private final String tagName;
    private final List<TrackedObjectShortInfo> objectsWhereTagShouldBeAttached = new ArrayList<>();
    private long countOfNotFoundObjects;

    public void calculateCountOfNotFoundObjects() {
        // Counts the objects whose id is null; for example, three objects with one null id give 1.
        countOfNotFoundObjects = objectsWhereTagShouldBeAttached.stream().filter(object -> object.getId() == null).count();
    }

    public int getTotalCountOfObjectsWhereTagShouldBeAttached() {
        return objectsWhereTagShouldBeAttached.size();
    }
}
