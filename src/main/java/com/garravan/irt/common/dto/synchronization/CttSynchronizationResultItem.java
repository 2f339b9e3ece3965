/*
 * Serializable per-type result of a synchronization. It holds four id lists for created,
 * new-version, effectively equal and deleted objects, and a set of names that were not
 * synchronized. All collections start empty, so ids and names can be added directly.
 */
package com.garravan.irt.common.dto.synchronization;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Synchronization outcome of one object type: ids of created, new-version, effectively equal and
 * deleted objects, and names left out because they are not unique.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
public class CttSynchronizationResultItem implements Serializable {

    private TrackedObjectType objectType;
    private List<String> createdObjectIds = new ArrayList<>();
    private List<String> newVersionIds = new ArrayList<>();
    private List<String> effectivelyEqualObjectIds = new ArrayList<>();
    private List<String> deletedObjectIds = new ArrayList<>();
    /**
     * A LinkedHashSet drops repeated names and keeps first-seen order, so adding "A", "B", "A"
     * leaves A, B.
     */
    private Set<String> nonSyncObjectNames = new LinkedHashSet<>();

    /**
     * Sets only the type. The collections keep their empty initial values.
     */
    public CttSynchronizationResultItem(TrackedObjectType objectType) {
        this.objectType = objectType;
    }

    public void addNonSyncObject(String objectName) {
        nonSyncObjectNames.add(objectName);
    }
}
