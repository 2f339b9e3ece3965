/*
 * Holds one stored configuration entry: a typed, optionally compressed payload with its size, the
 * owning organization and additional data, identified by a random UUID set at construction.
 */
package com.garravan.irt.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.irt.common.model.enumeration.ExternalConfigurationStoreEntryType;

import java.util.UUID;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class ExternalConfigurationStoreEntry extends AbstractEntity {

    private ExternalConfigurationStoreEntryType entryType;
    private boolean compressed;
    private byte[] payload;
    private long payloadSize;
    /**
     * JSON output omits the organization, and JSON input does not set it.
     */
    @JsonIgnore
    private String organizationId;
    private String additionalData;

    /**
     * The id is assigned on creation: callers link a new entry by its id before inserting it.
     */
    public ExternalConfigurationStoreEntry() {
        setId(UUID.randomUUID().toString());
    }

    public void setAdditionalData(String additionalData) {
        this.additionalData = additionalData;
    }

    /**
     * JSON output skips this getter, so it never writes a property pointing back at the same
     * object.
     */
    @JsonIgnore
    public ExternalConfigurationStoreEntry getSelf() {
        return this;
    }
}
