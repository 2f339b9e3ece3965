/*
 * Request body for querying tracked objects: paging counts, sort entities, text filters, type and
 * registry lists, and tag ids. Lombok generates the builder, constructors, getters, setters and
 * toString. toTrackedObjectFilter then combines these values with an organization id supplied by
 * the caller into a TrackedObjectFilter.
 */
package com.garravan.irt.rest.request;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.garravan.irt.common.dto.filter.SortEntity;
import com.garravan.irt.common.dto.filter.TrackedObjectFilter;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
@ToString
public class TrackedObjectsRequest {

    protected List<SortEntity> sortEntities;

    protected int countOfObjectsOnPage;

    protected int countOfSkippedObjects;

    /**
     * These six text filters bind to upper-case JSON keys, while the other fields bind under their
     * field names.
     */
    @JsonProperty("NAME")
    private String name;

    @JsonProperty("DISPLAYED_NAME")
    private String displayedName;

    @JsonProperty("SWC_NAME")
    private String swcName;

    @JsonProperty("OBJECT_TYPE")
    private String objectTypeName;

    @JsonProperty("REGISTRY_TYPE")
    private String registryTypeName;

    @JsonProperty("CHANGE_BY")
    private String changeBy;

    private List<TrackedObjectType> trackedObjectTypes;

    private List<RegistryType> registryTypes;

    /**
     * Passed on beside trackedObjectTypes; this class does not check the two lists against each
     * other.
     */
    private List<TrackedObjectType> excludedTrackedObjectTypes;

    private List<String> tagIds;

    /**
     * Arguments are positional and several are Strings, so reordering them here or in
     * TrackedObjectFilter would still compile but would silently put values into the wrong filter
     * fields.
     */
    public TrackedObjectFilter toTrackedObjectFilter(String organizationId) {
        return new TrackedObjectFilter(
            organizationId,
            sortEntities,
            countOfObjectsOnPage,
            countOfSkippedObjects,
            name,
            displayedName,
            swcName,
            objectTypeName,
            registryTypeName,
            changeBy,
            trackedObjectTypes,
            registryTypes,
            excludedTrackedObjectTypes,
            tagIds
        );
    }
}
