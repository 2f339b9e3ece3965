/*
 * Declares a mapping program kind with only a short name and a request, response or fault role.
 */
package com.garravan.irt.devops.pitocpimigration.model.mapping;

import com.garravan.irt.devops.pitocpimigration.model.operation.MappingProgram;

/**
 * An imported archive (XSLT or Java mapping) of an operation mapping; it becomes a script step.
 */
public class ArchiveProgramEntity extends MappingProgram {

    /**
     * Passes name and role straight to the base class.
     */
    public ArchiveProgramEntity(String name, Type type) {
        super(name, type);
    }
}
