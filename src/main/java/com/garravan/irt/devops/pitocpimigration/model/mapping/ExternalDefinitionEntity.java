/*
 * Bundles an external definition's raw repository and WSDL bytes, its metadata and a per-message
 * cache of root element values.
 */
package com.garravan.irt.devops.pitocpimigration.model.mapping;

import com.garravan.irt.common.model.enumeration.ExternalDefinitionCategory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A PI external definition: its repository XML, the WSDL it was imported from when there is one,
 * and what is known of it. The root element found for each external message is kept once found.
 */
@Getter
@Setter
@ToString(of = "externalDefinitionMetadata")
public class ExternalDefinitionEntity {

    /**
     * Raw bytes, stored and returned as given; toString prints only the metadata, not these
     * payloads.
     */
    private byte[] xiObjectPayload;

    private byte[] externalWsdlPayload;

    /**
     * Starts as an empty metadata object, so it is non-null until replaced by the setter.
     */
    private ExternalDefinitionMetadata externalDefinitionMetadata = new ExternalDefinitionMetadata();

    /**
     * Final with no setter; it is filled in place, keyed by external message name.
     */
    private final Map<String, String> externalMessageNameToRootElementValue = new HashMap<>();

    @Getter
    @Setter
    @ToString
    public static class ExternalDefinitionMetadata {

        private String name;

        private String swcName;

        private ExternalDefinitionCategory category;

        /**
         * The object ids of the external messages the definition holds.
         */
        private List<String> externalMessageIds = new ArrayList<>();
    }
}
