/*
 * Holds one converted message mapping and everything that must be packed into the iFlow beside it.
 * The payload and the file name are fixed at construction; the schemas, WSDLs, scripts and library
 * names are added afterwards through the getters of the final collections.
 */
package com.garravan.irt.devops.pitocpimigration.mapping;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A converted message mapping ("name.mmap") with the files it needs beside it in the iFlow: the
 * schemas and WSDLs by their path under src/main/resources, the Groovy scripts by file name, and
 * the names of the CPI function libraries it uses.
 */
@Getter
@Setter
@ToString(of = {"messageMappingNameWithExtension", "messageMappingNameWithoutExtension"})
public class MessageMappingConversionResult {

    private final String messageMappingNameWithExtension;

    private final byte[] messageMappingPayload;

    // Keyed by path under src/main/resources; putting the same path again replaces the earlier
    // payload.
    private final Map<String, byte[]> dependentSchemas = new HashMap<>();

    private final Map<String, byte[]> wsdlPayloads = new HashMap<>();

    private final Map<String, byte[]> userDefinedFunctionsGroovyScripts = new HashMap<>();

    private final Set<String> cpiFunctionLibrariesNames = new HashSet<>();

    private String messageMappingNameWithoutExtension;

    private B2BMessageMappingData b2BMessageMappingData;

    // Lombok creates no setters for the final fields, so the name and payload can be set only
    // here.
    public MessageMappingConversionResult(String messageMappingNameWithExtension, byte[] messageMappingPayload) {
        this.messageMappingNameWithExtension = messageMappingNameWithExtension;
        this.messageMappingPayload = messageMappingPayload;
    }
}
