/*
 * Lists license model versions keyed by their version string. fromVersion needs an exact match and
 * throws IllegalArgumentException for any unknown or null input, while getLatestVersion returns
 * V5_0.
 */
package com.garravan.irt.license;

import java.util.Arrays;

import lombok.Getter;

@Getter
public enum LicenseModelVersion {
    V5_0("5.0");

    private final String version;

    LicenseModelVersion(String version) {
        this.version = version;
    }

    public static LicenseModelVersion fromVersion(String version) {
        return Arrays.stream(LicenseModelVersion.values())
                .filter(v -> v.version.equals(version))
                .findFirst()
                .orElseThrow(() ->
                        new IllegalArgumentException(String.format("Unknown version: %s", version))
                );
    }

    public static LicenseModelVersion getLatestVersion() {
        return V5_0;
    }
}
