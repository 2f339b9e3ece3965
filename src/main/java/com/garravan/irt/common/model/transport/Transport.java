/*
 * Transport entity holding stored fields, the JSON text of extra data with a lazily parsed cache,
 * and fields filled in for display. Landscape lookups all go through the loaded landscape's
 * ordered item list: the first item is the source, a target is found by id, and the previous item
 * is the one just before it; the agent getters map those items to their agents. The additionalData
 * string and its parsed AdditionalData must stay in step: edit the parsed object, then call
 * serializeAdditionalData() before storing, and replace the string only through setAdditionalData
 * so the cache is dropped.
 */
package com.garravan.irt.common.model.transport;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.enumeration.TransportStatus;
import com.garravan.irt.common.model.enumeration.TransportType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

/**
 * Moves the objects of its tickets along the landscape, one landscape item after another. The
 * fields after additionalData are not stored; the search services fill them on demand.
 */
@Getter
@Setter
@ToString(callSuper = true, onlyExplicitlyIncluded = true)
@FieldDefaults(level = AccessLevel.PRIVATE)
public class Transport extends AbstractEntity {

    /**
     * Only fields marked ToString.Include, plus the parent's toString, are printed, so lists, the
     * landscape and related transports never appear in toString.
     */
    @ToString.Include
    String technicalTransportId;
    @ToString.Include
    String name;
    @JsonIgnore
    String organizationId;
    @ToString.Include
    TransportType transportType;
    @ToString.Include
    TransportStatus status;
    boolean active;
    boolean valid;
    String landscapeId;
    // transports requested together share a group id
    String groupId;
    String batchId;
    String externalId;
    Date creationDate;
    String createdBy;
    String importedBy;
    String assignedReviewer;
    boolean scheduled;
    String scheduledBy;
    Date scheduledAt;

    /**
     * JSON form of AdditionalData; this is the stored value, and the parsed field below is only a
     * cache of it.
     */
    String additionalData;

    /**
     * Parsed cache of additionalData; null means not parsed yet, and Jackson leaves it out of
     * JSON.
     */
    @JsonIgnore
    AdditionalData deserializedAdditionalData;

    String createdByDisplayedName;
    String importedByDisplayedName;
    Landscape landscape;
    List<Ticket> tickets;
    List<TransportItem> transportItems;
    List<Transport> ctsChildTransports;
    Transport rootTransport;
    List<Transport> transportsWithTheSameGroupId;

    /**
     * Flags and target ids telling which action is possible and on which landscape item; nothing
     * in this class computes them.
     */
    boolean possibleToImport;
    boolean possibleToRollback;
    boolean possibleToCompleteTransport;
    String landscapeItemIdToImportTo;
    String landscapeItemIdToRollback;
    String landscapeItemIdToCompleteTransport;

    /**
     * Kept out of JSON, or the object would be written inside itself.
     */
    @JsonIgnore
    public Transport getSelf() {
        return this;
    }

    /**
     * The first item of the landscape; empty when the landscape is not loaded or has no items.
     */
    @JsonIgnore
    public Optional<LandscapeItem> getSourceLandscapeItem() {
        // Each step can empty the Optional: no landscape, a null item list or an empty list all
        // give empty.
        return Optional.ofNullable(landscape)
            .map(Landscape::getLandscapeItems)
            .filter(landscapeItems -> !landscapeItems.isEmpty())
            .map(landscapeItems -> landscapeItems.get(0));
    }

    /**
     * The landscape item with the given id.
     */
    public Optional<LandscapeItem> getTargetLandscapeItem(String targetLandscapeItemId) {
        // Items with a null id are skipped, so a null target id matches nothing; if ids repeat,
        // the first match wins.
        return Optional.ofNullable(landscape)
            .map(Landscape::getLandscapeItems)
            .flatMap(landscapeItems -> landscapeItems.stream()
                .filter(landscapeItem -> landscapeItem.getId() != null && landscapeItem.getId().equals(targetLandscapeItemId))
                .findFirst());
    }

    /**
     * The landscape item just before the given one; empty when the given one is the first or is not
     * found.
     */
    public Optional<LandscapeItem> getPrevLandscapeItem(String targetLandscapeItemId) {
        return getTargetLandscapeItem(targetLandscapeItemId)
            .flatMap(targetLandscapeItem -> {
                // landscape is non-null here, since getTargetLandscapeItem found the item inside
                // it.
                List<LandscapeItem> landscapeItems = landscape.getLandscapeItems();
                // The item was taken from this same list, so indexOf finds it; index 0 (the
                // source) gives empty. E.g. items [DEV, QA, PRD] and the id of PRD give QA.
                int index = landscapeItems.indexOf(targetLandscapeItem);
                return index > 0 ? Optional.of(landscapeItems.get(index - 1)) : Optional.empty();
            });
    }

    @JsonIgnore
    public Optional<Agent> getSourceAgent() {
        // Empty when there is no source item; an item with a null agent also gives empty, as
        // Optional.map turns null into empty.
        return getSourceLandscapeItem().map(LandscapeItem::getAgent);
    }

    public Optional<Agent> getPrevAgent(String targetLandscapeItemId) {
        return getPrevLandscapeItem(targetLandscapeItemId).map(LandscapeItem::getAgent);
    }

    public Optional<Agent> getTargetAgent(String targetLandscapeItemId) {
        return getTargetLandscapeItem(targetLandscapeItemId).map(LandscapeItem::getAgent);
    }

    public static String serializeAdditionalData(AdditionalData additionalData) {
        return writeJson(additionalData, "Transport");
    }

    /**
     * A null string gives an empty AdditionalData.
     */
    public static AdditionalData deserializeAdditionalData(String serializedAdditionalData) {
        return readJson(serializedAdditionalData, AdditionalData.class, AdditionalData::new, "Transport");
    }

    /**
     * Parses once and caches the result until setAdditionalData replaces the string.
     */
    public AdditionalData getDeserializedAdditionalData() {
        if (deserializedAdditionalData == null) {
            // Parses only while the cache is null; edits made to the returned object stay in the
            // cache and reach the string only through serializeAdditionalData().
            deserializedAdditionalData = deserializeAdditionalData(additionalData);
        }
        return deserializedAdditionalData;
    }

    public void setAdditionalData(String additionalData) {
        // Dropping the cache first makes the next read parse the new string; without it, the old
        // parsed data would be returned and written back on the next serializeAdditionalData().
        this.deserializedAdditionalData = null;
        this.additionalData = additionalData;
    }

    public void serializeAdditionalData() {
        // Parses first if nothing is cached yet, then writes the current parsed state back as the
        // stored string.
        this.additionalData = serializeAdditionalData(getDeserializedAdditionalData());
    }

    /**
     * Stored as JSON in additionalData; both collections start empty, so a fresh object can be
     * filled without null checks.
     */
    @Getter
    @Setter
    @NoArgsConstructor
    @ToString
    @FieldDefaults(level = AccessLevel.PRIVATE)
    public static class AdditionalData implements Serializable {

        // reviews per target landscape item (non-binary CPI landscapes)
        Map<String, LandscapeItemApprovalData> landscapeItemIdToLandscapeItemApprovalData = new HashMap<>();
        // reviews of the whole transport (all other landscapes), oldest first
        List<TransportApprovalData> transportApprovalDataList = new ArrayList<>();
        String transportProcessErrorMessage;

        /**
         * The latest review (by approval date, then by position) whose status is one of the given
         * ones; null when there is none.
         */
        public TransportApprovalData getLastTransportApprovalDataByApprovalStatus(Set<TransportApprovalStatus> approvalStatuses) {
            // Linear scan that keeps the best match so far: a later entry replaces it when its
            // date is equal or later, so ties go to the later position. E.g. [APPROVED 10:00,
            // DECLINED 11:00, APPROVED 11:00] with {APPROVED} gives the third entry; with
            // {APPROVED, DECLINED} also the third, since 11:00 ties and it comes later.
            TransportApprovalData lastTransportApprovalData = null;
            for (TransportApprovalData transportApprovalData : transportApprovalDataList) {
                // approvalStatuses must not be null; an empty set matches nothing, so the result
                // is null.
                if (!approvalStatuses.contains(transportApprovalData.getApprovalStatus())) {
                    continue;
                }
                // nullsFirst puts a missing date before any real one, so a dated entry never loses
                // to an undated one, and two undated entries compare equal, so the later one wins.
                if (lastTransportApprovalData == null
                    || Comparator.nullsFirst(Comparator.<Date>naturalOrder())
                        .compare(transportApprovalData.getApprovalDate(), lastTransportApprovalData.getApprovalDate()) >= 0) {
                    lastTransportApprovalData = transportApprovalData;
                }
            }
            return lastTransportApprovalData;
        }
    }
}
