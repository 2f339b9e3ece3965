/*
 * Static helpers shared by the PI to CPI conversion. They split tracked PI object names of the
 * form "name|namespace", map namespace prefixes, and build the relative file paths and Groovy
 * script names that converted objects are written under. The path and name builders pass their
 * parts through FileNameFormatter.
 */
package com.garravan.irt.devops.pitocpimigration.utils;

import com.garravan.integration.directory.dto.DesignObjectID;
import com.garravan.integration.directory.dto.PrefixNamespaceMapping;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.devops.pitocpimigration.model.mapping.ESRObject;

import org.apache.commons.lang3.StringUtils;

public final class MigrationUtils {

    private MigrationUtils() {
    }

    /**
     * The prefix "ns" is taken by the iFlow itself, so a PI mapping of it is written as "nsx" (as
     * the extracted routing conditions write it); every other prefix stays.
     */
    public static String getPrefixFromPrefixNamespaceMapping(PrefixNamespaceMapping prefixNamespaceMapping) {
        // A mapping whose prefix is null is not "ns", so null is returned unchanged.
        return "ns".equals(prefixNamespaceMapping.getPrefix()) ? "nsx" : prefixNamespaceMapping.getPrefix();
    }

    /**
     * A PI design object is tracked as "name|namespace" in its software component version.
     */
    public static DesignObjectID buildDesignObjectId(TrackedObject trackedObject) {
        // Commons Lang splits at the first "|": "Order|urn:a|x" gives name "Order" and namespace
        // "urn:a|x", and a name without "|" keeps the whole name and gets an empty namespace.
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
        // A name without "|" is returned whole.
        return StringUtils.substringBefore(piObjectName, "|");
    }

    /**
     * Where the file of a PI object goes under src/main/resources, as the links of a converted
     * message mapping name it: "xsd/SWC_1.0/urn_a/DT_Order.xsd" for data type DT_Order of
     * namespace urn:a in software component SWC 1.0.
     */
    public static String buildScriptFullName(ESRObject esrObject, String extension) {
        // The first argument is used twice, as the top folder and as the extension. The software
        // component name and the namespace are made file-name safe, while the object's name is
        // used as it is. A null software component name gives an empty folder segment.
        return String.format("%1$s/%2$s/%3$s/%4$s.%1$s", extension, FileNameFormatter.formatStringForFileName(StringUtils.defaultString(esrObject.getSwcName())),
            FileNameFormatter.formatStringForFileName(esrObject.getNamespace()), esrObject.getName());
    }

    /**
     * The name (without ".groovy") of the script a PI function library becomes: its name and
     * namespace, "FL_Utils|urn:a" gives "FL_Utils_urn_a".
     */
    public static String buildGroovyScriptName(ESRObject esrObject) {
        // Name and namespace are joined with "_" before formatting, so the "|" never appears and
        // ":" in the namespace also becomes "_".
        return FileNameFormatter.formatStringForFileName(esrObject.getName() + "_" + esrObject.getNamespace());
    }
}
