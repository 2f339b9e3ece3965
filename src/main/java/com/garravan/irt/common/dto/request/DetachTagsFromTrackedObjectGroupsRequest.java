/*
 * Request holder with a builder and both constructors. Unlike attaching, which names the groups
 * directly, the groups here are found through the nested search on the given agent.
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
 * The tags are detached from the groups of the objects the search finds on the agent.
 */
@Getter
@Setter
@ToString
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DetachTagsFromTrackedObjectGroupsRequest {

    private List<String> tagIds;
    private CttObjectSearchRequest cttObjectSearchRequest;
    private String agentId;
}
