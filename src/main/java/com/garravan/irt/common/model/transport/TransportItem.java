/*
 * Transport item entity holding stored fields, the JSON text of extra data with a lazily parsed
 * cache like Transport's, and a static helper that lines items up by their source item. The helper
 * reads landscape order from the landscape's item list, whose first entry is the source landscape
 * item. getTrackedObjectName falls back to the parsed additional data, so it may trigger a parse.
 * As with Transport, replace the string only through setAdditionalData and call
 * serializeAdditionalData() after editing the parsed object.
 */
package com.garravan.irt.common.model.transport;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TransportItemStatus;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

import org.apache.commons.lang3.StringUtils;

/**
 * One object of a transport on one landscape item. Items on target landscape items point to the
 * source item they were made from.
 */
@Getter
@Setter
@ToString(callSuper = true, onlyExplicitlyIncluded = true)
@FieldDefaults(level = AccessLevel.PRIVATE)
public class TransportItem extends AbstractEntity {

    @ToString.Include
    String transportId;
    @ToString.Include
    String landscapeItemId;
    @ToString.Include
    String sourceTransportItemId;
    @ToString.Include
    String trackedObjectId;
    @ToString.Include
    String objectName;
    Date objectModificationDate;
    @ToString.Include
    TransportItemStatus status;
    String errorMessage;

    /**
     * Stored JSON form of AdditionalData; the field below caches its parsed form.
     */
    String additionalData;

    @JsonIgnore
    AdditionalData deserializedAdditionalData;

    LandscapeItem landscapeItem;
    @JsonIgnore
    TrackedObject trackedObjectForReverting;

    /**
     * Groups the items by the source item they come from: key = source item id, element 0 = the
     * source item (on the first landscape item), then the items made from it in landscape order.
     * Items whose source item is not among the given ones are left out.
     */
    public static Map<String, TransportItem[]> buildSourceTransportItemIdToTransportItemsMap(List<TransportItem> transportItems, Landscape landscape) {
        // Ids in landscape order; a position in this list is the sort key used below. The
        // landscape and its item list must be non-null.
        List<String> landscapeItemIds = landscape.getLandscapeItems().stream().map(AbstractEntity::getId).toList();
        // With no landscape items the source id is null, and StringUtils.equals(null, null) is
        // true, so items with a null landscape item id are then treated as source items.
        String sourceLandscapeItemId = landscapeItemIds.isEmpty() ? null : landscapeItemIds.get(0);

        Map<String, List<TransportItem>> sourceTransportItemIdToTransportItems = new LinkedHashMap<>();
        for (TransportItem transportItem : transportItems) {
            if (StringUtils.equals(sourceLandscapeItemId, transportItem.getLandscapeItemId())) {
                // Each source item starts its own group, keyed by its own id; a repeated id
                // replaces the earlier group, and LinkedHashMap keeps the input order of source
                // items.
                sourceTransportItemIdToTransportItems.put(transportItem.getId(), new ArrayList<>(List.of(transportItem)));
            }
        }
        List<TransportItem> targetTransportItems = new ArrayList<>(transportItems);
        // Works on a copy, so the caller's list is left unchanged, and drops the source items from
        // it.
        targetTransportItems.removeIf(transportItem -> StringUtils.equals(sourceLandscapeItemId, transportItem.getLandscapeItemId()));
        // Sorts by position in the landscape; an item on an unknown landscape item gets -1 and
        // sorts first. List.sort is stable, so items on the same landscape item keep their input
        // order.
        targetTransportItems.sort(Comparator.comparingInt(transportItem -> landscapeItemIds.indexOf(transportItem.getLandscapeItemId())));
        for (TransportItem targetTransportItem : targetTransportItems) {
            // An item whose source item id is null, or is not the id of a source item in this
            // list, finds no group and is dropped.
            List<TransportItem> group = sourceTransportItemIdToTransportItems.get(targetTransportItem.getSourceTransportItemId());
            if (group != null) {
                group.add(targetTransportItem);
            }
        }

        Map<String, TransportItem[]> result = new LinkedHashMap<>();
        // Turns each list into an array whose element 0 is always the source item. E.g. source S
        // on DEV, then A on PRD and B on QA, both from S, give S -> [S, B, A].
        sourceTransportItemIdToTransportItems.forEach((sourceTransportItemId, group) -> result.put(sourceTransportItemId, group.toArray(new TransportItem[0])));
        return result;
    }

    /**
     * Kept out of JSON, or the object would be written inside itself.
     */
    @JsonIgnore
    public TransportItem getSelf() {
        return this;
    }

    /**
     * The object's name; for an untracked object of a PI transport request, the name of its XI
     * reference.
     */
    public String getTrackedObjectName() {
        // A non-blank stored name wins; otherwise the parsed additional data is read, which parses
        // it on first use.
        if (StringUtils.isNotBlank(objectName)) {
            return objectName;
        }
        XiReferenceMetadata xiReferenceMetadata = getDeserializedAdditionalData().getXiReferenceMetadata();
        // Null when there is neither a name nor XI reference metadata.
        return xiReferenceMetadata != null ? xiReferenceMetadata.getName() : null;
    }

    public static String serializeAdditionalData(AdditionalData additionalData) {
        return writeJson(additionalData, "TransportItem");
    }

    /**
     * A null string gives an empty AdditionalData.
     */
    public static AdditionalData deserializeAdditionalData(String serializedAdditionalData) {
        return readJson(serializedAdditionalData, AdditionalData.class, AdditionalData::new, "TransportItem");
    }

    /**
     * Parses once and caches the result until setAdditionalData replaces the string.
     */
    public AdditionalData getDeserializedAdditionalData() {
        // Same lazy cache as in Transport: it parses only while the cache is null, and later edits
        // to the returned object reach the string only through serializeAdditionalData().
        if (deserializedAdditionalData == null) {
            deserializedAdditionalData = deserializeAdditionalData(additionalData);
        }
        return deserializedAdditionalData;
    }

    public void setAdditionalData(String additionalData) {
        // Clears the cache first so the next read parses the new string instead of returning stale
        // data.
        this.deserializedAdditionalData = null;
        this.additionalData = additionalData;
    }

    public void serializeAdditionalData() {
        // Parses first if nothing is cached, then writes the current parsed state back as the
        // string.
        this.additionalData = serializeAdditionalData(getDeserializedAdditionalData());
    }

    /**
     * Stored as JSON in additionalData; unset fields stay null or false.
     */
    @Getter
    @Setter
    @NoArgsConstructor
    @ToString
    @FieldDefaults(level = AccessLevel.PRIVATE)
    public static class AdditionalData implements Serializable {

        String objectDisplayedName;
        // id of the tracked object that holds the target's state before the import (for rollback)
        String objectIdOfStateBeforeImport;
        boolean proTransportWithExternalTransportManagement;
        XiReferenceMetadata xiReferenceMetadata;
    }
}
