/*
 * Abstract, serializable base for the polling state of one entity. Subclasses give the entity id
 * and the owner entity. The base keeps message entry requests in insertion order, along with
 * counters, statistics, status and flags. asRecording and asTestRun cast the object to one of the
 * two concrete kinds.
 */
package com.garravan.irt.common.dto.wspolling;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.enumeration.EntityType;

import java.io.Serializable;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

/**
 * Polling state of one entity (a recording request or a test run) inside an integration object
 * polling request: its message entries keyed by message entry id, and its progress.
 */
@Getter
@Setter
public abstract class AbstractEntityPollingRequest implements Serializable {

    protected final String ownerGlobalPoolingRequestId;
    protected final EntityType entityType;
    protected final Date entityCreationDate;
    /**
     * Final and insertion-ordered. Entries are put by message entry id, so filing the same entry
     * again replaces it instead of adding a duplicate.
     */
    protected final Map<String, MessageEntryPollingRequest> messageEntryPollingRequestMap = new LinkedHashMap<>();
    protected int countOfRequiredForPollingMessagesOrGroups;
    /**
     * Recomputed from the map by IntegrationObjectPollingRequest as the number of entries whose
     * status is not IN_PROGRESS.
     */
    protected int countOfPolledMessagesOrGroups;
    /**
     * Count of polled messages per polling status.
     */
    protected Map<MessagePollingStatus, Integer> pollingStatistics = new LinkedHashMap<>();
    protected Set<String> notFoundRunStepIds = new HashSet<>();
    protected boolean ignoreMessagesCache;
    protected WsPollingStatus status;
    protected String reason;
    protected boolean finished;
    protected String errorMessage;

    protected AbstractEntityPollingRequest(String ownerGlobalPoolingRequestId, EntityType entityType, Date entityCreationDate) {
        this.ownerGlobalPoolingRequestId = ownerGlobalPoolingRequestId;
        this.entityType = entityType;
        this.entityCreationDate = entityCreationDate;
    }

    public abstract String getEntityId();

    /**
     * JsonIgnore keeps the owner entity out of this request's JSON form.
     */
    @JsonIgnore
    public abstract AbstractEntity getOwnerEntity();

    /**
     * This request as a recording request polling request; fails for other entity types.
     */
    public RecordingRequestPollingRequest asRecording() {
        return (RecordingRequestPollingRequest) this;
    }

    /**
     * An unchecked cast: it throws ClassCastException unless this object is a
     * TestRunPollingRequest.
     */
    public TestRunPollingRequest asTestRun() {
        return (TestRunPollingRequest) this;
    }
}
