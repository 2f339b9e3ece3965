/*
 * Declares a mapping program kind with only a short name and a request, response or fault role.
 */
package com.garravan.irt.devops.pitocpimigration.model.mapping;

import com.garravan.irt.devops.pitocpimigration.model.operation.MappingProgram;

/**
 * An ABAP mapping, which CPI can't run: it stands as a placeholder step to be replaced by hand.
 */
public class AbapProgramEntity extends MappingProgram {

    /**
     * Passes name and role straight to the base class.
     */
    public AbapProgramEntity(String name, Type type) {
        super(name, type);
    }
}
