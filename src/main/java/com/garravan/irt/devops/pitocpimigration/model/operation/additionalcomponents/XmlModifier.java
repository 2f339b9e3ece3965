/*
 * Holds the two XML modifier flags as ints, final and set through the builder.
 */
package com.garravan.irt.devops.pitocpimigration.model.operation.additionalcomponents;

import java.io.Serializable;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

/**
 * An XML modifier step; each flag is 1 (on) or 0 (off), as the iFlow stores it.
 */
@Getter
@Builder
@ToString
public class XmlModifier implements Serializable {

    /**
     * An int rather than a boolean because it is written out as 1 or 0; a builder that never sets
     * it leaves 0.
     */
    private final int removeExternalDTDs;

    private final int removeXmlDeclaration;
}
