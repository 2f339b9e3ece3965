/*
 * Builds one migration overview row by copying the object type, package name, object count and
 * changed flag from a landscape overview item. It also holds a list of per-object items that
 * callers fill in afterwards through getItems.
 */
package com.garravan.irt.devops.integrationsuitemigration.dto;

import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TestRunStatus;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.devops.landscape.domain.CompositeLandscapeOverviewItem;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class IntegrationSuiteMigrationEntity {
    private TrackedObjectType trackedObjectType;
    private String packageName;
    private int existentTrackedObjectsCount;
    private boolean lastObjectIsChanged;
    private List<Item> items;

    public IntegrationSuiteMigrationEntity(CompositeLandscapeOverviewItem compositeLandscapeOverviewItem) {
        this.trackedObjectType = compositeLandscapeOverviewItem.getTrackedObjectType();
        this.packageName = compositeLandscapeOverviewItem.getPackageName();
        this.existentTrackedObjectsCount = compositeLandscapeOverviewItem.getExistentTrackedObjectsCount();
        this.lastObjectIsChanged = compositeLandscapeOverviewItem.isLastObjectIsChanged();
    }

    /**
     * The constructor never sets items, so the list is created on first access and the same
     * instance is returned after that, which lets callers add to it directly.
     */
    public List<Item> getItems() {
        if (items == null) {
            items = new ArrayList<>();
        }
        return items;
    }

    @Getter
    @Setter
    @ToString
    public static class Item {
        private String trackedObjectName;
        private TrackedObject trackedObject;
        private TestRunStatus lastResult;
        /**
         * Boxed, so a missing run count stays null rather than becoming zero.
         */
        private Integer testRunsCount;
    }
}
