/*
 * Base for converting one PI resource: a subclass gets the resource's name and raw bytes at
 * construction and builds the CPI form in convert; Lombok generates the getters.
 */
package com.garravan.irt.devops.pitocpimigration.resourceconversion;

import lombok.Getter;

/**
 * Converts one PI resource, known by its name and payload, into its CPI form.
 */
@Getter
public abstract class ResourceConverter {

    protected final String name;

    protected final byte[] payload;

    protected ResourceConverter(String name, byte[] payload) {
        this.name = name;
        this.payload = payload;
    }

    /**
     * The converted resource.
     */
    public abstract Object convert();
}
