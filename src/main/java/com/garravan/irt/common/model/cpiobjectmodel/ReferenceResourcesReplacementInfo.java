/*
 * Describes one renamed reference: a resource type string plus the old and new technical name and
 * old and new package technical name. CpiObjectModel turns the type and names into "type.name"
 * keys for Require-Capability and, for function libraries, rewrites message mapping keys with
 * them. The static helper maps a TrackedObjectType to its type string and appends a built instance
 * to the caller's list.
 */
package com.garravan.irt.common.model.cpiobjectmodel;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

@Getter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class ReferenceResourcesReplacementInfo {

    /**
     * These strings are the type prefixes that CpiObjectModel puts in front of names to build
     * Require-Capability keys, as in "functionlibraries.LibA".
     */
    public static final String FUNCTION_LIBRARIES_RESOURCE_TYPE = "functionlibraries";

    public static final String CPI_IMPORTED_ARCHIVES_RESOURCE_TYPE = "importedarchives";

    public static final String CPI_MESSAGE_MAPPING_RESOURCE_TYPE = "messagemapping";

    public static final String SCRIPT_COLLECTION_RESOURCE_TYPE = "scriptcollection";

    private String resourceType;

    private String oldTechnicalName;

    private String newTechnicalName;

    private String oldPackageTechnicalName;

    private String newPackageTechnicalName;

    /**
     * Accepts only the four resource types in the switch. Any other type throws before anything is
     * added, so the list stays unchanged.
     */
    public static void addReferenceResourcesReplacementInfo(
        final List<ReferenceResourcesReplacementInfo> referenceResourcesReplacementInfoList,
        final TrackedObjectType resourceType,
        final String oldTechnicalName,
        final String newTechnicalName,
        final String oldPackageTechnicalName,
        final String newPackageTechnicalName
    ) {
        String resourceTypeName = switch (resourceType) {
            case SCRIPT_COLLECTION -> SCRIPT_COLLECTION_RESOURCE_TYPE;
            case CPI_MESSAGE_MAPPING -> CPI_MESSAGE_MAPPING_RESOURCE_TYPE;
            case CPI_FUNCTION_LIBRARIES -> FUNCTION_LIBRARIES_RESOURCE_TYPE;
            case CPI_IMPORTED_ARCHIVES -> CPI_IMPORTED_ARCHIVES_RESOURCE_TYPE;
            default -> throw new IllegalArgumentException("Unexpected object type " + resourceType);
        };
        String type = resourceTypeName;
        referenceResourcesReplacementInfoList.add(builder()
            .resourceType(type)
            .oldTechnicalName(oldTechnicalName)
            .newTechnicalName(newTechnicalName)
            .oldPackageTechnicalName(oldPackageTechnicalName)
            .newPackageTechnicalName(newPackageTechnicalName)
            .build()
        );
    }

    public boolean isFunctionLibrariesRef() {
        return FUNCTION_LIBRARIES_RESOURCE_TYPE.equals(resourceType);
    }

    /**
     * StringUtils.equals is null-safe: two nulls count as unchanged, while null against a value
     * counts as mapped.
     */
    public boolean isTechnicalNameMapped() {
        return !StringUtils.equals(oldTechnicalName, newTechnicalName);
    }

    public boolean isPackageTechnicalNameMapped() {
        return !StringUtils.equals(oldPackageTechnicalName, newPackageTechnicalName);
    }

}
