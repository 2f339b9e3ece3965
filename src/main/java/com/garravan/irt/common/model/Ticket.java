/*
 * Holds a ticket, the values loaded around it for display and transport, and a small set of
 * settings kept as JSON. getMainLandscapeId picks which landscape id applies based on the ticket
 * type, and addTag appends to a list that it creates when missing. The additionalData methods
 * follow the parse, cache, edit and write-back cycle, with setAdditionalData dropping the cache.
 * FieldDefaults makes every field private, so fields without a modifier are not package-visible.
 */
package com.garravan.irt.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.irt.common.model.enumeration.TestRunStatus;
import com.garravan.irt.common.model.enumeration.TicketStatus;
import com.garravan.irt.common.model.enumeration.TicketType;
import com.garravan.irt.common.model.transport.Transport;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

/**
 * A unit of change: the objects it holds are tested and then transported along its landscape.
 * The fields after additionalData are not stored; the search services fill them on demand.
 */
@Getter
@Setter
@ToString(callSuper = true, onlyExplicitlyIncluded = true)
@FieldDefaults(level = AccessLevel.PRIVATE)
public class Ticket extends AbstractEntity {

    @ToString.Include
    String technicalTicketId;
    @ToString.Include
    String name;
    String descriptionLog;
    @ToString.Include
    TicketType ticketType;
    @ToString.Include
    TicketStatus status;
    @JsonIgnore
    String organizationId;
    Date creationDate;
    String createdBy;
    String assigneeEmail;
    String externalTicketId;
    String externalTicketLink;
    String releaseId;
    String testingTemplateId;
    String targetLandscapeId;
    String migrationLandscapeId;

    String additionalData;

    @JsonIgnore
    AdditionalData deserializedAdditionalData;

    /**
     * Joined or derived values that this class never sets. Apart from tags, these lists start as
     * null.
     */
    String createdByDisplayedName;
    Release release;
    Landscape targetLandscape;
    List<TrackedObject> cttProObjects;
    List<TestCase> testCases;
    List<String> dependsOnTechnicalTicketIds;
    List<String> dependentTechnicalTicketIds;
    List<String> tagIds;
    /**
     * Starts empty, but a setter can set it to null, which is why addTag checks first.
     */
    List<Tag> tags = new ArrayList<>();
    TestRunStatus lastRunStatus;

    List<Transport> transports;
    List<LandscapeItem> landscapeItems;
    boolean readyForImport;
    /**
     * Both start empty, so a ticket nobody filled reports no target systems and no next import
     * steps.
     */
    Set<String> targetSystemsToApplyImport = new HashSet<>();
    // transport id -> id of the landscape item the transport can be imported to next (null if none)
    Map<String, String> transportIdToLandscapeItemIdMap = new HashMap<>();

    /**
     * The landscape the ticket's objects move along: the target landscape for DEVELOPMENT
     * tickets, the migration landscape for MIGRATION tickets, else null.
     */
    @JsonIgnore
    public String getMainLandscapeId() {
        // Comparing from the constant side makes a null ticketType fall through to null instead of
        // throwing.
        if (TicketType.DEVELOPMENT.equals(ticketType)) {
            return targetLandscapeId;
        } else if (TicketType.MIGRATION.equals(ticketType)) {
            return migrationLandscapeId;
        }
        return null;
    }

    public void addTag(Tag tag) {
        // Recreates the list if it was set to null, so the add that follows has a list to go into.
        if (tags == null) {
            tags = new ArrayList<>();
        }
        tags.add(tag);
    }

    public static String serializeAdditionalData(AdditionalData additionalData) {
        // Passes the object and the class name to the inherited writeJson.
        return writeJson(additionalData, "Ticket");
    }

    /**
     * A null string gives an empty AdditionalData.
     */
    public static AdditionalData deserializeAdditionalData(String serializedAdditionalData) {
        return readJson(serializedAdditionalData, AdditionalData.class, AdditionalData::new, "Ticket");
    }

    /**
     * Parses once and caches the result until setAdditionalData replaces the string.
     */
    public AdditionalData getDeserializedAdditionalData() {
        if (deserializedAdditionalData == null) {
            deserializedAdditionalData = deserializeAdditionalData(additionalData);
        }
        return deserializedAdditionalData;
    }

    public void setAdditionalData(String additionalData) {
        // Order matters: clearing the cache first keeps the next read from returning data parsed
        // from the old string.
        this.deserializedAdditionalData = null;
        this.additionalData = additionalData;
    }

    public void serializeAdditionalData() {
        // Parses when nothing is cached, so the write works even if the data was never read.
        this.additionalData = serializeAdditionalData(getDeserializedAdditionalData());
    }

    /**
     * Starts with an empty set, so a freshly built instance serializes a set rather than null.
     */
    @Getter
    @Setter
    @NoArgsConstructor
    @ToString
    @FieldDefaults(level = AccessLevel.PRIVATE)
    public static class AdditionalData implements Serializable {

        /**
         * Groups of the tracked objects the ticket started from (source side of the landscape).
         */
        Set<String> sourceTrackedObjectGroupIds = new HashSet<>();
    }
}
