/*
 * Holds the per-object state of one transport: the source object or its XI reference metadata, the
 * previous object, the transported result, the target transport item id, and a status with info,
 * warning and error messages. The transport id is fixed at construction, and every other field
 * stays settable so callers can fill the context in as the object moves through the process. The
 * name, displayed name and agent id getters prefer the source tracked object and fall back to the
 * separately set metadata or agent id.
 */
package com.garravan.irt.devops.transport.transportprocess.domain;

import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.transport.XiReferenceMetadata;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@ToString
public class ObjectTransportContext implements Serializable {

    private final String transportId;
    @Setter
    private TrackedObject sourceTrackedObject;
    @Setter
    private XiReferenceMetadata sourceXiReferenceMetadata;
    @Setter
    private String sourceAgentId;
    @Setter
    private boolean deploymentTriggered;
    @Setter
    private TrackedObject prevTrackedObject;
    @Setter
    private TransportedObject transportedObject;
    @Setter
    private String transportItemId;
    @Setter
    private TransportProcessStatus status;
    @Setter
    private String infoMessage;
    @Setter
    private String errorMessage;
    @Setter
    private String warningMessage;

    public ObjectTransportContext(String transportId, TrackedObject sourceTrackedObject) {
        this.transportId = transportId;
        this.sourceTrackedObject = sourceTrackedObject;
    }

    public ObjectTransportContext(String transportId, TrackedObject sourceTrackedObject, TrackedObject prevTrackedObject) {
        this.transportId = transportId;
        this.sourceTrackedObject = sourceTrackedObject;
        this.prevTrackedObject = prevTrackedObject;
    }

    public String getSourceTrackedObjectName() {
        if (sourceTrackedObject != null) {
            return sourceTrackedObject.getName();
        }
        if (sourceXiReferenceMetadata != null) {
            return sourceXiReferenceMetadata.getName();
        }
        return null;
    }

    /**
     * The fallback reads the metadata's getName, so a context with metadata and no tracked object
     * returns the same value here and from getSourceTrackedObjectName.
     */
    public String getSourceTrackedObjectDisplayedName() {
        if (sourceTrackedObject != null) {
            return sourceTrackedObject.getDisplayedName();
        }
        if (sourceXiReferenceMetadata != null) {
            return sourceXiReferenceMetadata.getName();
        }
        return null;
    }

    public TrackedObjectType getSourceTrackedObjectType() {
        if (sourceTrackedObject != null) {
            return sourceTrackedObject.getObjectType();
        }
        return null;
    }

    /**
     * Replaces the Lombok getter: the stored sourceAgentId is returned only when there is no
     * source tracked object, and otherwise the object's own agent id wins even if the field was
     * set.
     */
    public String getSourceAgentId() {
        if (sourceTrackedObject != null) {
            return sourceTrackedObject.getAgentId();
        }
        return sourceAgentId;
    }
}
