/*
 * Holds the conditions for searching the tracked objects of one organization, by agent, ids,
 * group, name, external id, type, registry type and two boxed flags. It is made either by the
 * one-argument constructor plus setters, or by builder(organizationId), which always sets the
 * organization. toBuilder() copies an instance, so one set of conditions can serve as the base for
 * several searches.
 */
package com.garravan.irt.common.dto.criteria;

import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Null lists and null flags mean no condition. isLastObjects keeps only the latest version of each
 * group; isDeleted filters on the deleted flag.
 */
@Getter
@Setter
@ToString(callSuper = true)
public class TrackedObjectSearchCriteria extends AbstractEntitySearchCriteria {

    /**
     * A single agent id, unlike the other id conditions, which are lists.
     */
    private String agentId;
    private List<String> trackedObjectIds;
    private List<String> groupIds;
    private List<String> objectNames;
    private List<String> externalIds;
    private List<TrackedObjectType> objectTypes;
    /**
     * A separate list from objectTypes; nothing here prevents the same type from being put in both
     * lists.
     */
    private List<TrackedObjectType> excludedTrackedObjectTypes;
    private List<RegistryType> registryTypes;
    private Boolean isDeleted;
    private Boolean isLastObjects;

    public TrackedObjectSearchCriteria(String organizationId) {
        super(organizationId);
    }

    /**
     * Reached through builder(organizationId), so every built instance has its organization.
     */
    @Builder(builderMethodName = "hiddenBuilder", toBuilder = true)
    public TrackedObjectSearchCriteria(
        String organizationId,
        String agentId,
        List<String> trackedObjectIds,
        List<String> groupIds,
        List<String> objectNames,
        List<String> externalIds,
        List<TrackedObjectType> objectTypes,
        List<TrackedObjectType> excludedTrackedObjectTypes,
        List<RegistryType> registryTypes,
        Boolean isDeleted,
        Boolean isLastObjects
    ) {
        super(organizationId);
        this.agentId = agentId;
        this.trackedObjectIds = trackedObjectIds;
        this.groupIds = groupIds;
        this.objectNames = objectNames;
        this.externalIds = externalIds;
        this.objectTypes = objectTypes;
        this.excludedTrackedObjectTypes = excludedTrackedObjectTypes;
        this.registryTypes = registryTypes;
        this.isDeleted = isDeleted;
        this.isLastObjects = isLastObjects;
    }

    /**
     * Presets the organization on the Lombok builder; any field that is not set stays null on the
     * built instance, because every field here is an object type.
     */
    public static TrackedObjectSearchCriteriaBuilder builder(String organizationId) {
        return hiddenBuilder().organizationId(organizationId);
    }
}
