// Stands in for the maker's client library (com.garravan.integration): kinds of designtime artifacts of a Cloud Integration tenant.
package com.garravan.integration.cpi.entity.designtime_artifacts;

public enum CpiArtifactType {
    INTEGRATION_FLOW("CPI_IFLOW"),
    VALUE_MAPPING("VALUE_MAPPING"),
    SCRIPT_COLLECTION("SCRIPT_COLLECTION"),
    MESSAGE_MAPPING("CPI_MESSAGE_MAPPING"),
    FUNCTION_LIBRARIES("CPI_FUNCTION_LIBRARIES"),
    IMPORTED_ARCHIVES("CPI_IMPORTED_ARCHIVES");

    private final String trackedObjectType;

    CpiArtifactType(String trackedObjectType) {
        this.trackedObjectType = trackedObjectType;
    }

    /**
     * The artifact type of the program's tracked object type of that name.
     */
    public static CpiArtifactType fromTrackedObjectType(String trackedObjectTypeName) {
        for (CpiArtifactType type : values()) {
            if (type.trackedObjectType.equals(trackedObjectTypeName)) {
                return type;
            }
        }
        throw new IllegalArgumentException("No CPI artifact type for tracked object type " + trackedObjectTypeName);
    }
}
