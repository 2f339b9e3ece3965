/*
 * Carries the ids, collections and integration object ids of saved message requests to delete for
 * one agent. Its list getters replace a null field with a new empty list stored in that field, so
 * objects from the builder or the no-argument constructor never give callers a null list.
 */
package com.garravan.irt.common.model.testingtool.messagesending.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SendMessageRequestDeletionRequest implements Serializable {

    private String agentId;

    private List<String> ids;

    private List<String> collections;

    private List<String> integrationObjectIds;

    /**
     * The new list is kept in the field, so elements added through the returned list stay on this
     * request; the other two list getters work the same way.
     */
    public List<String> getIds() {
        if (ids == null) {
            ids = new ArrayList<>();
        }
        return ids;
    }

    public List<String> getCollections() {
        if (collections == null) {
            collections = new ArrayList<>();
        }
        return collections;
    }

    public List<String> getIntegrationObjectIds() {
        if (integrationObjectIds == null) {
            integrationObjectIds = new ArrayList<>();
        }
        return integrationObjectIds;
    }
}
