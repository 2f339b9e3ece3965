/*
 * Carries the data for one transport to be created, as a serializable bean with Lombok getters,
 * setters and toString. Its four hand-written collection getters create an empty list or map on
 * first read, so callers can add to the result without null checks.
 */
package com.garravan.irt.devops.transport.creationprocess.api.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TransportType;
import com.garravan.irt.common.model.transport.XiReferenceMetadata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class CreateTransportRequest implements Serializable {

    private String requestId;

    private String name;
    private String landscapeId;
    private List<String> ticketIds;
    private String groupId;
    private TransportType type;
    private String externalId;
    private RegistryType registryType;
    private String swcName;

    /**
     * Jackson skips this field when reading or writing JSON, so a JSON body cannot set it and it
     * is not written out; only code that calls the setter fills it.
     */
    @JsonIgnore
    private String exportFileId;
    private List<String> trackedObjectIds;
    private List<XiReferenceMetadata> xiReferenceMetadataList;
    private Map<String, List<String>> ctsChildIdToTrackedObjectIds;
    private Map<String, List<XiReferenceMetadata>> ctsChildIdToXiReferenceMetadataList;
    private boolean importOnlyIFlowConfiguration;

    private String startTransportRequestId;

    /**
     * Replaces a null list with a new empty one and stores it, so the returned list is the field
     * itself and additions by the caller change this request. A setter call with null is undone by
     * the next read; the three getters below follow the same pattern.
     */
    public List<String> getTrackedObjectIds() {
        if (this.trackedObjectIds == null) {
            this.trackedObjectIds = new ArrayList<>();
        }
        return trackedObjectIds;
    }

    public Map<String, List<String>> getCtsChildIdToTrackedObjectIds() {
        if (this.ctsChildIdToTrackedObjectIds == null) {
            this.ctsChildIdToTrackedObjectIds = new HashMap<>();
        }
        return ctsChildIdToTrackedObjectIds;
    }

    public Map<String, List<XiReferenceMetadata>> getCtsChildIdToXiReferenceMetadataList() {
        if (this.ctsChildIdToXiReferenceMetadataList == null) {
            this.ctsChildIdToXiReferenceMetadataList = new HashMap<>();
        }
        return ctsChildIdToXiReferenceMetadataList;
    }

    public List<XiReferenceMetadata> getXiReferenceMetadataList() {
        if (this.xiReferenceMetadataList == null) {
            this.xiReferenceMetadataList = new ArrayList<>();
        }
        return xiReferenceMetadataList;
    }
}
