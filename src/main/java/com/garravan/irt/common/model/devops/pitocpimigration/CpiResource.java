/*
 * Holds, for one PI tracked object being migrated to CPI, the chosen CPI counterpart and how it is
 * obtained. The Key names the object by name and type. The nested short-info classes snapshot
 * tracked objects by copying their fields when constructed, so later changes to the source object
 * do not show up here. Mode selects among reusing or overwriting a shared artifact, creating a
 * local object, or using a function library, a custom script or per-function mapping. The flags
 * and warning text record the state found for the pair.
 */
package com.garravan.irt.common.model.devops.pitocpimigration;

import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.ctt.TrackedObjectShortInfo;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/*
 * Object, which represents
 * a Cpi resource for given Pi tracked object at migration from Pi to Cpi
 * */
@NoArgsConstructor
@Getter
@Setter
@ToString
public class CpiResource implements Serializable {

    /**
     * Identifies the resource. Key equality uses both name and object type, while CpiResource
     * itself keeps identity equality because it declares no equals.
     */
    private Key key;

    private SharedArtifactShortInfo sharedObject;

    private CpiFunctionLibraryResource cpiFuncLibResource;

    private CpiScriptResource cpiScriptResource;

    /**
     * Starts as REUSE_SHARED_ARTIFACT under both constructors unless a caller sets another mode.
     */
    private Mode mode = Mode.REUSE_SHARED_ARTIFACT;

    private SourcePiObjectShortInfo sourcePiObject;

    private boolean latestPiObjectIsLinkedWithLatestCpiSharedResource;

    private boolean piObjectUpdated;

    private boolean cpiObjectUpdated;

    private boolean messageMappingHasLocalFunctions;

    /**
     * Defaults to true, while every other boolean flag starts false.
     */
    private boolean extractLocalFunctions = true;

    private String warningMessage;

    /**
     * Sets only the key, so all other fields keep their defaults, including mode and
     * extractLocalFunctions.
     */
    public CpiResource(Key key) {
        this.key = key;
    }

    @AllArgsConstructor
    @NoArgsConstructor
    @Getter
    @Setter
    @EqualsAndHashCode
    @ToString
    public static class Key implements Serializable {

        private String name;
        private TrackedObjectType objectType;
    }

    @NoArgsConstructor
    @Getter
    @Setter
    @ToString
    public static class SharedArtifactShortInfo extends TrackedObjectShortInfo implements Serializable {

        private String previousVersionId;

        private String nextVersionId;

        private String sourcePiTrackedObjectId;

        /**
         * Copies the nine common fields into the parent, then the version links, then the source
         * PI object id read from the deserialized additional data.
         */
        public SharedArtifactShortInfo(TrackedObject trackedObject) {
            super(trackedObject.getId(), trackedObject.getName(), trackedObject.getDisplayedName(), trackedObject.getAgentId(),
                trackedObject.getObjectType(), trackedObject.getSwcName(), trackedObject.getGroupId(), trackedObject.getVersion(), trackedObject.isDeleted()
            );
            this.previousVersionId = trackedObject.getPreviousVersionId();
            this.nextVersionId = trackedObject.getNextVersionId();
            this.sourcePiTrackedObjectId = trackedObject.getDeserializedAdditionalData().getSourcePiTrackedObjectId();
        }
    }

    @NoArgsConstructor
    @Getter
    @Setter
    @ToString
    public static class SourcePiObjectShortInfo extends TrackedObjectShortInfo implements Serializable {

        private String externalId;

        private String externalVersionId;

        /**
         * Copies the same common fields, plus the external id and external version id.
         */
        public SourcePiObjectShortInfo(TrackedObject trackedObject) {
            super(trackedObject.getId(), trackedObject.getName(), trackedObject.getDisplayedName(), trackedObject.getAgentId(),
                trackedObject.getObjectType(), trackedObject.getSwcName(), trackedObject.getGroupId(), trackedObject.getVersion(), trackedObject.isDeleted()
            );
            this.externalId = trackedObject.getExternalId();
            this.externalVersionId = trackedObject.getExternalVersionId();
        }
    }

    /**
     * Equality compares the candidate list, the group id and the function mapping together.
     */
    @NoArgsConstructor
    @Getter
    @Setter
    @EqualsAndHashCode
    @ToString
    public static class CpiFunctionLibraryResource implements Serializable {

        private List<TrackedObjectShortInfo> suitableCpiFuncLibs;

        private String cpiFunctionLibraryGroupId;

        //key is PI function id
        //value is CPI function library group id
        private Map<String, String> piFunctionIdToCpiFunctionLibraryGroupId;
    }

    public enum Mode {
        REUSE_SHARED_ARTIFACT,
        OVERWRITE_SHARED_ARTIFACT,
        CREATE_AS_LOCAL_OBJECT,
        USE_MIGRATED_FUNCTION_LIBRARY,
        USE_CUSTOM_SCRIPT,
        MAP_FUNCTIONS_INDIVIDUALLY
    }
}
