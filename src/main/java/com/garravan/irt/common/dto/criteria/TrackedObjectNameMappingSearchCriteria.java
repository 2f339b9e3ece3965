/*
 * Holds the filter values for a search over tracked object name mappings, on top of the
 * organization id kept by the parent criteria class. Lombok generates the accessors, and an
 * equals/hashCode that also compares the parent's fields. Instances are made with the one-argument
 * constructor and setters, or with the builder reached through builder(organizationId).
 */
package com.garravan.irt.common.dto.criteria;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.List;

import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class TrackedObjectNameMappingSearchCriteria extends AbstractEntitySearchCriteria {

    private List<String> correlationIds;
    private List<String> globalCorrelationIds;

    private List<String> landscapeItemIds;

    private List<String> trackedObjectGroupIds;

    /**
     * Boolean wrappers rather than primitives, so these filters can stay null instead of
     * defaulting to false.
     */
    private Boolean source;
    private Boolean relatedObjectDeleted;

    private List<TrackedObjectType> objectTypes;
    private List<TrackedObjectType> excludedObjectTypes;
    private List<String> objectNames;

    public TrackedObjectNameMappingSearchCriteria(String organizationId) {
        super(organizationId);
    }

    /**
     * Lombok builds the builder from this constructor's parameters, organizationId included, and
     * toBuilder lets an existing criteria be copied and changed.
     */
    @Builder(
        toBuilder = true,
        builderMethodName = "hiddenBuilder"
    )
    public TrackedObjectNameMappingSearchCriteria(String organizationId,
                                                  List<String> correlationIds,
                                                  List<String> globalCorrelationIds,
                                                  List<String> landscapeItemIds,
                                                  List<String> trackedObjectGroupIds,
                                                  Boolean source,
                                                  Boolean relatedObjectDeleted,
                                                  List<TrackedObjectType> objectTypes,
                                                  List<TrackedObjectType> excludedObjectTypes,
                                                  List<String> objectNames) {
        // organizationId is handed to the parent constructor, so the builder sets it through the
        // superclass.
        super(organizationId);
        this.correlationIds = correlationIds;
        this.globalCorrelationIds = globalCorrelationIds;
        this.landscapeItemIds = landscapeItemIds;
        this.trackedObjectGroupIds = trackedObjectGroupIds;
        this.source = source;
        this.relatedObjectDeleted = relatedObjectDeleted;
        this.objectTypes = objectTypes;
        this.excludedObjectTypes = excludedObjectTypes;
        this.objectNames = objectNames;
    }

    /**
     * Public entry point that wraps hiddenBuilder, so every caller starts with the organization id
     * already set, e.g. builder(orgId).objectNames(names).build().
     */
    public static TrackedObjectNameMappingSearchCriteriaBuilder builder(String organizationId) {
        return TrackedObjectNameMappingSearchCriteria.hiddenBuilder().organizationId(organizationId);
    }
}
