/*
 * Lists the request body formats, each with its MIME type string, and reads a format back from
 * JSON text given either as a short name or as a MIME type.
 */
package com.garravan.irt.common.model.testingtool.messagesending;

import com.fasterxml.jackson.annotation.JsonCreator;

public enum RequestBodyContentType {
    HTML("text/html"),
    XML("application/xml"),
    JSON("application/json"),
    TEXT("text/plain");

    private final String mimeType;

    RequestBodyContentType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getMimeType() {
        return mimeType;
    }

    @JsonCreator
    public static RequestBodyContentType fromString(String value) {
        // Matching ignores case, so "JSON" and "Application/Json" both give JSON. The constant
        // names that Jackson writes by default also parse back here, since they lowercase to the
        // short names.
        return switch (value.toLowerCase()) {
            case "xml", "text/xml" -> XML;
            case "html", "text/html" -> HTML;
            case "text", "text/plain" -> TEXT;
            case "json", "application/json" -> JSON;
            default -> throw new IllegalArgumentException("Unsupported request body type: " + value);
        };
    }
}
