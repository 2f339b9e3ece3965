/*
 * Mutable holder, with generated getters, setters and toString, for one row of a composite
 * landscape overview; the info list starts empty, not null, so callers can add to it directly.
 */
package com.garravan.irt.devops.landscape.domain;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * One object across the branch of a composite landscape: an extended info per landscape item, in
 * branch order, with the summary the overview shows.
 */
@Getter
@Setter
@ToString
public class CompositeLandscapeOverviewItem {

    private TrackedObjectType trackedObjectType;

    private String packageName;

    private int existentTrackedObjectsCount;

    private boolean lastObjectIsChanged;

    private List<TrackedObjectExtendedInfo> trackedObjectExtendedInfoList = new ArrayList<>();
}
