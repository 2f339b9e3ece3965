/*
 * Adds a fixed name and process id to the inherited graph. Both are set only in the constructor
 * and have getters but no setters.
 */
package com.garravan.irt.devops.pitocpimigration.conversion;

import lombok.Getter;

/**
 * A converted graph that becomes a local process of an iFlow, under the given name and process id.
 */
@Getter
public class LocalProcessConversionResult extends MainProcessConversionResult {

    private final String name;

    private final String processId;

    public LocalProcessConversionResult(String name, String processId) {
        this.name = name;
        this.processId = processId;
    }
}
