/*
 * Holds one tracked object version: its stored columns, type-specific data kept as JSON, and
 * fields filled on demand such as tags, parent and child objects, and the iFlow configuration
 * object. Static helpers build the composite names used as keys: "name|namespace" for repository
 * objects, "externalVersionId|swcId" for links, and the resource part of an iFlow resource name.
 * The JSON follows the lazy cycle of parse and cache, edit, then serializeAdditionalData, with
 * setAdditionalData dropping the cache. Here a blank string is parsed as if it were null.
 */
package com.garravan.irt.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.garravan.integration.cpi.entity.runtime_artifacts.CpiExternalConfiguration;
import com.garravan.integration.directory.dto.DesignObjectID;
import com.garravan.integration.tpm.entity.B2BScenarioMetadata;
import com.garravan.irt.common.model.cpiobjectmodel.SenderMetadata;
import com.garravan.irt.common.model.ctt.TrackedObjectShortInfo;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

/**
 * One version of an object tracked in a registry (PI, CPI, TPM, ...). Versions of the same object
 * share a group id and are chained by previous/next version ids.
 */
@Getter
@Setter
@ToString(callSuper = true, onlyExplicitlyIncluded = true)
public class TrackedObject extends AbstractEntity {

    @ToString.Include
    private String name;
    private String displayedName;
    @ToString.Include
    private TrackedObjectType objectType;
    private RegistryType registryType;
    @ToString.Include
    private String agentId;
    /**
     * Shared by all versions of the object; tags are linked through it rather than to a single
     * version.
     */
    private String groupId;
    @JsonIgnore
    private String organizationId;
    private String previousVersionId;
    private String nextVersionId;
    private String externalId;
    private String externalVersionId;
    private String swcId;
    private String swcName;
    private String version;
    private Integer revision;
    private Date lastChangeDate;
    private String changeBy;
    private boolean deleted;
    private String payloadId;

    private String additionalData;

    @JsonIgnore
    private AdditionalData deserializedAdditionalData;

    // filled on demand, not stored with the object
    private BlobStoreEntry payloadEntry;
    /**
     * Tags, children and parents start as empty lists, so callers can add to them without a null
     * check.
     */
    private List<Tag> tags = new ArrayList<>();
    private int tagsCount;
    private List<TrackedObject> childObjects = new ArrayList<>();
    private List<TrackedObject> parentObjects = new ArrayList<>();
    private boolean canHaveVersionsAcrossLandscapes;
    private boolean hasMoreThanOneVersion;
    private String swcUsedInTheLink;
    private TrackedObject iflowConfigurationTrackedObject;
    private String registryTitle;
    private String trackedObjectTitle;
    private Boolean attachedToTicket;
    private Date attachedToTicketAt;

    /**
     * Repository objects are named "name|namespace"; a null id gives null.
     */
    public static String extractName(DesignObjectID designObjectID) {
        if (designObjectID == null) {
            return null;
        }
        // For name "Order" and namespace "urn:x", the result is "Order|urn:x".
        return String.format("%s|%s", designObjectID.getName(), designObjectID.getNamespace());
    }

    /**
     * An iFlow resource is stored under "iFlowName|resourceName"; returns the part after the last
     * '|', or the whole name when there is none.
     */
    public static String extractIFlowResourceNameFromFullName(String fullName) {
        // For "Flow|script.groovy" this returns "script.groovy", and for "a|b|c" only "c". A null
        // name returns null, because contains is false.
        return StringUtils.contains(fullName, '|') ? StringUtils.substringAfterLast(fullName, "|") : fullName;
    }

    /**
     * Type under which a resource of an iFlow is shared between iFlows; other types are their own
     * shared type.
     */
    public static TrackedObjectType getSharedObjectType(TrackedObjectType objectType) {
        // A null type passes through as null.
        if (objectType == null) {
            return null;
        }
        return switch (objectType) {
            case SCRIPT -> TrackedObjectType.SHARED_SCRIPT;
            case MAPPING -> TrackedObjectType.SHARED_MAPPING;
            case SCHEMA -> TrackedObjectType.SHARED_SCHEMA;
            // For example, SCRIPT becomes SHARED_SCRIPT, while SHARED_SCRIPT or any other type
            // maps to itself.
            default -> objectType;
        };
    }

    @JsonIgnore
    public TrackedObject getSelf() {
        return this;
    }

    /**
     * "externalVersionId|swcId", the form kept in the parent's linked ids.
     */
    @JsonIgnore
    public String getExternalVersionIdAndSwcId() {
        // Pairs with linkedTrackedObjectExternalVersionAndSwcIds on the parent, so the two strings
        // must be built the same way.
        return String.format("%s|%s", externalVersionId, swcId);
    }

    @JsonIgnore
    public String getExternalIdAndSwcId() {
        // Same "x|swcId" shape as the method above, but built from externalId instead of
        // externalVersionId.
        return String.format("%s|%s", externalId, swcId);
    }

    /**
     * Design-time externalized parameters, read from the iFlow configuration object; empty when
     * none was loaded.
     */
    @JsonIgnore
    public List<CpiExternalConfiguration> getIflowCpiExternalConfigurationList() {
        // When there is nothing, a new list is returned on each call, so adding to it changes
        // nothing stored. Otherwise the list is the configuration object's cached one, and edits
        // reach it.
        if (iflowConfigurationTrackedObject == null
            || iflowConfigurationTrackedObject.getDeserializedAdditionalData().getExternalConfigurations() == null) {
            return new ArrayList<>();
        }
        return iflowConfigurationTrackedObject.getDeserializedAdditionalData().getExternalConfigurations();
    }

    public TrackedObjectShortInfo toTrackedObjectShortInfo() {
        // Copies only the fields a short listing needs; tags, children and additional data are
        // left out.
        return new TrackedObjectShortInfo(getId(), name, displayedName, agentId, objectType, swcName, groupId, version, deleted);
    }

    /**
     * Parses once and caches the result; with no string an empty object is cached.
     */
    public AdditionalData getDeserializedAdditionalData() {
        if (deserializedAdditionalData == null) {
            deserializedAdditionalData = deserializeAdditionalData(additionalData);
        }
        return deserializedAdditionalData;
    }

    /**
     * Call after editing the cached object, otherwise additionalData keeps the old string.
     */
    public void serializeAdditionalData() {
        additionalData = serializeAdditionalData(getDeserializedAdditionalData());
    }

    /**
     * Drops the cache so the next read parses the new string.
     */
    public void setAdditionalData(String additionalData) {
        this.deserializedAdditionalData = null;
        this.additionalData = additionalData;
    }

    public static String serializeAdditionalData(AdditionalData additionalData) {
        return writeJson(additionalData, "TrackedObject");
    }

    public static AdditionalData deserializeAdditionalData(String serializedAdditionalData) {
        // defaultIfBlank turns "" or whitespace into null before parsing, so blank columns read
        // like missing ones.
        return readJson(StringUtils.defaultIfBlank(serializedAdditionalData, null), AdditionalData.class, AdditionalData::new, "TrackedObject");
    }

    /**
     * Type-specific data, kept as JSON in additionalData. Most fields apply to one registry only.
     */
    @Getter
    @Setter
    @ToString
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class AdditionalData implements Serializable {

        // payload
        private String contentType;
        private String fileName;
        private String fingerprint;
        private String changedByFromApi;

        // links to children, kept as "externalVersionId|swcId" resp. by name
        private Set<String> linkedTrackedObjectExternalVersionAndSwcIds = new HashSet<>();
        /**
         * A freshly built object starts with both link collections empty.
         */
        private List<LinkToTrackedObjectByName> linkedTrackedObjectNames = new ArrayList<>();

        // repository objects
        private String xmlNamespace;
        private String idocRootElementValue;

        // directory objects
        private ChannelInfo channelInfo;

        // Cloud Integration artifacts
        private String packageTechnicalName;
        private String packageDisplayedName;
        private String packageExternalId;
        private String artifactDescription;
        private String cpiArtifactArchiveId;
        private String runtimeArtifactId;
        private String runtimeLocationId;
        private String runtimeStatus;
        private Date deployedOn;
        private String deployedBy;
        private Date undeployedOn;
        private String undeployedBy;
        /**
         * These lists start empty on a new object. externalConfigurations below stays null until
         * set, which is why getIflowCpiExternalConfigurationList checks it for null.
         */
        private List<SenderMetadata> senderMetadataList = new ArrayList<>();
        private List<CpiExternalConfiguration> deployedArtifactExternalizedProperties = new ArrayList<>();
        // design-time externalized parameters, on an iFlow configuration object
        private List<CpiExternalConfiguration> externalConfigurations;
        // shared artifact created by a PI-to-CPI migration from this PI object
        private String sourcePiTrackedObjectId;

        // Partner Directory
        private List<String> interfaceDeterminationUrls = new ArrayList<>();
        private List<String> embeddedInterfaceDeterminationUrls = new ArrayList<>();

        // API Management
        private String apiProxyArchiveId;

        // Cloud TPM
        private String tpmBusinessEntityShortName;
        private String tpmBusinessEntityUrl;
        private String tpmObjectCountry;
        private String tpmObjectCreatedBy;
        private Date tpmObjectCreatedAt;
        private String parentCompanyId;
        private String migStatus;
        private String cloudAgreementId;
        private String b2bScenarioDetailsId;
        /**
         * The direction comes from the B2BScenarioMetadata.Direction enum of the TPM entity
         * package.
         */
        private B2BScenarioMetadata.Direction b2bScenarioDirection;
        private String customMappingIFlowUrl;
        private String preIFlowUrl;
        private String postIFlowUrl;

        /**
         * A child referred to by name (and, for a MIG, by version) until it is linked by id.
         */
        @Getter
        @Setter
        @ToString
        @NoArgsConstructor
        @AllArgsConstructor
        public static class LinkToTrackedObjectByName implements Serializable {

            private String name;
            private TrackedObjectType objectType;
            private String versionId;
        }
    }
}
