/*
 * Carries a tracked object's short info, from which it is constructed, plus extra data filled in
 * later through setters: the full object, last test status, run count and configuration
 * differences.
 */
package com.garravan.irt.devops.landscape.domain;

import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.ctt.TrackedObjectShortInfo;
import com.garravan.irt.common.model.enumeration.TestRunStatus;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class TrackedObjectExtendedInfo {

    private TrackedObjectShortInfo trackedObjectShortInfo;

    private TrackedObject trackedObject;

    private TestRunStatus lastResult;

    private Integer testRunsCount;

    private List<String> iflowConfigurationDifferences;

    public TrackedObjectExtendedInfo(TrackedObjectShortInfo trackedObjectShortInfo) {
        this.trackedObjectShortInfo = trackedObjectShortInfo;
    }

    /**
     * Creates the list on first access, so callers never get null and can add to it directly, even
     * after null was set.
     */
    public List<String> getIflowConfigurationDifferences() {
        if (iflowConfigurationDifferences == null) {
            iflowConfigurationDifferences = new ArrayList<>();
        }
        return iflowConfigurationDifferences;
    }
}
