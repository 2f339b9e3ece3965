/*
 * Pairs one tracked PI object with the CPI objects migrated from it, for an overview of migration
 * progress.
 */
package com.garravan.irt.devops.pitocpimigration.dto.response;

import com.garravan.irt.common.model.TrackedObject;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A PI object and the CPI objects migrated from it; without them it is not migrated yet.
 */
@Getter
@Setter
@ToString
public class MigrationOverviewItem {

    private TrackedObject piTrackedObject;

    /**
     * Starts empty rather than null, so callers can add to it right away; an empty list marks the
     * PI object as not migrated.
     */
    private List<TrackedObject> migratedCpiTrackedObjects = new ArrayList<>();
}
