/*
 * Event marking the end of a synchronization run. It carries the run's id and result, both fixed
 * at construction, plus a mutable, free-form header map.
 */
package com.garravan.irt.common.dto.synchronization;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@RequiredArgsConstructor
@ToString
public class SynchronizationFinishedEvent implements Serializable {

    private final String synchronizationId;
    private final CttSynchronizationResult synchronizationResult;

    @Setter
    private Map<String, Object> eventHeaders;

    /**
     * Creates the map on first access, so this never returns null, and a null passed to the setter
     * is replaced on the next read. The Lombok toString reads through this getter, so printing the
     * event also creates the map.
     */
    public Map<String, Object> getEventHeaders() {
        if (eventHeaders == null) {
            eventHeaders = new HashMap<>();
        }
        return eventHeaders;
    }

    /**
     * The header map takes String keys, so nothing here ties a map entry to one of these
     * constants.
     */
    public enum EventHeader {
        DESTINATION,
        RESTORE_CPI_ARTIFACTS,
        MIGRATION_POST_PROCESSING_DATA,
        MIG_OBJECT_NAME,
        SCENARIO_PREPARATION_REQUEST_ID,
        TRANSPORT_TRACKED_OBJECTS_REQUEST_IDS,
        UPDATE_GARRAVAN_POLICIES_REQUEST_ID,
        CREATE_TRANSPORT_REQUEST_ID,
        CREATE_OR_ADD_SHARED_RESOURCE_TO_IFLOW_REQUEST_ID,
        CREATE_OR_UPDATE_TARGET_IFLOWS_FROM_DISTRIBUTION_CONFIG_REQUEST_ID,
        MIG_PROCESS_ID,
        TAGGING_PROCESS_ID,
        IFLOW_RESOURCES_MANAGEMENT_PROCESS_ID,
        SECURITY_CONTENT_MANAGEMENT_PROCESS_ID,
        DEPLOYMENT_PROCESS_ID,
        BUSINESS_ENTITY_PROCESS_ID
    }
}
