/*
 * Holds search criteria for tracked objects, filled from JSON or from the builder. wrapParams
 * makes them ready for a query in a fixed order: it trims the type names, turns them into enum
 * lists, narrowing any preset lists, and then passes the four text criteria to the base class's
 * LIKE helper. initMappedSapUserNames separately collects SAP user names whose mapped user name
 * matches changeBy. Instances are built through builder(organizationId), and toBuilder copies the
 * builder-backed fields.
 */
package com.garravan.irt.common.dto.filter;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.ListUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

@Slf4j
@ToString
public class TrackedObjectFilter extends AbstractFilter {

    /**
     * Column names returned by getPossibleColumnNames; the first six match the JSON property names
     * of the string criteria below, while LAST_CHANGE_DATE has no field here.
     */
    private static final List<String> POSSIBLE_COLUMN_NAMES = Arrays.asList(
        "NAME",
        "DISPLAYED_NAME",
        "SWC_NAME",
        "OBJECT_TYPE",
        "REGISTRY_TYPE",
        "CHANGE_BY",
        "LAST_CHANGE_DATE"
    );

    @JsonProperty("NAME")
    @Getter
    @Setter
    private String name;

    @JsonProperty("DISPLAYED_NAME")
    @Getter
    @Setter
    private String displayedName;

    @JsonProperty("SWC_NAME")
    @Getter
    @Setter
    private String swcName;

    @JsonProperty("OBJECT_TYPE")
    @Getter
    @Setter
    private String objectTypeName;

    @JsonProperty("REGISTRY_TYPE")
    @Getter
    @Setter
    private String registryTypeName;

    @JsonProperty("CHANGE_BY")
    @Getter
    @Setter
    private String changeBy;

    /**
     * The list criteria are kept out of JSON and set in code; wrapParams may replace or narrow
     * trackedObjectTypes and registryTypes using the text criteria.
     */
    @JsonIgnore
    @Getter
    @Setter
    private List<TrackedObjectType> trackedObjectTypes;

    @JsonIgnore
    @Getter
    @Setter
    private List<RegistryType> registryTypes;

    @JsonIgnore
    @Getter
    @Setter
    private List<TrackedObjectType> excludedTrackedObjectTypes;

    @JsonIgnore
    @Getter
    @Setter
    private List<String> tagIds;

    /**
     * Starts empty in every constructor and is filled only by initMappedSapUserNames; the builder
     * neither sets it nor copies it through toBuilder.
     */
    @JsonIgnore
    @Getter
    @Setter
    private List<String> mappedSapUserNames = new ArrayList<>();

    public TrackedObjectFilter(String organizationId) {
        super(organizationId);
    }

    /**
     * Lombok builds the builder from this constructor under the name hiddenBuilder, so callers
     * normally start from builder(organizationId).
     */
    @Builder(builderMethodName = "hiddenBuilder")
    public TrackedObjectFilter(
        String organizationId,
        List<SortEntity> sortEntities, int countOfObjectsOnPage, int countOfSkippedObjects,
        String name,
        String displayedName,
        String swcName,
        String objectTypeName,
        String registryTypeName,
        String changeBy,
        List<TrackedObjectType> trackedObjectTypes,
        List<RegistryType> registryTypes,
        List<TrackedObjectType> excludedTrackedObjectTypes,
        List<String> tagIds
    ) {
        super(organizationId, sortEntities, countOfObjectsOnPage, countOfSkippedObjects);
        this.name = name;
        this.displayedName = displayedName;
        this.swcName = swcName;
        this.objectTypeName = objectTypeName;
        this.registryTypeName = registryTypeName;
        this.changeBy = changeBy;
        this.trackedObjectTypes = trackedObjectTypes;
        this.registryTypes = registryTypes;
        this.excludedTrackedObjectTypes = excludedTrackedObjectTypes;
        this.tagIds = tagIds;
    }

    public static TrackedObjectFilterBuilder builder(String organizationId) {
        return hiddenBuilder()
            .organizationId(organizationId);
    }

    /**
     * Carries every builder-backed field into a new builder; list fields are handed over as the
     * same references, so the new filter shares them.
     */
    public TrackedObjectFilterBuilder toBuilder() {
        return new TrackedObjectFilterBuilder()
            .organizationId(organizationId)
            .sortEntities(sortEntities)
            .countOfObjectsOnPage(countOfObjectsOnPage)
            .countOfSkippedObjects(countOfSkippedObjects)
            .name(name)
            .displayedName(displayedName)
            .swcName(swcName)
            .objectTypeName(objectTypeName)
            .registryTypeName(registryTypeName)
            .changeBy(changeBy)
            .trackedObjectTypes(trackedObjectTypes)
            .registryTypes(registryTypes)
            .excludedTrackedObjectTypes(excludedTrackedObjectTypes)
            .tagIds(tagIds);
    }

    @Override
    public void wrapParams() {
        // Trimming comes before resolution, so surrounding spaces do not affect the partial-name
        // lookup below.
        objectTypeName = Objects.nonNull(objectTypeName) ? objectTypeName.trim() : null;
        registryTypeName = Objects.nonNull(registryTypeName) ? registryTypeName.trim() : null;

        List<TrackedObjectType> resolvedTrackedObjectTypes = TrackedObjectType.convertFromPartOfName(objectTypeName);
        // A preset list together with a non-blank name keeps only the types in both, e.g. preset
        // [A, B] and a name resolving to [B, C] gives [B]; a preset list with a blank name is left
        // as is.
        if (CollectionUtils.isNotEmpty(trackedObjectTypes) && StringUtils.isNotBlank(objectTypeName)) {
            trackedObjectTypes = ListUtils.intersection(trackedObjectTypes, resolvedTrackedObjectTypes);
        } else if (CollectionUtils.isEmpty(trackedObjectTypes)) {
            // With no preset list the resolved types are used, and an empty resolution becomes
            // null rather than an empty list.
            trackedObjectTypes = resolvedTrackedObjectTypes.isEmpty() ? null : resolvedTrackedObjectTypes;
        }

        // Registry types go through the same three cases as the tracked object types above.
        List<RegistryType> resolvedRegistryTypes = RegistryType.convertFromPartOfName(registryTypeName);
        if (CollectionUtils.isNotEmpty(registryTypes) && StringUtils.isNotBlank(registryTypeName)) {
            registryTypes = ListUtils.intersection(registryTypes, resolvedRegistryTypes);
        } else if (CollectionUtils.isEmpty(registryTypes)) {
            registryTypes = resolvedRegistryTypes.isEmpty() ? null : resolvedRegistryTypes;
        }

        displayedName = wrapParamForLikeStatementIfNeedsWithIgnoringNull(displayedName);
        name = wrapParamForLikeStatementIfNeedsWithIgnoringNull(name);
        swcName = wrapParamForLikeStatementIfNeedsWithIgnoringNull(swcName);
        changeBy = wrapParamForLikeStatementIfNeedsWithIgnoringNull(changeBy);
    }

    @Override
    public List<String> getPossibleColumnNames() {
        return POSSIBLE_COLUMN_NAMES;
    }

    /**
     * Adds each map key whose value contains changeBy, ignoring case, e.g. changeBy "adm" with {S1
     * -> "Admin Team", S2 -> "Ops"} adds S1. It reads changeBy as it is at call time, so calling
     * wrapParams first changes what is matched, and repeated calls append the same keys again.
     */
    public void initMappedSapUserNames(Map<String, String> sapUserNameToIrtUserName) {
        if (StringUtils.isEmpty(changeBy) || MapUtils.isEmpty(sapUserNameToIrtUserName)) {
            return;
        }
        for (Map.Entry<String, String> entry : sapUserNameToIrtUserName.entrySet()) {
            String sapUserName = entry.getKey();
            String irtUserName = entry.getValue();
            if (StringUtils.containsIgnoreCase(irtUserName, changeBy)) {
                mappedSapUserNames.add(sapUserName);
            }
        }
    }
}
