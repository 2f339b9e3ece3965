/*
 * Models a release: its title, version, status, default ticket type, default landscapes, tickets
 * and integration scenarios, plus extra data kept as a JSON string. The string and its parsed
 * AdditionalData are held side by side. getDeserializedAdditionalData parses the string once and
 * caches the result, and setAdditionalData clears that cache. serializeAdditionalData() writes the
 * cached object back into the string, so callers that change the parsed object must call it for
 * the string to show those changes.
 */
package com.garravan.irt.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.garravan.irt.common.model.enumeration.ReleaseStatus;
import com.garravan.irt.common.model.enumeration.TicketType;
import com.garravan.irt.common.model.exception.DataDeserializationException;
import com.garravan.irt.common.model.exception.DataSerializationException;
import com.garravan.irt.common.model.release.ReleaseIntegrationScenario;

import java.io.IOException;
import java.io.Serializable;
import java.util.Date;
import java.util.List;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

@Getter
@Setter
@ToString(exclude = "additionalData")
@FieldDefaults(level = AccessLevel.PRIVATE)
public class Release extends AbstractEntity {

    @JsonIgnore
    String organizationId;
    String title;
    String version;
    Date creationDate;
    String createdBy;
    Date releaseDate;
    String releasedBy;

    /**
     * A new release starts as DRAFT until a setter or JSON binding replaces it.
     */
    ReleaseStatus status = ReleaseStatus.DRAFT;

    String defaultAssigneeEmail;

    TicketType defaultTicketType;

    String defaultSourceLandscapeId;
    String defaultTargetLandscapeId;
    String defaultMigrationLandscapeId;

    String additionalData;

    /**
     * Kept out of JSON so that only the string form of the extra data is written or read.
     */
    @JsonIgnore
    AdditionalData deserializedAdditionalData;

    Landscape defaultSourceLandscape;
    Landscape defaultTargetLandscape;
    Landscape defaultMigrationLandscape;

    List<Ticket> tickets;
    List<ReleaseIntegrationScenario> integrationScenarios;

    Integer ticketsCount;

    /**
     * Picks a landscape by ticket type: DEVELOPMENT gives the default target landscape and
     * MIGRATION gives the default migration landscape. Any other type, or a null type, gives null.
     */
    public String getDefaultMainLandscapeId() {
        String landscapeId = null;
        if (TicketType.DEVELOPMENT.equals(this.defaultTicketType)) {
            landscapeId = this.defaultTargetLandscapeId;
        } else if (TicketType.MIGRATION.equals(this.defaultTicketType)) {
            landscapeId = this.defaultMigrationLandscapeId;
        }
        return landscapeId;
    }

    public static String serializeAdditionalData(AdditionalData additionalData) {
        try {
            return jsonMapper.writeValueAsString(additionalData);
        } catch (JsonProcessingException ex) {
            throw new DataSerializationException(String.format("Error occurred while serializing additional data " +
                    "%s for TestCase model.", additionalData), ex);
        }
    }

    /**
     * A null string yields an empty AdditionalData instead of an error, so a release with no extra
     * data still reads cleanly. Malformed JSON is wrapped in DataDeserializationException.
     */
    public static AdditionalData deserializeAdditionalData(String serializedAdditionalData) {
        try {
            return serializedAdditionalData != null ?
                    jsonMapper.readValue(serializedAdditionalData, AdditionalData.class)
                    : new AdditionalData();
        } catch (IOException ex) {
            throw new DataDeserializationException(String.format("Error occurred while deserializing additional data " +
                    "%s for TestCase model.", serializedAdditionalData), ex);
        }
    }

    @JsonIgnore
    public Release getSelf() {
        return this;
    }

    /**
     * Parses lazily on first access and then returns the same instance, so edits to it last until
     * the string is replaced.
     */
    public AdditionalData getDeserializedAdditionalData() {
        if (deserializedAdditionalData == null) {
            deserializedAdditionalData = deserializeAdditionalData(additionalData);
        }
        return deserializedAdditionalData;
    }

    /**
     * The cache is dropped first so that a later read parses the new string instead of returning
     * the old object.
     */
    public void setAdditionalData(String additionalData) {
        this.deserializedAdditionalData = null;
        this.additionalData = additionalData;
    }

    /**
     * Going through the getter makes sure a never-read string is parsed before it is written back.
     * With nothing cached, this is a parse and re-serialize round trip.
     */
    public void serializeAdditionalData() {
        this.additionalData = serializeAdditionalData(getDeserializedAdditionalData());
    }

    @FieldDefaults(level = AccessLevel.PRIVATE)
    @NoArgsConstructor
    @EqualsAndHashCode
    @ToString
    public static class AdditionalData implements Serializable {
    }
}
