/*
 * Describes a license for one object, identified by license, system and object-hash strings plus
 * three usage flags, and signed by the inherited security key. createLicenseRequest builds an
 * unsigned license with a null key. The copy constructor pairs an existing license's fields with a
 * signature, and the Jackson constructor rebuilds a license from JSON. Equality and hash code
 * ignore the security key because superclass fields are left out.
 */
package com.garravan.irt.license;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;

import org.apache.commons.lang3.StringUtils;

/**
 * License for Objects.
 *
 */
@Getter
@EqualsAndHashCode(callSuper = false)
public final class ObjectLicense extends AbstractLicense {

    private final String licenseId;

    private final String systemId;
    private final String objectHash;

    private final boolean testing;
    private final boolean devOps;
    private final boolean migration;

    public static ObjectLicense createLicenseRequest(String licenseId,
                                                     String systemId,
                                                     String objectHash,
                                                     boolean testing,
                                                     boolean devOps,
                                                     boolean migration) {
        return new ObjectLicense(
                licenseId,
                systemId,
                objectHash,

                testing,
                devOps,
                migration,

                null
        );
    }

    @JsonCreator
    public ObjectLicense(
            @JsonProperty("licenseId") String licenseId,

            @JsonProperty("systemId") String systemId,
            @JsonProperty("objectHash") String objectHash,

            @JsonProperty("testing") boolean testing,
            @JsonProperty("devOps") boolean devOps,
            @JsonProperty("migration") boolean migration,

            @JsonProperty("securityKey") String securityKey
    ) {
        super(securityKey);

        this.systemId = systemId;
        this.licenseId = licenseId;

        this.objectHash = objectHash;

        this.testing = testing;
        this.devOps = devOps;
        this.migration = migration;

    }

    /**
     * Copies every field except the key, so the result hashes the same as the source but carries
     * the given signature.
     */
    public ObjectLicense(ObjectLicense objectLicense, String securityKey) {
        super(securityKey);

        this.systemId = objectLicense.systemId;
        this.licenseId = objectLicense.licenseId;

        this.objectHash = objectLicense.objectHash;

        this.testing = objectLicense.testing;
        this.devOps = objectLicense.devOps;
        this.migration = objectLicense.migration;
    }

    @Override
    public void buildToken(StringBuilder token, LicenseModelVersion licenseModelVersion) {
        token
                .append(licenseId)
                .append(systemId)
                .append(objectHash)
                .append(testing)
                .append(devOps)
                .append(migration);
    }

    /**
     * Collects every blank-field message first, so one IllegalArgumentException reports all of
     * them, one per line. Null, empty and whitespace-only strings all count as blank, and the
     * flags are not checked.
     */
    @Override
    public void validateLicenseModel() {
        List<String> validationErrors = new ArrayList<>();

        addErrorToListIf(
                StringUtils.isBlank(licenseId),
                "License Id must be not blank!", validationErrors
        );
        addErrorToListIf(
                StringUtils.isBlank(systemId),
                "System ID must be not blank!", validationErrors
        );
        addErrorToListIf(
                StringUtils.isBlank(objectHash),
                "Object Hash must be not blank!", validationErrors
        );

        if (!validationErrors.isEmpty()) {
            throw new IllegalArgumentException(
                    StringUtils.join(validationErrors, "\n")
            );
        }
    }
}
