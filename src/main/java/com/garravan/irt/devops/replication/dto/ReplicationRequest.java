/*
 * Holds the landscape id and the tracked object ids of a replication request. Jackson skips the
 * agent, organization and executor fields in both directions, so they never come from or go into
 * the JSON body.
 */
package com.garravan.irt.devops.replication.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class ReplicationRequest {

    @JsonIgnore
    private String agentId;
    @JsonIgnore
    private String organizationId;
    @JsonIgnore
    private String executedBy;

    private String landscapeId;

    private List<String> trackedObjectIds;

    /**
     * Copies the id list into a new ArrayList, so adding to or removing from the clone's list
     * leaves the original's list unchanged. The string fields are shared as they are.
     */
    @Override
    public ReplicationRequest clone() {
        return new ReplicationRequest(agentId, organizationId, executedBy, landscapeId, new ArrayList<>(getTrackedObjectIds()));
    }

    /**
     * Creates and stores an empty list on first access, so callers and clone() never get null.
     */
    public List<String> getTrackedObjectIds() {
        if (trackedObjectIds == null) {
            trackedObjectIds = new ArrayList<>();
        }
        return trackedObjectIds;
    }
}
