/*
 * Models a transport landscape: an ordered list of items, links to neighbouring landscapes, and
 * landscape-wide settings kept as a JSON string. The settings use a lazy cache.
 * getDeserializedAdditionalData parses the string on first use, callers change the returned
 * object, and serializeAdditionalData() writes it back. setAdditionalData drops the cache so the
 * next read parses the new string. The target accessors work out targets from list position, and
 * the trim methods cut neighbour links so the object graph ends one level deep before JSON output.
 */
package com.garravan.irt.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.irt.common.model.devops.TransportDenyingRules;
import com.garravan.irt.common.model.devops.parametermappingrules.ParameterMappingRules;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.util.ReplacementRule;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

import org.apache.commons.collections4.CollectionUtils;

/**
 * A chain of systems objects are transported along. The first landscape item is the source, the
 * others are targets in transport order. Landscapes of a composite landscape are linked to their
 * predecessors and successors. Two landscapes are equal when their ids are.
 */
@Getter
@Setter
@ToString(callSuper = true, exclude = {"additionalData", "deserializedAdditionalData", "successors", "predecessors"})
@FieldDefaults(level = AccessLevel.PRIVATE)
public class Landscape extends AbstractEntity {

    String name;
    // Kept out of the JSON in both directions.
    @JsonIgnore
    String organizationId;
    Platform platform;
    boolean binary;
    boolean idempotent;
    boolean useIntegratedTransportManagement;
    String compositeLandscapeId;
    String fetchExternalTicketsSendMessageRequestId;

    // Order matters: index 0 is the source and the rest are targets. It starts empty, but a setter
    // can still put null here, which the target accessors treat as empty.
    List<LandscapeItem> landscapeItems = new ArrayList<>();

    // Unlike landscapeItems these start null, which is why the trim method reads them through
    // emptyIfNull.
    List<Landscape> successors;
    List<Landscape> predecessors;

    // Raw JSON of AdditionalData; read and change it through getDeserializedAdditionalData instead
    // of parsing it by hand.
    String additionalData;

    // Parsed form of additionalData, filled lazily and cleared whenever the string is replaced.
    @JsonIgnore
    AdditionalData deserializedAdditionalData;

    /**
     * Cuts the links of the given landscapes' neighbours, see the instance method.
     */
    public static void trimToKeepOnlyOneLevelOfSuccessorsAndPredecessors(List<Landscape> landscapes) {
        // A null list is ignored. Trimming runs in list order: if B is a neighbour of A and both
        // are in the list, trimming A already clears B's own links before B's turn, so B keeps
        // none.
        if (landscapes != null) {
            landscapes.forEach(Landscape::trimToKeepOnlyOneLevelOfSuccessorsAndPredecessors);
        }
    }

    /**
     * Keeps the direct successors and predecessors but drops their own links, so the landscape can
     * be written as JSON without running around the chain.
     */
    public void trimToKeepOnlyOneLevelOfSuccessorsAndPredecessors() {
        // Joins successors and predecessors into one new list, either of which may be null; this
        // landscape's own lists stay as they are and only the neighbours lose theirs.
        List<Landscape> neighbours = new ArrayList<>(CollectionUtils.emptyIfNull(successors));
        neighbours.addAll(CollectionUtils.emptyIfNull(predecessors));
        for (Landscape neighbour : neighbours) {
            neighbour.setSuccessors(null);
            neighbour.setPredecessors(null);
        }
    }

    /**
     * All items but the first (source) one, in transport order. Empty when there is no target.
     */
    @JsonIgnore
    public List<LandscapeItem> getTargetLandscapeItems() {
        // CollectionUtils.size treats a null list as 0, so a null list or a single-item list gives
        // a new empty list.
        if (CollectionUtils.size(landscapeItems) < 2) {
            return new ArrayList<>();
        }
        // Copies the subList view, so a caller changing the result does not touch landscapeItems;
        // e.g. [S, T1, T2] gives [T1, T2].
        return new ArrayList<>(landscapeItems.subList(1, landscapeItems.size()));
    }

    /**
     * The item right after the source one, or null when there is none.
     */
    @JsonIgnore
    public LandscapeItem getFirstTargetLandscapeItem() {
        List<LandscapeItem> targetLandscapeItems = getTargetLandscapeItems();
        return targetLandscapeItems.isEmpty() ? null : targetLandscapeItems.get(0);
    }

    /**
     * System id of the first target item's agent; null when there is no such item or its agent is
     * not loaded.
     */
    @JsonIgnore
    public String getFirstTargetAgentSystemId() {
        LandscapeItem firstTargetLandscapeItem = getFirstTargetLandscapeItem();
        if (firstTargetLandscapeItem == null || firstTargetLandscapeItem.getAgent() == null) {
            return null;
        }
        return firstTargetLandscapeItem.getAgent().getSystemId();
    }

    public static String serializeAdditionalData(AdditionalData additionalData) {
        return writeJson(additionalData, "Landscape");
    }

    /**
     * A null string gives an empty AdditionalData.
     */
    public static AdditionalData deserializeAdditionalData(String serializedAdditionalData) {
        return readJson(serializedAdditionalData, AdditionalData.class, AdditionalData::new, "Landscape");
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

    // Replaces the Lombok setter so the cached parse is dropped; clearing it keeps a later read
    // from returning data of the old string.
    public void setAdditionalData(String additionalData) {
        this.deserializedAdditionalData = null;
        this.additionalData = additionalData;
    }

    /**
     * Writes the changes made on getDeserializedAdditionalData back to the stored string.
     */
    public void serializeAdditionalData() {
        // Parses first if nothing was read yet, so on an untouched entity this is a
        // parse-and-write round trip; with a null string it stores the JSON of an empty
        // AdditionalData.
        this.additionalData = serializeAdditionalData(getDeserializedAdditionalData());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Landscape)) {
            return false;
        }
        // Entities without an id are equal only to themselves: the identity check comes first and
        // a null id fails here.
        return getId() != null && getId().equals(((Landscape) o).getId());
    }

    @Override
    public int hashCode() {
        // Matches equals; a null id hashes to 0, the value Objects.hashCode gives for null.
        return Objects.hashCode(getId());
    }

    // A new instance starts with empty lists, empty mapping rules and an empty notification
    // config; only transportDenyingRules starts null, so callers must expect null there.
    @Getter
    @Setter
    @NoArgsConstructor
    @ToString
    @FieldDefaults(level = AccessLevel.PRIVATE)
    public static class AdditionalData implements Serializable {

        List<ReplacementRule> replacementRules = new ArrayList<>();
        List<String> transportReviewerEmails = new ArrayList<>();
        boolean restrictExecution;
        List<String> transportExecutorEmails = new ArrayList<>();
        EmailNotificationConfig emailNotificationConfig = new EmailNotificationConfig();
        // with restricted access only its developers (and admins) may work with the landscape
        boolean restrictAccess;
        List<String> landscapeDeveloperEmails = new ArrayList<>();
        TransportDenyingRules transportDenyingRules;
        ParameterMappingRules commonObjectNameMappingRules = new ParameterMappingRules();
        // archived landscapes are kept but take no new tickets or transports
        boolean archived;
        String archivedBy;
        Date archivedAt;
    }

    /**
     * Which transport events are mailed, and to whom besides the people involved.
     */
    @Getter
    @Setter
    @NoArgsConstructor
    @ToString
    @FieldDefaults(level = AccessLevel.PRIVATE)
    public static class EmailNotificationConfig implements Serializable {

        /**
         * Both flags default to false and the extra address list starts empty, so a new config has
         * both notification kinds off.
         */
        boolean enableForApprovalActions;
        boolean enableForTransportProcessCompletion;
        List<String> additionalEmailsToInformAboutExecution = new ArrayList<>();
    }
}
