/*
 * Collects an expected and an actual message, each with a body, headers and properties, plus a
 * file type for comparing them. The getters never return null: a missing body reads as an empty
 * string, while a missing map is replaced by a new HashMap that is stored in the field.
 */
package com.garravan.irt.common.dto.ide;

import com.garravan.diff.core.enumeration.FileType;

import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class ComparisonRequest {

    private String expectedBody;
    private Map<String, String> expectedHeaders;
    private Map<String, String> expectedProperties;

    private String actualBody;
    private Map<String, String> actualHeaders;
    private Map<String, String> actualProperties;

    private FileType fileType;

    /**
     * Returns "" without writing it back, so the field itself stays null; the map getters, unlike
     * this one, change the object on first read.
     */
    public String getExpectedBody() {
        if (expectedBody == null) {
            return "";
        }
        return expectedBody;
    }

    /**
     * A map created here is kept, so entries a caller puts into the returned map stay in this
     * request; the other three map getters work the same way.
     */
    public Map<String, String> getExpectedHeaders() {
        if (expectedHeaders == null) {
            expectedHeaders = new HashMap<>();
        }
        return expectedHeaders;
    }

    public Map<String, String> getExpectedProperties() {
        if (expectedProperties == null) {
            expectedProperties = new HashMap<>();
        }
        return expectedProperties;
    }

    public String getActualBody() {
        if (actualBody == null) {
            return "";
        }
        return actualBody;
    }

    public Map<String, String> getActualHeaders() {
        if (actualHeaders == null) {
            actualHeaders = new HashMap<>();
        }
        return actualHeaders;
    }

    public Map<String, String> getActualProperties() {
        if (actualProperties == null) {
            actualProperties = new HashMap<>();
        }
        return actualProperties;
    }
}
