/*
 * Serializable record of one object's synchronization outcome, with three constructors. The
 * all-fields constructor sets everything. One shorter constructor omits timing and sets download
 * time and size to 0. The other omits the deleted flag and sets it to false. Both shorter ones
 * delegate to the all-fields constructor, so every field is always assigned.
 */
package com.garravan.irt.common.dto.synchronization;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Outcome of synchronizing one object: created, a new version (previousVersionId set),
 * effectively equal to the stored version, or deleted.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class CttObjectSynchronizationResult implements Serializable {

    private String objectId;
    private String previousVersionId;
    private String objectName;
    private TrackedObjectType objectType;
    private String groupId;
    private boolean created;
    private boolean effectivelyEqual;
    private boolean deleted;
    /**
     * Stays 0 when the constructor without timing data is used, so 0 can also mean that nothing
     * was measured.
     */
    private long payloadDownloadTime;
    private long payloadSize;

    /**
     * Sets payloadDownloadTime and payloadSize to 0L.
     */
    public CttObjectSynchronizationResult(String objectId, String previousVersionId, String objectName, TrackedObjectType objectType,
                                          String groupId, boolean created, boolean effectivelyEqual, boolean deleted) {
        this(objectId, previousVersionId, objectName, objectType, groupId, created, effectivelyEqual, deleted, 0L, 0L);
    }

    /**
     * Always records deleted as false and keeps the measured download time and payload size.
     */
    public CttObjectSynchronizationResult(String objectId, String previousVersionId, String objectName, TrackedObjectType objectType,
                                          String groupId, boolean created, boolean effectivelyEqual, long payloadDownloadTime,
                                          long payloadSize) {
        this(objectId, previousVersionId, objectName, objectType, groupId, created, effectivelyEqual, false, payloadDownloadTime, payloadSize);
    }
}
