/*
 * Lists the adapter types that can be chosen, each with the technical name used for it in JSON.
 */
package com.garravan.irt.common.model.testingtool.messagesending;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Defines known adapter types
 */

public enum SupportedAdapterType {
    HTTPS("HTTPS"),
    SOAP("SOAP"),
    IDOC("IDOC"),
    PROCESSDIRECT("ProcessDirect");

    private final String technicalName;

    SupportedAdapterType(String technicalName) {
        this.technicalName = technicalName;
    }

    /**
     * Jackson writes the technical name, not the constant name, so PROCESSDIRECT appears as
     * "ProcessDirect".
     */
    @JsonValue
    public String getTechnicalName() {
        return technicalName;
    }

    @JsonCreator
    public static SupportedAdapterType fromString(String value) {
        // A missing value stays null instead of being rejected.
        if(value == null) return null;

        // Matching is exact and case-sensitive. "ProcessDirect" is accepted, but "https" or
        // "PROCESSDIRECT" throws IllegalArgumentException.
        return switch (value) {
            case "HTTPS" -> HTTPS;
            case "SOAP" -> SOAP;
            case "IDOC" -> IDOC;
            case "ProcessDirect" -> PROCESSDIRECT;
            default -> throw new IllegalArgumentException("Unsupported adapter type: " + value);
        };
    }
}
