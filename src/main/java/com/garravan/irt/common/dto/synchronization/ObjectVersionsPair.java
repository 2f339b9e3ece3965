/*
 * Pairs the new and old versions of one tracked object with a change type, which starts as
 * OBJECT_IS_NOT_UPDATED. It also carries the related package id, artifact resources, error message
 * and TPM metadata.
 */
package com.garravan.irt.common.dto.synchronization;

import com.garravan.integration.cpi.entity.designtime_artifacts.ArtifactResources;
import com.garravan.integration.tpm.entity.TpmObjectMetadata;
import com.garravan.irt.common.model.TrackedObject;

import java.util.Arrays;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class ObjectVersionsPair {

    /**
     * Fixed-size list from Arrays.asList that holds only the created and updated types. Calling
     * add or remove on it throws UnsupportedOperationException.
     */
    public static final List<Type> ALLOWED_FOR_IFLOW_DOCUMENTATION_GENERATION = Arrays.asList(Type.OBJECT_IS_CREATED, Type.OBJECT_IS_UPDATED);

    private Type type = Type.OBJECT_IS_NOT_UPDATED;
    private TrackedObject newVersionObject;
    private TrackedObject oldVersionObject;
    private String externalPackageId;
    private ArtifactResources artifactResources;
    private String errorMessage;
    private TpmObjectMetadata cloudAgreementMetadata;


    public ObjectVersionsPair(TrackedObject newVersionObject, TrackedObject oldVersionObject) {
        this.newVersionObject = newVersionObject;
        this.oldVersionObject = oldVersionObject;
    }

    @Override
    public String toString() {
        // Either version may be null, but not both; with both missing, this line throws a
        // NullPointerException. The name comes from the new version when present, otherwise from
        // the old one.
        String objectName = newVersionObject != null ? newVersionObject.getName() : oldVersionObject.getName();
        return "ObjectVersionsPair{" +
                "type=" + type +
                ", objectName=" + objectName +
                ", externalPackageId='" + externalPackageId + '\'' +
                ", errorMessage='" + errorMessage + '\'' +
                ", cloudAgreementMetadata='" + cloudAgreementMetadata + '\'' +
                '}';
    }

    public enum Type {
        OBJECT_IS_CREATED,
        OBJECT_IS_UPDATED,
        OBJECT_IS_NOT_UPDATED,
        OBJECT_IS_DELETED,
        UNDEFINED
    }
}
