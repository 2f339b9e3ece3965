/*
 * Request holder with a builder and both constructors. The two id lists are taken as given, and
 * nothing here checks for null, empty or duplicate ids.
 */
package com.garravan.irt.common.dto.request;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Every tag is attached to every group.
 */
@Getter
@Setter
@ToString
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AttachTagsToTrackedObjectGroupsRequest {

    private List<String> tagIds;
    private List<String> trackedObjectGroupIds;
}
