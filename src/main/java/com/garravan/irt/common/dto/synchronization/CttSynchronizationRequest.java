/*
 * Serializable request to synchronize object types of one agent. It carries flags that force
 * object updates and link rebuilding, plus a header map. createRequestForTpmObject presets the
 * types to those of the Cloud TPM registry.
 */
package com.garravan.irt.common.dto.synchronization;

import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Asks for a synchronization of the given object types of one agent. The headers are copied to
 * the event sent when the synchronization finishes.
 */
@Getter
@Setter
@ToString
public class CttSynchronizationRequest implements Serializable {

    private String agentId;
    private List<TrackedObjectType> objectTypes;
    private boolean synchronizeTrackedObjectsForcibly;
    private boolean rebuildLinksForcefully;
    /**
     * Created as an empty HashMap, so headers can be put without a null check. Its values must be
     * serializable for the request itself to serialize.
     */
    private Map<String, Object> synchronizationFinishedEventHeaders = new HashMap<>();

    /**
     * A request for all Cloud TPM object types.
     */
    public static CttSynchronizationRequest createRequestForTpmObject() {
        CttSynchronizationRequest request = new CttSynchronizationRequest();
        // Keeps the TrackedObjectType constants whose registry type is CLOUD_TPM. Stream.toList
        // gives an unmodifiable list. agentId stays null and both flags stay false.
        request.setObjectTypes(Arrays.stream(TrackedObjectType.values())
            .filter(type -> type.registryType() == RegistryType.CLOUD_TPM)
            .toList());
        return request;
    }
}
