package com.garravan.irt.devops.pitocpimigration.utils;

import com.garravan.integration.directory.dto.DesignObjectID;
import com.garravan.integration.directory.dto.PrefixNamespaceMapping;
import com.garravan.irt.common.model.TrackedObject;

import org.apache.commons.lang3.StringUtils;

public final class MigrationUtils {

    private MigrationUtils() {
    }

    /**
     * The prefix "ns" is taken by the iFlow itself, so a PI mapping of it is written as "nsx" (as
     * the extracted routing conditions write it); every other prefix stays.
     */
    public static String getPrefixFromPrefixNamespaceMapping(PrefixNamespaceMapping prefixNamespaceMapping) {
        return "ns".equals(prefixNamespaceMapping.getPrefix()) ? "nsx" : prefixNamespaceMapping.getPrefix();
    }

    /**
     * A PI design object is tracked as "name|namespace" in its software component version.
     */
    public static DesignObjectID buildDesignObjectId(TrackedObject trackedObject) {
        return DesignObjectID.builder()
            .name(StringUtils.substringBefore(trackedObject.getName(), "|"))
            .namespace(StringUtils.substringAfter(trackedObject.getName(), "|"))
            .softwareComponentVersionID(trackedObject.getSwcId())
            .build();
    }

    /**
     * The name of a PI function library from its tracked name "name|namespace": "Utils|urn:a"
     * gives "Utils".
     */
    public static String extractFunctionLibraryName(String piObjectName) {
        return StringUtils.substringBefore(piObjectName, "|");
    }
}
