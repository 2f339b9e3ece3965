/*
 * Holds one named header or exchange property value from a trace. It builds the qualified name
 * that keeps same-named entries of the two kinds apart.
 */
package com.garravan.irt.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A header or exchange property that a CPI run step (trace) recorded for a message.
 */
@Getter
@Setter
@ToString
public class RunStepProperty extends AbstractMessageProperty {

    private String name;
    private String value;
    private PropertyType propertyType;

    /**
     * The name followed by the property type title, e.g. "SAP_Sender (Trace message header)", so
     * that a header and a property of the same name stay apart.
     */
    public static String getQualifiedName(String name, String propertyTypeTitle) {
        // For name "SAP_Sender" and title "Header", the result is "SAP_Sender (Header)". A null
        // title leaves the name unchanged.
        return propertyTypeTitle == null ? name : String.format("%s (%s)", name, propertyTypeTitle);
    }

    @Override
    @JsonIgnore
    public String getQualifiedName() {
        // A missing propertyType gives the bare name.
        return getQualifiedName(name, propertyType != null ? propertyType.getTitle() : null);
    }
}
