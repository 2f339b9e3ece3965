/*
 * Immutable, serializable value that carries an inbound message id and an optional iflow technical
 * name. Equality covers both fields.
 */
package com.garravan.irt.common.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

@Getter
@EqualsAndHashCode
@ToString
@FieldDefaults(level = AccessLevel.PRIVATE)
public class TestRunPollingRuntimeData implements Serializable {

    final String inboundMessageId;
    final String iflowTechnicalName;

    /**
     * For callers that only know the message id; the technical name stays null.
     */
    public TestRunPollingRuntimeData(String inboundMessageId) {
        this.inboundMessageId = inboundMessageId;
        this.iflowTechnicalName = null;
    }

    /**
     * Jackson binds both properties through this constructor because the fields are final and have
     * no setters.
     */
    @JsonCreator
    public TestRunPollingRuntimeData(@JsonProperty("inboundMessageId") String inboundMessageId,
                                     @JsonProperty("iflowTechnicalName") String iflowTechnicalName) {
        this.inboundMessageId = inboundMessageId;
        this.iflowTechnicalName = iflowTechnicalName;
    }

}
