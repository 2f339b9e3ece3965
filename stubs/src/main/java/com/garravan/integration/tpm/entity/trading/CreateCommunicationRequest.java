// Stands in for the maker's client library (com.garravan.integration, cloud TPM): written from its callers.
package com.garravan.integration.tpm.entity.trading;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

/**
 * The payload that adds a communication (sender or receiver channel template) to a system. The
 * configuration properties are always present.
 */
@Getter
@Setter
public class CreateCommunicationRequest {

    private String direction;
    private String adapterType;
    private String name;
    private String alias;
    private String securityConfigurationMode;
    private String as2PartnerId;
    private String userAccount;
    private ConfigurationProperties configurationProperties = new ConfigurationProperties();

    @Getter
    public static class ConfigurationProperties {

        private final Map<String, Attribute> allAttributes = new LinkedHashMap<>();
    }

    /**
     * One adapter attribute: its type, its value and whether the value is fixed.
     */
    @Getter
    @AllArgsConstructor
    public static class Attribute {

        private String type;
        private String value;
        private Boolean fixed;
    }
}
