/*
 * The registries a tracked object can come from, each with a display title, plus a search that
 * finds registries by a fragment of the title or the constant name.
 */
package com.garravan.irt.common.model.enumeration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Getter;

import org.apache.commons.lang3.StringUtils;

/**
 * The system registry a tracked object comes from.
 */
@Getter
public enum RegistryType {
    REPOSITORY("Enterprise Services Repository"),
    INTEGRATION_DIRECTORY("Integration Directory"),
    PARTNER_DIRECTORY("Partner Directory"),
    PI_TPM("B2B Integration Cockpit"),
    CLOUD_INTEGRATION("Cloud Integration"),
    API_MANAGEMENT("API Management"),
    CLOUD_TPM("Trading Partner Management"),
    SECURITY_CONTENT("Security Content"),
    IRT_REGISTRY("IRT Registry");

    private final String title;

    RegistryType(String title) {
        this.title = title;
    }

    public boolean isCloudTpm() {
        return this == CLOUD_TPM;
    }

    /**
     * Registry types whose title or name contains the fragment, ignoring case; empty for a blank
     * fragment.
     */
    public static List<RegistryType> convertFromPartOfName(String partOfName) {
        // Blank or null input gives a new empty list, never null.
        if (StringUtils.isBlank(partOfName)) {
            return new ArrayList<>();
        }
        // Checking both names lets "tpm" find PI_TPM and CLOUD_TPM, and lets "directory" find
        // INTEGRATION_DIRECTORY and PARTNER_DIRECTORY.
        return Arrays.stream(values())
            .filter(type -> StringUtils.containsIgnoreCase(type.title, partOfName) || StringUtils.containsIgnoreCase(type.name(), partOfName))
            .collect(Collectors.toList());
    }
}
